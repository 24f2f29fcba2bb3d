/*
 * Represents one page of an app, from parsing to release, and follows its links. load parses the
 * XHTML, moves script text out of the tree, reads page and body settings, builds the views, which
 * register into the id, name and tag maps, and then creates the script scope. The script methods
 * do nothing without that scope. handleLinkOpen sends an href to a script command, to script
 * evaluation, to a file opener or to openLocalPage, which posts http(s) targets to module 1 and
 * otherwise builds a page with createPage for WinManagerModule.openPage.
 */
package com.welmerex.gaea.client.html;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.widget.ScrollView;
import android.widget.Toast;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.base.AppDesktop;
import com.welmerex.gaea.client.base.AppDesktopPad;
import com.welmerex.gaea.client.base.engine.EngineUtils;
import com.welmerex.gaea.client.base.engine.view.HtmlPageViewAdapter;
import com.welmerex.gaea.client.bluetooth.BluetoothPrintService;
import com.welmerex.gaea.client.bluetooth.DeviceListActivity;
import com.welmerex.gaea.client.core.conn.HttpReqInfo;
import com.welmerex.gaea.client.core.event.ConnentURLEvent;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.EventObj;
import com.welmerex.gaea.client.core.event.OpenLinkEvent;
import com.welmerex.gaea.client.core.logic.SrvManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.core.view.Window;
import com.welmerex.gaea.client.html.activity.BaseActivity;
import com.welmerex.gaea.client.html.js.JSCameraWindowValue;
import com.welmerex.gaea.client.html.js.JSDecodeValue;
import com.welmerex.gaea.client.html.js.JScript;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.html.model.HtmlConst;
import com.welmerex.gaea.client.html.parser.XhtmlParser;
import com.welmerex.gaea.client.html.view.View;
import com.welmerex.gaea.client.html.view.ViewFactory;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.UIbase;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.Log;
import com.welmerex.gaea.client.util.StringUtil;
import com.welmerex.gaea.client.util.Utils;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * One page of an app: the parsed XHTML, its view tree and script, and the link handling that
 * opens pages and runs the "script:" commands.
 */
public class HtmlPage {

    /** A bare script call such as go() or a.b(1); . */
    public static final Pattern JS_CALL = Pattern.compile("^[A-Za-z_$][\\w$.]*\\s*\\(.*\\)\\s*;?$", Pattern.DOTALL);
    /**
     * Static counter shared by all pages of all apps, raised once per load that gets past the
     * html-root check, so uniqueIdentifier_ values differ across the whole process.
     */
    private static int pageCount_;

    public Context context;
    public String appid_ = "";
    /** The page's file path (or URL); relative links resolve against its folder. */
    public String pageLocation_ = "";
    public String pushidentifier_ = "";
    public String pageType_ = "";
    public String title_;
    public String uniqueIdentifier_;

    public View rootView_;
    /**
     * Filled by registerView while the views are created; lookups return the live stored lists,
     * not copies.
     */
    public HashMap<String, View> idMap_ = new HashMap<String, View>();
    public HashMap<String, ArrayList<View>> nameMap_ = new HashMap<String, ArrayList<View>>();
    public HashMap<String, ArrayList<View>> tagMap_ = new HashMap<String, ArrayList<View>>();
    /**
     * Every registered view in creation order; load scans it for bindkey, and release clears it.
     */
    private ArrayList<View> views_ = new ArrayList<View>();

    public JScript js_;
    /**
     * Collected inline and external script text; null until the first script element is found, and
     * set back to null once runInlineScript has run it.
     */
    public StringBuffer script;
    public String onload_ = "";
    public String ondestroy_ = "";
    public String onstart_ = "";
    public String onstop_ = "";
    public String onresize_ = "";

    public boolean isTitleShow;
    public boolean showMenubar;
    public boolean isGridView;
    public boolean isShowScrollBar_ = true;
    /** Set while the page is being opened; keys and the back button wait until it is shown. */
    public boolean pageLock;
    public String keyBoardType = "";
    public boolean supportLand_;
    public int popWidth_;
    public int popHeight_;

