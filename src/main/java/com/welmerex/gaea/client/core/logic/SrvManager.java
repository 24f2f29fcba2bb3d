/*
 * Reads app descriptions from two XML shapes into WidgetItems: local config.xml files, which use
 * child elements, and the server's app list, which uses attributes on app elements. It also sends
 * the desktop's gateway requests; each one carries a private Req in pEvent_ saying what it asked
 * for. The gateway hands the answer to handleHttpRsp, which switches on that kind to fill the
 * server app list, install a package, show the client version or launch the installer for a
 * downloaded client. The other public methods serve script commands of the setting and register
 * apps, reading values from the page's views into the shared SettingInfo from Global.
 */
package com.welmerex.gaea.client.core.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.widget.SlidingDrawer;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.AppDesktop;
import com.welmerex.gaea.client.base.AppDesktopPad;
import com.welmerex.gaea.client.common.AppManager;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.EventObj;
import com.welmerex.gaea.client.core.event.GaeaReqEvent;
import com.welmerex.gaea.client.core.event.GaeaRspEvent;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.view.CheckBoxView;
import com.welmerex.gaea.client.html.view.View;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.SettingInfo;
import com.welmerex.gaea.client.os.UIbase.AlertType;
import com.welmerex.gaea.client.os.xml.DomElement;
import com.welmerex.gaea.client.os.xml.DomParser;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.StringUtil;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.gaea.client.view.WidgetItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The apps as their config.xml and the server's app list describe them, the desktop's requests to the
 * gateway (app list, app package, client version and package), and the script commands of the built-in
 * setting and register apps.
 */
public class SrvManager {
    /** srcModule_ of the desktop's gateway requests; the gateway hands their answers to handleHttpRsp. */
    public static final int MODULE_ID = 3;
    /**
     * Same text as EventObj.HOMEAPPID's initial value but kept apart from it, so requests still go
     * out under the template home and its folder is still skipped in the local list even when that
     * field changes.
     */
    private static final String HOMEAPPID = "home_gaea@welmerex";
    /**
     * The characters saveUserInfo rejects in phone, user name and ec.
     */
    private static final String SPECIALCHARS = "~!@#$%^&*(),.|\";:'{}[]";

    /** The last client version the server reported ("" before any check). */
    public static String clientServerVersion = "";

    /** What a desktop request asked for; carried in GaeaReqEvent.pEvent_ to its answer. */
    private static class Req {
        /**
         * The Req.kind value the answer is dispatched on.
         */
        final int kind;
        /**
         * The app id for package requests, null for the other kinds.
         */
        final String id;
        Req(int kind, String id) {
            this.kind = kind;
            this.id = id;
        }
    }
    /**
     * Values of Req.kind; handleHttpRsp switches on them.
     */
    private static final int REQ_LIST = 0, REQ_PACKAGE = 1, REQ_CLIENTVERSION = 2, REQ_CLIENTPACKAGE = 3;

    /**
     * Reads an app from its config.xml root (fromServer false) or from an &lt;app&gt; element of the
     * server's list (fromServer true). Null when there is no app id.
     */
    public static WidgetItem getServiceInfoFromXml(DomElement root, boolean fromServer) {
        if (root == null) {
            return null;
        }
        // The returned item is newly built, and only the fields of the chosen shape are filled.
        WidgetItem w = new WidgetItem();
        DomElement ability;
        // Server entries keep everything in attributes, store the version in serverVersion with
        // setupStatus 1, and read the ability flags from the same element.
        if (fromServer) {
            w.id = root.getAttribute("id");
            w.name = root.getAttribute("name");
            w.serverVersion = root.getAttribute("version");
            w.appSize = root.getAttribute("size");
            w.date = root.getAttribute("date");
            w.description = root.getAttribute("description");
            w.icon = root.getAttribute("icon");
            w.isSync = "true".equalsIgnoreCase(root.getAttribute("sync"));
            w.setupStatus = 1;
            ability = root;
        } else {
            // Local configs keep fields as child elements and store the version in srvVersion.
            // res: paths are resolved: the pushlist to a full path under the file root, the icon
            // and center image to a path relative to it.
            w.id = root.getChildText("appid");
            w.name = root.getChildText("name");
            w.srvVersion = root.getChildText("version");
            w.appSize = root.getChildText("size");
            w.date = root.getChildText("date");
            w.description = root.getChildText("description");
            w.homeUrl = root.getChildText("homepage");
            String pushlist = root.getChildText("pushlist");
            // An empty pushlist entry leaves pushlistUrl null.
            w.pushlistUrl = pushlist.length() == 0 ? null : appFile(w.id, pushlist, Global.getFileRootPath());
            w.icon = appFile(w.id, root.getChildText("icon"), "");
            w.centerImg = appFile(w.id, root.getChildText("centerimg"), "");
            ability = root.getFirstChild("ability");
        }
        // Entries with an empty id give null, which every caller here skips.
        if (w.id.length() == 0) {
            return null;
        }
        if (w.name.length() == 0) {
            w.name = w.id;
        }
        // Without an ability element, the flags keep whatever WidgetItem starts with.
        if (ability != null) {
            w.isNetWork = isTrue(ability, "network");
            w.isGPS = isTrue(ability, "gps");
            w.isCamera = isTrue(ability, "camera");
            w.isBarcode_ = isTrue(ability, "barcode");
            w.isQrcode_ = isTrue(ability, "qrcode");
            w.isTape_ = isTrue(ability, "record");
            w.isMedia_ = isTrue(ability, "media");
        }
        return w;
    }

