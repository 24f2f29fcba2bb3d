// Plain stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves.
package com.baidu.mapapi;

import android.content.Context;

/**
 * The map engine. The real SDK checks the key with the map maker's licence server; this stand-in
 * cannot reach it and always refuses the key (permission state 300). The map still runs.
 */
public class BMapManager {
    /** Error code of a refused key. */
    public static final int PERMISSION_REFUSED = 300;

    public BMapManager(Context context) {
    }

    public boolean init(String key, MKGeneralListener listener) {
        if (listener != null) {
            listener.onGetPermissionState(PERMISSION_REFUSED);
        }
        return true;
    }

    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    public void destroy() {
    }
}
