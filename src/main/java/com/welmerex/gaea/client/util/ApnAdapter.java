package com.welmerex.gaea.client.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welmerex.gaea.client.os.Global;

/**
 * The access point (APN) the device uses. The app never writes the system's APN table (only
 * system apps may), so restoring means taking the active network's APN again as Global.apnname.
 */
public class ApnAdapter {

    /** The lower-case APN name of the active mobile network ("cmwap", "3gwap"...), "" otherwise. */
    @SuppressWarnings("deprecation")
    public static String getApnName(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.getExtraInfo() != null) {
                return info.getExtraInfo().toLowerCase();
            }
        } catch (Exception e) {
            Log.e("ApnAdapter.getApnName: " + e);
        }
        return "";
    }

    public static void restoreAllApn(Context ctx) {
        Global.apnname = getApnName(ctx);
    }
}
