/*
 * Drives the result screens from start to finish. Before each test, the upload screen sends the
 * default photo to the local server and waits until it starts the list; the list's upload_data
 * extra then supplies the expected stars. The tests check the rows, the digit images, the detail
 * screen's texts and pictures, save and share, and how finishing with a result closes detail, list
 * and upload in turn. Intents built with Gson, or around a bare Similarstars, reach edge cases
 * that the server's answer never produces.
 */
package com.baidu.coupleface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.coupleface.activity.ResultDetailActivity;
import com.baidu.coupleface.activity.ResultListAcitivty;
import com.baidu.coupleface.activity.UploadPhotoActivity;
import com.baidu.coupleface.bean.Similarstars;
import com.baidu.coupleface.bean.UpLoad;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The list of stars, the detail, save, share, and the way back. */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {
	private UploadPhotoActivity upload;
	private ResultListAcitivty list;
	private Similarstars[] stars;

	@Before
	public void uploadToTheList() throws Exception {
		Flow.serverUp();
		// Run before the upload, because the list rows fetch star pictures through AQuery.
		Flow.Fetches.clear();
		// upload has already run create; the rest of the lifecycle is driven here so the screen is
		// visible when it starts the list.
		upload = UploadTest.upload(Flow.photo()).start().resume().visible().get();
		// peek rather than get leaves the intent queued for Flow.next to take.
		Flow.waitFor(() -> shadowOf(upload).peekNextStartedActivity() != null);
		list = Flow.next(upload, ResultListAcitivty.class);
		// The expected stars come from what the app passed on, so the tests do not depend on the
		// order in which the server sorted them.
		stars = ((UpLoad) list.getIntent().getSerializableExtra("upload_data")).ret[0].similarstar;
	}

	static ListView rows(ResultListAcitivty list, int count) throws Exception {
		ListView rows = (ListView) list.findViewById(R.id.listview);
		// ListView children exist only for rows it has laid out, so this relies on every row
		// fitting on the screen.
		Flow.waitFor(() -> rows.getChildCount() == count);
		return rows;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static int shownBitmapWidth(View parent, int id) throws Exception {
		ImageView image = (ImageView) parent.findViewById(id);
		// Waits, because the picture may be set only after background work ends.
		Flow.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	/** The digit images of a row, as "87-" (a hidden one as "-"). */
	static String digits(View row) {
		StringBuilder shown = new StringBuilder();
		for (int id : new int[] { R.id.score_image_1, R.id.score_image_2, R.id.score_image_3 }) {
			ImageView digit = (ImageView) row.findViewById(id);
			shown.append(digit.getVisibility() != View.VISIBLE ? "-"
					: String.valueOf(shadowOf(digit.getDrawable()).getCreatedFromResId() - R.drawable.num_0));
		}
		return shown.toString();
	}

	@Test
	public void listShowsEachStarWithScoreAndFaceCutFromItsPicture() throws Exception {
		ListView rows = rows(list, stars.length);
		for (int i = 0; i < stars.length; i++) {
			View row = rows.getChildAt(i);
			assertEquals(stars[i].name, text(row, R.id.name));
			// Same rounding as Util.getScoreInt. For example, simi 0.8734 gives 87, so the row
			// reads "87-" with the third image hidden. The pattern fits scores 0 to 99; 100 needs
			// "100", as the next test checks.
			int score = (int) Math.round(Double.parseDouble(stars[i].simi) * 100);
			assertEquals(score / 10 + "" + score % 10 + "-", digits(row));
			// Assumes the picture arrives at its original size, so cutBitmap's scale is 1 and the
			// cut width equals face_width.
			assertEquals(stars[i].face_width, shownBitmapWidth(row, R.id.head_image));
		}
	}

	@Test
	public void scoreDigitsFor100NoScoreAndOneDigit() throws Exception {
		// A simi of "1", a star with no simi, and 0.07 as a JSON number cover 100, no score, and a
		// single digit.
		UpLoad data = new Gson().fromJson("{\"errno\":0,\"ret\":[{\"similarstar\":[{\"name\":\"A\",\"simi\":\"1\"},"
				+ "{\"name\":\"B\"},{\"name\":\"C\",\"simi\":0.07}]}]}", UpLoad.class);
		ResultListAcitivty crafted = Robolectric.buildActivity(ResultListAcitivty.class,
				new Intent(RuntimeEnvironment.getApplication(), ResultListAcitivty.class).putExtra("upload_data", data))
				.setup().get();
		ListView rows = rows(crafted, 3);
		assertEquals("100", digits(rows.getChildAt(0)));
		// A missing simi gives -1 and hides all three images. The 7 of the next row shows as 0
		// then 7, with the third image hidden.
		assertEquals("---", digits(rows.getChildAt(1)));
		assertEquals("07-", digits(rows.getChildAt(2)));
	}

	private ResultDetailActivity openFirstRow() throws Exception {
		rows(list, stars.length).getChildAt(0).performClick();
		return Flow.next(list, ResultDetailActivity.class);
	}

	@Test
	public void rowOpensDetailWithTextsAndBothPictures() throws Exception {
		ResultDetailActivity detail = openFirstRow();
		View screen = detail.getWindow().getDecorView();
		int score = (int) Math.round(Double.parseDouble(stars[0].simi) * 100);
		assertEquals(detail.getString(R.string.name_match, stars[0].name), text(screen, R.id.name_march));
		assertEquals(score + "%", text(screen, R.id.score_text));
		assertEquals(score + "%", text(screen, R.id.image_score));
		// The band is score / 10 capped at 9, so 87 picks score8 and 100 picks score9 rather than
		// a nonexistent score10. This relies on score0 to score9 having consecutive ids.
		assertEquals(detail.getString(R.string.score0 + Math.min(score / 10, 9)), text(screen, R.id.result_des));
		assertEquals(stars[0].face_width, shownBitmapWidth(screen, R.id.result_photo));
		// The local photo keeps the 300-pixel width Flow.photo drew, so it is shown unscaled.
		assertEquals(300, shownBitmapWidth(screen, R.id.local_photo));
	}

	@Test
	public void bandTextsAtTheirEdges() {
		// 0.05 falls in band 0, 0.9 and 1 both fall in band 9 because of the cap, and a null simi
		// leaves the text empty.
		String[][] cases = { { "0.05", "0" }, { "0.9", "9" }, { "1", "9" }, { null, null } };
		for (String[] c : cases) {
			Similarstars star = new Similarstars();
			star.simi = c[0];
			ResultDetailActivity detail = Robolectric.buildActivity(ResultDetailActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), ResultDetailActivity.class).putExtra("ret_data", star))
					.setup().get();
			String band = c[1] == null ? "" : detail.getString(R.string.score0 + Integer.parseInt(c[1]));
			// The simi is the assertion message, so a failure names its case.
			assertEquals(c[0], band, text(detail.getWindow().getDecorView(), R.id.result_des));
		}
	}

	@Test
	public void saveWritesTheScreenAndAsksForAMediaScan() throws Exception {
		ResultDetailActivity detail = openFirstRow();
		// The right title-bar button saves, as the toast checked next shows.
		detail.findViewById(R.id.right_button).performClick();
		assertEquals(detail.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		// get(0) is the first broadcast the application sent, which must be the scan request.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		// The path comes from the scan intent's file URI, so the checks below look at the very
		// file the app asked to have indexed.
		File saved = new File(scan.getData().getPath());
		assertEquals("baidu_startface", saved.getParentFile().getName());
		assertTrue(saved.getName().endsWith(".jpg") && saved.length() > 0);
	}

	@Test
	public void shareSendsTheCaptureWithTheScoreText() throws Exception {
		ResultDetailActivity detail = openFirstRow();
		detail.findViewById(R.id.share).performClick();
		// Share wraps its ACTION_SEND intent in a chooser, and the inner intent is the chooser's
		// EXTRA_INTENT.
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		// The stream is a file URI, so getPath gives the local capture file.
		File capture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("share_cache.jpg", capture.getName());
		assertTrue(capture.length() > 0);
		// The share text must include the score shown on screen, for example "87%".
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(text(detail.getWindow().getDecorView(), R.id.score_text)));
	}

	@Test
	public void againClosesDetailListAndUploadInOneStep() throws Exception {
		ResultDetailActivity detail = openFirstRow();
		// Taken before the click. The list started the detail for a result, and receiveResult
		// needs that intent to route the answer back.
		Intent toDetail = shadowOf(list).getNextStartedActivityForResult().intent;
		detail.findViewById(R.id.again).performClick();
		assertTrue(detail.isFinishing());
		// Robolectric does not pass results between activities built separately. Each
		// receiveResult hands the finishing screen's result code to the screen below, which must
		// then finish too.
		shadowOf(list).receiveResult(toDetail, shadowOf(detail).getResultCode(), null);
		assertTrue(list.isFinishing());
		shadowOf(upload).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), null);
		assertTrue(upload.isFinishing());
	}

	@Test
	public void backOnTheListClosesItAndTheUpload() {
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(list.isFinishing());
		// 100 is the result code the list sets on back, and the upload screen finishes on it, as
		// the next lines check.
		assertEquals(100, shadowOf(list).getResultCode());
		shadowOf(upload).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), null);
		assertTrue(upload.isFinishing());
	}
}
