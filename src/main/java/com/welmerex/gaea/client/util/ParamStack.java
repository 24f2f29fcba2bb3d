package com.welmerex.gaea.client.util;

import android.app.Activity;
import android.widget.PopupWindow;

import com.welmerex.gaea.client.html.HtmlPage;

import java.util.ArrayList;

/**
 * Stacks that hand values between screens: the activity a "self" link leaves, objects (menu data,
 * the app item), pages, and the popups that BACK closes first.
 */
public class ParamStack {

    private static final ArrayList<Activity> activities_ = new ArrayList<Activity>();
    private static final ArrayList<Object> objs_ = new ArrayList<Object>();
    private static final ArrayList<HtmlPage> pages_ = new ArrayList<HtmlPage>();
    private static final ArrayList<PopupWindow> popups_ = new ArrayList<PopupWindow>();

    private static <T> T popLast(ArrayList<T> list) {
        return list.isEmpty() ? null : list.remove(list.size() - 1);
    }

    public static synchronized void push(Activity activity) {
        activities_.add(activity);
    }

    public static synchronized Activity pop() {
        return popLast(activities_);
    }

    public static synchronized void pushObj(Object obj) {
        objs_.add(obj);
    }

    public static synchronized Object popObj() {
        return popLast(objs_);
    }

    public static synchronized void pushPage(HtmlPage page) {
        pages_.add(page);
    }

    public static synchronized HtmlPage popPage() {
        return popLast(pages_);
    }

    public static synchronized void pushPopUpWindow(PopupWindow pop) {
        popups_.add(pop);
    }

    /** The most recent popup still showing, or null; dismissed ones are dropped on the way. */
    public static synchronized PopupWindow popPopUpWindow() {
        PopupWindow pop;
        while ((pop = popLast(popups_)) != null) {
            if (pop.isShowing()) {
                return pop;
            }
        }
        return null;
    }
}
