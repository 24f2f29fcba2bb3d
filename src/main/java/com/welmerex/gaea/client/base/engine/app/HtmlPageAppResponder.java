/*
 * Carries out uninstalls from the desktop and page screens and shows their wait dialog and result
 * alerts. uninstallApp binds the responder to the calling screen and optionally asks for
 * confirmation. It then runs doUninstall, which wraps the removal in the uninstall wait dialog and
 * ends with a success or error alert. The wait dialog is held in one field, so showing a new one
 * first dismisses the old one.
 */
package com.welmerex.gaea.client.base.engine.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.common.AppManager;
import com.welmerex.gaea.client.common.SwitchAppAdapter;
import com.welmerex.gaea.client.manager.SwitchAppManager;
import com.welmerex.gaea.client.os.UIbase.AlertType;
import com.welmerex.gaea.client.util.StringUtil;
import com.welmerex.gaea.client.util.Utils;

/** Responder of the desktop and page screens: dialogs and alerts on the screen it belongs to. */
public class HtmlPageAppResponder extends AppResponder {
    /**
     * The wait dialog on screen, null when none is shown.
     */
    private ProgressDialog waitDialog;

    public HtmlPageAppResponder() {
    }

    @Override
    public void uninstallApp(final String id, String version, boolean ask, final Runnable onDone, Context ctx) {
        // Set first so the wait dialog and the result alert appear on ctx.
        setContext(ctx);
        if (!ask) {
            doUninstall(id, onDone);
            return;
        }
        new AlertDialog.Builder(ctx)
                .setIcon(R.drawable.msgbox_ask)
                .setTitle(R.string.tips)
                .setMessage(ctx.getString(R.string.uninstallapp) + "?")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doUninstall(id, onDone);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The app's window is closed and the app is dropped from the switcher before the widget is
     * removed. onDone runs only when AppManager reports that the removal succeeded, after the
     * success alert.
     */
    private void doUninstall(String id, Runnable onDone) {
        showUninstallDialog();
        SwitchAppAdapter.closeWindow(id);
        SwitchAppManager.getInstance().removeById(id);
        boolean ok = AppManager.getInstance().removeWidget(id);
        dismissDialog();
        if (ok) {
            uninstallSuccessPrompt(0);
            if (onDone != null) {
                onDone.run();
            }
        } else {
            uninstallErrorPrompt(0);
        }
    }

    /**
     * Shows nothing until a context has been set.
     */
    private void alert(AlertType type, String msgName) {
        if (context != null) {
            Utils.showAlert(type, StringUtil.getResourceString("res_msg_tip", context),
                    StringUtil.getResourceString(msgName, context), "", context, null);
        }
    }

    @Override
    public void installSuccessPrompt(int msg) {
        alert(AlertType.ALERT_INFO, "res_msg_setupsuccess");
    }

    @Override
    public void installErrorPrompt(int msg) {
        alert(AlertType.ALERT_ERROR, "res_msg_setupfail");
    }

    @Override
    public void uninstallSuccessPrompt(int msg) {
        alert(AlertType.ALERT_INFO, "res_msg_removesuccess");
    }

    @Override
    public void uninstallErrorPrompt(int msg) {
        alert(AlertType.ALERT_ERROR, "res_msg_unloadfail");
    }

    @Override
    public void showInstallDialog() {
        showInstallDialog(context);
    }

    @Override
    public void showUninstallDialog() {
        showUninstallDialog(context);
    }

    public void showInstallDialog(Context ctx) {
        showWait(ctx, "res_msg_setupwait");
    }

    public void showUninstallDialog(Context ctx) {
        showWait(ctx, "res_msg_uninstallwait");
    }

    private void showWait(Context ctx, String msgName) {
        dismissDialog();
        // A context that is not an activity, or an activity that is finishing, gets no dialog, so
        // waitDialog stays null and dismissDialog does nothing. The dialog that is shown can be
        // cancelled by the user.
        if (ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
            waitDialog = ProgressDialog.show(ctx, StringUtil.getResourceString("res_msg_tip", ctx),
                    StringUtil.getResourceString(msgName, ctx), true, true);
        }
    }

    @Override
    public void dismissDialog() {
        // Can be called with no dialog shown; the field is cleared even when the dialog was
        // already closed.
        if (waitDialog != null) {
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            waitDialog = null;
        }
    }
}
