/*
 * Answers whether the device has an active network by asking the ConnectivityManager on every
 * call; a missing service or any exception counts as no network.
 */
package com.welmerex.gaea.client.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** State of the device's network connection. */
public class NetworkUtil {

    /** True when some network is connected (or connecting). */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as available, so a request made next can
            // still fail.
            return info != null && info.isConnectedOrConnecting();
        } catch (Exception e) {
            Log.e("NetworkUtil.isNetworkAvailable: " + e);
            return false;
        }
    }
}
