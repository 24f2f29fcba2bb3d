/*
 * Makes each fling step the selection by one item instead of scrolling freely, by turning the
 * fling into a single arrow-key press.
 */
package com.welmerex.gaea.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/** Gallery of the app switcher that moves one snapshot per fling. */
@SuppressWarnings("deprecation")
public class CustomGallery extends Gallery {
    public CustomGallery(Context context) {
        super(context);
    }

    public CustomGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Dragging right (e2 to the right of e1) presses left; when either event is null it
        // presses right.
        boolean toLeft = e1 != null && e2 != null && e2.getX() > e1.getX();
        onKeyDown(toLeft ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        // Returning true consumes the fling.
        return true;
    }
}