    public View bindMenuKeyView_;
    public View bindBackKeyView_;
    public View reportView_;
    public Class<?> initActivityClass;
    public Window pWindow_;
    public int WholeBodyH;
    public ScrollView pageSv;
    public AttributeLink lastLink;
    public Rect pageRect_;

    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothPrintService mChatService;
    public boolean isCtrlPrinter;
    public String printerContent;
    public int printType;
    public JSCameraWindowValue jsCameraWindowHolder;
    public JSDecodeValue jsDecodeHolder;

    public JScript getJS() {
        return js_;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    // ---------------------------------------------------------------- building

    /**
     * Parses the XHTML and builds the views and the script scope. Returns false for a page that
     * cannot be parsed or has no html root.
     */
    public boolean load(String xhtml) {
        Element root;
        try {
            // A parse failure is logged and returns false before any page field is changed.
            root = XhtmlParser.parse(xhtml);
        } catch (Exception e) {
            Log.e("page parse error " + pageLocation_ + ": " + e.getMessage());
            return false;
        }
        // A root that is not html also fails, and uniqueIdentifier_ stays unset.
        if (root.tagType_ != HtmlConst.TAG_HTML) {
            return false;
        }
        // Example: appid "mail" on the third page loaded in the process gives "mail#3";
        // getImageRequest sends it with each image request.
        uniqueIdentifier_ = appid_ + "#" + (++pageCount_);
        root.setPage(this);
        Element title = root.getFirstChild(HtmlConst.TAG_TITLE);
        if (title != null) {
            title_ = title.text_;
            isTitleShow = title.attributes.getAttribute_Bool("show", true);
        }
        // Scripts are taken out before the head is removed and before the views are built, so
        // script elements anywhere in the tree, head included, feed script and none become views.
        takeScripts(root);
        Element head = root.getFirstChild(HtmlConst.TAG_HEAD);
        // The head is removed from the tree, so no view is built for it or anything inside it.
        if (head != null) {
            root.children_.remove(head);
        }
        // Missing root attributes give false for gridview and supportland, an empty keyboard type,
        // and 0 for the pop width and height.
        isGridView = root.attributes.getAttribute_Bool("gridview", false);
        keyBoardType = root.attributes.getAttribute_Str("keyboard", "");
        supportLand_ = root.attributes.getAttribute_Bool("supportland", false);
        popWidth_ = root.attributes.getAttribute_Int("width", 0);
        popHeight_ = root.attributes.getAttribute_Int("height", 0);
        Element body = root.getFirstChild(HtmlConst.TAG_BODY);
        if (body != null) {
            onload_ = body.attributes.getAttribute_Str("onload", "");
            ondestroy_ = body.attributes.getAttribute_Str("ondestroy", "");
            onstart_ = body.attributes.getAttribute_Str("onstart", "");
            onstop_ = body.attributes.getAttribute_Str("onstop", "");
            onresize_ = body.attributes.getAttribute_Str("onresize", "");
            // With no body, the five handlers stay empty strings and the scrollbar setting keeps
            // its default of true.
            isShowScrollBar_ = body.attributes.getAttribute_Bool("scrollbar", true);
        }
        Element menubar = root.getFirstChild(HtmlConst.TAG_MENUBAR);
        // The menubar counts as shown only when the element exists and its show attribute is not
        // false.
        showMenubar = menubar != null && menubar.attributes.getAttribute_Bool("show", true);

        rootView_ = ViewFactory.createView(root, this, null);
        // A failed view build counts as a failed load, just like a parse error.
        if (rootView_ == null) {
            return false;
        }
        // When several views bind the same key, the last one registered wins.
        for (View v : views_) {
            String key = v.getAttributes().getAttribute_Str("bindkey", "");
            if (key.equalsIgnoreCase("menu")) {
                bindMenuKeyView_ = v;
            } else if (key.equalsIgnoreCase("back")) {
                bindBackKeyView_ = v;
            }
        }
        // js_ is set only after everything above has succeeded, so a page that failed to load has
        // no scope and evalScript returns null for it.
        js_ = new JScript(this);
        return true;
    }

    /** Moves the text of every script element (and the files their src names) into script. */
    private void takeScripts(Element e) {
        // Depth-first walk; when a script child is removed, i-- makes the loop look at the same
        // index again, which now holds the next sibling.
        for (int i = 0; i < e.children_.size(); i++) {
            Element c = e.children_.get(i);
            if (c.tagType_ == HtmlConst.TAG_SCRIPT) {
                if (script == null) {
                    script = new StringBuffer();
                }
                String src = c.attributes.getAttribute("src");
                // External file text is appended before the element's own text; a src that cannot
                // be read is skipped without a message. The path is resolved with this page's
                // appid and location.
                if (src != null && src.trim().length() > 0) {
                    String text = readText(resolveLocalPath(src.trim(), appid_));
                    if (text != null) {
                        script.append(text).append('\n');
                    }
                }
                script.append(c.text_).append('\n');
                e.children_.remove(i--);
            } else {
                takeScripts(c);
            }
        }
    }

    /** Called by the view factory for every view it makes. */
    public void registerView(View v) {
        views_.add(v);
        // Null or empty ids and names are not indexed; a repeated id overwrites, so getViewById
        // returns the last view registered with it.
        if (v.id_ != null && v.id_.length() > 0 && idMap_ != null) {
            idMap_.put(v.id_, v);
        }
        if (v.name_ != null && v.name_.length() > 0 && nameMap_ != null) {
            addTo(nameMap_, v.name_, v);
        }
        if (tagMap_ != null) {
            addTo(tagMap_, v.getTagName(), v);
        }
    }

    private static void addTo(HashMap<String, ArrayList<View>> map, String key, View v) {
        ArrayList<View> list = map.get(key);
        if (list == null) {
            list = new ArrayList<View>();
            map.put(key, list);
        }
        list.add(v);
    }

    public ArrayList<View> getElmentsByTagName(String tagName) {
        // The tag name is lower-cased before lookup, so it only finds entries whose getTagName key
        // is lower case; a missing tag gives a new empty list rather than null.
        ArrayList<View> list = tagMap_ == null ? null : tagMap_.get(tagName.toLowerCase());
        return list == null ? new ArrayList<View>() : list;
    }

    public View getViewById(String id) {
        return idMap_ == null ? null : idMap_.get(id);
    }

    public ArrayList<View> getViewsByName(String name) {
        ArrayList<View> list = nameMap_ == null ? null : nameMap_.get(name);
        // Name lookup is case-sensitive, unlike the tag lookup, and also returns an empty list for
        // a missing name.
        return list == null ? new ArrayList<View>() : list;
    }

    /** The page's remote images (src http...) to load, one request per img control. */
    public ArrayList<HttpReqInfo> getImageRequest(HtmlPage page) {
        ArrayList<HttpReqInfo> reqs = new ArrayList<HttpReqInfo>();
        // Reads the page argument, not this; only absolute http(s) sources produce requests, and
        // relative or local images are skipped.
        for (View v : page.getElmentsByTagName("img")) {
            String src = v.getAttributes().getAttribute_Str("src", "").trim();
            if (src.startsWith("http://") || src.startsWith("https://")) {
                HttpReqInfo info = new HttpReqInfo();
                // Each request carries the view as spData_, its viewId as dlgid_ and the page's
                // uniqueIdentifier_, so the answer can be matched to both the img view and the
                // page.
                info.command_ = 6;
                info.dlgid_ = v.viewId;
                info.appid_ = page.appid_;
                info.picUrl = src;
                // A null pushidentifier_ is sent as an empty string.
                info.pushidentifier_ = page.pushidentifier_ == null ? "" : page.pushidentifier_;
                info.htmlPageUniqueIdentifier_ = page.uniqueIdentifier_;
                info.context = page.context;
                info.spData_ = v;
                reqs.add(info);
            }
        }
        return reqs;
    }

    // ---------------------------------------------------------------- script

    /** Runs script code in the page's scope; a "javascript:" prefix is dropped. */
    public Object evalScript(String code) {
        // Returns null without running anything before a successful load or after release.
        return js_ == null ? null : js_.execute(code);
    }

    /** Runs the page's inline scripts once. */
    public void runInlineScript() {
        if (script != null && js_ != null) {
            String code = script.toString();
            // The buffer is cleared before execution, so even if the script throws, it is never
            // run a second time.
            script = null;
            js_.execute(code);
        }
    }

    public void onLoad() {
        // The handlers run even when empty, since the on* fields default to empty strings.
        evalScript(onload_);
    }

    public void onStart() {
        evalScript(onstart_);
    }

    public void onStop() {
        evalScript(onstop_);
    }

    public void onResize() {
        evalScript(onresize_);
    }

    public void onDestroy() {
        evalScript(ondestroy_);
    }

    public void release() {
        // After release js_ is null, so evalScript, runInlineScript and the on* handlers do
        // nothing.
        if (js_ != null) {
            js_.release();
            js_ = null;
        }
        // The id, name and tag maps keep their entries, so lookups can still return views after
        // release.
        views_.clear();
        bindMenuKeyView_ = null;
        bindBackKeyView_ = null;
        reportView_ = null;
        script = null;
    }

    // ---------------------------------------------------------------- links

    /**
     * Follows a link of this page: a "script:" command, script code, an http(s) URL (through
     * module 1) or a page of the app (res:, sys:, absolute, or relative to this page). The page
     * opens at once whatever isAsync says.
     */
    public void handleLinkOpen(AttributeLink link, View srcView, boolean isAsync, Activity act) {
        // A null, empty or blank href does nothing.
        if (link == null || link.href_ == null || link.href_.trim().length() == 0) {
            return;
        }
        // When no activity is passed, the page's own context is used if it is an activity.
        if (act == null && context instanceof Activity) {
            act = (Activity) context;
        }
        String href = link.href_.trim();
        // The order of checks matters: "script:" is tested first, so "script:close" becomes a
        // command rather than code; the remainder is trimmed.
        if (href.startsWith("script:")) {
            execScriptCommand(href.substring(7).trim(), act);
        } else if (href.startsWith("javascript:") || JS_CALL.matcher(href).matches()) {
            // A bare call such as "go()" or "a.b(1);" matches JS_CALL and is evaluated; a path
            // like "list.xhtml" has no parentheses, so it falls through to page loading.
            evalScript(href);
        } else if (href.startsWith("open:")) {
            // The text after "open:" goes to the file opener as it is, without resolveLocalPath.
            FileUtil.openFileByPath(act, href.substring(5));
        } else {
            // lastLink records only links that go on to open a page.
            lastLink = link;
            openLocalPage(link, act, null);
        }
    }

    /** Opens the page a link names; http(s) links go to module 1 and open when the answer comes. */
    public void openLocalPage(AttributeLink link, Activity act, String pageType) {
        // A non-empty appid on the link wins; otherwise the link belongs to this page's app.
        String appid = link.appid_ != null && link.appid_.length() > 0 ? link.appid_ : appid_;
        String path = resolveLocalPath(link.href_.trim(), appid);
        // A remote target becomes an event for module 1 and nothing more happens here. Another app
        // gets a ConnentURLEvent with the URL, while the same app gets an OpenLinkEvent whose link
        // copy carries the resolved URL and the home flag.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            AttributeLink netLink = new AttributeLink(path, link.target_, appid);
            netLink.isStartUserDefinedHome_ = link.isStartUserDefinedHome_;
            // The target appid is compared with this page's appid, ignoring case.
            if (!appid.equalsIgnoreCase(appid_)) {
                ConnentURLEvent ev = new ConnentURLEvent();
                ev.url_ = path;
                ev.page_ = this;
                ev.appId_ = appid;
                ev.pushidentifier_ = pushidentifier_;
                EventManager.getInstance().postEvent(1, ev, act);
            } else {
                OpenLinkEvent ev = new OpenLinkEvent();
                ev.link_ = netLink;
                ev.page_ = this;
                ev.appId_ = appid;
                ev.pushidentifier_ = pushidentifier_;
                EventManager.getInstance().postEvent(1, ev, act);
            }
            return;
        }
        // The query string is cut off before the file is read, for example
        // "apps/x/list.xhtml?id=3" reads "apps/x/list.xhtml", and the query does not reach the new
        // page's location.
        int q = path.indexOf('?');
        String file = q >= 0 ? path.substring(0, q) : path;
        // A missing or unreadable file shows the read-failure toast and opens nothing.
        String xhtml = readText(file);
        if (xhtml == null) {
            Log.e("page not found " + file);
            toast(act, R.string.res_msg_readpagefail);
            return;
        }
        HtmlPage page = createPage(xhtml, file, link, appid);
        if (page == null) {
            return;
        }
        // The page type is overridden only when one is given; handleLinkOpen passes null, so such
        // pages keep an empty type.
        if (pageType != null) {
            page.pageType_ = pageType;
        }
        // This page is passed as the source, so openPage can keep the new page in this page's
        // window when the app matches.
        winManager().openPage(page, link, this, act);
    }

