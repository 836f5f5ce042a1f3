/*
 * Unit tests for Util and for reading the server's JSON into UpLoad with Gson. They run under
 * Robolectric so that Bitmap works without a device.
 */
package com.baidu.coupleface.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.baidu.coupleface.bean.Similarstars;
import com.baidu.coupleface.bean.UpLoad;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void scoreIsAWholePercentOrMinusOne() {
		// 0.29 * 100 is 28.999... as a double, so only rounding gives 29.
		assertEquals(87, Util.getScoreInt("0.87"));
		assertEquals(29, Util.getScoreInt("0.29"));
		assertEquals(100, Util.getScoreInt("1"));
		assertEquals(-1, Util.getScoreInt(null));
		assertEquals(-1, Util.getScoreInt("high"));
		assertEquals("87%", Util.getScore("0.87"));
		assertEquals("", Util.getScore(null));
	}

	@Test
	public void faceBoxIsScaledFromTheOriginalSize() {
		// The picture was 200 x 250 at the server and came at half that size.
		Bitmap fetched = Bitmap.createBitmap(100, 125, Bitmap.Config.ARGB_8888);
		// The scale is 100 / 200 = 0.5 and 125 / 250 = 0.5, so the box becomes 25,30,50,65 and the
		// size is 50 x 65.
		Bitmap face = Util.cutBitmap(fetched, 50, 60, 100, 130, 200, 250);
		assertEquals("50x65", face.getWidth() + "x" + face.getHeight());
		// Cut as it is, the same box is kept inside the bitmap.
		Bitmap inside = Util.cutBigBitmap(fetched, 50, 60, 100, 130);
		assertEquals("50x65", inside.getWidth() + "x" + inside.getHeight());
		assertNull(Util.cutBitmap(null, 0, 0, 1, 1, 1, 1));
		assertNull(Util.cutBigBitmap(null, 0, 0, 1, 1));
	}

	@Test
	public void writeThatFailsGivesAnEmptyPath() throws Exception {
		File notAFolder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plain");
		notAFolder.createNewFile();
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The folder would lie under a plain file, so mkdirs fails and the write gives "".
		assertEquals("", Util.writeToFile(bitmap, notAFolder.getPath() + "/cache/", "a.jpg"));
		assertEquals(new File(notAFolder.getParent(), "a.jpg").getPath(),
				Util.writeToFile(bitmap, notAFolder.getParent(), "a.jpg"));
	}

	@Test
	public void serverAnswerIsReadIntoUpLoad() {
		// simi is a JSON number here and still lands in the String field as "0.61".
		UpLoad answer = new Gson().fromJson("{\"errno\":0,\"ret\":[{\"similarstar\":[{\"name\":\"A\",\"simi\":0.61,"
				+ "\"pid\":\"s1\",\"face_left\":5,\"face_top\":6,\"face_width\":7,\"face_height\":8,\"width\":90,"
				+ "\"height\":100}]}]}", UpLoad.class);
		Similarstars star = answer.ret[0].similarstar[0];
		assertEquals(0, answer.errno);
		assertEquals("A s1 0.61", star.name + " " + star.pid + " " + star.simi);
		assertEquals(61, Util.getScoreInt(star.simi));
		assertEquals("5 6 7 8 90 100", star.face_left + " " + star.face_top + " " + star.face_width + " "
				+ star.face_height + " " + star.width + " " + star.height);
	}
}
