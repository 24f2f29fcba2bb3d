package com.welmerex.gaea.client.util;

import android.content.Context;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.os.Global;

/** Strings of the app's resources looked up by name. */
public class StringUtil {

    /**
     * The text of the string resource resName; the name itself when there is no such string.
     * ctx may be null: the application context is used then.
     */
    public static String getResourceString(String resName, Context ctx) {
        if (resName == null) {
            return null;
        }
        Context c = ctx != null ? ctx : Global.getContext();
        if (c == null) {
            return resName;
        }
        int id = 0;
        try {
            id = R.string.class.getField(resName).getInt(null);
        } catch (Exception e) {
            id = c.getResources().getIdentifier(resName, "string", c.getPackageName());
        }
        if (id == 0) {
            return resName;
        }
        try {
            return c.getString(id);
        } catch (Exception e) {
            return resName;
        }
    }
}
