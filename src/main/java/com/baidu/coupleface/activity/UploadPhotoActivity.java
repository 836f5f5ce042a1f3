/*
 * Decodes a chosen photo, shrinks and rotates it, posts it to a remote service from a background
 * task and reacts to the reply on the main thread. onCreate reads the path and upload flag from
 * the intent, shows the photo via showPhoto and may start UploadTask, whose upload() reports
 * NET_SUCCESS, NET_ERR or NOT_RECOM to mHandler. Success opens the result list; failures show
 * retry buttons whose camera or album result runs reInitView, showPhoto and startupLoad again.
 * mCanBack blocks leaving during an upload, and a watchdog thread shares mIsTimeOut and
 * httpUrlConnection with upload() to cap a request at 30 seconds.
 */
package com.baidu.coupleface.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.coupleface.R;
import com.baidu.coupleface.bean.UpLoad;
import com.baidu.coupleface.util.MyLog;
import com.baidu.coupleface.util.Util;
import com.baidu.mobstat.StatService;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 上传图片
 * 
 */
public class UploadPhotoActivity extends Activity implements View.OnClickListener {
    private ImageView mBackImageView;
    private TextView mTitleTextView;
    private Bitmap mBitmap;

    private static final String UPLOAD_URL = "http://open.vis.baidu.com/vis-api.fcgi";

    private ImageView mPhotoImageView;
    private TextView mUploadTextView;
    private ImageView mLoading;
    private LinearLayout mNotRecomLayout;
    private LinearLayout mNetErrorLayout;
    private TextView mNetNotifaTextView;
    private ImageView mErrorImageView;
    private RelativeLayout mButtonLayout;
    private ImageView mTakePhotoImageView;
    private ImageView mSelectImageView;
    private RelativeLayout mPhotoLayout;

    /**
     * False while an upload is in flight; only the NET_ERR and NOT_RECOM handler cases set it
     * true, and onCreate and reInitView reset it, so both the back key and the back image do
     * nothing until a failure is shown.
     */
    private boolean mCanBack = false;
    /**
     * Read from the "can_upload" extra and checked only once, in onCreate.
     */
    private boolean mCanUpload = false;

    /**
     * Path that showPhoto decodes and that is forwarded to the result screen; comes from the
     * intent at first and is replaced by each successful camera or album result.
     */
    private String mImagePath;

    private UploadTask mTask;
    private static final String TAG = "callback:";
    /**
     * Kept in a field rather than a local so the watchdog thread can disconnect it; upload()
     * clears it in its finally block.
     */
    private HttpURLConnection httpUrlConnection;

    private Uri mUri;
    private String mTakePhotoPath;
    /**
     * Keeps the watchdog loop alive; upload() clears it once a reply or failure arrives so the
     * watchdog stops without posting NET_ERR.
     */
    private boolean mIsTimeOut = true;

    /**
     * Camera results are written here first; if that write returns an empty path, onActivityResult
     * retries under the /udisk directory.
     */
    private static String TAKE_PHOTO_PATH_CACHE = Environment
            .getExternalStorageDirectory().getPath()
            + "/baidu_startface/"
            + "/takephoto_cache/";
    private static String PHOTO_NAME = "baidu_startface_cache.jpg";

    /**
     * Request codes matched in onActivityResult to tell a camera result from an album result.
     */
    private static final int CAPTURED_FROM_CAMERA = 1;
    private static final int PICKED_FROM_ALBUM = 2;

    /**
     * Message codes sent from the background upload to mHandler.
     */
    private static final int NET_SUCCESS = 10;
    private static final int NET_ERR = 11;
    private static final int NOT_RECOM = 12;

    /**
     * Size threshold in kilobytes; showPhoto compares the file size against it to decide on
     * sampling and resizing.
     */
    private static final int MAX_IMG_SIZE = 50;

