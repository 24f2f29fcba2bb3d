package com.welmerex.gaea.client.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.Window;

/** Small helpers for activities. */
public class ActivityUtil {

    /** Hides the title bar; call before setContentView. */
    public static void setNoTitle(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** The memory still available to the system, in bytes; logged when log is set. */
    public static long getMemoryInfo(Context ctx, boolean log) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(mi);
        }
        if (log) {
            Runtime rt = Runtime.getRuntime();
            Log.i("memory: system avail=" + mi.availMem + " low=" + mi.lowMemory
                    + " heap used=" + (rt.totalMemory() - rt.freeMemory()) + " max=" + rt.maxMemory());
        }
        return mi.availMem;
    }

    /** Starts cls in a new task. */
    public static void DirectToNewTaskActivity(Context ctx, Class<?> cls) {
        Intent intent = new Intent(ctx, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
