// Plain stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.util.ArrayList;

/**
 * Places drawn as red pins.
 */
public class PoiOverlay extends ItemizedOverlay<OverlayItem> {
    private static final int PIN_SIZE = 24;

    private ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();

    public PoiOverlay(Activity activity, MapView mapView) {
        super(boundCenterBottom(pin()));
    }

    private static ShapeDrawable pin() {
        ShapeDrawable pin = new ShapeDrawable(new OvalShape());
        pin.getPaint().setColor(Color.RED);
        pin.setIntrinsicWidth(PIN_SIZE);
        pin.setIntrinsicHeight(PIN_SIZE);
        return pin;
    }

    public void setData(ArrayList<MKPoiInfo> pois) {
        this.pois = pois;
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        MKPoiInfo poi = pois.get(i);
        return new OverlayItem(poi.pt, poi.name, poi.address);
    }

    @Override
    public int size() {
        return pois.size();
    }
}
