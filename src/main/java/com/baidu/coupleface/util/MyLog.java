/*
 * Checks the generated BuildConfig.DEBUG flag on every call, so callers still build tag and msg
 * even when nothing is written.
 */
package com.baidu.coupleface.util;

import android.util.Log;

import com.baidu.coupleface.BuildConfig;

/**
 * Debug log that is silent in release builds.
 */
public class MyLog {
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}
}
