package com.welmerex.gaea.client.base.engine.app;

import android.content.Context;

/**
 * The user side of installing and uninstalling apps for one screen: the confirmation, the wait
 * dialogs and the prompts that tell how it went.
 */
public abstract class AppResponder {
    /** The screen this responder shows its dialogs and prompts on. */
    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /** Removes app id (asking first when ask is set); onDone, when given, runs after a removal. */
    public abstract void uninstallApp(String id, String version, boolean ask, Runnable onDone, Context ctx);

    public abstract void installSuccessPrompt(int msg);

    public abstract void installErrorPrompt(int msg);

    public abstract void uninstallSuccessPrompt(int msg);

    public abstract void uninstallErrorPrompt(int msg);

    public abstract void showInstallDialog();

    public abstract void showUninstallDialog();

    public abstract void dismissDialog();
}