    /**
     * Back is blocked from the start because the upload may begin before the user can act; without
     * the can_upload flag only the photo is shown and no request is sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upload_photo_layout);
        mCanBack = false;
        initIntentData();
        initLayout();
        showPhoto();
        if (mCanUpload) {
            startupLoad();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * 重新加载布局用于重试
     */
    private void reInitView() {
        // Puts the views back into the in-progress state that the NET_ERR and NOT_RECOM cases
        // replaced, then decodes the new mImagePath and starts a fresh upload.
        mNotRecomLayout.setVisibility(View.GONE);
        mNetErrorLayout.setVisibility(View.GONE);
        mUploadTextView.setVisibility(View.VISIBLE);
        mNetNotifaTextView.setVisibility(View.VISIBLE);
        mButtonLayout.setVisibility(View.GONE);
        initAnim();
        mPhotoLayout.setVisibility(View.VISIBLE);
        mErrorImageView.setVisibility(View.GONE);
        mCanBack = false;
        showPhoto();
        startupLoad();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallowing the back key while mCanBack is false keeps the screen open until the handler
        // reports a failure.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !mCanBack) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any launched screen returning SelectPhotoAcitivyt.RETRY_RESULT_CODE closes this activity
        // as well.
        if (resultCode == SelectPhotoAcitivyt.RETRY_RESULT_CODE) {
            finish();
        } else {
            if (resultCode == RESULT_OK) {
                // Cleared first so a failed capture or pick ends in the toast instead of reusing
                // the previous path.
                mTakePhotoPath = "";
                if ((requestCode == CAPTURED_FROM_CAMERA) && (data != null)) {
                    Bundle extras = data.getExtras();
                    // The capture result arrives as a Bitmap in the "data" extra and is saved to a
                    // file because the rest of the flow works from a path.
                    Bitmap curBitmap = extras != null ? (Bitmap) extras.get("data") : null;
                    if (curBitmap != null) {
                        mTakePhotoPath = Util.writeToFile(curBitmap,
                                TAKE_PHOTO_PATH_CACHE, PHOTO_NAME);
                        if (TextUtils.isEmpty(mTakePhotoPath)) {
                            mTakePhotoPath = Util.writeToFile(curBitmap,
                                    "/udisk/baidu_startface/takephoto_cache/",
                                    PHOTO_NAME);
                        }
                        // The in-memory copy is released once written, since showPhoto decodes the
                        // file again.
                        curBitmap.recycle();
                    }

                }

                if ((requestCode == PICKED_FROM_ALBUM) && (data != null)) {
                    mUri = data.getData();
                    mTakePhotoPath = getPath(mUri);
                }
                if (TextUtils.isEmpty(mTakePhotoPath)) {
                    Toast.makeText(UploadPhotoActivity.this,
                            getResources().getString(R.string.get_photo_error),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Replaces the current photo path and restarts display and upload through
                    // reInitView.
                    mImagePath = mTakePhotoPath;
                    reInitView();
                }

            }
        }
    }

    /**
     * 初始化动画
     */
    private void initAnim() {
        // Starts the spinner; called both from UploadTask.onPreExecute and from reInitView.
        Animation anim = AnimationUtils.loadAnimation(UploadPhotoActivity.this,
                R.anim.loading_dialog_round);
        mLoading.setVisibility(View.VISIBLE);
        mLoading.setAnimation(anim);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the spinner when the screen is no longer visible.
        mLoading.clearAnimation();
    }

    /**
     * 根据Uri获取文件路径
     * 
     * @param uri
     * @return
     */
    private String getPath(Uri uri) {
        // Reads the MediaStore DATA column for the uri; a null cursor or null value falls back to
        // uri.getPath(), and any exception, such as getColumnIndexOrThrow finding no such column,
        // returns "" so onActivityResult shows its error toast.
        String[] projection = { MediaStore.Images.Media.DATA };

        String string = null;
        try {
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                string = cursor.getString(column_index);
            }
            if (string == null) {
                string = uri.getPath();
            }
        } catch (Exception e) {
            return "";
        }
        return string;
    }

