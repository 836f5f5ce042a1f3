/*
 * Shows the details of one match result. It reads a serialized Similarstars record and a local
 * image path from the launching Intent, fills the name and score texts, loads the matched picture
 * from the network cropped to its face box, and decodes the user's own photo with downsampling and
 * rotation from its EXIF orientation. onCreate must run initIntentData before loadData and
 * loadPic, and initLayout before loadData, because each later step reads fields or views the
 * earlier one sets. The save button writes a capture of the screen layout as a new file, the share
 * button captures it to a fixed cache file and sends it, and the retry button returns a result
 * code to the caller.
 */
package com.baidu.coupleface.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.baidu.coupleface.R;
import com.baidu.coupleface.bean.Similarstars;
import com.baidu.coupleface.util.Util;
import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ResultDetailActivity extends Activity implements
        View.OnClickListener {
    private TextView mTitleTextView;
    private TextView mNameMatchTextView;
    private TextView mDesScoreTextView;
    private TextView mImageScoreTextView;
    private ImageView mBackImageView;
    private ImageView mSaveImageView;
    private TextView mResultTextView;
    private ImageView mResultImageView;
    private ImageView mLocalImageView;
    private ImageView mAgainView;
    private ImageView mShareView;
    /**
     * Match record from the "ret_data" extra; when the extra is absent it stays null, and the
     * texts and the remote picture are skipped.
     */
    private Similarstars mRetData;
    private RelativeLayout mScreenLayout;
    /**
     * Path from the "image_path" extra; when it is null or empty, the local photo is not loaded.
     */
    private String mImagePath;
    /**
     * Decoded and rotated local photo held by this activity and recycled in onDestroy.
     */
    private Bitmap mBitmap;
    /**
     * Threshold in kilobytes: files at or above it are decoded with a sample size derived from
     * their size divided by this value.
     */
    private static final int MAX_IMG_SIZE = 50;// 压缩图片的大小
    private AQuery mAQuery;
    /**
     * Base URL to which the record's pid is appended to fetch the matched picture.
     */
    private static String PIC_PATH = "http://open.vis.baidu.com/star/";
    /**
     * Primary directory on external storage for saved and shared captures; a second hard-coded
     * directory is tried when writing here returns no path.
     */
    private static String SCREENSHOTS_PATH = Environment
            .getExternalStorageDirectory().getPath() + "/baidu_startface/";
    /**
     * Set only by the share capture and read by onClick to build the stream Uri.
     */
    private String mSavePath;
    /**
     * Integer score kept by loadData for the share text; it stays 0 when there is no record.
     */
    private int mScore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.result_detial_layout);
        // AQuery is bound to this activity here because loadPic uses it.
        mAQuery = new AQuery(this);
        initIntentData();
        // initLayout also registers click listeners on the retry, share, back and save views, so
        // onClick can tell them apart by comparing against these fields.
        initLayout();
        loadData();
        loadPic();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Statistics calls are paired with the lifecycle: resume here and pause in onPause.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * Both score views show the same formatted value, and the integer score picks one of ten
     * description strings in bands of ten. For example, 73 falls in 70..79 and shows score7, and
     * 100 is included in the last band. A value below 0 or above 100 leaves the description text
     * unchanged.
     */
    private void loadData() {
        if (mRetData != null) {
            mNameMatchTextView
                    .setText(String.format(
                            getResources().getString(R.string.name_match),
                            mRetData.name));
            mDesScoreTextView.setText(Util.getScore(mRetData.simi));
            mImageScoreTextView.setText(Util.getScore(mRetData.simi));
            int point = Util.getScoreInt(mRetData.simi);
            mScore = point;
            if (point >= 0 && point < 10) {
                mResultTextView.setText(getResources().getString(
                        R.string.score0));
            } else if (point >= 10 && point < 20) {
                mResultTextView.setText(getResources().getString(
                        R.string.score1));
            } else if (point >= 20 && point < 30) {
                mResultTextView.setText(getResources().getString(
                        R.string.score2));
            } else if (point >= 30 && point < 40) {
                mResultTextView.setText(getResources().getString(
                        R.string.score3));
            } else if (point >= 40 && point < 50) {
                mResultTextView.setText(getResources().getString(
                        R.string.score4));
            } else if (point >= 50 && point < 60) {
                mResultTextView.setText(getResources().getString(
                        R.string.score5));
            } else if (point >= 60 && point < 70) {
                mResultTextView.setText(getResources().getString(
                        R.string.score6));
            } else if (point >= 70 && point < 80) {
                mResultTextView.setText(getResources().getString(
                        R.string.score7));
            } else if (point >= 80 && point < 90) {
                mResultTextView.setText(getResources().getString(
                        R.string.score8));
            } else if (point >= 90 && point <= 100) {
                mResultTextView.setText(getResources().getString(
                        R.string.score9));
            }
        }

    }

    private void initLayout() {
        mResultImageView = (ImageView) findViewById(R.id.result_photo);
        mLocalImageView = (ImageView) findViewById(R.id.local_photo);
        mAgainView = (ImageView) findViewById(R.id.again);
        mShareView = (ImageView) findViewById(R.id.share);
        mScreenLayout = (RelativeLayout) findViewById(R.id.screen_layout);
        mResultTextView = (TextView) findViewById(R.id.result_des);
        mNameMatchTextView = (TextView) findViewById(R.id.name_march);
        mDesScoreTextView = (TextView) findViewById(R.id.score_text);
        mImageScoreTextView = (TextView) findViewById(R.id.image_score);
        mAgainView.setOnClickListener(this);
        mShareView.setOnClickListener(this);
        initTitle();
    }

    private void initTitle() {
        mTitleTextView = (TextView) findViewById(R.id.title_text);
        mTitleTextView
                .setText(getResources().getString(R.string.result_detail));
        mBackImageView = (ImageView) findViewById(R.id.back);
        mBackImageView.setOnClickListener(this);
        mSaveImageView = (ImageView) findViewById(R.id.right_button);
        mSaveImageView.setImageResource(R.drawable.result_detial_save);
        mSaveImageView.setVisibility(View.VISIBLE);
        mSaveImageView.setOnClickListener(this);
    }

    private void loadPic() {
        if (mRetData != null && !TextUtils.isEmpty(mRetData.pid)) {
            // The custom callback replaces the default display: it crops the downloaded bitmap to
            // the face rectangle stored in the record before setting it on the view.
            mAQuery.id(R.id.result_photo).image(
                    PIC_PATH + mRetData.pid, false, true, 0, 0,
                    new BitmapAjaxCallback() {
                        @Override
                        protected void callback(String url, ImageView iv,
                                Bitmap bm, AjaxStatus status) {
                            iv.setImageBitmap(Util
                                    .cutBigBitmap(bm, mRetData.face_left,
                                            mRetData.face_top,
                                            mRetData.face_width,
                                            mRetData.face_height));
                        }

                    });
        }
        if (!TextUtils.isEmpty(mImagePath)) {
            int fileSize = 0;
            File f = new File(mImagePath);
            // The size in kilobytes comes from available() on a freshly opened stream. If opening
            // or reading fails, fileSize stays 0 and the file is decoded at full size.
            try {
                InputStream is = new FileInputStream(f);
                fileSize = is.available() / 1024;
                is.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (fileSize >= MAX_IMG_SIZE) {
                // The sample size is the square root of the size ratio, with integer division done
                // first. For 200 KB, 200/50 = 4 and its root is 2, so each side is halved. For 120
                // KB the ratio is 2, its root is about 1.41 and the cast gives 1, so there is no
                // reduction.
                options.inSampleSize = (int) Math.sqrt(fileSize / MAX_IMG_SIZE);
            }
            mBitmap = BitmapFactory.decodeFile(mImagePath, options);
            // Rotation runs only after a successful decode, and the second check keeps a null
            // bitmap off the view.
            if (mBitmap != null) {
                int degree = readPictureDegree(mImagePath);
                mBitmap = rotateBitmap(degree, mBitmap);
            }
            if (mBitmap != null) {
                mLocalImageView.setImageBitmap(mBitmap);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the local photo's pixel memory once the activity is destroyed; the isRecycled
        // check prevents recycling an already recycled bitmap.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Returns a new bitmap drawn through a matrix that rotates by the given degrees; the final
     * true turns on filtering. The source bitmap is not recycled here.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        // 旋转图片 动作
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // 创建新的图片
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 读取图片属性：旋转的角度
     * 
     * @param path 图片绝对路径
     * @return degree旋转的角度
     */
    public static int readPictureDegree(String path) {
        // Maps the EXIF orientation tag to clockwise degrees. A missing tag defaults to normal,
        // and any other value, such as a mirrored orientation, or a read error returns 0.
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
        }
        return degree;
    }

    /**
     * Both extras are optional; each field is assigned only when its key is present, so an absent
     * key leaves the field null.
     */
    private void initIntentData() {
        if (getIntent().hasExtra("ret_data")) {
            mRetData = (Similarstars) getIntent().getSerializableExtra(
                    "ret_data");
        }
        if (getIntent().hasExtra("image_path")) {
            mImagePath = getIntent().getStringExtra("image_path");
        }
    }

    /**
     * Renders the screen layout into an ARGB_4444 bitmap of its current size and writes it under a
     * generated name, first to the primary directory and then to the fallback. An empty returned
     * path counts as failure. On success, a media-scanner broadcast for the file adds it to the
     * device's media index.
     */
    public Boolean getScreenshotsForCurrentWindow() {
        Boolean b;
        // Width and height are read from the laid-out view, so this is meant to run after layout,
        // as it does from the click handler.
        View cv = mScreenLayout;
        Bitmap bmp = Bitmap.createBitmap(cv.getWidth(), cv.getHeight(),
                Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bmp);
        cv.draw(canvas);
        String path = Util.writeToFile(bmp, SCREENSHOTS_PATH,
                Util.getPicName());
        if (TextUtils.isEmpty(path)) {
            path = Util.writeToFile(bmp, "/udisk/baidu_startface/",
                    Util.getPicName());
            if (TextUtils.isEmpty(path)) {
                b = false;
            } else {
                b = true;
                Intent mediaScanIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File file = new File(path);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            }
        } else {
            b = true;
            Intent mediaScanIntent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(path);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
        }
        return b;

    }

    /**
     * Performs the same capture as the save method but always writes to the fixed name
     * share_cache.jpg, so each share overwrites the last one, and no media scan is sent. The
     * written path is stored in mSavePath for the share intent.
     */
    public Boolean getScreenshotsForCurrentWindowForShare() {
        Boolean b;
        View cv = mScreenLayout;
        Bitmap bmp = Bitmap.createBitmap(cv.getWidth(), cv.getHeight(),
                Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bmp);
        cv.draw(canvas);
        mSavePath = Util.writeToFile(bmp, SCREENSHOTS_PATH, "share_cache.jpg");
        if (TextUtils.isEmpty(mSavePath)) {
            mSavePath = Util.writeToFile(bmp, "/udisk/baidu_startface/",
                    "share_cache.jpg");
            if (TextUtils.isEmpty(mSavePath)) {
                b = false;
            } else {
                b = true;
            }
        } else {
            b = true;
        }
        return b;

    }

    @Override
    public void onClick(View v) {
        if (v == mAgainView) {
            // RETRY_RESULT_CODE lets the caller tell "try again" apart from back, which finishes
            // without setting a result.
            setResult(SelectPhotoAcitivyt.RETRY_RESULT_CODE);
            finish();
        } else if (v == mSaveImageView) {
            // Each save writes a new file under a generated name and reports success or failure
            // with a toast.
            boolean b = getScreenshotsForCurrentWindow();
            if (b) {
                Toast.makeText(this,
                        getResources().getString(R.string.save_success),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this,
                        getResources().getString(R.string.save_error),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (v == mBackImageView) {
            finish();
        } else if (v == mShareView) {
            // When the capture was written, the chooser gets an image with the score text and a
            // file Uri to the cache file. Otherwise it falls back to a plain-text share of the
            // same message.
            Intent intent = new Intent(Intent.ACTION_SEND);
            boolean b = getScreenshotsForCurrentWindowForShare();
            if (b) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        "title");
                // The message embeds mScore followed by a percent sign, so it reads 0 when no
                // record was loaded.
                String content = "#百度机器海选# 秀出来你就是明星！我的明星指数是"+mScore+"%，已成功参加百度机器海选！朋友们赶快一起来吧 @百度";
                intent.putExtra(Intent.EXTRA_TEXT,content);
                File f = new File(mSavePath);
                Uri uri = Uri.fromFile(f);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, "share"));
            } else {
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        "title");
                String content = "#百度机器海选# 秀出来你就是明星！我的明星指数是"+mScore+"%，已成功参加百度机器海选！朋友们赶快一起来吧 @百度";
                intent.putExtra(Intent.EXTRA_TEXT,content);
                startActivity(Intent.createChooser(intent, "share"));
            }

        }
    }
}
