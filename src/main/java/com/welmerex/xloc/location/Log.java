/*
 * Sends every message to the Android log; all methods but e use the tag "xloc" (e uses the
 * caller's), and String.valueOf writes a null message as "null".
 */
package com.welmerex.xloc.location;

/**
 * Log of the location and push modules (tag "xloc").
 */
public class Log {
	private static final String TAG = "xloc";

	public static void debugMessagePush(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void debugMessage(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}

	public static void e(String tag, Exception ex) {
		android.util.Log.e(tag, String.valueOf(ex), ex);
	}
}
