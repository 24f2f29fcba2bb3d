package com.welmerex.gaea.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Frame of the splash screen, whose background the splash image fills. */
public class CustomFrame extends FrameLayout {
    public CustomFrame(Context context) {
        super(context);
    }

    public CustomFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
