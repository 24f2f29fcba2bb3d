package com.welmerex.gaea.client.core.event;

import android.content.Context;

/**
 * A unit that receives events from the EventManager by its module id.
 */
public abstract class Module {

    public abstract void handleEvent(EventObj event, Context context);

    public void init(Context context) {
    }

    public void exit(Context context) {
    }
}
