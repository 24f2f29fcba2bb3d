// Plain stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves.
package com.baidu.mapapi;

import android.app.Activity;

/**
 * An activity that shows MapViews.
 */
public abstract class MapActivity extends Activity {
    /** Binds the activity's maps to the engine; false without one. */
    public boolean initMapActivity(BMapManager manager) {
        return manager != null;
    }

    protected abstract boolean isRouteDisplayed();
}
