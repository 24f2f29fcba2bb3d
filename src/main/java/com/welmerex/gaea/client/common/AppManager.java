package com.welmerex.gaea.client.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;

import com.welmerex.gaea.client.base.engine.EngineUtils;
import com.welmerex.gaea.client.base.engine.app.AppResponder;
import com.welmerex.gaea.client.core.logic.SrvManager;
import com.welmerex.gaea.client.manager.SwitchAppManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.gaea.client.view.WidgetItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * The apps the desktop shows, in four lists: 1 installed, 2 offered by the server and not installed,
 * 3 installed and to be updated or synced, 4 everything the server offers. Installs, updates and syncs
 * apps through the gateway and tells its observers on the main thread.
 */
public class AppManager {
    private static AppManager instance;

    /** Selected card of the phone desktop (its page dot is highlighted). */
    public int selectIndex;

    private final ArrayList<WidgetItem> installed = new ArrayList<WidgetItem>();
    private final ArrayList<WidgetItem> notInstalled = new ArrayList<WidgetItem>();
    private final ArrayList<WidgetItem> toUpdate = new ArrayList<WidgetItem>();
    private final ArrayList<WidgetItem> server = new ArrayList<WidgetItem>();
    /** The server's list as last received, null before the first answer. */
    private ArrayList<WidgetItem> serverList;
    private final ArrayList<WeakReference<DataSetObserver>> observers = new ArrayList<WeakReference<DataSetObserver>>();
    /** The screen each observer was added for; removeObservers drops them when that screen is destroyed. */
    private final WeakHashMap<DataSetObserver, WeakReference<Context>> owners = new WeakHashMap<DataSetObserver, WeakReference<Context>>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The install waiting for its package, and the screen that asked for it. */
    private String pendingId;
    private Context pendingContext;

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    private ArrayList<WidgetItem> list(int type) {
        switch (type) {
            case 1: return installed;
            case 2: return notInstalled;
            case 3: return toUpdate;
            case 4: return server;
            default: return null;
        }
    }

    /** Reads the installed apps from apps/ and sorts the server's apps against them. */
    public void searchInstalledWidget() {
        installed.clear();
        installed.addAll(SrvManager.getLocalServiceList());
        initServerWidget();
    }

    public ArrayList<WidgetItem> getInstalledWidgets() {
        return installed;
    }

    public int size(int type) {
        ArrayList<WidgetItem> l = list(type);
        return l == null ? 0 : l.size();
    }

    public WidgetItem get(int position, int type) {
        ArrayList<WidgetItem> l = list(type);
        return l == null || position < 0 || position >= l.size() ? null : l.get(position);
    }

    /** Index of the app (by id) in list type, -1 when absent. */
    public int get(WidgetItem item, int type) {
        ArrayList<WidgetItem> l = list(type);
        for (int i = 0; l != null && i < l.size(); i++) {
            if (l.get(i).id.equals(item.id)) {
                return i;
            }
        }
        return -1;
    }

    public boolean getInstalledItemStatus(int position) {
        WidgetItem w = get(position, 1);
        return w != null && w.isAppEditPad;
    }

    public void setInstalledItemStatus(int position, boolean isEdit) {
        WidgetItem w = get(position, 1);
        if (w != null) {
            w.isAppEditPad = isEdit;
        }
    }

    /** Keeps the server's app list and sorts it against the installed apps. */
    public void setServerWidgets(ArrayList<WidgetItem> list) {
        serverList = list;
        initServerWidget();
    }

    /** Rebuilds lists 2, 3 and 4 (and the status of the installed apps) from the last server list. */
    public void initServerWidget() {
        notInstalled.clear();
        toUpdate.clear();
        server.clear();
        for (WidgetItem w : installed) {
            w.setupStatus = serverList == null ? 3 : 4;
            w.serverVersion = "";
        }
        if (serverList != null) {
            for (WidgetItem s : serverList) {
                int i = get(s, 1);
                if (i < 0) {
                    s.setupStatus = 1;
                    s.srvVersion = "";
                    notInstalled.add(s);
                    server.add(s);
                    continue;
                }
                WidgetItem w = installed.get(i);
                w.serverVersion = s.serverVersion;
                if (s.appSize.length() > 0) {
                    w.appSize = s.appSize;
                }
                if (Utils.compareVersion(w.srvVersion, s.serverVersion) < 0) {
                    w.setupStatus = 2;
                    toUpdate.add(w);
                } else if (s.isSync) {
                    w.setupStatus = 5;
                    toUpdate.add(w);
                } else {
                    w.setupStatus = 3;
                }
                server.add(w);
            }
        }
        notifyChanged();
    }