    private static boolean isTrue(DomElement e, String name) {
        // Only the text "true", in any letter case, counts; a missing or different value gives
        // false.
        return "true".equalsIgnoreCase(e.getAttribute(name));
    }

    /** "res:x" of app id becomes root + "apps/id/x" (FileUtil reads images by the path under the file root). */
    private static String appFile(String id, String path, String root) {
        // For example, id "mail@x", path "res:img/i.png" and root "r/" give
        // "r/apps/mail@x/img/i.png"; a path without the prefix comes back unchanged.
        if (path.startsWith("res:")) {
            return root + "apps/" + id + "/" + path.substring(4);
        }
        return path;
    }

    /** The installed apps: every apps/&lt;id&gt;/config.xml under the file root, the template home excepted. */
    public static ArrayList<WidgetItem> getLocalServiceList() {
        ArrayList<WidgetItem> list = new ArrayList<WidgetItem>();
        File[] dirs = new File(Global.getFileRootPath() + "apps").listFiles();
        // listFiles gives null when the apps folder is missing or cannot be listed, and the list
        // is then empty.
        if (dirs == null) {
            return list;
        }
        // Sorting by path keeps the apps in folder-name order from call to call.
        Arrays.sort(dirs);
        for (File dir : dirs) {
            // Plain files and the template home folder are not apps.
            if (!dir.isDirectory() || dir.getName().equals(HOMEAPPID)) {
                continue;
            }
            DomElement root = DomParser.parseXmlText(DomParser.getFileInputString(new File(dir, "config.xml").getPath()));
            WidgetItem w = getServiceInfoFromXml(root, false);
            // The parsed tree is released once the item has been read, whether or not the item is
            // kept.
            if (root != null) {
                root.release();
            }
            if (w != null) {
                list.add(w);
            }
        }
        return list;
    }

    /**
     * With no xml, asks the server for its app list (when request is set); the answer comes back
     * here as xml, which fills AppManager's server lists.
     */
    public static void processSrvMngList(Context ctx, boolean request, String xml) {
        // In request mode nothing is parsed; the server's answer comes back later through
        // handleHttpRsp with the body as xml and request false.
        if (xml == null) {
            if (request) {
                send(ctx, HOMEAPPID, 3, "gaea:applist", new Req(REQ_LIST, null));
            }
            return;
        }
        DomElement root = DomParser.parseXmlText(xml);
        if (root == null) {
            return;
        }
        ArrayList<WidgetItem> list = new ArrayList<WidgetItem>();
        // Each element the root returns for the tag app becomes an item; ones without an id are
        // skipped.
        for (DomElement e : root.getElementsByTagName("app")) {
            WidgetItem w = getServiceInfoFromXml(e, true);
            if (w != null) {
                list.add(w);
            }
        }
        // The tree is released before the list is handed on, since the items hold copied strings,
        // not elements.
        root.release();
        // The whole list replaces AppManager's server list, even when it is empty.
        AppManager.getInstance().setServerWidgets(list);
    }

    /** Asks the server for the package of app id at the given version (command 2). */
    public static void requestAppPackage(Context ctx, String id, String version) {
        // Command 2 asks for the app package; the answer's temp file goes to
        // AppManager.installPackage through handleHttpRsp.
        GaeaReqEvent ev = newRequest(id, 2, "gaea:apppackage", new Req(REQ_PACKAGE, id));
        ev.appVersion_ = version;
        ev.hashMap_.put("appid", id);
        EventManager.getInstance().postEvent(1, ev, ctx);
    }

