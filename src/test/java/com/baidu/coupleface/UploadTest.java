/*
 * Tests the upload screen against the local server. upload builds the screen with photo_path and
 * can_upload extras but runs only create, leaving callers to drive the rest of the lifecycle;
 * ResultTest reuses it. The tests check the loading state while the answer is awaited, and the
 * list screen started with image_path and upload_data. They also check the not-recognised layout
 * for a file that is no image, and the network-error layout when the server is stopped, followed
 * by a failed camera retry and a successful album retry.
 */
package com.baidu.coupleface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.baidu.coupleface.activity.ResultListAcitivty;
import com.baidu.coupleface.activity.UploadPhotoActivity;
import com.baidu.coupleface.bean.UpLoad;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The upload to the stand-in server, its two errors, and the retry. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	@Before
	public void up() throws Exception {
		// serverUp does nothing when a server runs, and it restarts one that a previous test
		// stopped.
		Flow.serverUp();
	}

	static ActivityController<UploadPhotoActivity> upload(File photo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadPhotoActivity.class)
				.putExtra("photo_path", photo.getPath()).putExtra("can_upload", true);
		// Only create is run, so a test can inspect the screen before start and resume.
		return Robolectric.buildActivity(UploadPhotoActivity.class, intent).create();
	}

	static void assertErrorShown(UploadPhotoActivity screen, int layout) {
		assertEquals(View.VISIBLE, screen.findViewById(layout).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.button_layout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
		// In an error state the back arrow closes the screen; during the upload, the test below
		// checks that it does not.
		screen.findViewById(R.id.back).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void photoIsShownUploadedAndItsStarsListed() throws Exception {
		File photo = Flow.photo();
		ActivityController<UploadPhotoActivity> controller = upload(photo);
		UploadPhotoActivity screen = controller.get();
		assertNotNull(((ImageView) screen.findViewById(R.id.photo)).getDrawable());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());
		assertNotNull(screen.findViewById(R.id.loading).getAnimation());
		controller.start().resume().visible();
		// Back does nothing while the upload runs.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		screen.findViewById(R.id.back).performClick();
		assertFalse(screen.isFinishing());

		// Waits for the server's answer, after which the screen starts the list.
		Flow.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent list = shadowOf(screen).getNextStartedActivity();
		assertEquals(ResultListAcitivty.class.getName(), list.getComponent().getClassName());
		assertEquals(photo.getPath(), list.getStringExtra("image_path"));
		UpLoad answer = (UpLoad) list.getSerializableExtra("upload_data");
		assertEquals(0, answer.errno);
		// The count is tied to the number of stars the server lists.
		assertEquals(4, answer.ret[0].similarstar.length);
	}

	@Test
	public void fileThatIsNoImageIsNotRecognised() throws Exception {
		File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.jpg");
		// Zero bytes under a .jpg name: the server decodes no picture and answers an error, which
		// the screen shows as not recognised.
		Files.write(text.toPath(), new byte[80 * 1024]);
		UploadPhotoActivity screen = upload(text).get();
		Flow.waitFor(() -> screen.findViewById(R.id.not_recom_layout).getVisibility() == View.VISIBLE);
		assertErrorShown(screen, R.id.not_recom_layout);
	}

	@Test
	public void serverDownShowsNetworkErrorThenRetryFromAlbumUploadsAgain() throws Exception {
		// Stopped before the upload, so the connection fails and the network-error layout shows.
		Flow.serverDown();
		UploadPhotoActivity screen = upload(Flow.photo()).get();
		Flow.waitFor(() -> screen.findViewById(R.id.net_error_layout).getVisibility() == View.VISIBLE);
		assertErrorShown(screen, R.id.net_error_layout);

		// A camera that answers with no extras gives no photo.
		screen.findViewById(R.id.take_photo).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		assertEquals(screen.getString(R.string.get_photo_error), ShadowToast.getTextOfLatestToast());
		// The failed camera retry leaves the error layout in place.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.net_error_layout).getVisibility());

		// Restarted before the album pick, so the second upload reaches the server.
		Flow.serverUp();
		screen.findViewById(R.id.select_photo).performClick();
		Intent album = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		// A different photo, so image_path shows that the retry uploaded the picked file and not
		// the first one.
		File other = Flow.photo("other.jpg", 0xffe0e0e0, 0xff905030);
		shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
		// Picking a photo hides the error and shows the loading state at once, before any answer
		// arrives.
		assertEquals(View.GONE, screen.findViewById(R.id.net_error_layout).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());
		Flow.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(other.getPath(), shadowOf(screen).getNextStartedActivity().getStringExtra("image_path"));
	}
}