    /** A new page of the app built from XHTML; null (with a message) when the page is broken. */
    public HtmlPage createPage(String xhtml, String location, AttributeLink link, String appid) {
        // The alert target gives an AlertPage, which makes startPageActivity pick AlertActivity.
        HtmlPage page = link.target_ == AttributeLink.TARGET_ALERT ? new AlertPage() : new HtmlPage();
        page.appid_ = appid;
        // Without a location, the page sits at its app's root folder, ending with a slash, so its
        // relative links resolve against apps/<appid>/.
        page.pageLocation_ = location != null ? location : Global.getFileRootPath() + "apps/" + appid + "/";
        page.pushidentifier_ = pushidentifier_;
        page.context = context;
        // pageLock is set before loading, and nothing in this method clears it.
        page.pageLock = true;
        // AppDesktop.appid is updated even when the load below fails.
        AppDesktop.appid = appid;
        // The new page inherits this page's context, and the failure toast uses it too.
        if (!page.load(xhtml)) {
            toast(context, R.string.html_format_error);
            return null;
        }
        return page;
    }

    /** The file path (or URL) a link names, for the given app. */
    public String resolveLocalPath(String href, String appid) {
        // Backslashes become forward slashes first, so Windows-style hrefs resolve the same way.
        String h = href.replace('\\', '/');
        String root = Global.getFileRootPath();
        if (h.startsWith("http://") || h.startsWith("https://")) {
            return h;
        }
        // res: paths are relative to the app folder and sys: paths to the file root, with one
        // leading slash dropped. Example: "res:/img/a.xhtml" for app "mail" gives the file root
        // plus "apps/mail/img/a.xhtml".
        if (h.startsWith("res:")) {
            return root + "apps/" + appid + "/" + stripSlash(h.substring(4));
        }
        if (h.startsWith("sys:")) {
            return root + stripSlash(h.substring(4));
        }
        if (h.startsWith("file://")) {
            h = h.substring(7);
        }
        // Absolute paths are returned unchanged, without normalizing.
        if (h.startsWith("/")) {
            return h;
        }
        if (pageLocation_ != null && (pageLocation_.startsWith("http://") || pageLocation_.startsWith("https://"))) {
            try {
                return new URL(new URL(pageLocation_), h).toString();
            } catch (Exception e) {
                return h;
            }
        }
        String base = root + "apps/" + appid + "/";
        // && binds tighter than ||: this page's folder is the base when the page lies inside the
        // target app's folder, or when it is an absolute path and the target app is this page's
        // app. Otherwise the target app's root is used.
        if (pageLocation_ != null && (pageLocation_.startsWith(base)
                || pageLocation_.startsWith("/") && appid.equalsIgnoreCase(appid_))) {
            base = pageLocation_.substring(0, pageLocation_.lastIndexOf('/') + 1);
        }
        // normalize removes "." and ".." segments: "../q.xhtml" from a page in apps/mail/sub/
        // gives apps/mail/q.xhtml under the file root.
        return Paths.get(base, h).normalize().toString();
    }

