/*
 * Robolectric tests that drive the HTML page engine from page markup to activities: each test
 * writes an app's pages with writeApp, opens one through the home window's first page as a desktop
 * link would, then follows the started activities with startNext and checks rendered texts,
 * window-manager state and script effects. setUp calls startEngine before every test, and the
 * asserted window and page counts depend on the state it leaves. The window manager is reached as
 * module 0 of EventManager, and most checks read its active window's page list or app id.
 */
package com.welmerex.gaea.client.html;

import static com.welmerex.gaea.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.AppDesktop;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.html.activity.AlertActivity;
import com.welmerex.gaea.client.html.activity.BaseActivity;
import com.welmerex.gaea.client.html.activity.DialogActivity;
import com.welmerex.gaea.client.html.activity.PopPageActivity;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.os.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class HtmlPageTest {
    /**
     * App id that writeApp files the pages under and that links carry; the window a page opens in
     * reports it as appId_.
     */
    static final String APP = "demo@welmerex";

    @Before
    public void setUp() {
        startEngine();
    }

    /**
     * The cast relies on module id 0 of EventManager being the window manager.
     */
    static WinManagerModule wm() {
        return (WinManagerModule) EventManager.getInstance().getModule((short) 0);
    }

    /** Opens res:path of APP from the home page the way the desktop does and returns the started activity, built. */
    static <T extends Activity> T open(String path) {
        // A plain launcher activity is built only because handleLinkOpen needs an Activity to
        // start the page's activity from.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        wm().getHomeWindow().getFirstPage().handleLinkOpen(new AttributeLink(path, (short) 1, APP), null, true, launcher);
        return startNext();
    }

    static Configuration landscape(Activity a) {
        // Copies the activity's configuration so the original is not changed, then only flips the
        // orientation; tests pass the copy to configurationChange to simulate a rotation.
        Configuration c = new Configuration(a.getResources().getConfiguration());
        c.orientation = Configuration.ORIENTATION_LANDSCAPE;
        return c;
    }

    /**
     * Example: label("Go", "href=\"b.xhtml\"") gives <label href="b.xhtml">Go</label>; an empty
     * attrs string leaves a harmless space after "label".
     */
    static String label(String text, String attrs) {
        return "<label " + attrs + ">" + text + "</label>";
    }

    @Test
    public void pageWithAllAreasOpensInBaseActivity() {
        // Each area renders into its own layout: the title goes to the taskbar text, header and
        // footer to their own views, and the menubar makes the menu bar shown.
        writeApp(null, APP, "page/index.xhtml", "<html><head><title>Demo title</title></head>"
                + "<header>" + label("Head text", "") + "</header><body>" + label("Body text", "") + "</body>"
                + "<footer>" + label("Foot text", "") + "</footer><menubar><menu text=\"Item\" onclick=\"b.xhtml\"/></menubar></html>");
        BaseActivity act = open("res:page/index.xhtml");
        assertEquals("Demo title", ((TextView) act.findViewById(R.id.desktop_taskbar_text)).getText().toString());
        assertEquals("[Head text]", shownTexts(act.findViewById(R.id.myheader)).toString());
        assertEquals("[Body text]", body(act).toString());
        assertEquals("[Foot text]", shownTexts(act.findViewById(R.id.myfooter)).toString());
        assertTrue(act.findViewById(R.id.menuBar).isShown());
        assertEquals(APP, wm().getActiveWindow().appId_);
    }

    @Test
    public void linkOpensSecondPageAndScriptCloseReturns() {
        // The link carries a query string, so "b.xhtml?from=a" must still resolve to the written
        // file b.xhtml.
        writeApp(null, APP, "page/a.xhtml", page("<title>A</title>", label("Go", "href=\"b.xhtml?from=a\"")),
                "page/b.xhtml", page("<title>B</title>", label("Page B", "") + "<input type=\"button\" value=\"Close\" onclick=\"script:close\"/>"));
        BaseActivity a = open("res:page/a.xhtml");
        find(a, "Go").performClick();
        BaseActivity b = startNext();
        assertEquals("[Page B, Close]", body(b).toString());
        // Opening B keeps A, so the active window holds both pages.
        assertEquals(2, wm().getActiveWindow().getHtmlPages().size());

        // script:close finishes only the top activity; A's page becomes active again and the
        // window's list drops back to one page.
        find(b, "Close").performClick();
        assertTrue(b.isFinishing());
        assertFalse(a.isFinishing());
        assertSame(a.getPageAdapter().getPage(), wm().getActiveWindow().getActivePage());
        assertEquals(1, wm().getActiveWindow().getHtmlPages().size());
    }

    @Test
    public void scriptsChangeLabels() {
        // The onload value is run as script, so 'Changed ' + 1 evaluates to "Changed 1"; the click
        // then replaces the same label through innerHTML.
        writeApp(null, APP, "index.xhtml", page("<script>function f(t){ document.getElementById('l1').innerHTML = t; }</script>",
                label("Before", "id=\"l1\"") + "<input type=\"button\" value=\"Again\" onclick=\"f('By click')\"/>")
                .replace("<body>", "<body onload=\"f('Changed ' + 1)\">"));
        BaseActivity a = open("res:index.xhtml");
        assertEquals("[Changed 1, Again]", body(a).toString());
        find(a, "Again").performClick();
        assertEquals("[By click, Again]", body(a).toString());
    }

    @Test
    public void lifecycleHandlersAndScriptObjectsRun() {
        // Page A appends each lifecycle handler's name to a script variable, and its ondestroy
        // saves that log into the cache under 'left' so it can be read after A's script context is
        // gone.
        writeApp(null, APP, "a.xhtml", page("<script>var log = '';</script>", "<browser id=\"br\" src=\"http://127.0.0.1:1/x\"/>")
                .replace("<body>", "<body onload=\"log += 'load;'\" onstart=\"log += 'start;'\" onstop=\"log += 'stop;'\""
                        + " ondestroy=\"cache.setCache('left', log)\">"), "b.xhtml", page("", ""));
        // Built through a controller rather than open so the test can drive pause, stop and
        // destroy itself.
        ActivityController<BaseActivity> ac = Robolectric.buildActivity(BaseActivity.class, startedIntent("res:a.xhtml")).setup();
        HtmlPage p = ac.get().getPageAdapter().getPage();
        // loadData with a base URL makes the browser object's baseurl report that base.
        assertEquals("http://base.example/", p.evalScript("br.loadData('<p>hi</p>', 'http://base.example/'); br.baseurl"));
        p.handleLinkOpen(new AttributeLink("script:close", (short) 1), null, false, ac.get());
        // The expected log "load;start;stop;" shows onload, onstart and onstop each ran once, in
        // that order, before ondestroy stored it.
        ac.pause().stop().destroy();
        // Destroying the activity releases the page's script context.
        assertNull(p.js_);
        // createPage builds a page from markup without an activity; its script reads the cache A
        // wrote, so the cache outlives A.
        HtmlPage b = p.createPage(page("", ""), null, new AttributeLink("b.xhtml", (short) 1), APP);
        assertEquals("load;start;stop;", b.evalScript("cache.getCache('left')"));
    }

    @Test
    public void browserLoadUrlWithBaseKeepsTheLinesOfARemoteAndALocalPage() throws Exception {
        // The script's line comment and the pre's line break only survive if lines stay separate:
        // joined, "// note" would swallow "var x = 1;".
        String html = "<script>// note\nvar x = 1;</script>\n<pre>a\nb</pre>";
        // Port 0 lets the system pick a free port, read back through getAddress().getPort() when
        // building the URL.
        com.sun.net.httpserver.HttpServer hs = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        hs.createContext("/", ex -> {
            // The content length equals the byte count only because the page text is all ASCII.
            ex.sendResponseHeaders(200, html.length());
            ex.getResponseBody().write(html.getBytes("UTF-8"));
            ex.close();
        });
        hs.start();
        try {
            writeApp(null, APP, "a.xhtml", page("", "<browser id=\"br\"/>"), "in.html", html);
            BaseActivity a = open("res:a.xhtml");
            android.webkit.WebView wv = firstOf(a.findViewById(R.id.bodylayout), android.webkit.WebView.class);
            a.getPageAdapter().getPage().evalScript("br.loadUrl('http://127.0.0.1:" + hs.getAddress().getPort() + "/in.html', 'http://base.example/')");
            // The loaded data is the fetched text followed by one newline.
            assertEquals(html + "\n", shadowOf(wv).getLastLoadDataWithBaseURL().data);
            // Resetting the last loaded data makes the next assertion fail if the local load does
            // nothing.
            wv.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            // The relative path resolves to the in.html written into the app folder, with the same
            // result as the remote copy.
            a.getPageAdapter().getPage().evalScript("br.loadUrl('in.html', 'http://base.example/')");
            assertEquals(html + "\n", shadowOf(wv).getLastLoadDataWithBaseURL().data);
        } finally {
            // Stopped in finally so the server thread ends even when an assertion fails.
            hs.stop(0);
        }
    }

    @Test
    public void listGetsRowsFromScriptAndRowsOpenLinks() {
        // The JSON is written with single quotes, switched to double quotes and then escaped as
        // &quot; so it fits inside the XML attribute; each row maps the template's element id t to
        // its text, and listitem gives row attributes, so only Row A links anywhere.
        String rows = "[{'t':{'text':'Row A'},'listitem':{'href':'b.xhtml'}},{'t':{'text':'Row B'}}]".replace('\'', '"').replace("\"", "&quot;");
        writeApp(null, APP, "index.xhtml", page("", "<listview id=\"list\"><div>" + label("x", "id=\"t\"") + "</div></listview>")
                .replace("<body>", "<body onload=\"list.setItems('" + rows + "')\">"), "b.xhtml", page("", label("Page B", "")));
        BaseActivity a = open("res:index.xhtml");
        android.widget.ListView lv = firstOf(a.findViewById(R.id.bodylayout), android.widget.ListView.class);
        // populateItems makes the shadow ListView create its row views, which shownTexts and
        // performItemClick need.
        shadowOf(lv).populateItems();
        assertEquals("[Row A, Row B]", shownTexts(lv).toString());
        // Clicking row 0 follows Row A's href to b.xhtml.
        shadowOf(lv).performItemClick(0);
        assertEquals("[Page B]", body(startNext()).toString());
    }

    @Test
    public void popPageOpensInPopPageActivityAndSurvivesRotation() {
        writeApp(null, APP, "a.xhtml", page("", label("Pop", "href=\"pop.xhtml\" target=\"_pop\"")),
                "pop.xhtml", page("", label("In pop", "")));
        BaseActivity a = open("res:a.xhtml");
        find(a, "Pop").performClick();
        // The _pop target starts a PopPageActivity; the intent is taken and built by hand so the
        // test can rotate it through its controller.
        Intent it = shadowOf(app()).getNextStartedActivity();
        assertEquals(PopPageActivity.class.getName(), it.getComponent().getClassName());
        ActivityController<PopPageActivity> pop = Robolectric.buildActivity(PopPageActivity.class, it).setup();
        assertNotNull(find(pop.get(), "In pop"));
        // The popup's page content is still there after the configuration change recreates the
        // view.
        pop.configurationChange(landscape(pop.get()));
        assertNotNull(find(pop.get(), "In pop"));
    }

    @Test
    public void popPageActivityWithoutAPageStartsRotatesAndCloses() {
        // An empty intent gives the activity no page, and it must still survive rotation and a
        // back press.
        ActivityController<PopPageActivity> pop = Robolectric.buildActivity(PopPageActivity.class, new Intent()).setup();
        assertNull(pop.get().getPageAdapter().getPage());
        pop.configurationChange(landscape(pop.get()));
        // A back key down and up pair is what finishes the activity here.
        pop.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pop.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(pop.get().isFinishing());
        pop.pause().stop().destroy();
    }

    @Test
    public void brokenOrMissingPagesAreRefused() {
        // bad.xhtml is not well-formed, nohtml.xhtml has a non-html root, none.xhtml is never
        // written and open:none.pdf names a missing file.
        writeApp(null, APP, "a.xhtml", page("", label("Bad", "href=\"bad.xhtml\"") + label("NoHtml", "href=\"nohtml.xhtml\"")
                + label("Missing", "href=\"none.xhtml\"") + label("NoFile", "href=\"open:none.pdf\"")), "bad.xhtml", "<html><body><label>unclosed</body></html>",
                "nohtml.xhtml", "<page><body/></page>");
        BaseActivity a = open("res:a.xhtml");
        for (String link : new String[] {"Bad", "NoHtml", "Missing"}) {
            find(a, link).performClick();
            // No activity starts for a refused page; the missing file gets the read-failure toast
            // and the other two the format-error toast.
            assertNull(link, startNext());
            assertEquals(a.getString(link.equals("Missing") ? R.string.res_msg_readpagefail : R.string.html_format_error),
                    ShadowToast.getTextOfLatestToast());
        }
        // Refused pages leave the window's page list and the current activity untouched.
        assertEquals(1, wm().getActiveWindow().getHtmlPages().size());
        assertFalse(a.isFinishing());
        find(a, "NoFile").performClick();
        // idle lets the posted alert dialog for the missing file appear.
        idle();
        assertEquals(a.getString(R.string.res_mm_filenotexist), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void linkPathsResolveAgainstAppAndPage() {
        writeApp(null, APP, "page/a.xhtml", page("", label("A", "id=\"l\"")));
        // sys: paths resolve below this root and res: paths below root + "apps/" + app id + "/".
        String root = Global.getFileRootPath();
        // a page outside the app folder loads its relative script from its own folder
        write(new java.io.File(root, "wrapper/p.js"), "function setL(){ document.getElementById('s').innerHTML = 'From js'; }");
        write(new java.io.File(root, "wrapper/p.xhtml"), page("<script src=\"p.js\"></script>", label("x", "id=\"s\""))
                .replace("<body>", "<body onload=\"setL()\">"));
        // A page opened with sys: lies outside the apps folder, yet its relative p.js is found
        // next to it and its onload runs setL.
        assertEquals("[From js]", body(open("sys:wrapper/p.xhtml")).toString());

        BaseActivity a = open("res:page/a.xhtml");
        HtmlPage p = a.getPageAdapter().getPage();
        assertEquals(root + "apps/" + APP + "/x.xhtml", p.resolveLocalPath("res:/x.xhtml", APP));
        assertEquals(root + "data/x.xhtml", p.resolveLocalPath("sys:data/x.xhtml", APP));
        assertEquals(root + "apps/" + APP + "/b.xhtml", p.resolveLocalPath("../b.xhtml", APP));
        assertEquals(root + "apps/" + APP + "/page/c/d.xhtml", p.resolveLocalPath("./c/d.xhtml", APP));
        assertEquals(root + "apps/other@x/b.xhtml", p.resolveLocalPath("b.xhtml", "other@x"));
        assertEquals("/tmp/f.xhtml", p.resolveLocalPath("file:///tmp/f.xhtml", APP));
        com.welmerex.gaea.client.html.view.View v = p.getViewById("l");
        // A view resolves hrefs like resolveLocalPath but passes script calls such as go(1) and
        // script: commands through unchanged.
        assertEquals(root + "apps/" + APP + "/b.xhtml", v.getUrlPath("../b.xhtml"));
        assertEquals("go(1)", v.getUrlPath("go(1)"));
        assertEquals("script:close", v.getUrlPath("script:close"));
    }

    @Test
    public void targetsChooseTheActivityAndWindow() {
        // A second app's page exists so a cross-app link has somewhere to go.
        writeApp(null, "other@x", "o.xhtml", page("", label("Other app", "")));
        writeApp(null, APP, "a.xhtml", page("", label("Self", "href=\"s.xhtml\" target=\"_self\"")
                + label("Alert", "href=\"al.xhtml\" target=\"_alert\"")),
                "s.xhtml", page("", label("Replaced", "")),
                "al.xhtml", page("", label("Alert body", "")));
        // Kept as a controller so A can be destroyed after the _self link replaces it.
        ActivityController<BaseActivity> ac = Robolectric.buildActivity(BaseActivity.class, startedIntent("res:a.xhtml")).setup();
        BaseActivity a = ac.get();
        find(a, "Alert").performClick();
        // The _alert target opens an AlertActivity and makes an AlertPage the window's active
        // page.
        Activity alert = startNext();
        assertTrue(alert instanceof AlertActivity);
        assertNotNull(find(alert, "Alert body"));
        assertTrue(wm().getActiveWindow().getActivePage() instanceof AlertPage);

        // _self finishes A and opens S in its place; once A is destroyed its page is no longer in
        // the window's list.
        find(a, "Self").performClick();
        BaseActivity s = startNext();
        assertTrue(a.isFinishing());
        ac.pause().stop().destroy();
        assertEquals("[Replaced]", body(s).toString());
        assertFalse(wm().getActiveWindow().getHtmlPages().contains(a.getPageAdapter().getPage()));

        // a link into another app opens in that app's own window
        s.getPageAdapter().getPage().handleLinkOpen(new AttributeLink("res:o.xhtml", (short) 1, "other@x"), null, false, s);
        assertEquals("[Other app]", body(startNext()).toString());
        assertEquals("other@x", wm().getActiveWindow().appId_);
        // Three windows: home, APP and other@x.
        assertEquals(3, wm().getWindowsCount());
    }

    /**
     * Same start as open, but returns the intent unbuilt so a test can build it with its own
     * controller.
     */
    static Intent startedIntent(String path) {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        wm().getHomeWindow().getFirstPage().handleLinkOpen(new AttributeLink(path, (short) 1, APP), null, true, launcher);
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void keysAndTitleBackClosePages() {
        writeApp(null, APP, "a.xhtml", page("<title>A</title>", label("Menu key", "bindkey=\"menu\" href=\"b.xhtml\"")),
                "b.xhtml", page("<title>B</title>", label("B", "")));
        BaseActivity a = open("res:a.xhtml");
        // bindkey="menu" makes the menu key follow the label's href.
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        BaseActivity b = startNext();
        assertEquals("[B]", body(b).toString());
        // Back on the second page finishes it; the taskbar back button on the first page then
        // closes the whole window, leaving only the home window.
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
        a.findViewById(R.id.desktop_taskbar_goback).performClick();
        assertTrue(a.isFinishing());
        assertNull(wm().findWindow(APP));
        assertEquals(1, wm().getWindowsCount());
    }

    @Test
    public void menubarMainMenuShowsItemsInDialogActivity() {
        // Each menu's onclick holds a link or command; the main-menu button lists them in a
        // DialogActivity.
        writeApp(null, APP, "a.xhtml", page("<title>A</title>", label("A", "")).replace("</html>",
                "<menubar><menu text=\"Open B\" onclick=\"b.xhtml\"/><menu text=\"Close\" onclick=\"script:close\"/></menubar></html>"),
                "b.xhtml", page("<title>B</title>", label("Page B", "")));
        BaseActivity a = open("res:a.xhtml");
        a.findViewById(R.id.base_viewport_menubar_mainmenu).performClick();
        Activity menu = startNext();
        assertTrue(menu instanceof DialogActivity);
        android.widget.ListView lv = firstOf(menu.getWindow().getDecorView(), android.widget.ListView.class);
        shadowOf(lv).populateItems();
        assertEquals("[Open B, Close]", shownTexts(lv).toString());
        // Choosing an item finishes the menu dialog before its link opens page B.
        shadowOf(lv).performItemClick(0);
        assertTrue(menu.isFinishing());
        assertEquals("[Page B]", body(startNext()).toString());
    }

    @Test
    public void scriptCommandsGoHomeExitAndEnterAppFailed() {
        writeApp(null, APP, "a.xhtml", page("<title>A</title>", label("A", "")));
        BaseActivity a = open("res:a.xhtml");
        HtmlPage p = a.getPageAdapter().getPage();
        // Going home starts the desktop and makes the home window active while APP's window is
        // kept.
        a.findViewById(R.id.desktop_taskbar_gohome).performClick();
        assertEquals(AppDesktop.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertSame(wm().getHomeWindow(), wm().getActiveWindow());
        assertNotNull(wm().findWindow(APP));

        // script:exit asks with a dialog instead of exiting at once.
        p.handleLinkOpen(new AttributeLink("script:exit", (short) 1), null, false, a);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The loading flag is set first so the test can see enterappfailed clear it, set the
        // failed flag and return to the desktop.
        Global.getGlobal().isSpecialAppLoading = true;
        p.handleLinkOpen(new AttributeLink("script:enterappfailed", (short) 1), null, false, a);
        assertTrue(Global.getGlobal().isEnterSpecialAppFailed);
        assertFalse(Global.getGlobal().isSpecialAppLoading);
        assertEquals(AppDesktop.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rotationAndSwipe() {
        // onl2rscroll holds the link followed on a left-to-right swipe.
        writeApp(null, APP, "a.xhtml", page("<title>A</title>", label("A", "")).replace("<body>", "<body onl2rscroll=\"b.xhtml\">"),
                "b.xhtml", page("", label("Swiped", "")));
        ActivityController<BaseActivity> ac = Robolectric.buildActivity(BaseActivity.class, startedIntent("res:a.xhtml")).setup();
        // Rotating sets Global.isLandscape and the recreated page still shows its content.
        ac.configurationChange(landscape(ac.get()));
        assertTrue(Global.getGlobal().isLandscape);
        assertEquals("[A]", body(ac.get()).toString());
        // The swipe runs at mid height from x=10 to 10 pixels short of the screen width, over 10
        // ms.
        int y = Global.screenHeight_ / 2;
        ac.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        ac.get().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, Global.screenWidth_ - 10, y, 0));
        assertEquals("[Swiped]", body(startNext()).toString());
    }
}
