package com.welmerex.gaea.client.html.view;

import android.content.Context;
import android.widget.Button;

import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.os.Global;

/**
 * Base of the device controls shown as one button (camera, decode, inputfile, bluetoothscan):
 * the button shows the control's value and its click starts the device.
 */
public abstract class ButtonControlView<B extends Button> extends View {

    public B view;

    protected ButtonControlView(Element pElem) {
        super(pElem);
    }

    /** The control's button, made anew by each getView. */
    protected abstract B newButton(Context context);

    public android.view.View getView(Context context) {
        view = newButton(context);
        applyStyle(view);
        return view;
    }

    protected int defaultWidth() {
        return Global.screenWidth_ - 20;
    }

    public void setValue(String value) {
        super.setValue(value);
        if (view != null)
            view.setText(value_);
    }

    /** Sets b up as this control's button: tag, the value as text, hint, left icon (0 none) and click. */
    protected void dress(Button b, String tag, int hint, int icon, android.view.View.OnClickListener click) {
        b.setTag(tag);
        b.setText(value_);
        b.setHint(hint);
        b.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        b.setOnClickListener(click);
    }
}
