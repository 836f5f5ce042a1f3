/*
 * Gets a photo from the camera or from a content picker, turns it into a file path, and starts
 * UploadPhotoActivity with that path. Camera results arrive as a bitmap in the "data" extra and
 * are written to a cache file. Picker results arrive as a URI resolved through the media store.
 * Both paths meet in onActivityResult, where the request code chooses the branch and an empty
 * mImagePath means failure. Back must be pressed twice within three seconds to leave, and the
 * second press ends the process.
 */
package com.baidu.coupleface.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.coupleface.R;
import com.baidu.coupleface.util.Util;
import com.baidu.mobstat.StatService;

public class SelectPhotoAcitivyt extends Activity implements OnClickListener {
	/**
	 * ResultListAcitivty returns this code to unwind the screens it started.
	 */
	public static final int RETRY_RESULT_CODE = 100;
	private static final int CAPTURED_FROM_CAMERA = 1; // 照相
	private static final int PICKED_FROM_ALBUM = 2; // 相册

	private static String TAKE_PHOTO_PATH_CACHE = Environment.getExternalStorageDirectory().getPath()
			+ "/baidu_startface/" + "takephoto_cache/";
	/**
	 * The name is fixed, so each capture overwrites the last cached photo.
	 */
	private static String PHOTO_NAME = "baidu_startface_cache.jpg";

	private ImageView mBackImageView;
	private TextView mTitleTextView;

	private ImageView mSelectPhotoView;
	private ImageView mTakePhotoView;

	private String mImagePath;

	private Uri mUri;

	/**
	 * Holds the time of the last press that showed the exit toast; starting at 0 makes the first
	 * press always show it.
	 */
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_photo_layout);
		initLayout();
	}

	private void initLayout() {
		initTitle();
		mSelectPhotoView = (ImageView) findViewById(R.id.select_photo);
		mTakePhotoView = (ImageView) findViewById(R.id.take_photo);
		mSelectPhotoView.setOnClickListener(this);
		mTakePhotoView.setOnClickListener(this);
	}

	private void initTitle() {
		mBackImageView = (ImageView) findViewById(R.id.back);
		mBackImageView.setVisibility(View.INVISIBLE); // 隐藏返回键

		mTitleTextView = (TextView) findViewById(R.id.title_text);
		mTitleTextView.setText(getResources().getString(R.string.upload_photo));
	}

	private void photoFromCamera() {
		Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 使用return-data方式获取拍摄的图片
		imageCaptureIntent.putExtra("return-data", true);
		// No output URI is passed, so only the bitmap in the result extras is read back.
		startActivityForResult(imageCaptureIntent, CAPTURED_FROM_CAMERA);
	}

	private void photoFromAlbum() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, PICKED_FROM_ALBUM);
	}

	/**
	 * Looks up the DATA column for the URI; a null cursor or null value falls back to
	 * uri.getPath(). A cursor with no rows makes getString throw, and any exception returns "",
	 * which onActivityResult treats as failure.
	 */
	private String getPath(Uri uri) {
		String file = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				file = cursor.getString(column_index);
			}
			if (file == null) {
				file = uri.getPath();
			}
		} catch (Exception e) {
			file = "";
		}
		return file;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDownEnd = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at time t shows the toast and stores t; another press before t+3000
			// ms goes to the exit branch.
			if ((System.currentTimeMillis() - exitTime) > 3000) {
				Toast.makeText(this, getResources().getString(R.string.press_exit), Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Brings the home screen forward first, then ends this app's own process.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			isKeyDownEnd = true;
		} else {
			isKeyDownEnd = super.onKeyDown(keyCode, event);
		}
		return isKeyDownEnd;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Reset so that a branch that yields no path, or an unknown request code, ends in the
			// error toast, not in a stale path.
			mImagePath = "";
			if (requestCode == CAPTURED_FROM_CAMERA) {
				if (data != null) {
					Bundle extras = data.getExtras();
					Bitmap curBitmap = extras != null ? (Bitmap) extras.get("data") : null;
					if (curBitmap != null) {
						mImagePath = Util.writeToFile(curBitmap, TAKE_PHOTO_PATH_CACHE, PHOTO_NAME);
						if (TextUtils.isEmpty(mImagePath)) {
							// Used only when writing to the external-storage path returns an empty
							// path.
							mImagePath = Util.writeToFile(curBitmap, "/udisk/baidu_startface/takephoto_cache/",
									PHOTO_NAME);
						}
						// The bitmap is not used after writing, so it is recycled here.
						curBitmap.recycle();
					}
				}
			}

			if (requestCode == PICKED_FROM_ALBUM) {
				if (data != null) {
					mUri = data.getData();
					mImagePath = getPath(mUri);
				}
			}
			if (TextUtils.isEmpty(mImagePath)) {
				Toast.makeText(SelectPhotoAcitivyt.this, getResources().getString(R.string.get_photo_error),
						Toast.LENGTH_SHORT).show();
			} else {
				Intent i = new Intent();
				i.setClass(SelectPhotoAcitivyt.this, UploadPhotoActivity.class);
				i.putExtra("photo_path", mImagePath);
				// Both the camera and the picker paths set this flag to true.
				i.putExtra("can_upload", true);
				startActivity(i);
			}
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

	@Override
	public void onClick(View v) {
		if (v == mSelectPhotoView) {
			photoFromAlbum();
		} else if (v == mTakePhotoView) {
			photoFromCamera();
		}

	}

}