    private static GaeaReqEvent newRequest(String appId, int command, String url, Req req) {
        // Every desktop request goes to module 1 with srcModule_ set to MODULE_ID, so its answer
        // is routed to handleHttpRsp with the Req still in pEvent_.
        GaeaReqEvent ev = new GaeaReqEvent(appId, command);
        ev.srcModule_ = MODULE_ID;
        ev.pEvent_ = req;
        ev.formData_.put("url", url);
        return ev;
    }

    private static void send(Context ctx, String appId, int command, String url, Req req) {
        EventManager.getInstance().postEvent(1, newRequest(appId, command, url, req), ctx);
    }

    /** The gateway's answer to a desktop request (srcModule_ == MODULE_ID), on the main thread. */
    public static void handleHttpRsp(GaeaRspEvent rsp, Context ctx) {
        // Answers whose pEvent_ is not a Req were not sent from here and are ignored.
        if (!(rsp.pEvent_ instanceof Req)) {
            return;
        }
        Req req = (Req) rsp.pEvent_;
        // Only 200 and 206 (partial content) count as success; any other code takes the failure
        // path of each kind.
        boolean ok = rsp.resultcode_ == 200 || rsp.resultcode_ == 206;
        switch (req.kind) {
            case REQ_LIST:
                if (ok && rsp.httpBody != null) {
                    // The list body is read as UTF-8 and parsed through the same method that sent
                    // the request.
                    processSrvMngList(ctx, false, new String(rsp.httpBody, StandardCharsets.UTF_8));
                }
                break;
            case REQ_PACKAGE:
                // On failure installPackage is still called with a null file, so AppManager hears
                // about every package answer.
                AppManager.getInstance().installPackage(req.id, ok ? rsp.tmpFilename_ : null, ctx);
                break;
            case REQ_CLIENTVERSION:
                // A failed or empty answer passes null, which shows the connect failure text
                // instead of a version.
                showClientVersion(ok && rsp.httpBody != null ? DomParser.parseXmlText(new String(rsp.httpBody, StandardCharsets.UTF_8)) : null, ctx);
                break;
            case REQ_CLIENTPACKAGE:
                if (ok && rsp.tmpFilename_ != null) {
                    // The downloaded client goes to the system package installer in a new task,
                    // since ctx need not be an Activity.
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.setDataAndType(Uri.fromFile(new File(rsp.tmpFilename_)), "application/vnd.android.package-archive");
                    ctx.startActivity(it);
                } else {
                    alert(ctx, AlertType.ALERT_ERROR, "res_msg_getappfail", "");
                }
                break;
        }
    }

    private static void showClientVersion(DomElement client, Context ctx) {
        if (client == null) {
            // -1 marks a failed check for doPadUpdateClient and the pad panel; the panel then
            // shows the connect failure message.
            AppDesktopPad.clientPadUpdateRet = -1;
            setClientVersionText(StringUtil.getResourceString("res_msg_connectfail", ctx));
            return;
        }
        clientServerVersion = client.getAttribute("version");
        // Newer only when the server reports a non-empty version that Utils.compareVersion ranks
        // above the running one; 1 then allows doPadUpdateClient to download, and 0 does not.
        boolean newer = clientServerVersion.length() > 0
                && Utils.compareVersion(clientServerVersion, Global.getGlobal().getSoftwareVersion()) > 0;
        AppDesktopPad.clientPadUpdateRet = newer ? 1 : 0;
        AppDesktopPad.clientPadUpdateForce = "1".equals(client.getAttribute("force"));
        AppDesktopPad.clientPadUpdateMsg = client.getAttribute("msg");
        // The element is released once its attributes are read.
        client.release();
        setClientVersionText(clientServerVersion);
        // On the pad the panel shows the result; elsewhere an alert reports it and, when a newer
        // version exists, links to the update command.
        if (!(ctx instanceof AppDesktopPad)) {
            alert(ctx, AlertType.ALERT_INFO, newer ? "res_msg_upgradetip" : "res_msg_nonewversion", newer ? "script:dopadupdateclient" : "");
        }
    }

    private static void setClientVersionText(String s) {
        // The panel's text view is set only once the pad has built it; otherwise the text goes
        // nowhere.
        if (AppDesktopPad.clientUpdateServiceVersion != null) {
            AppDesktopPad.clientUpdateServiceVersion.setText(s);
        }
    }

    private static void alert(Context ctx, AlertType type, String msgName, String link) {
        Utils.showAlert(type, StringUtil.getResourceString("res_msg_tip", ctx),
                StringUtil.getResourceString(msgName, ctx), link, ctx, null);
    }