    private static String stripSlash(String s) {
        return s.startsWith("/") ? s.substring(1) : s;
    }

    /** The text of a page or script file; UTF-8 unless its XML declaration names another charset. */
    private static String readText(String path) {
        try {
            File f = new File(path);
            // A missing file, a directory or any read error all give null, so callers cannot tell
            // these cases apart.
            if (!f.isFile()) {
                return null;
            }
            byte[] data = Files.readAllBytes(f.toPath());
            // Only the first 100 bytes are checked; decoding them as ISO-8859-1 maps each byte to
            // one char, so indices stay aligned, and lower-casing makes the search
            // case-insensitive.
            String head = new String(data, 0, Math.min(data.length, 100), "ISO-8859-1").toLowerCase();
            String charset = "UTF-8";
            int i = head.indexOf("encoding=");
            // The XML declaration must be at the very start of the file for its encoding to count.
            if (head.startsWith("<?xml") && i > 0) {
                // i + 9 is the opening quote and i + 10 the first letter of the name, which ends
                // at the next matching quote. Example: encoding="gbk" gives "gbk".
                String enc = head.substring(i + 10);
                // With no closing quote within the 100 bytes, indexOf returns -1, max turns it
                // into 0, the name is empty, and UTF-8 is kept.
                enc = enc.substring(0, Math.max(0, enc.indexOf(head.charAt(i + 9))));
                if (enc.length() > 0 && Charset.isSupported(enc)) {
                    charset = enc;
                }
            }
            return new String(data, charset);
        } catch (Exception e) {
            return null;
        }
    }