    /** Adds observer for screen owner, whose onDestroy calls removeObservers(owner). */
    public void addObserver(DataSetObserver observer, Context owner) {
        synchronized (observers) {
            observers.add(new WeakReference<DataSetObserver>(observer));
            owners.put(observer, new WeakReference<Context>(owner));
        }
    }

    /** Drops the observers added for owner. */
    public void removeObservers(Context owner) {
        synchronized (observers) {
            Utils.removeRefsOf(observers, owners, owner);
        }
    }

    /** Calls onChanged of every live observer on the main thread. */
    public void notifyChanged() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                public void run() {
                    notifyChanged();
                }
            });
            return;
        }
        ArrayList<DataSetObserver> live;
        synchronized (observers) {
            live = Utils.liveRefs(observers);
        }
        for (DataSetObserver o : live) {
            o.onChanged();
        }
    }

    /**
     * Installs, updates or syncs app id: asks the gateway for its package at serverVersion; the
     * package is unpacked into apps/&lt;id&gt;/ when it arrives (installPackage), and the responder of ctx
     * tells the user how it went.
     */
    public void addWidget(String id, String serverVersion, Context ctx) {
        pendingId = id;
        pendingContext = ctx;
        AppResponder responder = EngineUtils.getCurrentAppResponder(ctx);
        if (responder != null) {
            responder.setContext(ctx);
            responder.showInstallDialog();
        }
        SrvManager.requestAppPackage(ctx, id, serverVersion);
    }

    /** The package of app id has arrived as zipFile (null: the download failed). */
    public void installPackage(String id, String zipFile, Context ctx) {
        Context target = id.equals(pendingId) && pendingContext != null ? pendingContext : ctx;
        pendingId = null;
        pendingContext = null;
        boolean ok = zipFile != null && unpack(id, zipFile);
        if (zipFile != null) {
            new File(zipFile).delete();
        }
        if (ok) {
            searchInstalledWidget();
            SwitchAppManager.getInstance().comparsionList();
        }
        AppResponder responder = EngineUtils.getCurrentAppResponder(target);
        if (responder != null) {
            responder.setContext(target);
            responder.dismissDialog();
            if (ok) {
                responder.installSuccessPrompt(0);
            } else {
                responder.installErrorPrompt(0);
            }
        }
    }

    /** The request of a pending install failed before any answer (ProgressBarManager code 6). */
    public void onRequestFailed() {
        if (pendingId != null) {
            installPackage(pendingId, null, pendingContext);
        }
    }

    /** Unzips into a fresh folder, then puts it in place of apps/&lt;id&gt;/. */
    private boolean unpack(String id, String zipFile) {
        String root = Global.getFileRootPath();
        File tmp = new File(root + "data/tmp/unzip_" + System.currentTimeMillis() + "/");
        tmp.mkdirs();
        if (FileUtil.unZipFile(zipFile, tmp.getPath() + "/") != 0) {
            FileUtil.deleteFolder(tmp);
            return false;
        }
        File appDir = tmp;
        if (!new File(tmp, "config.xml").exists()) {
            appDir = new File(tmp, id);
            File[] sub = tmp.listFiles();
            if (!new File(appDir, "config.xml").exists() && sub != null && sub.length == 1) {
                appDir = sub[0];
            }
        }
        if (!new File(appDir, "config.xml").exists()) {
            FileUtil.deleteFolder(tmp);
            return false;
        }
        File dest = new File(root + "apps/" + id);
        if (dest.exists()) {
            FileUtil.deleteFolder(dest);
        }
        dest.getParentFile().mkdirs();
        boolean ok = appDir.renameTo(dest);
        if (tmp.exists()) {
            FileUtil.deleteFolder(tmp);
        }
        return ok;
    }

    /** Deletes apps/&lt;id&gt;/ and drops the app from the lists. */
    public boolean removeWidget(String id) {
        File dir = new File(Global.getFileRootPath() + "apps/" + id);
        if (dir.exists()) {
            FileUtil.deleteFolder(dir);
        }
        boolean removed = !dir.exists();
        if (removed) {
            searchInstalledWidget();
            SwitchAppManager.getInstance().comparsionList();
        }
        return removed;
    }
}
