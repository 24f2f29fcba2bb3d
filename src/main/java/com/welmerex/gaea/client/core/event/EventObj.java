package com.welmerex.gaea.client.core.event;

import com.welmerex.gaea.client.os.Global;

import java.io.File;

/**
 * The base of every event passed between modules, and the engine's shared folders.
 */
public class EventObj {

    /** The app id of the home window; the template home unless a user-defined home app is set. */
    public static String HOMEAPPID = "home_gaea@welmerex";
    public static String IMG_CACHEDIR;
    public static String OPEN_CACHEDIR;
    public static String DOWNLOAD_CACHE_APPDIR;
    public static String DOWNLOAD_CACHE_CLIENTDIR;
    public static String DOWNLOAD_CACHE_NORMALDIR;

    static {
        initDirs();
    }

    public String appId_;
    public int srcModule_;
    public int dlgid_;
    public String pushidentifier_;

    /** Sets the cache folders under the file root and creates them. */
    public static void initDirs() {
        String root = Global.getFileRootPath() + "data/";
        IMG_CACHEDIR = root + "imgcache/";
        OPEN_CACHEDIR = root + "open/";
        DOWNLOAD_CACHE_APPDIR = root + "download/app/";
        DOWNLOAD_CACHE_CLIENTDIR = root + "download/client/";
        DOWNLOAD_CACHE_NORMALDIR = root + "download/normal/";
        for (String dir : new String[] {IMG_CACHEDIR, OPEN_CACHEDIR, DOWNLOAD_CACHE_APPDIR,
                DOWNLOAD_CACHE_CLIENTDIR, DOWNLOAD_CACHE_NORMALDIR}) {
            new File(dir).mkdirs();
        }
    }
}