    private static void toast(Context ctx, int resId) {
        // With no context there is nowhere to show the message, so it is skipped.
        if (ctx != null) {
            Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
        }
    }

    private static WinManagerModule winManager() {
        // Module id 0 is cast to WinManagerModule; every window operation in this class goes
        // through this lookup.
        return (WinManagerModule) EventManager.getInstance().getModule((short) 0);
    }

    // ---------------------------------------------------------------- commands

    /**
     * Runs a "script:" command: close, gohome, exit, forceexit, enterappfailed and the setting and
     * desktop commands; anything else is handed to the page's script.
     */
    public void execScriptCommand(String cmd, Activity act) {
        // Without an activity, the top activity is used for dialogs and for starting activities.
        if (act == null) {
            act = AppActivityManager.getTopActivity();
        }
        // Commands are matched exactly and case-sensitively.
        if (cmd.equals("close")) {
            close(act);
        } else if (cmd.equals("gohome")) {
            goHome(act);
        } else if (cmd.equals("exit")) {
            // "exit" only asks; the alert's action is "script:forceexit", which comes back through
            // a link and ends the client here.
            Utils.showAlert(UIbase.AlertType.ALERT_ASK, StringUtil.getResourceString("res_msg_tip", act),
                    StringUtil.getResourceString("exitSysTips", act), "script:forceexit", act, null);
        } else if (cmd.equals("forceexit")) {
            AppActivityManager.exitExMobi(act);
        } else if (cmd.equals("enterappfailed")) {
            enterAppFailed(act);
        } else if (cmd.equals("savesetting")) {
            SrvManager.saveSetting(this, act);
        } else if (cmd.equals("saveadvsetting")) {
            SrvManager.saveAdvSetting(this, act);
        } else if (cmd.equals("savauserinfo")) {
            SrvManager.saveUserInfo(this, act);
        } else if (cmd.equals("doclearcache")) {
            SrvManager.doClearCache(act);
        } else if (cmd.equals("gogaeaupdate")) {
            SrvManager.goGaeaUpdate(act);
        } else if (cmd.equals("dopadupdateclient")) {
            SrvManager.doPadUpdateClient(act);
        } else if (cmd.equals("gopadsetting")) {
            SrvManager.goPadSetting(act);
        } else if (cmd.equals("reloadapp.setreload")) {
            SrvManager.reloadApp(act);
        } else {
            // Unknown commands are evaluated as script, so "script:go()" runs go().
            Log.i("script command to page script: " + cmd);
            evalScript(cmd);
        }
    }

