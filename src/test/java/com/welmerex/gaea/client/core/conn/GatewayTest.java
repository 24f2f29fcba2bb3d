/*
 * Robolectric tests that run the engine against a local GatewayServer and drive it from pages.
 * serve must come first: it starts the engine, clears the global cookie, writes the app's files
 * into the server's data directory and starts the server; open then writes a local index page,
 * with SRV replaced by the server address, and opens it. Tests click links, forms and buttons or
 * post GaeaReqEvents, then check the started answer activity, the server's record of requests
 * (command, app id, fields, headers, files), database rows read through query, and cache files.
 * Work runs asynchronously, so started and idleUntil poll for up to T milliseconds; tearDown stops
 * the server after each test.
 */
package com.welmerex.gaea.client.core.conn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.TestSupport;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.EventObj;
import com.welmerex.gaea.client.core.event.GaeaReqEvent;
import com.welmerex.gaea.client.core.mng.DataBaseManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.activity.BaseActivity;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.html.view.image.ImageViewE;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.xpush.manager.Services;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.GatewayServer;

/** Pages, forms, ajax, images, downloads and cookies through the gateway stand-in, driven from pages. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    static final String APP = "gw@test";
    /**
     * Polling limit in milliseconds for every wait in these tests.
     */
    static final long T = 20000;
    /**
     * Base64 image data that the image tests write to the server and expect to show with a bitmap
     * width of 7.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAcAAAAFCAIAAAAG+GGPAAAAEklEQVR4nGP4z8CAibAIUUUUAKEvIt57lX2fAAAAAElFTkSuQmCC";
    /**
     * Both set by serve and used by the tests that follow it.
     */
    GatewayServer srv;
    File data;

    @After
    public void tearDown() {
        // Runs after every test, including tests that already stopped the server themselves.
        TestSupport.stopServer();
    }

    /** Starts the engine and the stand-in serving the app files given (pairs: path, content). */
    void serve(String... files) {
        TestSupport.startEngine();
        // The cookie is global state, so it is reset here; otherwise a cookie from an earlier test
        // would go out with the first request.
        Global.getGlobal().setCookie_ = "";
        data = TestSupport.serverData();
        TestSupport.writeApp(data, APP, files);
        srv = TestSupport.startServer(data);
    }

    String base() {
        return "http://127.0.0.1:" + srv.getPort() + "/";
    }

    /** Opens the local page (SRV in it becomes the stand-in's address) in a BaseActivity. */
    BaseActivity open(String page) {
        TestSupport.writeApp(null, APP, "index.xhtml", page.replace("SRV", base()));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        HtmlPage home = ((WinManagerModule) EventManager.getInstance().getModule((short) 0)).getHomeWindow().getFirstPage();
        home.handleLinkOpen(new AttributeLink("res:index.xhtml", AttributeLink.TARGET_BLANK, APP), null, false, from);
        // The link starts the page's activity from the launcher, and start builds it from that
        // intent.
        return start(shadowOf(from).getNextStartedActivity());
    }

    static BaseActivity start(Intent it) {
        return Robolectric.buildActivity(BaseActivity.class, it).setup().get();
    }

    static android.view.View view(Activity act, String id) {
        return ((BaseActivity) act).getPageAdapter().getPage().getViewById(id).androidView_;
    }

    static String text(Activity act, String id) {
        return ((TextView) view(act, id)).getText().toString();
    }

    /** Waits for the next activity act starts (an answer page) and returns its intent. */
    static Intent started(Activity act) {
        // A one-element array lets the lambda store the intent; each call takes the next started
        // activity off the queue.
        Intent[] it = new Intent[1];
        assertTrue(TestSupport.idleUntil(() -> (it[0] = shadowOf(act).getNextStartedActivity()) != null, T));
        return it[0];
    }

    /**
     * Returns the first column of the first row, or null when there is none; the finally block
     * closes the cursor either way.
     */
    static String query(String sql, String... args) {
        Cursor c = DataBaseManager.getInstance().getDb().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void remotePageOpensWithProgressDialogAndShowsItsText() {
        serve("remote.xhtml", TestSupport.page("", "<label id=\"t\">remote text</label>"));
        BaseActivity act = open(TestSupport.page("", "<a id=\"go\" href=\"SRVremote.xhtml\">go</a>"));
        view(act, "go").performClick();
        BaseActivity remote = start(started(act));
        assertEquals("remote text", text(remote, "t"));
        GatewayServer.Req req = srv.lastRequest();
        // The link is sent as a URLREQ command carrying the app id and the absolute url.
        assertEquals("URLREQ", req.cmd);
        assertEquals(APP, req.appid);
        assertEquals(base() + "remote.xhtml", req.fields.get("url"));
        Dialog d = ShadowDialog.getLatestDialog();
        // The progress dialog must have been shown and then dismissed, so it is listed as shown
        // while no longer showing.
        assertTrue(d instanceof ProgressDialog && ShadowDialog.getShownDialogs().contains(d));
        assertFalse(d.isShowing());
        assertEquals(act.getString(R.string.res_msg_enterapp), shadowOf((ProgressDialog) d).getMessage().toString());
    }

    @Test
    public void appWithARemoteHomePageOpensInItsOwnWindow() {
        serve("home.xhtml", TestSupport.page("", "<label id=\"t\">app home</label>"));
        Activity desk = Robolectric.buildActivity(Activity.class).setup().get();
        WinManagerModule wm = (WinManagerModule) EventManager.getInstance().getModule((short) 0);
        // Here the app's home page is itself remote and the link is opened from the desktop, with
        // the flag set to true.
        wm.getHomeWindow().getFirstPage().handleLinkOpen(new AttributeLink(base() + "home.xhtml", AttributeLink.TARGET_BLANK, APP),
                null, true, desk);
        BaseActivity app = start(started(desk));
        assertEquals("app home", text(app, "t"));
        // The new window must become the active one and belong to the app.
        assertEquals(APP, wm.getActiveWindow().appId_);
        assertEquals(APP, srv.lastRequest().appid);
    }

    @Test
    public void bigRemotePageUnzippedToAFileOpens() {
        // A comment of 210000 characters makes the remote page large.
        char[] pad = new char[210000];
        java.util.Arrays.fill(pad, 'x');
        serve("big.xhtml", TestSupport.page("", "<!--" + new String(pad) + "--><label id=\"t\">big page</label>"));
        BaseActivity act = open(TestSupport.page("", "<a id=\"go\" href=\"SRVbig.xhtml\">go</a>"));
        view(act, "go").performClick();
        assertEquals("big page", text(start(started(act)), "t"));
    }

    @Test
    public void answerThatIsNotGzipAndMissingPackageAreRefused() {
        TestSupport.startEngine();
        // Three bytes that are not gzip decode to null, and a missing zip gives -1.
        assertNull(FileUtil.gzipDecode(new byte[] {1, 2, 3}));
        String tmp = Global.getFileRootPath() + "data/tmp/";
        assertEquals(-1, FileUtil.unZipFile(tmp + "none.zip", tmp + "none/"));
    }

    @Test
    public void linkToStoppedServerShowsConnectFail() {
        serve();
        BaseActivity act = open(TestSupport.page("", "<a id=\"go\" href=\"SRVremote.xhtml\">go</a>"));
        // The server is stopped after the page opened, so only the link's request fails.
        TestSupport.stopServer();
        view(act, "go").performClick();
        assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, T));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(act.getString(R.string.res_msg_connectfail), shadowOf(alert).getMessage().toString());
        // No progress dialog may be left showing behind the error.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void formPostReachesServerAndAnswerShowsWhatWasSent() throws Exception {
        serve();
        // A five-byte file that the form uploads through its inputfile field.
        File upload = TestSupport.write(new File(Global.getFileRootPath(), "up/note.txt"), "12345");
        BaseActivity act = open(TestSupport.page("", "<form action=\"SRVsave\" method=\"post\">"
                + "<input type=\"text\" id=\"u\" name=\"user\" value=\"bob\"/><inputfile name=\"doc\" value=\"" + upload.getPath() + "\"/>"
                + "<input type=\"submit\" id=\"s\" value=\"Send\"/></form>"));
        ((TextView) view(act, "u")).setText("alice");
        view(act, "s").performClick();
        BaseActivity answer = start(started(act));
        GatewayServer.Req req = srv.lastRequest();
        assertEquals("FORMSUBMIT", req.cmd);
        // The server sees form fields with a '#' before their names; the typed value replaces the
        // initial one.
        assertEquals("alice", req.fields.get("#user"));
        assertEquals("12345", new String(req.files.get("#doc"), "UTF-8"));
        StringBuilder shown = new StringBuilder();
        for (com.welmerex.gaea.client.html.view.View v : answer.getPageAdapter().getPage().getElmentsByTagName("label")) {
            shown.append(((TextView) v.androidView_).getText()).append('|');
        }
        // Each label of the answer page is joined with '|', so the expected string lists the two
        // echoed lines in page order.
        assertEquals("user = alice|doc = note.txt (5 bytes)|", shown.toString());
    }

    @Test
    public void ajaxSuccessSeesAnswerAndFailRunsWhenServerStopped() {
        serve();
        // The \x3c escapes put '<' into the script, so the request body is "<r><v>hi</v></r>"; the
        // last argument gives extra headers as JSON, one of them with a numeric value.
        BaseActivity act = open(TestSupport.page("<script>function go(){ new Ajax(\"SRVecho\", \"post\", \"\\x3cr>\\x3cv>hi\\x3c/v>\\x3c/r>\","
                + " function(a){ document.getElementById(\"t\").text = \"ok \" + a.status + \" \" + a.responseText"
                + " + \" \" + a.responseToXml().getChildText(\"v\") + \" \" + a.responseToFile(\"res:got.xml\"); },"
                + " function(a){ document.getElementById(\"t\").innerHTML = \"fail \" + a.status; }, '{\"X-Test\":\"yes\",\"X-Count\":2}').send(); }</script>",
                "<label id=\"t\">none</label><input type=\"button\" id=\"b\" value=\"Send\" onclick=\"go()\"/>"));
        view(act, "b").performClick();
        // Waits until either callback has replaced "none".
        assertTrue(TestSupport.idleUntil(() -> !text(act, "t").equals("none"), T));
        assertEquals("ok 200 <r><v>hi</v></r> hi true", text(act, "t"));
        // The res:got.xml target resolves under apps/ and the app id in the file root.
        assertEquals("<r><v>hi</v></r>", new String(readAll(Global.getFileRootPath() + "apps/" + APP + "/got.xml")));
        assertEquals("AJAX", srv.lastRequest().cmd);
        // Header names are looked up in lower case, and the numeric 2 arrives as the text "2".
        assertEquals("yes", srv.lastRequest().headers.get("x-test"));
        assertEquals("2", srv.lastRequest().headers.get("x-count"));
        TestSupport.stopServer();
        view(act, "b").performClick();
        assertTrue(TestSupport.idleUntil(() -> text(act, "t").startsWith("fail"), T));
        // With the server stopped, the fail callback runs and sees status 404.
        assertEquals("fail 404", text(act, "t"));
    }

    @Test
    public void listImageIsFetchedAndCached() throws Exception {
        serve();
        // The image is written into the server's app directory so SRVpic.png serves it.
        Files.write(new File(data, "apps/" + APP + "/pic.png").toPath(), Base64.decode(PNG, Base64.DEFAULT));
        BaseActivity act = open("<html><head><script>function fill(){ document.getElementById(\"lv\")"
                + ".setItems('[{\"im\":{\"src\":\"SRVpic.png\"}}]'); }</script></head><body onload=\"fill()\">"
                + "<listview id=\"lv\"><div><img id=\"im\" src=\"\"/></div></listview></body></html>");
        String url = base() + "pic.png";
        // The cache file is named by the md5 of the full image url.
        File cache = new File(EventObj.IMG_CACHEDIR + Utils.md5(url));
        // Polls until the imgcache row keyed by that md5 exists; its path must be the cache file.
        assertTrue(TestSupport.idleUntil(() -> query("select path from imgcache where md5key=?", Utils.md5(url)) != null, T));
        assertEquals(cache.getPath(), query("select path from imgcache where md5key=?", Utils.md5(url)));
        assertTrue(cache.exists());
        assertEquals("URLREQ", srv.lastRequest().cmd);
        assertEquals(url, srv.lastRequest().fields.get("url"));
        ImageViewE[] iv = new ImageViewE[1];
        // Searches the window's views for the first ImageViewE and waits until it holds a decoded
        // bitmap 7 pixels wide.
        assertTrue(TestSupport.idleUntil(() -> (iv[0] = TestSupport.firstOf(act.getWindow().getDecorView(), ImageViewE.class)) != null
                && iv[0].getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) iv[0].getDrawable()).getBitmap().getWidth() == 7, T));
    }

    @Test
    public void listRowsWithManyDistinctImagesGetThemAll() throws Exception {
        serve();
        StringBuilder rows = new StringBuilder();
        // Eight image files with distinct names; the JSON rows are joined with commas, one row per
        // image.
        for (int i = 0; i < 8; i++) {
            Files.write(new File(data, "apps/" + APP + "/p" + i + ".png").toPath(), Base64.decode(PNG, Base64.DEFAULT));
            rows.append(i > 0 ? "," : "").append("{\"im\":{\"src\":\"SRVp").append(i).append(".png\"}}");
        }
        open("<html><head><script>function fill(){ document.getElementById(\"lv\").setItems('[" + rows + "]'); }</script></head>"
                + "<body onload=\"fill()\"><listview id=\"lv\"><div><img id=\"im\" src=\"\"/></div></listview></body></html>");
        for (int i = 0; i < 8; i++) {
            File cache = new File(EventObj.IMG_CACHEDIR + Utils.md5(base() + "p" + i + ".png"));
            // Each url must get its own cache file, checked one by one with the image index as the
            // message.
            assertTrue("p" + i, TestSupport.idleUntil(cache::exists, T));
        }
    }

    @Test
    public void pageImageIsFetchedAndShown() throws Exception {
        serve();
        Files.write(new File(data, "apps/" + APP + "/pic.png").toPath(), Base64.decode(PNG, Base64.DEFAULT));
        BaseActivity act = open(TestSupport.page("", "<img id=\"im\" src=\"SRVpic.png\"/>"));
        File cache = new File(EventObj.IMG_CACHEDIR + Utils.md5(base() + "pic.png"));
        assertTrue(TestSupport.idleUntil(() -> cache.exists() && view(act, "im") instanceof ImageViewE
                && ((ImageViewE) view(act, "im")).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageViewE) view(act, "im")).getDrawable()).getBitmap().getWidth() == 7, T));
    }

    @Test
    public void downloadLandsInOpenCacheAndResumesAfterInterruption() throws Exception {
        // 3000 characters of repeating digits 0 to 9.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            sb.append(i % 10);
        }
        String content = sb.toString();
        serve("files/doc.bin", content);
        BaseActivity act = open(TestSupport.page("", "<a id=\"dl\" href=\"SRVfiles/doc.bin\">doc</a>"));
        String url = base() + "files/doc.bin";
        // The server breaks each download off after 1000 bytes.
        srv.cutDownloadsAfter(1000);
        view(act, "dl").performClick();
        // The interrupted download leaves a cache entry for the url with "0".
        assertTrue(TestSupport.idleUntil(() -> DownLoadConnectManager.getInstance().getCacheFile(url, "0") != null, T));
        // The partial file is named by the md5 of the lower-cased url plus ".data" and holds
        // exactly the 1000 bytes received.
        File part = new File(EventObj.DOWNLOAD_CACHE_NORMALDIR + Utils.md5(url.toLowerCase()) + ".data");
        assertEquals(1000, part.length());
        assertEquals("DOWNLOAD", srv.lastRequest().cmd);
        TestSupport.settle(400);

        // The second click resumes: the server sees a range from byte 1000 and the full file opens
        // with ACTION_VIEW.
        view(act, "dl").performClick();
        Intent open = started(act);
        File saved = new File(EventObj.OPEN_CACHEDIR + "doc.bin");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(saved.getPath(), open.getData().getPath());
        assertEquals(content, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertEquals("bytes=1000-", srv.lastRequest().headers.get("range"));
        // The finished download is recorded in openfile and its partial cache entry is gone.
        assertEquals(saved.getPath(), query("select path from openfile where url=?", url));
        assertNull(DownLoadConnectManager.getInstance().getCacheFile(url, "0"));
    }

    @Test
    public void cookieOfOneAnswerGoesOutWithTheNextRequest() {
        // ${server} and ${cookie} in these pages are filled in when the server answers them.
        serve("one.xhtml", TestSupport.page("", "<a id=\"go\" href=\"${server}two.xhtml\">two</a>"),
                "two.xhtml", TestSupport.page("", "<label id=\"c\">${cookie}</label>"));
        BaseActivity act = open(TestSupport.page("", "<a id=\"go\" href=\"SRVone.xhtml\">one</a>"));
        view(act, "go").performClick();
        BaseActivity one = start(started(act));
        view(one, "go").performClick();
        BaseActivity two = start(started(one));
        // The first request goes out without a cookie; the server sets a GAEASESSION cookie that
        // the second request sends back.
        assertNull(srv.requests().get(0).cookie);
        assertTrue(Global.getGlobal().setCookie_.startsWith("GAEASESSION="));
        assertEquals(Global.getGlobal().setCookie_, text(two, "c"));
        // The same cookie is handed to the push service.
        assertEquals(Global.getGlobal().setCookie_, Services.docMng.getPushCookie());
    }

    @Test
    public void previewOfATextFileIsSavedRecordedAndOpened() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 30; i++) {
            sb.append("line ").append(i).append('\n');
        }
        serve("files/notes.txt", sb.toString());
        BaseActivity act = open(TestSupport.page("", "<label id=\"t\">x</label>"));
        // Command 16 takes its url and page number from hashMap_ and is sent as PREVIEW.
        GaeaReqEvent req = new GaeaReqEvent(APP, 16);
        req.hashMap_.add("url", "files/notes.txt");
        req.hashMap_.add("pagenum", "2");
        // The event is posted from the page's activity, which then starts the viewer for the saved
        // page file.
        EventManager.getInstance().postEvent(1, req, act);
        Intent open = started(act);
        String path = open.getData().getPath();
        assertEquals("line 21", new String(readAll(path)).split("\n")[0]);
        assertEquals("2", query("select totalpage from preview where filepath=?", path));
        assertEquals("PREVIEW", srv.lastRequest().cmd);
    }

    @Test
    public void command6AnsweredWithAFileIsDownloadedAsCommand9() {
        serve("files/a.bin", "abcdef");
        BaseActivity act = open(TestSupport.page("", "<label id=\"t\">x</label>"));
        // Command 6 takes its url from formData_; because the server answers with a file, it is
        // fetched as a DOWNLOAD and opened from the open cache.
        GaeaReqEvent req = new GaeaReqEvent(APP, 6);
        req.formData_.add("url", "files/a.bin");
        EventManager.getInstance().postEvent(1, req, act);
        Intent open = started(act);
        assertEquals(EventObj.OPEN_CACHEDIR + "a.bin", open.getData().getPath());
        assertEquals("abcdef", new String(readAll(open.getData().getPath())));
        assertEquals("DOWNLOAD", srv.lastRequest().cmd);
    }

    /**
     * Wraps any read failure in a RuntimeException so the call can sit inside expressions and
     * lambdas.
     */
    static byte[] readAll(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
