// Plain stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves.
package com.baidu.mapapi;

import android.graphics.Point;

/**
 * Converts between positions and the map view's pixels.
 */
public interface Projection {
    /** The pixel of a position, written into out (a new Point when out is null). */
    Point toPixels(GeoPoint point, Point out);

    GeoPoint fromPixels(int x, int y);
}