    /** Closes this page: its activity finishes and the page leaves its window; the window goes with its last page. */
    private void close(Activity act) {
        WinManagerModule wm = winManager();
        Window win = pWindow_;
        // A page with no window cannot be closed, and neither can the home window's first page.
        if (win == null || this == wm.getHomeWindow().getFirstPage()) {
            return;
        }
        Activity host = context instanceof Activity ? (Activity) context : null;
        HtmlPageViewAdapter adapter = EngineUtils.getPageAdapter(host);
        win.removePage(this);
        // Removing the last page also drops the window through closeWindow, which still keeps the
        // home window.
        if (win.getHtmlPages().isEmpty()) {
            wm.closeWindow(win);
        }
        // The host activity is finished only while its adapter still shows this page; the adapter
        // is set to CLEAN first.
        if (adapter != null && adapter.getPage() == this) {
            adapter.setState(HtmlPageViewAdapter.CLEAN);
            if (!host.isFinishing()) {
                host.finish();
            }
        }
    }

    /** Back to the desktop (or the user-defined home app); the app windows stay for the switcher. */
    private void goHome(Activity act) {
        WinManagerModule wm = winManager();
        AppActivityManager.goHome();
        // The home window is moved to the end of the list, so it becomes the active window.
        wm.activateWindow(wm.getHomeWindow());
        Activity home = AppActivityManager.getHomeActivity();
        // No activity is started when the home activity is alive and is either a desktop class
        // (its name contains "AppDesktop", which covers AppDesktopPad) or a BaseActivity showing a
        // page of the home window.
        if (home != null && !home.isFinishing() && (home.getClass().getName().indexOf("AppDesktop") >= 0
                || home instanceof BaseActivity && ((BaseActivity) home).getPageAdapter().getPage() != null
                && ((BaseActivity) home).getPageAdapter().getPage().pWindow_ == wm.getHomeWindow())) {
            return;
        }
        startHome(act);
    }

