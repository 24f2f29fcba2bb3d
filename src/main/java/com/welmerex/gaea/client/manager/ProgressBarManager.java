/*
 * Routes each progress code two ways: download progress and endings go straight to
 * DownLoadInfoManager, and changes to the one progress dialog are posted to the main thread. The
 * dialog and the current transId are static, so every instance and caller shares them.
 */
package com.welmerex.gaea.client.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.common.AppManager;
import com.welmerex.gaea.client.util.StringUtil;

/**
 * Carries out Utils.updatedProgressBar: the progress dialog of a request and the downloads' progress.
 * Codes: 16 queued, 1 started, 3 sent, 7 progress (value of max, or a percentage when max is 0),
 * 5 done, 6 failed. A transId (-1 when none) names the request; only downloads report 7 with one.
 */
public class ProgressBarManager {
    /**
     * Bound to the main Looper, so the dialog is always built, updated and dismissed there,
     * whatever thread reports progress.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one dialog at a time; show does nothing while one exists.
     */
    private static ProgressDialog dialog;
    /**
     * The last transId other than -1; codes 5 and 6 end that download even when they arrive with
     * -1.
     */
    private static short currentTransId = -1;

    /** Starts with no dialog and no current request. */
    public ProgressBarManager() {
        // hide is posted rather than called, so the id resets at once while the dialog goes later
        // on the main thread.
        handler.post(new Runnable() {
            public void run() {
                hide();
            }
        });
        currentTransId = -1;
    }

    public static void updatedProgressBar(final int code, final int value, final int max, final Context ctx, short transId) {
        if (transId != -1) {
            currentTransId = transId;
        }
        if (code == 7 && transId != -1) {
            DownLoadInfoManager.getInstance().updateTask(transId, value, max);
        } else if (code == 5 || code == 6) {
            // endTask ignores an id missing from the in-progress list, so ending a plain request
            // touches no download.
            DownLoadInfoManager.getInstance().endTask(currentTransId);
        }
        handler.post(new Runnable() {
            public void run() {
                switch (code) {
                    case 16:
                    case 1:
                        show(ctx);
                        // Code 1 also sets value as the starting progress; 16 only shows the
                        // dialog.
                        if (code == 1 && dialog != null) {
                            dialog.setProgress(value);
                        }
                        break;
                    case 7:
                        if (dialog != null) {
                            // The long product avoids int overflow: 300 of 1200 gives 25. With max
                            // 0 the value is taken as a percentage, capped at 100. Code 7 without
                            // a transId still moves the dialog.
                            dialog.setProgress(max > 0 ? (int) (value * 100L / max) : Math.min(value, 100));
                        }
                        break;
                    case 6:
                        hide();
                        AppManager.getInstance().onRequestFailed();
                        break;
                    case 5:
                        hide();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private static void show(Context ctx) {
        // When ctx is not an Activity the top activity is used; a finishing or missing activity
        // gets no dialog.
        Activity act = ctx instanceof Activity ? (Activity) ctx : AppActivityManager.getTopActivity();
        if (dialog != null || act == null || act.isFinishing()) {
            return;
        }
        dialog = new ProgressDialog(act);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setMessage(StringUtil.getResourceString("res_conn_loading", act));
        dialog.setCancelable(true);
        try {
            // show can throw once the activity's window is gone; resetting dialog lets a later
            // code try again.
            dialog.show();
        } catch (RuntimeException e) {
            dialog = null;
        }
    }

    private static void hide() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                // its window is already gone
            }
            // Cleared even when dismiss threw, so the next show can build a new dialog.
            dialog = null;
        }
    }
}
