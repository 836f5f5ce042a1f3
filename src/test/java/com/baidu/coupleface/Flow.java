/*
 * Shared helpers for the Robolectric tests. serverUp and serverDown keep one FaceServer on port 80
 * in a static field across tests, and photo writes a test JPEG to the app's cache. launch opens
 * the manifest's launcher activity, and next builds whichever activity a screen has just started,
 * using the intent the shadow recorded. The screens work in the background, so tests call waitFor,
 * which idles the main looper until a condition holds. Fetches.clear must run before a test whose
 * screens fetch star pictures.
 */
package com.baidu.coupleface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.androidquery.callback.BitmapAjaxCallback;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubserver.FaceServer;

/** What the tests share: the stand-in server, test photos and the step from one screen to the next. */
final class Flow {
	/**
	 * Static so that one server outlives each test instance; null means none is running.
	 */
	private static HttpServer server;

	static void serverUp() throws IOException {
		if (server == null) {
			server = FaceServer.start(80);
		}
	}

	static void serverDown() {
		if (server != null) {
			// stop(0) closes at once without waiting for exchanges in progress. Clearing the field
			// lets the next serverUp start a fresh server.
			server.stop(0);
			server = null;
		}
	}

	/**
	 * AQuery keeps its fetches under way in a static map, and one that an ended test left there
	 * would hold back the next test's fetch of the same picture: each test starts without them.
	 */
	static class Fetches extends BitmapAjaxCallback {
		static void clear() {
			clearTasks();
		}
	}

	/** Lets the main looper run until done holds, as the background work of the screens ends. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// A 20-second wall-clock budget, so work that never ends fails the test instead of hanging
		// it.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// idle runs the tasks already posted to the main looper, which is where background
			// work delivers its results; the sleep gives that work time between polls.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** A JPEG of a face-like oval in the given colours, as a camera would leave it. */
	static File photo(String name, int background, int face) throws IOException {
		// 300 x 400, so tests can check that a shown or rewritten local photo is 300 wide.
		Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(background);
		Paint paint = new Paint();
		paint.setColor(face);
		canvas.drawOval(75, 80, 225, 300, paint);
		// Writing the same name again overwrites the earlier file.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	static File photo() throws IOException {
		return photo("photo.jpg", Color.rgb(30, 40, 90), Color.rgb(240, 200, 160));
	}

	/** Opens the activity that the manifest names as launcher, as Android would at the app's start. */
	static Activity launch() throws ClassNotFoundException {
		// Asks the package manager rather than naming a class, so the test follows whichever
		// activity the manifest marks MAIN/LAUNCHER; get(0) throws if none is declared.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)
				.get(0);
		// setup runs create, start, postCreate, resume and visible, so the screen is fully shown
		// when it is returned.
		return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
				.setup().get();
	}

	/** Opens the screen that from started last, with the intent it was given. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
		// the following one, or null. The assertion fails early when a different screen was
		// started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
