/*
 * Gives both page adapters the same TouchEventComponent; the component itself checks for
 * PoppageViewAdapter to choose window or screen coordinates.
 */
package com.welmerex.gaea.client.base.engine.system;

import com.welmerex.gaea.client.base.engine.view.HtmlPageViewAdapter;
import com.welmerex.gaea.client.base.engine.view.PoppageViewAdapter;

/**
 * Makes the touch components of the page activities.
 */
public class SystemEventComponentFactory {

    public static TouchEventComponent getHtmlPageTouchEventComponent(HtmlPageViewAdapter adapter) {
        return new TouchEventComponent(adapter);
    }

    public static TouchEventComponent getPopPageTouchEventComponent(PoppageViewAdapter adapter) {
        return new TouchEventComponent(adapter);
    }
}
