/*
 * Runs the app's start as a test. With the local server up, it opens the launcher activity, draws
 * the whole window into a bitmap, writes it to target/start-screen.png, and prints the title and
 * whether the back arrow and the two buttons are shown. It asserts nothing, so it fails only if
 * launching, drawing or writing fails.
 */
package com.baidu.coupleface;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as the host: the launcher activity that the manifest names
 * opens with the stand-in server running, and what it shows goes to target/start-screen.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Flow.serverUp();
		Activity screen = Flow.launch();

		View root = screen.getWindow().getDecorView();
		// Uses the decor view's laid-out size; createBitmap throws if that size is 0.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// A relative path, so the file lands under target in the directory the test runs from, and
		// that folder must exist.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + screen.getClass().getName() + ": title \""
				+ ((TextView) screen.findViewById(R.id.title_text)).getText() + "\", back arrow "
				+ (screen.findViewById(R.id.back).isShown() ? "shown" : "hidden") + ", album button "
				+ (screen.findViewById(R.id.select_photo).isShown() ? "shown" : "hidden") + ", camera button "
				+ (screen.findViewById(R.id.take_photo).isShown() ? "shown" : "hidden")
				+ "; the screen is in target/start-screen.png");
	}
}
