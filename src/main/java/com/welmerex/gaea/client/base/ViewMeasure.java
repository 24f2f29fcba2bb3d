package com.welmerex.gaea.client.base;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen density for laying out page controls.
 */
public class ViewMeasure {

    public static DisplayMetrics metrics_;

    public static void init(Context context) {
        metrics_ = context.getResources().getDisplayMetrics();
    }
}
