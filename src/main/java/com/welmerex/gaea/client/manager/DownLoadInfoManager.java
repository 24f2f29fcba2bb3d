package com.welmerex.gaea.client.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.EventObj;
import com.welmerex.gaea.client.core.event.InterruptEvent;
import com.welmerex.gaea.client.html.activity.DownLoadManagerActivity.TaskObserver;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.WeakHashMap;

/**
 * The downloads: list 0 in progress (fed by the gateway's progress codes through ProgressBarManager),
 * list 1 the finished files kept in EventObj.OPEN_CACHEDIR. Observers hear of changes on the main thread.
 */
public class DownLoadInfoManager {
    private static DownLoadInfoManager instance;

    public final ArrayList<DownLoadInfo> downLoading = new ArrayList<DownLoadInfo>();
    public final ArrayList<DownLoadInfo> downLoaded = new ArrayList<DownLoadInfo>();
    /** Cleared by the pad's in-progress list when it is built. */
    public boolean deleteflag;

    private Context context;
    private final ArrayList<WeakReference<TaskObserver>> observers = new ArrayList<WeakReference<TaskObserver>>();
    /** The screen each observer was added for; removeObservers drops them when that screen is destroyed. */
    private final WeakHashMap<TaskObserver, WeakReference<Context>> owners = new WeakHashMap<TaskObserver, WeakReference<Context>>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized DownLoadInfoManager getInstance() {
        if (instance == null) {
            instance = new DownLoadInfoManager();
        }
        return instance;
    }

    /** Remembers the screen (to open files from) and reads the finished files again. */
    public void setContext(Context ctx) {
        context = ctx;
        scanFinished();
    }

    private void scanFinished() {
        downLoaded.clear();
        File[] files = new File(EventObj.OPEN_CACHEDIR).listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File f : files) {
            if (f.isFile()) {
                DownLoadInfo info = new DownLoadInfo();
                info.fileName = f.getName();
                info.filePath = f.getPath();
                info.totalSize = info.currentSize = f.length();
                downLoaded.add(info);
            }
        }
    }

    /** Adds observer for screen owner, whose onDestroy calls removeObservers(owner). */
    public void addObserver(TaskObserver observer, Context owner) {
        observers.add(new WeakReference<TaskObserver>(observer));
        owners.put(observer, new WeakReference<Context>(owner));
    }

    /** Drops the observers added for owner. */
    public void removeObservers(Context owner) {
        Utils.removeRefsOf(observers, owners, owner);
    }

    private ArrayList<TaskObserver> liveObservers() {
        return Utils.liveRefs(observers);
    }

    private void notifyFinished() {
        for (TaskObserver o : liveObservers()) {
            o.onFinishTask();
        }
    }

    private ArrayList<DownLoadInfo> list(int list) {
        return list == 0 ? downLoading : downLoaded;
    }

    public int getCount(int list) {
        return list(list).size();
    }

    public DownLoadInfo getItem(int list, int position) {
        ArrayList<DownLoadInfo> l = list(list);
        return position >= 0 && position < l.size() ? l.get(position) : null;
    }

    public int getItemStatus(int list, int position) {
        DownLoadInfo info = getItem(list, position);
        return info == null ? 0 : info.infoStatePad;
    }

    public void setItemStatus(int list, int position, int value) {
        DownLoadInfo info = getItem(list, position);
        if (info != null) {
            info.infoStatePad = value;
        }
    }

    public String getFilePath(int finishedIndex) {
        DownLoadInfo info = getItem(1, finishedIndex);
        return info == null ? null : info.filePath;
    }

    public void menuOpenFile(int finishedIndex) {
        String path = getFilePath(finishedIndex);
        if (path != null && context != null) {
            FileUtil.openFileByPath(context, path);
        }
    }

    /** Deletes a finished file and its entry. */
    public void menuDelTaskAndFile(int finishedIndex) {
        DownLoadInfo info = getItem(1, finishedIndex);
        if (info == null) {
            return;
        }
        new File(info.filePath).delete();
        downLoaded.remove(info);
        notifyFinished();
    }

    /** Stops the download transId (the gateway keeps what arrived, to resume) and drops its entry. */
    public void processRemovefileAndTask(short transId, boolean removeEntry) {
        EventManager.getInstance().postEvent(1, new InterruptEvent(transId), context);
        DownLoadInfo info = find(transId);
        if (info != null && removeEntry) {
            downLoading.remove(info);
            notifyFinished();
        }
    }

    private DownLoadInfo find(short transId) {
        for (DownLoadInfo info : downLoading) {
            if (info.transId_ == transId) {
                return info;
            }
        }
        return null;
    }

    /** Progress of download transId (ProgressBarManager, code 7): a new one joins list 0. */
    void updateTask(final short transId, final long current, final long total) {
        handler.post(new Runnable() {
            public void run() {
                DownLoadInfo info = find(transId);
                boolean isNew = info == null;
                if (isNew) {
                    info = new DownLoadInfo();
                    info.transId_ = transId;
                    info.fileName = "#" + transId;
                    downLoading.add(info);
                }
                info.currentSize = current;
                info.totalSize = total;
                for (TaskObserver o : liveObservers()) {
                    if (isNew) {
                        o.onNewTask();
                    }
                    o.onUpdateProgress(info);
                }
            }
        });
    }

    /** Request transId ended (ProgressBarManager, codes 5 and 6): its entry leaves list 0, the files are read again. */
    void endTask(final short transId) {
        handler.post(new Runnable() {
            public void run() {
                DownLoadInfo info = find(transId);
                if (info == null) {
                    return;
                }
                downLoading.remove(info);
                scanFinished();
                notifyFinished();
            }
        });
    }

    /** A name for a file to store in EventObj.OPEN_CACHEDIR that no file there has yet: "a.txt", "a(1).txt", ... */
    public static String getFileNameIfFileExist(String fileName) {
        if (fileName == null || !new File(EventObj.OPEN_CACHEDIR + fileName).exists()) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        int n = 1;
        while (new File(EventObj.OPEN_CACHEDIR + base + "(" + n + ")" + ext).exists()) {
            n++;
        }
        return base + "(" + n + ")" + ext;
    }
}
