package com.welmerex.gaea.client.html.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** Button of an app card that sinks a little while it is pressed. */
public class SinkButton extends ImageButton {
    public SinkButton(Context context) {
        super(context);
    }

    public SinkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        float s = pressed ? 0.94f : 1f;
        setScaleX(s);
        setScaleY(s);
    }
}