    private static String field(HtmlPage page, String id) {
        // A missing page, view or value gives "", and any value is trimmed.
        View v = page == null ? null : page.getViewById(id);
        String s = v == null ? null : v.getValue();
        return s == null ? "" : s.trim();
    }

    private static boolean checked(HtmlPage page, String id) {
        View v = page == null ? null : page.getViewById(id);
        return v instanceof CheckBoxView && ((CheckBoxView) v).isChecked();
    }

    /** script:savesetting — the server address of the setting app's first page (ip, port, sslport, usessl). */
    public static void saveSetting(HtmlPage page, Context ctx) {
        String ip = field(page, "ip");
        String port = field(page, "port");
        String sslport = field(page, "sslport");
        // Rejected only when all three are empty; any one filled is enough to save.
        if (ip.length() == 0 && port.length() == 0 && sslport.length() == 0) {
            alert(ctx, AlertType.ALERT_ERROR, "res_msg_msgisempty", "");
            return;
        }
        SettingInfo oaset = Global.getOaSetInfo();
        boolean changed = false;
        // A change counts only when a server was already set (ip and port non-empty) and ip, port
        // or sslport differ. doSendChangeSingle is called before the fields are overwritten, while
        // oaset still holds the old address.
        if (oaset.ip_.length() > 0 && oaset.port_.length() > 0
                && (!oaset.ip_.equals(ip) || !oaset.port_.equals(port) || !oaset.sslPort_.equals(sslport))) {
            changed = true;
            Utils.doSendChangeSingle(oaset, true, ctx);
        }
        oaset.ip_ = ip;
        oaset.port_ = port;
        oaset.sslPort_ = sslport;
        oaset.useHttps_ = checked(page, "usessl");
        // Global takes the new address before the save to storage is tried, so it holds it even if
        // that save fails.
        Global.updateSetInfo(ip, port, sslport, oaset.useHttps_);
        if (!oaset.saveSetting()) {
            alert(ctx, AlertType.ALERT_INFO, "res_msg_savesetupfail", "");
        } else if (Global.getGlobal().specifiedAppid_.length() > 0) {
            alert(ctx, AlertType.ALERT_INFO, "res_msg_setsuccessandrestartapp", "script:reloadapp.setreload");
        } else {
            alert(ctx, AlertType.ALERT_INFO, changed ? "res_msg_changesetsuccess" : "res_msg_setsuccess", "");
        }
    }

    /** script:saveadvsetting — cache days, proxy and push style (pushshake/pushring) of the setting app's second page. */
    public static void saveAdvSetting(HtmlPage page, Context ctx) {
        String days = field(page, "cachedays");
        SettingInfo oaset = Global.getOaSetInfo();
        // Style "0" only when shake is on and ring is off; every other combination gives "1".
        oaset.xpushNotificationStyle_ = checked(page, "pushshake") && !checked(page, "pushring") ? "0" : "1";
        // Proxy values are stored only with a valid day count. For example, cachedays "7" saves
        // everything, while "" or "abc" saves nothing and resets the day count to "3" in memory
        // only.
        if (days.length() > 0 && Utils.isNumber(days)) {
            oaset.saveCacheDays_ = days;
            oaset.proxyenable = checked(page, "proxy");
            oaset.proxyip = field(page, "proxyip");
            // A proxy port that does not parse falls back to 80.
            oaset.proxyport = Utils.parseToInt(field(page, "proxyport"), 80);
            alert(ctx, AlertType.ALERT_INFO, oaset.saveSetting() ? "res_msg_setsuccess" : "res_msg_savesetupfail", "");
        } else {
            alert(ctx, AlertType.ALERT_INFO, "res_msg_savecachfail", "");
            oaset.saveCacheDays_ = "3";
        }
    }