    private void startHome(Activity act) {
        if (act == null) {
            return;
        }
        WinManagerModule wm = winManager();
        Window home = wm.getHomeWindow();
        Intent it;
        // When HOMEAPPID differs from this literal id and the home window holds more than its
        // blank first page, its active page is reopened in BaseActivity with isfirstLoad false.
        if (!EventObj.HOMEAPPID.equalsIgnoreCase("home_gaea@welmerex") && home.getHtmlPages().size() > 1) {
            it = new Intent(act, BaseActivity.class);
            it.putExtra("pageIndex", home.getActivePageIndex());
            it.putExtra("isfirstLoad", false);
        } else {
            // Otherwise the desktop is started, using the pad desktop when Global marks the device
            // as a pad.
            it = new Intent(act, Global.getGlobal().isPad_ ? AppDesktopPad.class : AppDesktop.class);
        }
        act.startActivity(it);
    }

    /** After an app failed to open (the connection alert's action): a directly started app falls back to the desktop. */
    private void enterAppFailed(Activity act) {
        Global g = Global.getGlobal();
        // The failure flag is always set, but the desktop starts only while a special app is
        // loading.
        g.isEnterSpecialAppFailed = true;
        // Clearing the loading flag first makes a repeated call skip starting the desktop again.
        if (g.isSpecialAppLoading) {
            g.isSpecialAppLoading = false;
            startHome(act);
        }
    }

    /** Prints through the Bluetooth printer, asking to switch Bluetooth on or pick a printer first. */
    public void printer(Activity act, String type, String content) {
        if (mBluetoothAdapter == null) {
            // The default adapter is looked up once and cached; null means the device has no
            // Bluetooth.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBluetoothAdapter == null) {
            toast(act, R.string.no_support_bluetooth);
            return;
        }
        // The printer flag and content are stored before either detour, so they are still set
        // while the enable request (code 2) or the device list (code 1) is open.
        isCtrlPrinter = true;
        printerContent = content;
        // With Bluetooth off, the user is only asked to switch it on, and nothing is printed in
        // this call.
        if (!mBluetoothAdapter.isEnabled()) {
            act.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2);
            return;
        }
        // Without a service, or with one in STATE_NONE, the device list opens with the content and
        // the printType field as extras.
        if (mChatService == null || mChatService.getState() == BluetoothPrintService.STATE_NONE) {
            Intent i = new Intent(act, DeviceListActivity.class);
            i.putExtra("isCtrlPrinter", true);
            i.putExtra("content", content);
            i.putExtra("type", printType);
            act.startActivityForResult(i, 1);
            return;
        }
        // Only an existing connection in another state gets the content written directly.
        mChatService.write(content);
    }
}
