/*
 * Static helpers that keep no state. They save or Base64-encode bitmaps as JPEG, find the device's
 * IPv4 address, turn a star's simi string into a percent, and cut a star's face box from its
 * fetched picture. getScore builds on getScoreInt. cutBitmap scales the server's box and then
 * hands it to cutBigBitmap, which clamps it to the bitmap. writeToFile, getHostIp and getScoreInt
 * report failure as "" or -1 rather than throwing.
 */
package com.baidu.coupleface.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class Util {

	/**
	 * Writes the bitmap as JPEG to folder/name, making the folder first.
	 * 
	 * @return the file's path, or "" where it cannot be written
	 */
	public static String writeToFile(Bitmap bitmap, String folder, String name) {
		File file = new File(folder, name);
		try {
			// mkdirs creates folder and any missing parents. When it cannot, for example because a
			// plain file is in the way, it returns false without throwing, so the failure shows up
			// when the stream is opened and the catch returns "".
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// Quality 100. compress returns false instead of throwing when it cannot write, and
			// that false becomes "".
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return written ? file.getPath() : "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The bitmap as JPEG, Base64-encoded in one line.
	 */
	public static byte[] bitmaptoString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// NO_WRAP leaves out the line breaks that Base64.DEFAULT would insert every 76 characters.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return Base64.encode(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * This device's first IPv4 address that is not a loopback one; "" where there is none.
	 */
	public static String getHostIp() {
		try {
			// Interfaces and addresses are walked in the order the system lists them, so "first"
			// follows that order. A null interface list makes Collections.list throw, which ends
			// in the catch and returns "".
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The similarity (0 to 1) as a whole percent, so 0.87 gives 87 and 1 gives 100.
	 * 
	 * @return -1 where simi is missing or no number
	 */
	public static int getScoreInt(String simi) {
		try {
			// Math.round, not truncation: 0.29 * 100 is 28.999... in double arithmetic and still
			// gives 29, and 0.875 gives 88. A null simi throws NullPointerException and a
			// non-number throws NumberFormatException, and both become -1.
			return (int) Math.round(Double.parseDouble(simi) * 100);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * The percent as the detail screen shows it, "" where there is none.
	 */
	public static String getScore(String simi) {
		int score = getScoreInt(simi);
		// Any negative score gives "", not only the -1 for a missing simi; a simi of "-0.5" gives
		// -50 and so also shows nothing.
		return score < 0 ? "" : score + "%";
	}

	/**
	 * Cuts the face box out of a fetched star picture. The box is given in the picture's original
	 * width x height, so it is scaled to the size that was fetched first.
	 */
	public static Bitmap cutBitmap(Bitmap bm, int face_left, int face_top, int face_width, int face_height,
			int width, int height) {
		if (bm == null) {
			return null;
		}
		// Ratio of the fetched size to the original size. A width or height of 0, as Gson leaves
		// it when the key is missing, keeps scale 1 and avoids dividing by zero. Example: an
		// original of 200 x 250 fetched at 100 x 125 gives 0.5 both ways, so the box 50,60,100,130
		// becomes 25,30,50,65.
		float scaleX = width > 0 ? (float) bm.getWidth() / width : 1;
		float scaleY = height > 0 ? (float) bm.getHeight() / height : 1;
		return cutBigBitmap(bm, Math.round(face_left * scaleX), Math.round(face_top * scaleY),
				Math.round(face_width * scaleX), Math.round(face_height * scaleY));
	}

	/**
	 * Cuts the face box out of the bitmap as it is, kept inside the bitmap's bounds.
	 */
	public static Bitmap cutBigBitmap(Bitmap bm, int left, int top, int width, int height) {
		if (bm == null) {
			return null;
		}
		// Clamping keeps createBitmap from throwing on an out-of-range box. The corner is pulled
		// inside the bitmap and the size is cut to what remains, never below 1. On a 100 x 125
		// bitmap, left 50, top 60, width 100, height 130 give x 50, y 60, w min(100, 50) = 50 and
		// h min(130, 65) = 65.
		int x = Math.max(0, Math.min(left, bm.getWidth() - 1));
		int y = Math.max(0, Math.min(top, bm.getHeight() - 1));
		int w = Math.max(1, Math.min(width, bm.getWidth() - x));
		int h = Math.max(1, Math.min(height, bm.getHeight() - y));
		return Bitmap.createBitmap(bm, x, y, w, h);
	}

	/**
	 * A new file name for each saved screenshot.
	 */
	public static String getPicName() {
		// Milliseconds in the name let two saves within one second get different files. Locale.US
		// keeps the digits ASCII whatever the device language.
		return "coupleface_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
	}
}