    /** script:savauserinfo — phone, user name and ec of the register app, checked as the pad's panel does. */
    public static void saveUserInfo(HtmlPage page, Context ctx) {
        String phone = field(page, "phone");
        String name = field(page, "username");
        String ec = field(page, "ec");
        String error = null;
        // Checks stop at the first failure: lengths first (the name is measured after Base64
        // encoding), then special characters in phone, name and ec, in that order.
        if (phone.length() > 20) {
            error = "res_msg_phonenumtoolong";
        } else if (Utils.base64Encode(name).length() > 40) {
            error = "res_msg_useridtoolong";
        } else if (ec.length() > 64) {
            error = "res_msg_incidtoolong";
        } else if (Utils.isContainSpecialCharacter(phone, SPECIALCHARS)) {
            error = "res_msg_phonenumspecialchar";
        } else if (Utils.isContainSpecialCharacter(name, SPECIALCHARS)) {
            error = "res_msg_namespecialchar";
        } else if (Utils.isContainSpecialCharacter(ec, SPECIALCHARS)) {
            error = "res_msg_ecspecialchar";
        }
        if (error != null) {
            Utils.showAlert(AlertType.ALERT_ERROR, StringUtil.getResourceString("res_msg_error", ctx),
                    StringUtil.getResourceString(error, ctx), "", ctx, null);
            return;
        }
        SettingInfo oaset = Global.getOaSetInfo();
        // A change to any of the three is reported through doSendChangeSingle before the stored
        // values are replaced.
        if (!phone.equals(oaset.userPhoneNum_) || !name.equals(oaset.userName_) || !ec.equals(oaset.ec_)) {
            Utils.doSendChangeSingle(oaset, false, ctx);
        }
        oaset.userPhoneNum_ = phone;
        oaset.userName_ = name;
        oaset.ec_ = ec;
        oaset.saveSetting();
        alert(ctx, AlertType.ALERT_INFO, "res_msg_setsuccess", "");
    }

    /** script:gogaeaupdate — asks the server for the client's version; the answer fills the update panel. */
    public static void goGaeaUpdate(Context ctx) {
        // The panel shows a loading text until the answer replaces it with the version or the
        // failure message.
        setClientVersionText(StringUtil.getResourceString("res_conn_loading", ctx));
        send(ctx, HOMEAPPID, 3, "gaea:clientversion", new Req(REQ_CLIENTVERSION, null));
    }

    /** script:dopadupdateclient — downloads the newer client (command 4) and hands it to the installer. */
    public static void doPadUpdateClient(Context ctx) {
        // Needs a check that found a newer version (1); 0 after an up-to-date check, or -1 after a
        // failed one, only brings the no-new-version alert.
        if (AppDesktopPad.clientPadUpdateRet != 1) {
            alert(ctx, AlertType.ALERT_INFO, "res_msg_nonewversion", "");
            return;
        }
        GaeaReqEvent ev = newRequest(HOMEAPPID, 4, "gaea:clientpackage", new Req(REQ_CLIENTPACKAGE, null));
        // The version the last check reported goes with the command 4 request.
        ev.serverVersion_ = clientServerVersion;
        EventManager.getInstance().postEvent(1, ev, ctx);
    }

    /** script:gopadsetting — shows the pad's settings panel, or opens the setting app elsewhere. */
    public static void goPadSetting(Context ctx) {
        // Away from the pad, the setting app is opened when it is installed and ctx is an
        // Activity; otherwise nothing happens.
        if (!(ctx instanceof AppDesktopPad)) {
            for (WidgetItem w : AppManager.getInstance().getInstalledWidgets()) {
                if (w.id.equals("home_gaea_setting@welmerex") && ctx instanceof Activity) {
                    AppDesktop.openApp((Activity) ctx, w, null);
                }
            }
            return;
        }
        Activity act = (Activity) ctx;
        // On the pad the settings menu entry is clicked, and in portrait the drawer handle is
        // clicked too if the drawer is closed.
        act.findViewById(R.id.content_menu_seting).performClick();
        SlidingDrawer drawer = (SlidingDrawer) act.findViewById(R.id.slidingdrawerpad);
        if (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !drawer.isOpened()) {
            act.findViewById(R.id.handle_img_pad).performClick();
        }
    }

    /** script:doclearcache — deletes the cached images, pages and temporary files. */
    public static void doClearCache(Context ctx) {
        // Only the contents go; the three folders remain, and the open, app and client download
        // folders are left alone.
        for (String dir : new String[] {EventObj.IMG_CACHEDIR, EventObj.DOWNLOAD_CACHE_NORMALDIR, Global.getFileRootPath() + "data/tmp/"}) {
            File[] files = new File(dir).listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                FileUtil.deleteFolder(f);
            }
        }
        alert(ctx, AlertType.ALERT_INFO, "clear_info", "");
    }

    /** script:reloadapp.setreload — after the server changed, starts the client again from its splash. */
    public static void reloadApp(Context ctx) {
        Intent it = new Intent(ctx, com.welmerex.gaea.client.base.WelcomeActivity.class);
        // NEW_TASK with CLEAR_TASK drops the activities of the current task, and the engine's own
        // activity list is emptied before the splash starts.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        com.welmerex.gaea.client.base.AppActivityManager.removeAllActivity();
        ctx.startActivity(it);
    }
}
