package com.welmerex.gaea.client.base;

import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen density and text measures for laying out page controls.
 */
public class ViewMeasure {

    public static DisplayMetrics metrics_;
    private static final Paint paint_ = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static void init(Context context) {
        metrics_ = context.getResources().getDisplayMetrics();
    }

    /** Pixels of a font size given in sp. */
    public static float getTextPx(int fontSizeSp) {
        return metrics_ == null ? fontSizeSp
                : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSizeSp, metrics_);
    }

    public static int getTextWidth(String text, int fontSizeSp) {
        synchronized (paint_) {
            paint_.setTextSize(getTextPx(fontSizeSp));
            return (int) Math.ceil(paint_.measureText(text == null ? "" : text));
        }
    }

    public static int getTextHeight(int fontSizeSp) {
        synchronized (paint_) {
            paint_.setTextSize(getTextPx(fontSizeSp));
            Paint.FontMetrics fm = paint_.getFontMetrics();
            return (int) Math.ceil(fm.descent - fm.ascent);
        }
    }
}
