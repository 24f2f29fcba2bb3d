package com.welmerex.gaea.client.os;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.welmerex.gaea.client.util.ApnAdapter;
import com.welmerex.gaea.client.util.Log;

import java.io.File;

/**
 * Global runtime state: device identity, screen sizes, the file root and the saved settings.
 * Every member has a usable default before {@link #init} runs, and the Context is found lazily,
 * so services and receivers can use it too.
 */
public class Global {

    private static Global global_;
    private static Context appContext_;
    private static java.lang.reflect.Method currentApplication_;
    private static SettingInfo oaSetInfo_;

    public static boolean isInited = false;

    /** The file root, ending in "/": the app's external files folder, or its internal one. */
    public static String fileRootPath_;
    public static String mSdCardPath = sdCardPath();

    public static int screenWidth_ = 320;
    public static int screenHeight_ = 480;
    public static int screenDrawH = 440;
    public static boolean taskBarTop = true;

    public static String apnname = "";
    public static String softVersion_ = "1.0.0";

    public static Uri photoUri;
    public static long currentTimeMillis;
    public static String cameraSavepath;
    public static String cameraSaveFileName;

    static {
        // fixes fileRootPath_ at once when the class is first used inside the app
        if (getContext() != null) {
            getFileRootPath();
        }
    }

    public String imei_ = "";
    public String imsi_ = "";
    public String phoneNum_ = "";
    public String phoneModel_ = Build.MODEL != null ? Build.MODEL : "";
    public String osVersion_ = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
    public String seriesNum_ = "";
    public String license_ = "";
    public String setCookie_ = "";
    public String specifiedAppid_ = "";

    /** Pads turn with the device; phones stay portrait. */
    public boolean supportLandscape = false;
    public boolean isLandscape = false;
    public boolean isPad_ = false;
    public boolean isSpecialAppLoading = false;
    public boolean isEnterSpecialAppFailed = false;
    public int taskBarHeight_ = 40;
    public int menuHeight_ = 50;
    public long delayTime_ = 1000;

    private Global() {
        Context c = getContext();
        if (c != null) {
            readPad(c);
        }
    }

    private void readPad(Context c) {
        isPad_ = c.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        supportLandscape = isPad_;
    }

    public static synchronized Global getGlobal() {
        if (global_ == null) {
            global_ = new Global();
        }
        return global_;
    }

    /**
     * Keeps the application context. A different application (a new process, or a new test)
     * drops the file root and the settings read through the old one.
     */
    public static synchronized void setContext(Context ctx) {
        if (ctx == null) {
            return;
        }
        Context app = ctx.getApplicationContext();
        if (app == null) {
            app = ctx;
        }
        if (app != appContext_) {
            appContext_ = app;
            fileRootPath_ = null;
            oaSetInfo_ = null;
            mSdCardPath = sdCardPath();
        }
    }

    /** The application context: the running Application (found through ActivityThread), else the one given. */
    public static Context getContext() {
        try {
            if (currentApplication_ == null) {
                currentApplication_ = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            }
            Object app = currentApplication_.invoke(null);
            if (app != null && app != appContext_) {
                setContext((Context) app);
            }
        } catch (Throwable e) {
            // not inside an app process: keep the context that was given
        }
        return appContext_;
    }

    private static String sdCardPath() {
        try {
            File f = Environment.getExternalStorageDirectory();
            if (f != null) {
                return f.getAbsolutePath();
            }
        } catch (Throwable e) {
            // no storage service: keep the usual mount point
        }
        return "/sdcard";
    }

