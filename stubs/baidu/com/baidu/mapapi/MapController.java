// Plain stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves.
package com.baidu.mapapi;

/**
 * Moves the map of one MapView.
 */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Centres the map on the point. */
    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }
}
