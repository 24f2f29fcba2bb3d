package com.welmerex.gaea.client.os;

/** Shared UI constants. */
public class UIbase {

    /** Kind of an alert: an information, an error, or a question with OK and cancel. */
    public enum AlertType {
        ALERT_INFO, ALERT_ERROR, ALERT_ASK
    }

    public static final int COLOR_Black = 0xFF000000;
}
