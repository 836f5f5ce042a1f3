// Stand-in for the statistics SDK (not served by any registry): see the README.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the statistics SDK, which no registry serves: it only logs each screen's visit.
 * A phone build takes the SDK's own jar in its place.
 */
public class StatService {
	private static final String TAG = "StatService";

	/**
	 * Only logs; the SDK records the visit for statistics.
	 */
	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}
}