    /**
     * 开始上传
     */
    private void startupLoad() {
        // Only one task is tracked in mTask, so a still running one is cancelled before it is
        // replaced.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }

        mTask = new UploadTask();
        mTask.execute();
    }

    private void upload() {
        // A missing or undecodable photo is reported as NOT_RECOM, the same view as a rejected
        // image, rather than as a network error.
        if (mBitmap == null) {
            mHandler.sendEmptyMessage(NOT_RECOM);
            return;
        }

        // The bytes from Util.bitmaptoString are appended unchanged after "&image=", so the body
        // is form-style key=value pairs with the image as the last field.
        byte[] img_base64 = Util.bitmaptoString(mBitmap);

        try {
            URL url = new URL(UPLOAD_URL);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setRequestProperty("Connection", "keep-alive");
            httpUrlConnection.setRequestMethod("POST");
            // Connect and read timeouts cover single stages; the watchdog below adds an overall
            // 30-second limit.
            httpUrlConnection.setConnectTimeout(10000);
            httpUrlConnection.setReadTimeout(25000);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.connect();

            DataOutputStream out = new DataOutputStream(
                    httpUrlConnection.getOutputStream());
            String reqBodyPrefix = "type=st_coupleface" + "&encoding=1"
                    + "&appid=YOUR_APP_ID" + "&version=1.0.0" + "&from=android"
                    + "&clientip=" + Util.getHostIp() + "&queryid="
                    + Util.getHostIp().replace(".", "")
                    + System.currentTimeMillis() + "&image=";

            out.write(reqBodyPrefix.getBytes());
            out.write(img_base64, 0, img_base64.length);// 文件本身

            out.flush();
            out.close();

            // Shared by the watchdog and by the elapsed-time log below.
            final long start = System.currentTimeMillis();
            // Set before the watchdog starts so its loop runs at least until upload() or the
            // deadline clears it.
            mIsTimeOut = true;
            // 超过30秒仍未返回则断开连接并提示网络错误
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Polls once a second; after more than 30000 ms it disconnects the shared
                    // connection, posts NET_ERR itself and ends its own loop.
                    while (mIsTimeOut) {
                        if ((System.currentTimeMillis() - start) > 30000) {
                            if (httpUrlConnection != null) {
                                httpUrlConnection.disconnect();
                            }
                            mHandler.sendEmptyMessage(NET_ERR);
                            mIsTimeOut = false;
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }).start();

            // getInputStream blocks until the reply arrives and throws for 4xx and 5xx statuses,
            // which lands in the catch below.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    httpUrlConnection.getInputStream()));
            String serverResponseCode = String.valueOf(httpUrlConnection
                    .getResponseCode());
            // Only the first line is read, so the JSON reply must arrive on a single line to be
            // parsed.
            String serverResponseString = reader.readLine();
            reader.close();
            MyLog.d(TAG, serverResponseString);
            MyLog.d(TAG, serverResponseCode);
            MyLog.d("time:",
                    String.valueOf(System.currentTimeMillis() - start));

            // Any status other than 200 that reaches here is shown as a network error.
            if ("200".equals(serverResponseCode)) {
                mIsTimeOut = false;
                Gson gson = new Gson();
                UpLoad upLoad = gson
                        .fromJson(serverResponseString, UpLoad.class);
                // errno 0 hands the parsed UpLoad to the handler for the result screen; any other
                // errno shows the NOT_RECOM view.
                if (upLoad.errno == 0) {
                    Message msg = new Message();
                    msg.what = NET_SUCCESS;
                    msg.obj = upLoad;
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendEmptyMessage(NOT_RECOM);
                }
            } else {
                mIsTimeOut = false;
                mHandler.sendEmptyMessage(NET_ERR);
            }

        } catch (Exception e) {
            // Any failure, including a JSON parse error or a null first line, stops the watchdog
            // and shows the network error view.
            e.printStackTrace();
            mIsTimeOut = false;
            mHandler.sendEmptyMessage(NET_ERR);

        } finally {
            // The connection is always closed and the field cleared, so the watchdog's null check
            // skips it afterwards.
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
                httpUrlConnection = null;
            }
        }

    }

    /**
     * 显示图片
     */
    private void showPhoto() {
        // An empty path leaves mBitmap and the image view unchanged.
        if (!TextUtils.isEmpty(mImagePath)) {
            File f = new File(mImagePath);
            int fileSize = 0;
            try {
                InputStream is = new FileInputStream(f);
                // available() is taken as the file size in kilobytes; if opening fails fileSize
                // stays 0 and the file is decoded without sampling or resizing.
                fileSize = is.available() / 1024;
                is.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            if (fileSize >= MAX_IMG_SIZE) {
                // Sample size is the integer square root of size over 50, e.g. 800 KB gives 800/50
                // = 16, sqrt 4, a quarter of the width and height.
                options.inSampleSize = (int) Math.sqrt(fileSize / MAX_IMG_SIZE);
            }
            mBitmap = BitmapFactory.decodeFile(mImagePath, options);
            // Files of 50 KB or more are then scaled so the longer side is 500 px; smaller files
            // keep their decoded size.
            if (mBitmap != null && fileSize >= MAX_IMG_SIZE) {
                mBitmap = resizeBitmap(mBitmap, 500);
            }

            if (mBitmap != null) {
                // Applies the EXIF orientation so the photo is shown and uploaded upright.
                int degree = readPictureDegree(mImagePath);
                mBitmap = rotateBitmap(degree, mBitmap);
            }
            if (mBitmap != null)
                mPhotoImageView.setImageBitmap(mBitmap);
        }
    }

    /**
     * 调整图片大小
     * 
     * @param bm
     *            Bitmap
     * @param maxWidth
     *            int 最长边的像素数
     * @return Bitmap
     */
    public static Bitmap resizeBitmap(Bitmap bm, int maxWidth) {
        // 得到图片的宽，高
        int w = bm.getWidth();
        // One factor, maxWidth over the longer side, is used for both axes so the aspect ratio
        // holds, e.g. 2000x1000 with 500 gives 0.25 and 500x250; smaller images are enlarged the
        // same way.
        int h = bm.getHeight();
        float scaleWidth, scaleHeight;
        if (w > h) {
            scaleWidth = (float) maxWidth / w;
            scaleHeight = scaleWidth;
        } else {
            scaleHeight = (float) maxWidth / h;
            scaleWidth = scaleHeight;
        }

        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        return Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);

    }

    /**
     * 旋转图片
     * 
     * @param angle
     * @param bitmap
     * @return Bitmap
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        // 旋转图片 动作
        Matrix matrix = new Matrix();
        // For 90 or 270 degrees the returned bitmap has width and height swapped.
        matrix.postRotate(angle);
        // 创建新的图片
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 读取图片属性：旋转的角度
     * 
     * @param path
     *            图片绝对路径
     * @return degree旋转的角度
     */
    public static int readPictureDegree(String path) {
        // Maps EXIF orientation to clockwise degrees; flips, a missing tag or a read error all
        // give 0.
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 初始化布局
     */
    private void initLayout() {
        mPhotoImageView = (ImageView) findViewById(R.id.photo);
        mUploadTextView = (TextView) findViewById(R.id.upload_des);
        mLoading = (ImageView) findViewById(R.id.loading);
        // The spinner and error image stay hidden until initAnim or the handler shows them.
        mLoading.setVisibility(View.GONE);
        mErrorImageView = (ImageView) findViewById(R.id.upload_error);
        mErrorImageView.setVisibility(View.GONE);

        mPhotoLayout = (RelativeLayout) findViewById(R.id.photo_layout);
        mNotRecomLayout = (LinearLayout) findViewById(R.id.not_recom_layout);
        mNetErrorLayout = (LinearLayout) findViewById(R.id.net_error_layout);
        mNetNotifaTextView = (TextView) findViewById(R.id.net_notifa);

        mButtonLayout = (RelativeLayout) findViewById(R.id.button_layout);
        mTakePhotoImageView = (ImageView) findViewById(R.id.take_photo);
        mSelectImageView = (ImageView) findViewById(R.id.select_photo);
        // Both retry buttons route through onClick.
        mTakePhotoImageView.setOnClickListener(this);
        mSelectImageView.setOnClickListener(this);

        initTitle();

    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        mBackImageView = (ImageView) findViewById(R.id.back);
        mBackImageView.setOnClickListener(this);
        mTitleTextView = (TextView) findViewById(R.id.title_text);
        mTitleTextView.setText(getResources().getString(R.string.face_recom));
    }

    /**
     * onPreExecute starts the spinner on the main thread and doInBackground runs upload() off it;
     * results reach the views only through mHandler, so the returned value is not used.
     */
    class UploadTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            initAnim();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            upload();
            return null;
        }

    }

    /**
     * 初始化数据
     */
    private void initIntentData() {
        // Missing extras leave mImagePath null and mCanUpload false.
        if (getIntent().hasExtra("photo_path")) {
            mImagePath = getIntent().getStringExtra("photo_path");
        }
        if (getIntent().hasExtra("can_upload")) {
            mCanUpload = getIntent().getBooleanExtra("can_upload", false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the decoded photo and cancels a task still running when the screen goes away.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }

    }

    /**
     * Created during construction on the main thread, so messages posted from the upload threads
     * are handled where views may be changed.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
            case NET_SUCCESS:
                // Passes the parsed reply and image path on; request code 0 brings the result
                // list's answer back to onActivityResult, where RETRY_RESULT_CODE also closes this
                // screen.
                UpLoad upLoad = (UpLoad) msg.obj;
                Intent i = new Intent();
                i.setClass(UploadPhotoActivity.this, ResultListAcitivty.class);
                i.putExtra("upload_data", upLoad);
                i.putExtra("image_path", mImagePath);
                startActivityForResult(i, 0);
                break;
            case NET_ERR:
                // NET_ERR and NOT_RECOM differ only in which message layout appears; both stop the
                // spinner, show the retry buttons and allow leaving.
                mNetErrorLayout.setVisibility(View.VISIBLE);
                mUploadTextView.setVisibility(View.GONE);
                mNetNotifaTextView.setVisibility(View.GONE);
                mLoading.clearAnimation();
                mLoading.setVisibility(View.GONE);
                mPhotoLayout.setVisibility(View.GONE);
                mErrorImageView.setVisibility(View.VISIBLE);
                mButtonLayout.setVisibility(View.VISIBLE);
                mCanBack = true;
                break;
            case NOT_RECOM:
                mNotRecomLayout.setVisibility(View.VISIBLE);
                mUploadTextView.setVisibility(View.GONE);
                mNetNotifaTextView.setVisibility(View.GONE);
                mLoading.clearAnimation();
                mLoading.setVisibility(View.GONE);
                mPhotoLayout.setVisibility(View.GONE);
                mErrorImageView.setVisibility(View.VISIBLE);
                mButtonLayout.setVisibility(View.VISIBLE);
                mCanBack = true;
                break;

            default:
                break;
            }
        }

    };

    private void photoFromAlbum() {
        // The result comes back under PICKED_FROM_ALBUM and its uri is turned into a path by
        // getPath.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        startActivityForResult(intent, PICKED_FROM_ALBUM);
    }

    private void photoFromCamera() {
        Intent imageCaptureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // Asks the camera for the bitmap in the result data instead of giving it an output file.
        imageCaptureIntent.putExtra("return-data", true);
        startActivityForResult(imageCaptureIntent, CAPTURED_FROM_CAMERA);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackImageView) {
            // The back image only closes the screen once mCanBack is true, matching the back key.
            if (mCanBack) {
                finish();
            }
        } else if (v == mSelectImageView) {
            photoFromAlbum();
        } else if (v == mTakePhotoImageView) {
            photoFromCamera();
        }
    }

}
