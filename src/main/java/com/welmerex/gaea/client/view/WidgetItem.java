package com.welmerex.gaea.client.view;

/**
 * One app: what its config.xml (or the server's app list) says about it, and its state on this device.
 */
public class WidgetItem {
    public String id = "";
    public String name = "";
    public String homeUrl = "";
    /** Full path of the app's push list page; null when the app has none. */
    public String pushlistUrl;
    public String icon = "";
    public String centerImg = "";
    /** Installed version ("" when not installed). */
    public String srvVersion = "";
    /** Version the server offers ("" when unknown). */
    public String serverVersion = "";
    public String appSize = "";
    public String description = "";
    public String date = "";
    /** 1 not installed, 2 needs update, 3 installed, 4 installed and not offered by the server, 5 can sync. */
    public int setupStatus = 3;
    public boolean isNetWork, isGPS, isCamera, isBarcode_, isQrcode_, isTape_, isMedia_;
    /** Edit (delete) mark on the pad desktop. */
    public boolean isAppEditPad;
    /** Server list only: the installed copy is to be fetched again. */
    public boolean isSync;
}
