/*
 * Static helpers for the rest of the client. Alerts are built on the main thread, and their OK
 * button opens a link through the newest non-alert page of the active window. Page paths with
 * prefixes are resolved against Global's file root, and answers are classified by MIME and content
 * type. Further helpers parse and compare text and versions, issue rising identifiers through a
 * shared atomic counter, scale design units to the screen, and stop push services or unsubscribe
 * from an old server on a background thread. The MIME table is filled once in a static
 * initializer; the path and screen helpers read Global's fields on every call.
 */
package com.welmerex.gaea.client.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.PopupWindow;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.base.AppDesktop;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.Module;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.core.view.Window;
import com.welmerex.gaea.client.html.AlertPage;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.manager.ProgressBarManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.SettingInfo;
import com.welmerex.gaea.client.os.UIbase.AlertType;
import com.welmerex.xpush.BGForPushService;
import com.welmerex.xpush.BackgroundService;
import com.welmerex.xpush.framework.util.XmlUtil;
import com.welmerex.xpush.manager.Services;
import com.welmerex.xpush.valueobj.SubscribeInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Static helpers shared by the whole client. */
public class Utils {

    /** Runs work on the main thread; WelcomeActivity sets its own main-thread Handler here. */
    public static Handler openPageHander = new Handler(Looper.getMainLooper());

    /**
     * The last value handed out by getPushidentifier; compare-and-set on it keeps identifiers
     * rising even when several threads ask at once.
     */
    private static final AtomicLong lastIdentifier_ = new AtomicLong();

    // ---- alerts ----

