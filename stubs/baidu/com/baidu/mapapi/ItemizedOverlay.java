// Plain stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Markers drawn with one drawable at their points; a tap on a marker calls onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    /** Half the side of the square that counts as a hit on a marker without size. */
    private static final int TOUCH_SLOP = 20;

    private final Drawable defaultMarker;
    private final ArrayList<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the drawable's bounds so that its bottom centre sits on the point. */
    public static Drawable boundCenterBottom(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Builds the items through createItem; call after the data has changed. */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public Item getItem(int i) {
        return items.get(i);
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(point, null);
        Rect bounds = defaultMarker != null ? defaultMarker.getBounds() : new Rect();
        // The last item is drawn on top, so it is hit first.
        for (int i = items.size() - 1; i >= 0; i--) {
            Point p = projection.toPixels(items.get(i).getPoint(), null);
            Rect hit = bounds.isEmpty()
                    ? new Rect(p.x - TOUCH_SLOP, p.y - TOUCH_SLOP, p.x + TOUCH_SLOP, p.y + TOUCH_SLOP)
                    : new Rect(p.x + bounds.left, p.y + bounds.top, p.x + bounds.right, p.y + bounds.bottom);
            if (hit.contains(tap.x, tap.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || defaultMarker == null) {
            return;
        }
        Projection projection = mapView.getProjection();
        for (Item item : items) {
            Point p = projection.toPixels(item.getPoint(), null);
            canvas.save();
            canvas.translate(p.x, p.y);
            defaultMarker.draw(canvas);
            canvas.restore();
        }
    }
}
