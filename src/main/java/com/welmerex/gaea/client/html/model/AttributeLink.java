package com.welmerex.gaea.client.html.model;

/**
 * A link to follow: the href (a page path, an http URL or a "script:" command), where to open it
 * and, when it starts an app, that app's id.
 */
public class AttributeLink {

    /** Replace the current page. */
    public static final short TARGET_SELF = 0;
    /** Open on top of the current window's pages. */
    public static final short TARGET_BLANK = 1;
    /** Open in a PopPageActivity. */
    public static final short TARGET_POP = 2;
    /** Open as an alert page in an AlertActivity. */
    public static final short TARGET_ALERT = 3;
    /** Open in a new window. */
    public static final short TARGET_NEWWINDOW = 4;

    public String href_;
    public short target_;
    public String appid_;
    /** Set when the link opens the user-defined home app (its window becomes the home window). */
    public boolean isStartUserDefinedHome_;

    public AttributeLink(String href, short target) {
        href_ = href;
        target_ = target;
    }

    public AttributeLink(String href, short target, String appid) {
        this(href, target);
        appid_ = appid;
    }

    public static short targetFromString(String target) {
        if (target == null) {
            return TARGET_BLANK;
        }
        String t = target.trim().toLowerCase();
        if (t.startsWith("_")) {
            t = t.substring(1);
        }
        if (t.equals("self")) {
            return TARGET_SELF;
        } else if (t.equals("pop")) {
            return TARGET_POP;
        } else if (t.equals("alert")) {
            return TARGET_ALERT;
        } else if (t.equals("new") || t.equals("window")) {
            return TARGET_NEWWINDOW;
        }
        return TARGET_BLANK;
    }
}
