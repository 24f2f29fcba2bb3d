package com.welmerex.gaea.client.util;

/** The app's log, one message per call, under the tag "gaea". */
public class Log {

    public static final String TAG = "gaea";

    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }
}
