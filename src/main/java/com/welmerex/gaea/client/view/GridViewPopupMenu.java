package com.welmerex.gaea.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** Grid that pops up over the app switcher with the apps that can be opened. */
public class GridViewPopupMenu extends GridView {
    public GridViewPopupMenu(Context context) {
        super(context);
    }

    public GridViewPopupMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
