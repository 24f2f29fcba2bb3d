/*
 * Parses the chart data into arrays of floats kept in series_, and draws them on the inner Android
 * view that getView creates. setValue parses the data again and asks that view to redraw when it
 * exists. onDraw works out the scale on every draw from the current lowest and highest values, so
 * new data needs no other step.
 */
package com.welmerex.gaea.client.html.view.bi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.html.view.View;
import com.welmerex.gaea.client.os.Global;

import java.util.ArrayList;

/**
 * Line chart (tag curvechart), the page's report view. Its data is the value attribute or the
 * element's text: series separated by ";", the numbers of a series by ",", e.g. "1,4,2;3,3,5".
 */
public class CurveChartView extends View {

    /**
     * ARGB colours used in turn: series k takes COLORS[k % 5], so a sixth series repeats the first
     * colour.
     */
    private static final int[] COLORS = {0xFF1565C0, 0xFFC62828, 0xFF2E7D32, 0xFFEF6C00, 0xFF6A1B9A};
    /**
     * One array per non-empty series, in input order; every setValue rebuilds it.
     */
    private final ArrayList<float[]> series_ = new ArrayList<float[]>();
    /**
     * Null until getView runs; setValue checks it before invalidating.
     */
    public ChartView view;

    public CurveChartView(Element pElem) {
        super(pElem);
        // A non-empty value attribute wins; otherwise the element's text is the data.
        setValue(value_.length() > 0 ? value_ : pElem.getText());
        HtmlPage page = getPage();
        // A later chart on the same page replaces this one as the page's report view.
        if (page != null)
            page.reportView_ = this;
    }

    public void setValue(String value) {
        super.setValue(value);
        series_.clear();
        // Splits value_ as stored by super.setValue, not the argument; an entry that fails to
        // parse is dropped, so "1,x,3" gives {1,3} and ";;" gives no series.
        for (String s : value_.split(";")) {
            ArrayList<Float> pts = new ArrayList<Float>();
            for (String n : s.split(",")) {
                try {
                    pts.add(Float.parseFloat(n.trim()));
                } catch (NumberFormatException e) {
                    // an empty or broken entry is left out
                }
            }
            // A series with no numbers is skipped, which shifts the colours of the series after
            // it.
            if (pts.size() > 0) {
                float[] a = new float[pts.size()];
                for (int i = 0; i < a.length; i++)
                    a[i] = pts.get(i);
                series_.add(a);
            }
        }
        if (view != null)
            view.invalidate();
    }

    public android.view.View getView(Context context) {
        view = new ChartView(context);
        applyStyle(view);
        return view;
    }

    /**
     * Without a given width the chart takes Global.screenWidth_.
     */
    protected int defaultWidth() {
        return Global.screenWidth_;
    }

    public int getPreferredSpan(int axis, Context context) {
        int v = super.getPreferredSpan(axis, context);
        // For axis 1, when the base span is not positive, the chart takes two thirds of
        // Global.screenDrawH, at least 200; e.g. 900 gives 600.
        return axis == 1 && v <= 0 ? Math.max(Global.screenDrawH * 2 / 3, 200) : v;
    }

    /** Draws the axes, the lowest and highest value, and one line per series. */
    public class ChartView extends android.view.View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public ChartView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
        }

        protected void onDraw(Canvas canvas) {
            // The extremes start reversed so the first value replaces both; count is the longest
            // series, which sets the x spacing for every series.
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            int count = 0;
            for (float[] s : series_) {
                for (float f : s) {
                    min = Math.min(min, f);
                    max = Math.max(max, f);
                }
                count = Math.max(count, s.length);
            }
            paint.setTextSize(24);
            // The plot area leaves 60 px on the left for the labels, 20 at the top and right, and
            // 30 at the bottom.
            float left = 60, top = 20, right = getWidth() - 20, bottom = getHeight() - 30;
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(2);
            canvas.drawLine(left, top, left, bottom, paint);
            canvas.drawLine(left, bottom, right, bottom, paint);
            if (count == 0)
                return;
            // Equal values would make max - min zero and the scale infinite; widening by 1 each
            // way draws a flat line mid-height, e.g. all 5s plot between 4 and 6.
            if (max == min) {
                max += 1;
                min -= 1;
            }
            paint.setColor(Color.BLACK);
            canvas.drawText(format(max), 4, top + 10, paint);
            canvas.drawText(format(min), 4, bottom, paint);
            // The longest series spans the full width and a shorter one stops early; e.g. right
            // 480 and count 5 give dx 105. A single point gets dx 0 and sits on the left axis.
            float dx = count > 1 ? (right - left) / (count - 1) : 0;
            float scale = (bottom - top) / (max - min);
            paint.setStrokeWidth(4);
            for (int k = 0; k < series_.size(); k++) {
                float[] s = series_.get(k);
                paint.setColor(COLORS[k % COLORS.length]);
                float px = 0, py = 0;
                for (int i = 0; i < s.length; i++) {
                    // min maps to bottom and max to top: with min 1, max 5, top 20 and bottom 370
                    // the scale is 87.5, so the value 3 lands at y 195.
                    float x = left + i * dx, y = bottom - (s[i] - min) * scale;
                    if (i > 0)
                        canvas.drawLine(px, py, x, y, paint);
                    canvas.drawCircle(x, y, 5, paint);
                    px = x;
                    py = y;
                }
            }
        }

        private String format(float f) {
            // Whole numbers print without ".0", e.g. 4.0 as "4"; 2.5 stays "2.5".
            return f == (long) f ? String.valueOf((long) f) : String.valueOf(f);
        }
    }
}
