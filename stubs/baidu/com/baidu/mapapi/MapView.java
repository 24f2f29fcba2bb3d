// Plain stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map: a blank ground with the overlays drawn on it at their projected points, and child
 * views placed at geo positions. A drag pans the map; a tap goes to the overlays, top first.
 */
public class MapView extends ViewGroup {
    private static final int GROUND = Color.rgb(0xEE, 0xEA, 0xDF);
    /** Pixels per degree: 256 px for the world's 360 degrees at zoom 0, doubled each level. */
    private static final double PX_PER_DEGREE = 256 * Math.pow(2, 12) / 360.0;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private GeoPoint center = new GeoPoint(39915000, 116404000);
    private float downX, downY;
    private boolean dragging;

    private final Projection projection = new Projection() {
        @Override
        public Point toPixels(GeoPoint point, Point out) {
            if (out == null) {
                out = new Point();
            }
            // Degrees map linearly to pixels at one fixed scale around the centre, unlike the
            // SDK's MapView, whose scale follows its zoom level.
            out.x = (int) Math.round(getWidth() / 2.0
                    + (point.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * PX_PER_DEGREE);
            out.y = (int) Math.round(getHeight() / 2.0
                    - (point.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * PX_PER_DEGREE);
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            return new GeoPoint(
                    center.getLatitudeE6() - (int) ((y - getHeight() / 2.0) / PX_PER_DEGREE * 1E6),
                    center.getLongitudeE6() + (int) ((x - getWidth() / 2.0) / PX_PER_DEGREE * 1E6));
        }
    };

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    /** The stand-in keeps one zoom level, so there are no zoom controls to show. */
    public void setBuiltInZoomControls(boolean on) {
    }

    /** Overlays are always drawn. */
    public void setDrawOverlayWhenZooming(boolean on) {
    }

    void setCenter(GeoPoint point) {
        center = point;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            Point p = lp.point != null ? projection.toPixels(lp.point, null) : new Point(0, 0);
            int left = lp.alignment == LayoutParams.BOTTOM_CENTER ? p.x - w / 2 : p.x;
            int top = lp.alignment == LayoutParams.BOTTOM_CENTER ? p.y - h : p.y;
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ground is one plain colour with no map imagery, unlike the SDK's MapView, which
        // draws map tiles under the overlays.
        canvas.drawColor(GROUND);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (dragging || Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) {
                dragging = true;
                setCenter(projection.fromPixels(Math.round(getWidth() / 2f - (ev.getX() - downX)),
                        Math.round(getHeight() / 2f - (ev.getY() - downY))));
                downX = ev.getX();
                downY = ev.getY();
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (!dragging) {
                GeoPoint tapped = projection.fromPixels((int) ev.getX(), (int) ev.getY());
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onTap(tapped, this)) {
                        break;
                    }
                }
                invalidate();
            }
            return true;
        default:
            return super.onTouchEvent(ev);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.TOP_LEFT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height, null, LayoutParams.TOP_LEFT);
    }

    /**
     * Places a child view: its top-left corner, or its bottom centre, at a geo position (the map's
     * top-left corner when the position is null).
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int TOP_LEFT = 51;
        public static final int BOTTOM_CENTER = 81;

        public GeoPoint point;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