    /**
     * Shows an alert over ctx (or the top activity). OK opens link when it is not empty, then
     * runs callBack when it is a Runnable. ALERT_ASK also offers cancel. Callable from any thread.
     */
    public static void showAlert(final AlertType type, final String title, final String msg, final String link,
            final Context ctx, final Object callBack) {
        // The dialog work is wrapped in a Runnable so the same code can either run directly on the
        // main thread or be posted to it, since dialogs must be built on the UI thread.
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // A finishing activity is no fit host for a new dialog window, so in that case, or
                // when ctx is no activity, the top activity is used instead.
                Activity act = ctx instanceof Activity && !((Activity) ctx).isFinishing()
                        ? (Activity) ctx : AppActivityManager.getTopActivity();
                if (act == null) {
                    Log.e("Utils.showAlert without an activity: " + title + ": " + msg);
                    return;
                }
                final Activity host = act;
                // Not cancelable: BACK cannot close the dialog, so it ends only through its
                // buttons.
                AlertDialog.Builder b = new AlertDialog.Builder(act).setTitle(title).setMessage(msg)
                        .setCancelable(false)
                        .setIcon(type == AlertType.ALERT_INFO ? android.R.drawable.ic_dialog_info
                                : android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On OK the dialog is closed first, then the link is opened, and
                                // the callback runs after the link has been asked to open.
                                dialog.dismiss();
                                openLink(link, host);
                                if (callBack instanceof Runnable) {
                                    ((Runnable) callBack).run();
                                }
                            }
                        });
                // Cancel has no listener: it only closes the dialog, and neither the link nor the
                // callback runs.
                if (type == AlertType.ALERT_ASK) {
                    b.setNegativeButton(android.R.string.cancel, null);
                }
                b.show();
            }
        };
        // On the main thread the dialog is shown before showAlert returns; from any other thread
        // it is posted and appears later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /** showAlert without a callback. */
    public static void showAlertNoCallBack(AlertType type, String title, String msg, String link, Context ctx) {
        showAlert(type, title, msg, link, ctx, null);
    }

    private static void openLink(String link, Activity act) {
        // A null or empty link makes OK only close the dialog and run the callback.
        if (link == null || link.length() == 0) {
            return;
        }
        // The link opens from the page the user is on; when no window has a page, a fresh HtmlPage
        // is used to open it.
        HtmlPage page = getPageButAlertPage();
        if (page == null) {
            page = new HtmlPage();
        }
        page.handleLinkOpen(new AttributeLink(link, AttributeLink.TARGET_BLANK), null, false, act);
    }

    // ---- pages ----

    /** The active window's newest page that is not an alert, or null. */
    public static HtmlPage getPageButAlertPage() {
        // The code expects module 0 to be a WinManagerModule; anything else, or no module, gives
        // null.
        Module m = EventManager.getInstance().getModule((short) 0);
        if (!(m instanceof WinManagerModule)) {
            return null;
        }
        Window win = ((WinManagerModule) m).getActiveWindow();
        if (win == null || win.getHtmlPages() == null) {
            return null;
        }
        List<HtmlPage> pages = win.getHtmlPages();
        // Walks from the end so the newest page wins, skipping null entries and alert pages; for
        // pages [A, B, alert] it returns B.
        for (int i = pages.size() - 1; i >= 0; i--) {
            HtmlPage p = pages.get(i);
            if (p != null && !(p instanceof AlertPage)) {
                return p;
            }
        }
        return null;
    }

    /** A link to url opened in target ("_self", "_blank", "_pop"...); null when url is empty. */
    public static AttributeLink linkHref(String target, String url) {
        // The url is trimmed, so a url of only whitespace counts as empty.
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        return new AttributeLink(url.trim(), AttributeLink.targetFromString(target));
    }

    /** Dismisses every popup still showing. */
    public static void dismissPopupWindowS() {
        PopupWindow pop;
        // Each popPopUpWindow call removes a popup from the stack and drops those already
        // dismissed on the way, so the loop ends once no showing popup is left.
        while ((pop = ParamStack.popPopUpWindow()) != null) {
            pop.dismiss();
        }
    }

    // ---- progress ----

    public static void updatedProgressBar(int what, int value, int max, Context ctx) {
        // Passes -1 as transId.
        updatedProgressBar(what, value, max, ctx, (short) -1);
    }

    /** what: 16 queued, 1 start, 3 sending, 7 progress (value of max), 5 done, 6 failed. */
    public static void updatedProgressBar(int what, int value, int max, Context ctx, short transId) {
        ProgressBarManager.updatedProgressBar(what, value, max, ctx, transId);
    }

    // ---- paths and files ----

    /** The file root plus rel ("sys:" or a leading "/" dropped). */
    public static String getSysFilePath(String rel) {
        // Backslashes become slashes and null counts as empty, so null gives the root itself;
        // "sys:/img/a.png" becomes the root plus "img/a.png".
        String p = rel == null ? "" : rel.replace('\\', '/');
        if (p.startsWith("sys:")) {
            p = p.substring(4);
        }
        return Global.getFileRootPath() + stripSlash(p);
    }

    /**
     * The full file path of a page's path: "res:" in the app's folder, "sys:" under the root,
     * "push:" in the push message's folder, an absolute path as it is, anything else relative to
     * the folder of pageLocation (or of the app).
     */
    public static String getFileFullPath(String appid, String path, String pageLocation, String pushidentifier) {
        // Prefixes are tested in order. Example: path "b.png" with pageLocation
        // "res:pages/a.xhtml" and appid "x" resolves the location to the root plus
        // "apps/x/pages/a.xhtml", cuts it after the last slash, and gives the root plus
        // "apps/x/pages/b.png".
        if (path == null) {
            return null;
        }
        String root = Global.getFileRootPath();
        String p = path.trim().replace('\\', '/');
        String full;
        if (p.startsWith("file://")) {
            full = p.substring(7);
        } else if (p.startsWith("res:")) {
            full = root + "apps/" + appFolder(appid) + "/" + stripSlash(p.substring(4));
        } else if (p.startsWith("sys:")) {
            full = root + stripSlash(p.substring(4));
        } else if (p.startsWith("push:")) {
            full = root + "newpushfile/" + (pushidentifier != null ? pushidentifier : "") + "/" + stripSlash(p.substring(5));
        } else if (p.startsWith("/")) {
            full = p;
        } else {
            String base;
            // The recursive call passes null as pageLocation, so it goes only one level deep; a
            // pageLocation equal to path is not used as its own base.
            if (pageLocation != null && pageLocation.length() > 0 && !pageLocation.equals(path)) {
                String loc = getFileFullPath(appid, pageLocation, null, pushidentifier);
                base = loc.substring(0, loc.lastIndexOf('/') + 1);
            } else if (appid != null && appid.length() > 0) {
                base = root + "apps/" + appid + "/";
            } else {
                base = root;
            }
            full = base + p;
        }
        // normalize puts "/" before every part, so the result always starts with a slash even when
        // the root is relative.
        return normalize(full);
    }

    private static String appFolder(String appid) {
        if (appid != null && appid.length() > 0) {
            return appid;
        }
        // With no appid given, the desktop's appid is used, then Global's specified appid.
        return AppDesktop.appid != null ? AppDesktop.appid : Global.getGlobal().specifiedAppid_;
    }

    private static String stripSlash(String p) {
        // Removes every leading slash, so "///a" gives "a".
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    /** Collapses "//", "/./" and "dir/../". */
    private static String normalize(String path) {
        // Empty parts and "." are skipped, and ".." drops the previous part or is ignored at the
        // top: "/r/apps/x/../y/./z" gives "/r/apps/y/z", and "/../a" gives "/a".
        String[] parts = path.split("/");
        java.util.ArrayList<String> out = new java.util.ArrayList<String>();
        for (String part : parts) {
            if (part.length() == 0 || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (!out.isEmpty()) {
                    out.remove(out.size() - 1);
                }
                continue;
            }
            out.add(part);
        }
        StringBuilder sb = new StringBuilder();
        for (String part : out) {
            sb.append('/').append(part);
        }
        // split drops trailing empty strings, so a trailing slash is put back here; a path with no
        // parts left becomes "/".
        if (path.endsWith("/")) {
            sb.append('/');
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /**
     * Keys are lower-case extensions; the static block below fills the map once, and no method in
     * this class writes it afterwards.
     */
    private static final HashMap<String, String> MIME = new HashMap<String, String>();

    static {
        String[][] types = {
                {"txt", "text/plain"}, {"htm", "text/html"}, {"html", "text/html"}, {"xhtml", "application/xhtml+xml"},
                {"xml", "text/xml"}, {"pdf", "application/pdf"}, {"doc", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"ppt", "application/vnd.ms-powerpoint"},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"bmp", "image/bmp"}, {"tif", "image/tiff"}, {"tiff", "image/tiff"},
                {"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"amr", "audio/amr"}, {"mp4", "video/mp4"},
                {"3gp", "video/3gpp"}, {"zip", "application/zip"}, {"rar", "application/x-rar-compressed"},
                {"apk", "application/vnd.android.package-archive"}};
        for (String[] t : types) {
            MIME.put(t[0], t[1]);
        }
    }

    /** The MIME type of a file by its extension; the wildcard type when unknown. */
    public static String getMIMEType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts, lower-cased with Locale.US so the device's
        // language cannot change the letters; "archive.tar.gz" gives "gz", which is not in the
        // table and goes to MimeTypeMap.
        String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        String type = MIME.get(ext);
        if (type == null && ext.length() > 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        // With no extension, or an extension unknown both to the table and to MimeTypeMap, the
        // wildcard type is returned.
        return type != null ? type : "*/*";
    }

    /** The icon of a file type by its extension. */
    public static Drawable getDrawableByMimetype(Context ctx, String ext) {
        // A null extension counts as empty and gets the icon for other files.
        String e = ext == null ? "" : ext.toLowerCase(Locale.US);
        int id;
        if (e.equals("doc") || e.equals("docx") || e.equals("wps")) {
            id = R.drawable.doc;
        } else if (e.equals("xls") || e.equals("xlsx") || e.equals("et")) {
            id = R.drawable.xls;
        } else if (e.equals("ppt") || e.equals("pptx") || e.equals("dps")) {
            id = R.drawable.ppt;
        } else if (e.equals("pdf")) {
            id = R.drawable.pdf;
        } else if (e.equals("txt") || e.equals("log")) {
            id = R.drawable.txt;
        } else if (e.equals("html") || e.equals("htm") || e.equals("xhtml")) {
            id = R.drawable.html;
        } else if (e.equals("xml")) {
            id = R.drawable.xml;
        } else if (e.equals("jpg") || e.equals("jpeg")) {
            id = R.drawable.jpg;
        } else if (e.equals("png")) {
            id = R.drawable.png;
        } else if (e.equals("gif")) {
            id = R.drawable.gif;
        } else if (e.equals("bmp")) {
            id = R.drawable.bmp;
        } else if (e.equals("tif") || e.equals("tiff")) {
            id = R.drawable.tif;
        } else if (e.equals("rar") || e.equals("zip") || e.equals("7z") || e.equals("gz")) {
            id = R.drawable.rar;
        } else if (e.equals("exe") || e.equals("apk")) {
            id = R.drawable.exe_fileico;
        } else {
            id = R.drawable.other;
        }
        return ctx.getResources().getDrawable(id);
    }

    /** Decodes a picture; null when the data is no picture or memory runs out. */
    public static Bitmap decodeStream(InputStream is) {
        try {
            return BitmapFactory.decodeStream(is);
        } catch (OutOfMemoryError e) {
            Log.e("Utils.decodeStream: out of memory");
            return null;
        } catch (Exception e) {
            Log.e("Utils.decodeStream: " + e);
            return null;
        }
    }

    /**
     * The kind of an answer by its Content-Type: -1 none, 1 a page (XHTML or XML), 2 a picture,
     * 6 other text, 5 anything else (a file to download).
     */
    public static int getContentType(String contentType) {
        if (contentType == null || contentType.trim().length() == 0) {
            return -1;
        }
        // Parameters after ';' are dropped: "Application/XHTML+XML; charset=UTF-8" becomes
        // "application/xhtml+xml" and gives 1.
        String t = contentType.toLowerCase(Locale.US);
        int semi = t.indexOf(';');
        if (semi >= 0) {
            t = t.substring(0, semi);
        }
        t = t.trim();
        // This test runs before the text/ test, so "text/xml" and "text/vnd.wap.wml" give 1 rather
        // than 6; "application/json" gives 6.
        if (t.contains("xhtml") || t.equals("text/xml") || t.equals("application/xml") || t.contains("wml")) {
            return 1;
        }
        if (t.startsWith("image/")) {
            return 2;
        }
        if (t.startsWith("text/") || t.contains("json") || t.contains("javascript")) {
            return 6;
        }
        return 5;
    }

    // ---- text ----

    public static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The UTF-8 bytes are hashed and each byte becomes two lower-case hex digits, 32
            // characters in all; null is hashed as the empty string.
            byte[] d = md.digest((s == null ? "" : s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // A missing digest or charset surfaces as an unchecked exception rather than an empty
            // result.
            throw new IllegalStateException(e);
        }
    }

    public static String base64Encode(String s) {
        try {
            // NO_WRAP keeps the result on one line without line breaks; null is encoded as the
            // empty string.
            return Base64.encodeToString((s == null ? "" : s).getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** The referents of refs still alive, in order; cleared references are dropped from refs. */
    public static <T> ArrayList<T> liveRefs(List<WeakReference<T>> refs) {
        ArrayList<T> live = new ArrayList<T>();
        // The walk goes backwards so that remove(i) never shifts entries not yet visited, and
        // add(0, o) restores the original order: for [a, cleared, b] it returns [a, b] and leaves
        // refs as [a, b].
        for (int i = refs.size() - 1; i >= 0; i--) {
            T o = refs.get(i).get();
            if (o == null) {
                refs.remove(i);
            } else {
                live.add(0, o);
            }
        }
        return live;
    }

    /** Drops from refs the referents that owners maps to owner. */
    public static <T> void removeRefsOf(List<WeakReference<T>> refs, Map<T, WeakReference<Context>> owners, Context owner) {
        // Walks backwards for the same reason as liveRefs; owners are compared by identity, and a
        // referent with no entry in owners stays.
        for (int i = refs.size() - 1; i >= 0; i--) {
            WeakReference<Context> o = owners.get(refs.get(i).get());
            if (o != null && o.get() == owner) {
                refs.remove(i);
            }
        }
    }

    /** Escapes & < > " ' for XML text and attributes; null gives "". */
    public static String escapexml(String s) {
        return XmlUtil.toXmlText(s);
    }

    /** True when s holds any character of chars. */
    public static boolean isContainSpecialCharacter(String s, String chars) {
        if (s == null || chars == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Each character of s is looked up in chars, and the first match returns at once.
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** True for a decimal number such as "3", "-2" or "2.5". */
    public static boolean isNumber(String s) {
        // After trimming it accepts "3", "-2", "2.5", "2." and ".5", and rejects an empty string,
        // a lone ".", exponents such as "1e3" and grouping commas.
        return s != null && s.trim().matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }

    public static int parseToInt(String s, int def) {
        try {
            // A null s throws inside the try and gives def, as does a value beyond int's range
            // such as "99999999999".
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static long parseToLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static float parseToFloat(String s, float def) {
        try {
            // Float.parseFloat also accepts forms that isNumber rejects, such as "1e3" or "NaN".
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** value as text; def when value is null or equals marker. */
    public static String parseToString(Object value, int marker, String def) {
        if (value == null) {
            return def;
        }
        // Both the long and the double value must equal marker, so 2.5 with marker 2 is still
        // printed: its long value is 2 but its double value is not.
        if (value instanceof Number && ((Number) value).longValue() == marker
                && ((Number) value).doubleValue() == marker) {
            return def;
        }
        return value.toString();
    }

    /** Compares dotted versions number by number ("1.10" > "1.9"); an empty or null version is the lowest. */
    public static int compareVersion(String a, String b) {
        // An empty or null version has no parts, so every non-empty version is higher and two
        // empty versions are equal.
        String[] pa = a == null || a.trim().length() == 0 ? new String[0] : a.trim().split("\\.");
        String[] pb = b == null || b.trim().length() == 0 ? new String[0] : b.trim().split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            // Non-digits are stripped, so "2b" counts as 2; a part with no digits, or too many for
            // a long, counts as 0, and a missing part counts as -1, so "1.0" is higher than "1".
            long x = i < pa.length ? parseToLong(pa[i].replaceAll("\\D", ""), 0) : -1;
            long y = i < pb.length ? parseToLong(pb[i].replaceAll("\\D", ""), 0) : -1;
            if (x != y) {
                // Example: "1.10" against "1.9" compares 10 with 9 and returns 1.
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    // ---- time and ids ----

    /** fmt filled with year, month, day, hour, minute, second of now, e.g. "%d%02d%02d%02d%02d%02d". */
    public static String getFmtDateTime(String fmt) {
        Calendar c = Calendar.getInstance();
        // fmt gets the six values in this fixed order, with the month made 1-based; a format with
        // fewer specifiers uses only the leading values, so "%d-%02d" gives year and month.
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, fmt, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND));
    }

    /** "yyyy-MM-dd HH:mm:ss" of millis, or of now when millis is 0. */
    public static String getCurrentDateAndTime(long millis) {
        // A millis of 0 means now; the device's default time zone is used.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(millis == 0L ? System.currentTimeMillis() : millis));
    }

    /** A new identifier for a pushed page's session: digits, rising, never repeated in this process. */
    public static String getPushidentifier() {
        long now = System.currentTimeMillis();
        long id;
        do {
            long last = lastIdentifier_.get();
            // The larger of now and last + 1: two calls in the same millisecond, with last = 1000
            // and now = 1000, give 1001 to the second, and the loop retries when another thread
            // changed the counter in between.
            id = Math.max(now, last + 1);
            if (lastIdentifier_.compareAndSet(last, id)) {
                break;
            }
        } while (true);
        return String.valueOf(id);
    }

    // ---- screen ----

    /** A height in units of a 480-high portrait design, in this screen's pixels. */
    public static int getAnScreenHeightNum(int num) {
        // The long side is used so the result does not depend on orientation: with an 800-pixel
        // long side, 48 units give 48 * 800 / 480 = 80 pixels.
        int longSide = Math.max(Global.screenWidth_, Global.screenHeight_);
        return Math.round(num * longSide / 480f);
    }

    /** A width in units of a 320-wide portrait design, in this screen's pixels. */
    public static int getAnScreenWidthNum(int num) {
        // With a 480-pixel short side, 32 units give 32 * 480 / 320 = 48 pixels.
        int shortSide = Math.min(Global.screenWidth_, Global.screenHeight_);
        return Math.round(num * shortSide / 320f);
    }

    // ---- push service and settings ----

    /** True when the push services run; with stop, cancels the poll alarm and stops them. */
    @SuppressWarnings("deprecation")
    public static boolean IsPushServerStartting(Context ctx, boolean stop) {
        boolean running = false;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // At most 100 running services are examined; finding either push service class sets
            // running.
            List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(100);
            if (list != null) {
                for (ActivityManager.RunningServiceInfo rs : list) {
                    String cls = rs.service.getClassName();
                    if (cls.equals(BackgroundService.class.getName()) || cls.equals(BGForPushService.class.getName())) {
                        running = true;
                    }
                }
            }
        }
        if (stop) {
            // FLAG_NO_CREATE returns the existing broadcast PendingIntent or null, so nothing new
            // is created just to cancel it; the alarm and the PendingIntent are both cancelled.
            Intent alarm = new Intent(ctx.getPackageName() + ".com.welmerex.xpush.repeating");
            PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, alarm, PendingIntent.FLAG_NO_CREATE);
            AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (sender != null && alarms != null) {
                alarms.cancel(sender);
                sender.cancel();
            }
            // Both services are stopped even when neither was found running, and the result still
            // tells the state before stopping.
            ctx.stopService(new Intent(ctx, BGForPushService.class));
            ctx.stopService(new Intent(ctx, BackgroundService.class));
        }
        return running;
    }

    /**
     * Before the server or the user changes: tells the old server (old address, old phone
     * number) that this device leaves its subscribed channels, and clears the local subscription
     * flags, so the new server or user starts without stale subscriptions.
     */
    public static void doSendChangeSingle(SettingInfo old, boolean serverChanged, Context ctx) {
        // It returns silently when there is no old setting, no channel manager, no subscription,
        // or no old server address.
        if (old == null || Services.channelMng == null) {
            return;
        }
        final List<SubscribeInfo> subs = Services.channelMng.getSubscribedChannels();
        if (subs == null || subs.isEmpty() || old.ip_ == null || old.ip_.length() == 0) {
            return;
        }
        // The old port is used when it parses as an integer, and 8001 otherwise; the proxy is used
        // only when the old settings enabled it.
        final String url = "http://" + old.ip_ + ":" + parseToInt(old.port_, 8001) + "/xpush/unsubscribe";
        final String msisdn = old.userPhoneNum_ != null ? old.userPhoneNum_ : "";
        final String proxyHost = old.proxyenable ? old.proxyip : null;
        final int proxyPort = old.proxyport;
        final StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<unsubscribe><channels>");
        // Channel ids are escaped so the request body stays well-formed XML.
        for (SubscribeInfo s : subs) {
            body.append("<channel>").append(escapexml(s.channelId)).append("</channel>");
        }
        body.append("</channels></unsubscribe>");
        // Local subscriptions are cleared now, before the request is sent, and stay cleared even
        // if the server call later fails, which is only logged.
        Services.channelMng.unsubscribeAll();
        Log.i("Utils.doSendChangeSingle: leaving " + subs.size() + " channels at " + url
                + (serverChanged ? " (server changed)" : " (user changed)"));
        // The request runs on its own thread named "changesignal", because Android forbids network
        // calls on the main thread, so this method returns before the server answers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    URL u = new URL(url);
                    // With a proxy host set, the connection goes through an HTTP proxy at
                    // proxyPort; otherwise it is direct.
                    con = (HttpURLConnection) (proxyHost != null && proxyHost.length() > 0
                            ? u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)))
                            : u.openConnection());
                    // 15-second connect and read timeouts limit how long the thread can wait.
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(15000);
                    con.setDoOutput(true);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
                    // The device identifiers are read from Global when the thread runs and are
                    // sent as headers next to the old phone number.
                    con.setRequestProperty("imsi", Global.getGlobal().imsi_);
                    con.setRequestProperty("esn", Global.getGlobal().imei_);
                    con.setRequestProperty("msisdn", msisdn);
                    OutputStream os = con.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.close();
                    // getResponseCode completes the request and reads the status, which is only
                    // logged; the response body is not read and nothing is retried.
                    Log.i("Utils.doSendChangeSingle: server answered " + con.getResponseCode());
                } catch (Exception e) {
                    Log.e("Utils.doSendChangeSingle: " + e);
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }, "changesignal").start();
    }
}
