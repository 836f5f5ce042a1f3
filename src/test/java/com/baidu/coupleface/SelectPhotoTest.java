/*
 * Tests the launcher screen. The screen is opened through the manifest, each button's request is
 * answered the way the album or the camera would answer it, and the intent that then opens the
 * upload screen is checked for its photo_path and can_upload extras. answer clicks a button,
 * checks the action of the resulting request, feeds back RESULT_OK with the given data, and
 * returns whatever the screen starts next, or null. The last tests cover a pick with no URI and
 * the two back presses that send the user home.
 */
package com.baidu.coupleface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.coupleface.activity.SelectPhotoAcitivyt;
import com.baidu.coupleface.activity.UploadPhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The first screen, the album, the camera, a pick with no path, and back. */
@RunWith(RobolectricTestRunner.class)
public class SelectPhotoTest {

	private SelectPhotoAcitivyt start() throws Exception {
		// The cast relies on the manifest's launcher being SelectPhotoAcitivyt; a
		// ClassCastException here means the launcher changed.
		return (SelectPhotoAcitivyt) Flow.launch();
	}

	/** Answers the request that the screen made last, as the album or the camera would. */
	private Intent answer(Activity screen, int button, String action, Intent data) {
		screen.findViewById(button).performClick();
		// Taken off the queue, so the intent returned at the end is the one started after the
		// result.
		Intent request = shadowOf(screen).getNextStartedActivity();
		assertEquals(action, request.getAction());
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, data);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void launcherShowsTitleAndButtonsWithoutBackArrow() throws Exception {
		SelectPhotoAcitivyt screen = start();
		assertEquals(screen.getString(R.string.upload_photo),
				((TextView) screen.findViewById(R.id.title_text)).getText().toString());
		// INVISIBLE rather than GONE, so the arrow still takes up its space in the title bar.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.back).getVisibility());
		assertTrue(screen.findViewById(R.id.select_photo).isShown());
		assertTrue(screen.findViewById(R.id.take_photo).isShown());
	}

	@Test
	public void albumPickOpensUploadWithItsPath() throws Exception {
		File photo = Flow.photo();
		SelectPhotoAcitivyt screen = start();
		Intent upload = answer(screen, R.id.select_photo, Intent.ACTION_GET_CONTENT,
				new Intent().setData(Uri.fromFile(photo)));
		assertEquals(UploadPhotoActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(photo.getPath(), upload.getStringExtra("photo_path"));
		assertTrue(upload.getBooleanExtra("can_upload", false));

		// A media URI is read through its DATA column, not its own path.
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		// The full path comes from the test media store, so the check matches only part of it.
		Uri media = screen.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		upload = answer(screen, R.id.select_photo, Intent.ACTION_GET_CONTENT, new Intent().setData(media));
		String path = upload.getStringExtra("photo_path");
		assertTrue(path, path.contains("/Pictures/photo"));
	}

	@Test
	public void cameraPhotoIsWrittenToTheCacheAndUploaded() throws Exception {
		Bitmap shot = BitmapFactory.decodeFile(Flow.photo().getPath());
		Intent upload = answer(start(), R.id.take_photo, MediaStore.ACTION_IMAGE_CAPTURE,
				new Intent().putExtra("data", shot));
		String path = upload.getStringExtra("photo_path");
		assertTrue(path, path.endsWith("/takephoto_cache/baidu_startface_cache.jpg"));
		// Still 300 wide after the app writes it, so the bitmap is not scaled on the way to the
		// cache file.
		assertEquals(300, BitmapFactory.decodeFile(path).getWidth());
	}

	@Test
	public void pickWithoutPathShowsErrorAndStays() throws Exception {
		SelectPhotoAcitivyt screen = start();
		// With no data URI, nothing is started and a toast shows instead.
		assertNull(answer(screen, R.id.select_photo, Intent.ACTION_GET_CONTENT, new Intent()));
		assertEquals(screen.getString(R.string.get_photo_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backTwiceLeavesTheApp() throws Exception {
		SelectPhotoAcitivyt screen = start();
		// The first press only shows a toast; the second press starts the home screen.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(screen.getString(R.string.press_exit), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertNotNull(home);
		// Leaving is done by starting a CATEGORY_HOME intent, so the test sees it as a started
		// activity rather than as a finish.
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}
}