    public static String getFileRootPath() {
        Context ctx = getContext();
        if (fileRootPath_ == null) {
            if (ctx == null) {
                return mSdCardPath + "/" + AppConstant.projectName + "/";
            }
            File dir = null;
            try {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    dir = ctx.getExternalFilesDir(null);
                }
            } catch (Throwable e) {
                dir = null;
            }
            if (dir == null) {
                dir = ctx.getFilesDir();
            }
            dir.mkdirs();
            String path = dir.getAbsolutePath();
            fileRootPath_ = path.endsWith("/") ? path : path + "/";
        }
        return fileRootPath_;
    }

    public static String getFileRootPath_() {
        return getFileRootPath();
    }

    /** Creates the folders that the app writes under the file root. */
    public void checkAndCreateFiles() {
        String root = getFileRootPath();
        String[] dirs = {"", "apps", "data", "data/tmp", "wrapper", "xpush", "xpush/docs", "newpushfile"};
        for (String d : dirs) {
            File f = new File(root + d);
            if (!f.exists() && !f.mkdirs()) {
                Log.e("Global.checkAndCreateFiles: cannot create " + f);
            }
        }
    }

    /** The saved settings, loaded on first use; null only when no Context can be found. */
    public static synchronized SettingInfo getOaSetInfo() {
        Context ctx = getContext();
        if (oaSetInfo_ == null) {
            if (ctx != null) {
                oaSetInfo_ = new SettingInfo(ctx);
                oaSetInfo_.load();
            }
        }
        return oaSetInfo_;
    }

    /** Sets the server in memory; the caller persists it with saveSetting(). */
    public static void updateSetInfo(String ip, String port, String sslPort, boolean useHttps) {
        SettingInfo info = getOaSetInfo();
        if (info == null) {
            return;
        }
        info.ip_ = ip != null ? ip.trim() : "";
        info.port_ = port != null ? port.trim() : "";
        info.sslPort_ = sslPort != null ? sslPort.trim() : "";
        info.useHttps_ = useHttps;
    }

    /**
     * The gateway address from the settings, "http://ip:port/" or "https://ip:sslport/", with
     * path (without its leading "/") appended. "" when no server is set.
     */
    public static String getServerUrl(String path) {
        SettingInfo info = getOaSetInfo();
        if (info == null || info.ip_ == null || info.ip_.length() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (info.useHttps_) {
            sb.append("https://").append(info.ip_);
            if (info.sslPort_ != null && info.sslPort_.length() > 0) {
                sb.append(':').append(info.sslPort_);
            }
        } else {
            sb.append("http://").append(info.ip_);
            if (info.port_ != null && info.port_.length() > 0) {
                sb.append(':').append(info.port_);
            }
        }
        sb.append('/');
        if (path != null) {
            sb.append(path.startsWith("/") ? path.substring(1) : path);
        }
        return sb.toString();
    }

    /** Previews are rendered by the same gateway. */
    public static String getPreviewServer() {
        return getServerUrl(null);
    }

    /** Loads device identity, settings and network state; screenH is the splash's drawing height. */
    public void init(Context ctx, int screenH, boolean background) {
        setContext(ctx);
        Context c = getContext();
        if (c == null) {
            return;
        }
        AppConstant.init(c);
        loadDeviceInfo(c);
        SettingInfo info = getOaSetInfo();
        if (info != null) {
            info.load();
        }
        readPad(c);
        if (!background && screenH > 0) {
            screenDrawH = screenH;
        }
        isInited = true;
    }

    /** Re-reads what may have changed since init: the settings and the network. */
    public void reLoad(Context ctx) {
        setContext(ctx);
        SettingInfo info = getOaSetInfo();
        if (info != null) {
            info.load();
        }
        Context c = getContext();
        if (c != null) {
            apnname = ApnAdapter.getApnName(c);
        }
    }

    private void loadDeviceInfo(Context c) {
        imei_ = loadESN(c);
        imsi_ = loadIMSI(c);
        phoneNum_ = "";
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            String n = tm != null ? tm.getLine1Number() : null;
            phoneNum_ = n != null ? n : "";
        } catch (Throwable e) {
            Log.i("Global: no phone number: " + e);
        }
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            if (pi.versionName != null) {
                softVersion_ = pi.versionName;
            }
        } catch (Throwable e) {
            Log.i("Global: no version name: " + e);
        }
        int id = c.getResources().getIdentifier("seriesnum", "string", c.getPackageName());
        if (id != 0) {
            seriesNum_ = c.getString(id);
        }
        apnname = ApnAdapter.getApnName(c);
    }

    /** The device id: the IMEI where the system gives it, else the ANDROID_ID, else a kept random one; never throws. */
    public String loadESN(Context c) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                id = tm.getDeviceId();
            }
        } catch (Throwable e) {
            id = null;
        }
        if (id == null || id.length() == 0) {
            try {
                id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable e) {
                id = null;
            }
        }
        if (id == null || id.length() == 0) {
            // no readable id: a random 15-digit one, kept for this installation
            SharedPreferences sp = c.getSharedPreferences("gaea_device", Context.MODE_PRIVATE);
            id = sp.getString("esn", null);
            if (id == null) {
                StringBuilder sb = new StringBuilder();
                java.util.Random r = new java.security.SecureRandom();
                for (int i = 0; i < 15; i++) {
                    sb.append(r.nextInt(10));
                }
                id = sb.toString();
                sp.edit().putString("esn", id).commit();
            }
        }
        imei_ = id;
        return imei_;
    }

    /** The subscriber id of the SIM, "" when there is none or it may not be read. */
    public String loadIMSI(Context c) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                id = tm.getSubscriberId();
            }
        } catch (Throwable e) {
            id = null;
        }
        imsi_ = id != null ? id : "";
        return imsi_;
    }

    public String getPhoneModel() {
        return phoneModel_;
    }

    public String getSoftwareVersion() {
        return softVersion_;
    }

    /** Reads the screen size of the activity's display and the status bar height. */
    public void getDisplayInfo(Activity activity) {
        setContext(activity);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth_ = dm.widthPixels;
        screenHeight_ = dm.heightPixels;
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        taskBarHeight_ = id > 0 ? activity.getResources().getDimensionPixelSize(id) : (int) (25 * dm.density);
        isLandscape = screenWidth_ > screenHeight_;
        screenDrawH = screenHeight_ - taskBarHeight_;
        readPad(activity);
    }

    /**
     * Sets the screen size used for layout (a pop page lays out at its own size, then restores
     * the real one). With resetDrawH the drawing height follows the new height.
     */
    public void changeResolution(boolean resetDrawH, int width, int height, Context ctx) {
        screenWidth_ = width;
        screenHeight_ = height;
        if (resetDrawH) {
            screenDrawH = height - taskBarHeight_;
        }
        isLandscape = width > height;
    }
}
