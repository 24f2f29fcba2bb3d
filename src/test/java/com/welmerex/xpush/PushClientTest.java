/*
 * Runs the push client end to end under Robolectric against PushPaths, a push server on a local
 * port started through TestSupport. setUp resets the static state of Services, EventMng, Ajax and
 * Global, starts the server with channel c1, and writes APP's home page. The helpers subscribe on
 * the server, queue docs and messages, build the background and poll services by hand from the
 * intents the shadow records, and build the pages the client starts. The tests follow each path to
 * what a user sees: notifications, the message list, opened pages and the callbacks of page
 * scripts that call push.init, subscribe and unsubscribe, including polls that fail and old
 * servers whose answers cannot be read.
 */
package com.welmerex.xpush;

import static com.welmerex.gaea.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.html.activity.BaseActivity;
import com.welmerex.gaea.client.html.activity.PushMessageListActivity;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.xpush.framework.network.Ajax;
import com.welmerex.xpush.framework.util.IOUtil;
import com.welmerex.xpush.manager.ConfigMng;
import com.welmerex.xpush.manager.EventMng;
import com.welmerex.xpush.manager.Services;
import com.welmerex.xpush.ui.WizardSubscribePage;
import com.welmerex.xpush.valueobj.ChannelInfo;
import com.welmerex.xpush.valueobj.DocInfo;
import com.welmerex.xpush.valueobj.PnsMessageinfo;
import com.welmerex.xpush.valueobj.WebResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.PushPaths;

/** The push client against the server stand-in's push paths. */
@RunWith(RobolectricTestRunner.class)
public class PushClientTest {
    /**
     * App id used for every page, message and doc in these tests.
     */
    static final String APP = "news@welmerex";
    File data;
    PushPaths push;
    /**
     * Device id that the client loads in setUp; the server keys registrations, subscriptions and
     * deliveries by it.
     */
    String esn;

    @Before
    public void setUp() throws Exception {
        startEngine();
        // These statics keep their values from one test to the next, so each is put back to its
        // starting value here and every test begins from the same client state.
        Services.pushServerVersion = null;
        Services.pushPNSUrl = "";
        Services.pushSubscribed = false;
        Services.isUdppoll = false;
        Services.eventHandler = null;
        Services.progressinfolist.clear();
        EventMng.isstartpoll = false;
        Ajax.isPollConnetted = false;
        Global.getGlobal().specifiedAppid_ = "";
        // Root folder of the server's files, which queueFormDoc writes the form page into.
        data = new File(app().getCacheDir(), "server");
        startServerLow(0);
        // Channel c1 carries the parameter city:Beijing, which the server later reports for a
        // subscription as the pair [city, Beijing].
        push.addChannel("c1", "News", null, "city:Beijing");
        writeApp(null, APP, "index.xhtml", page("", "<label>Home</label>"));
        esn = Global.getGlobal().loadESN(app());
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /** The UDP poll goes to the HTTP port + 10000, so the stand-in listens below 55535. */
    void startServerLow(int port) {
        // A random port is tried up to 22 times (i = 0 to 21) while startup throws, whereas a
        // fixed port gets a single try and its failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                // A random port falls in 20000..49999, so the UDP port at +10000 lands in
                // 30000..59999.
                startServer(data, port > 0 ? port : 20000 + new Random().nextInt(30000));
                break;
            } catch (RuntimeException e) {
                if (port > 0 || i > 20) {
                    throw e;
                }
            }
        }
        // push is taken from the server just started, so a restart replaces it.
        push = PushPaths.of(server);
    }

    void subscribeOnServer(String channel) {
        LinkedHashMap<String, String> h = new LinkedHashMap<String, String>();
        h.put("esn", esn);
        h.put("appid", APP);
        // esn and appid go along with the XML that names the channel, and any status other than
        // HTTP 200 fails the test.
        WebResponse r = new Ajax().doPost("http://127.0.0.1:" + server.getPort() + "/xpush/subscribe", h,
                "<subscribe><channels><channel>" + channel + "</channel></channels></subscribe>", false);
        assertEquals(200, r.statusCode);
    }

    /** An old (version "") push server, channel c1 subscribed, and a form doc of APP's page/form.xhtml with who; returns its parameters. */
    LinkedHashMap<String, String> queueFormDoc(String who) throws Exception {
        push.setVersion("");
        subscribeOnServer("c1");
        writeApp(data, APP, "page/form.xhtml", page("", "<label>Hello ${who}</label>"));
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("who", who);
        push.queueDoc(null, "c1", "Form doc", APP, "page/form.xhtml", "post", params);
        return params;
    }

    static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the zip's end records before the bytes
        // are taken.
        try (ZipOutputStream z = new ZipOutputStream(bos)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }

    /** A push message of APP whose page is its title. */
    static PnsMessageinfo message(String msgid, String title) {
        PnsMessageinfo m = new PnsMessageinfo();
        m.msgid = msgid;
        m.appid = APP;
        m.title = title;
        m.pageUrl = title;
        return m;
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next started component of that class (others skipped). */
    static Intent nextStarted(Class<?> cls, boolean service) {
        // Every intent read is consumed, so intents of other classes queued ahead of the match are
        // lost to later calls.
        for (Intent i; (i = service ? shadowOf(app()).getNextStartedService() : shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The app's start: BackgroundService registers with the push server; then one poll by BGForPushService. */
    void startPushAndPoll() {
        Robolectric.buildService(BackgroundService.class).create();
        Intent[] poll = new Intent[1];
        // BackgroundService starts the poll service after registering; its intent is caught here
        // within 10 seconds and built by hand below.
        assertTrue("poll started", idleUntil(() -> (poll[0] = nextStarted(BGForPushService.class, true)) != null, 10000));
        Robolectric.buildService(BGForPushService.class, poll[0]).create();
        // Advancing the main looper by 2100 ms runs the tasks it has posted for that span.
        idleFor(2100);
    }

    @Test
    public void queuedMessageArrivesByPollIsNotifiedAndOpensFromNotification() throws Exception {
        subscribeOnServer("c1");
        // The message's page travels as a zip whose single entry is the page named by its push:
        // URL.
        long id = push.queueMessage(esn, APP, "Meeting at 3", "push:page/msg.xhtml",
                zip("page/msg.xhtml", page("", "<label>Room 5</label>")));
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AppActivityManager.addActivity(home);

        startPushAndPoll();
        // The server records how the device registered, and this start with no register call gives
        // UDP.
        assertEquals("UDP", push.registeredType(esn));
        assertTrue("notified", idleUntil(() -> notifications().size() == 1, 10000));
        assertTrue(idleUntil(() -> push.delivered(esn).contains(id), 5000));
        Notification n = notifications().get(0);
        assertEquals("Meeting at 3", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Tapping the notification starts the client's own message list, since this app names no
        // pushlist page; notificationOpensTheAppsOwnPushListPage covers the other case.
        n.contentIntent.send();
        idleFor(100);
        Intent list = nextStarted(PushMessageListActivity.class, false);
        assertNotNull(list);
        PushMessageListActivity act = Robolectric.buildActivity(PushMessageListActivity.class, list).setup().get();
        idleFor(500);
        ViewGroup rows = act.findViewById(R.id.pushbodylayout);
        assertEquals("[Meeting at 3]", shownTexts(rows).toString());

        // Tapping the row opens the message's page from the zip, whose label reads Room 5.
        rows.getChildAt(0).performClick();
        idleFor(100);
        BaseActivity shown = startedPage();
        assertEquals("[Room 5]", body(shown).toString());
    }

    @Test
    public void messageListShowsMessagesOpensAnAlertAndDeletesAll() {
        PnsMessageinfo note = message("7", "Office closed");
        Services.docMng.addMessage(note, null, app(), false);
        Services.docMng.addMessage(note, null, app(), false); // the same message again is stored once
        PushMessageListActivity act = Robolectric.buildActivity(PushMessageListActivity.class).setup().get();
        // Half a second of looper time lets the list load its rows.
        idleFor(500);
        ViewGroup rows = act.findViewById(R.id.pushbodylayout);
        assertEquals("[Office closed]", shownTexts(rows).toString());

        Services.docMng.addMessage(message("8", "Second"), null, app(), false); // arrives while the list is shown
        idle();
        assertEquals("[Office closed, Second]", shownTexts(rows).toString());
        rows.getChildAt(0).performClick();
        // Tapping this row raises an alert dialog titled with the message rather than opening a
        // page.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Office closed", shadowOf(alert).getTitle().toString());

        File docs = new File(Global.getFileRootPath() + "xpush/docs");
        File extracted = new File(Global.getFileRootPath() + "newpushfile");
        // Both folders are removed beforehand, so the check below shows delete-all creating them
        // again as directories.
        removeDirs(docs, extracted);
        act.findViewById(R.id.deletemessages).performClick();
        idle();
        assertEquals(0, rows.getChildCount());
        TextView none = act.findViewById(R.id.nopushinfo);
        assertEquals(android.view.View.VISIBLE, none.getVisibility());
        assertEquals(act.getString(R.string.nopushmsg), none.getText().toString());
        // the rows go, and the folders come back as folders, not as plain files (the receiver's thread does both)
        assertTrue(idleUntil(() -> Services.docMng.seleteMessageId().length == 0
                && docs.isDirectory() && extracted.isDirectory(), 5000));
        removeDirs(docs, extracted);
        // Called directly, deleteAllDoc brings the folders back before it returns, with no
        // waiting.
        Services.docMng.deleteAllDoc();
        assertTrue(docs.isDirectory() && extracted.isDirectory());
    }

    static void removeDirs(File... dirs) {
        for (File d : dirs) {
            // cleanFolder empties the folder, and delete then removes the folder itself.
            IOUtil.cleanFolder(d);
            d.delete();
        }
    }

    @Test
    public void messageTappedWithNoActivityShownOpensItsPage() {
        PnsMessageinfo m = message("11", "Home page");
        // res:index.xhtml is APP's home page written in setUp, whose label reads Home.
        m.pageUrl = "res:index.xhtml";
        Services.docMng.addMessage(m, null, app(), false);
        int id = Services.docMng.seleteMessageId()[0];
        // With no activity on top, opening the message has to start a page itself.
        assertNull(AppActivityManager.getTopActivity());
        // The action is the package name with com.fh.xpush.openmessage appended directly, and
        // maxid names the stored message.
        app().sendBroadcast(new Intent(app().getPackageName() + "com.fh.xpush.openmessage").putExtra("maxid", id));
        idleFor(200);
        assertEquals("[Home]", body(startedPage()).toString());
    }

    @Test
    public void storedDocsListByChannelAndATextDocOpens() throws Exception {
        // No push service runs in this test, so Services.context is set by hand.
        Services.context = app();
        for (int i = 1; i <= 2; i++) {
            DocInfo d = new DocInfo();
            d.docId = 900 + i;
            d.channelId = "c" + i;
            d.title = "Doc " + i;
            File z = new File(app().getCacheDir(), "doc" + i + ".zip");
            // Each doc's zip holds a single index.txt, which is later opened as plain text.
            Files.write(z.toPath(), zip("index.txt", "Text " + i));
            // addDoc returns 0 once the doc is stored.
            assertEquals(0, Services.docMng.addDoc(d, z));
        }
        // A blank channel id lists the docs of every channel, while c1 lists only its own.
        assertEquals(2, Services.docMng.getDocInfoList(" ", -1).size());
        List<DocInfo> c1 = Services.docMng.getDocInfoList("c1", -1);
        assertEquals(1, c1.size());
        assertEquals("Doc 1", c1.get(0).title);

        Services.docShow.openTextDoc(c1.get(0));
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The text is extracted to doctmp before the viewer is started on it.
        assertTrue(view.getData().getPath().endsWith("doctmp/index.txt"));
    }

    @Test
    public void newDocEventSyncsAndDropsADocWithoutAnApp() throws Exception {
        LinkedHashMap<String, String> params = queueFormDoc("again");
        // A second doc has the same form page and params but an empty app id, so the sync must
        // drop it.
        long noApp = push.queueDoc(null, "c1", "No app", "", "page/form.xhtml", "post", params);
        AppActivityManager.addActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // No push service runs here, so the context, the config and the old server version are set
        // directly before the event.
        Services.context = app();
        Services.configMng = new ConfigMng(app());
        Services.pushServerVersion = "";
        // event 2001 is the push client's own "new document" event
        Services.eventMng.handleEvent(0, 2001, null, app());
        Intent[] page = new Intent[1];
        assertTrue(idleUntil(() -> (page[0] = nextStarted(BaseActivity.class, false)) != null, 10000));
        BaseActivity shown = Robolectric.buildActivity(BaseActivity.class, page[0]).setup().get();
        assertEquals("[Hello again]", body(shown).toString());
        // The dropped doc leaves neither a stored record nor its zip under xpush/docs.
        assertTrue("doc without an app deleted", idleUntil(() -> Services.docMng.getDocInfo(noApp) == null
                && !new File(Global.getFileRootPath() + "xpush/docs/" + noApp + ".zip").exists(), 10000));
    }

    @Test
    public void stoppingPushWhileAServiceStaysListedReturns() throws Exception {
        // A BackgroundService is reported running in the :remote process for the whole test, so it
        // stays listed after the stop request.
        ActivityManager.RunningServiceInfo rs = new ActivityManager.RunningServiceInfo();
        rs.service = new ComponentName(app(), BackgroundService.class);
        rs.process = app().getPackageName() + ":remote";
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(List.of(rs));
        Services.configMng = new ConfigMng(app());
        // a 4.x server and no subscription: isStartPush stops the alarm and the push services
        Thread t = new Thread(() -> new WizardSubscribePage(app()).isStartPush());
        // It runs on a daemon thread joined with a 10-second limit, so a hang fails the assertion
        // below instead of blocking the run.
        t.setDaemon(true);
        t.start();
        t.join(10000);
        assertEquals("4.0", Services.pushServerVersion);
        assertFalse("isStartPush returned", t.isAlive());
    }

    @Test
    public void oldServersUnreadableAnswersStillEndEachStep() {
        for (String path : new String[] {"/xpush/getchannels", "/xpush/subscribe", "/xpush/unsubscribe"}) {
            // Each handler answers 200 with an rsp body that carries only a msg, so none of the
            // three answers can be read as a channel list or a subscribe result.
            server.addHandler(path, ex -> {
                byte[] b = "<rsp><msg>busy</msg></rsp>".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
        }
        Services.context = app();
        Services.configMng = new ConfigMng(app());
        Services.pushServerVersion = "";
        ChannelInfo c1 = new ChannelInfo();
        c1.id = "c1";
        // c1 is stored on the device so Join and Leave have a known channel even though the
        // channel answer cannot be read.
        Services.channelMng.updateChannelInfo(List.of(c1));
        writeApp(null, APP, "index.xhtml", page("<script>function ok(t){ label1.innerHTML = t; }</script>",
                "<input type=\"button\" value=\"Load\" onclick=\"push.init()\"/>"
                + "<input type=\"button\" value=\"Join\" onclick=\"push.subscribe(['c1'], function(){ ok('joined'); })\"/>"
                + "<input type=\"button\" value=\"Leave\" onclick=\"push.unsubscribe(['c1'], function(){ ok('left'); })\"/>"
                + "<label id=\"label1\">-</label>"));
        BaseActivity act = openApp();
        // find looks a view up by its shown text, and the label starts as -.
        TextView label = find(act, "-");

        find(act, "Load").performClick(); // the channel GET: its progress bar is cleared
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        find(act, "Join").performClick();
        // Join and Leave must still reach their callbacks, which write joined and left into the
        // label.
        assertTrue(idleUntil(() -> label.getText().toString().equals("joined"), 10000));
        find(act, "Leave").performClick();
        assertTrue(idleUntil(() -> label.getText().toString().equals("left"), 10000));
    }

    @Test
    public void notificationOpensTheAppsOwnPushListPage() throws Exception {
        File dir = writeApp(null, APP, "index.xhtml", page("", "<label>Home</label>"),
                "pushlist.xhtml", page("", "<label>My messages</label>"));
        File cfg = new File(dir, "config.xml");
        write(cfg, new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8)
                .replace("</config>", "<pushlist>res:pushlist.xhtml</pushlist></config>"));
        Global.getGlobal().specifiedAppid_ = APP; // the client was started into this app
        AppActivityManager.addActivity(Robolectric.buildActivity(Activity.class).setup().get());
        Services.docMng.addMessage(message("9", "Note"), null, app(), false);
        idle();

        notifications().get(0).contentIntent.send();
        idleFor(100);
        BaseActivity shown = startedPage();
        assertEquals("[My messages]", body(shown).toString());
        // With the app's own pushlist set, the notification opens that page, and no
        // PushMessageListActivity is started.
        assertNull(nextStarted(PushMessageListActivity.class, false));
    }

    @Test
    public void legacyDocumentWithFormOpensItsPage() throws Exception {
        // On the old server version the poll fetches the doc and opens its page, with who=World
        // filling ${who}.
        queueFormDoc("World");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AppActivityManager.addActivity(home);
        startPushAndPoll();
        Intent[] page = new Intent[1];
        assertTrue(idleUntil(() -> (page[0] = nextStarted(BaseActivity.class, false)) != null, 10000));
        BaseActivity shown = Robolectric.buildActivity(BaseActivity.class, page[0]).setup().get();
        assertEquals("[Hello World]", body(shown).toString());
        assertEquals(APP, shown.getPageAdapter().getPage().appid_);
        assertEquals("c1", Services.channelMng.getSubscribedChannels().get(0).channelId);
        // Opening the doc leaves no stored doc behind.
        assertEquals(0, Services.docMng.getDocInfoList(" ", -1).size());
    }

    @Test
    public void emptyPrettyPrintedDocListEndsTheSync() throws Exception {
        push.setVersion("");
        subscribeOnServer("c1");
        // A doc is queued, but the doclist handler below replaces the server's answer with an
        // empty list that holds just a newline.
        push.queueDoc(null, "c1", "Late", APP, "page/form.xhtml", "post", new LinkedHashMap<String, String>());
        server.addHandler("/xpush/doclist", ex -> {
            byte[] b = "<doclist hasmore=\"false\">\n</doclist>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        startPushAndPoll();
        // The sync ends by starting BackgroundService with relesseWakeLock set to true; other
        // started services are skipped.
        assertTrue("wake lock released", idleUntil(() -> {
            Intent i = nextStarted(BackgroundService.class, true);
            return i != null && i.getBooleanExtra("relesseWakeLock", false);
        }, 10000));
        assertTrue(Services.docMng.getDocInfoList(" ", -1).isEmpty());
    }

    @Test
    public void subscribeAndUnsubscribeFromPageScript() {
        Robolectric.buildService(BackgroundService.class).create();
        // pushServerVersion becomes 4.0 once BackgroundService has reached the server.
        assertTrue(idleUntil(() -> "4.0".equals(Services.pushServerVersion), 5000));
        // sub() loads the channels, subscribes to the first one and writes its subscribed flag,
        // while unsub() leaves c1 and writes out.
        writeApp(null, APP, "index.xhtml", page("<script>function sub(){ push.init(function(){ push.subscribe([push.channels[0].id],"
                + " function(){ label1.innerHTML = 'in ' + push.channels[0].subscribed; }); }); }"
                + " function unsub(){ push.unsubscribe(['c1'], function(){ label1.innerHTML = 'out'; }); }</script>",
                "<input type=\"button\" id=\"b1\" value=\"Join\" onclick=\"sub()\"/>"
                + "<input type=\"button\" id=\"b2\" value=\"Leave\" onclick=\"unsub()\"/><label id=\"label1\">-</label>"));
        BaseActivity act = openApp();
        TextView label = find(act, "-");

        find(act, "Join").performClick();
        assertTrue(idleUntil(() -> label.getText().toString().equals("in true"), 10000));
        assertEquals("[c1]", push.subscribedChannels(esn).toString());
        assertEquals("[city, Beijing]", push.subscribedParams(esn, "c1").toString());
        assertEquals("c1", Services.channelMng.getSubscribedChannels().get(0).channelId);
        // Subscribing also registers the device with the server for UDP.
        assertTrue(idleUntil(() -> "UDP".equals(push.registeredType(esn)), 5000));

        find(act, "Leave").performClick();
        assertTrue(idleUntil(() -> label.getText().toString().equals("out"), 10000));
        // Leaving clears the channel on both the server and the device.
        assertTrue(push.subscribedChannels(esn).isEmpty());
        assertTrue(Services.channelMng.getSubscribedChannels().isEmpty());
    }

    @Test
    public void udpPollToAnUnknownHostLeavesPollingAbleToRunAgain() {
        subscribeOnServer("c1");
        Robolectric.buildService(BackgroundService.class).create();
        Intent[] poll = new Intent[1];
        assertTrue(idleUntil(() -> (poll[0] = nextStarted(BGForPushService.class, true)) != null, 10000));
        // The default start polls over UDP.
        assertTrue(Services.isUdppoll);
        // the address polled cannot be resolved
        Services.pushPNSUrl = "http://nohost.invalid:" + server.getPort() + "/xpush";
        Robolectric.buildService(BGForPushService.class, poll[0]).create();
        idleFor(2100);
        // The failed poll must leave Ajax.isPollConnetted false.
        assertTrue(idleUntil(() -> !Ajax.isPollConnetted, 10000));
    }

    @Test
    public void pollWhileServerIsDownLeavesPollingAbleToRunAgain() throws Exception {
        subscribeOnServer("c1");
        Robolectric.buildService(BackgroundService.class).create();
        assertTrue(idleUntil(() -> nextStarted(BGForPushService.class, true) != null, 10000));
        // the page script's push.register("POLL"): polls then go over HTTP, not UDP
        new WizardSubscribePage(app()).jstoRegister(app(), "POLL", null, null, false);
        Intent[] poll = new Intent[1];
        assertTrue(idleUntil(() -> (poll[0] = nextStarted(BGForPushService.class, true)) != null, 5000));
        assertEquals("POLL", push.registeredType(esn));
        int port = server.getPort();
        // The port is kept so the server can come back on it after the failed poll.
        stopServer();

        ServiceController<BGForPushService> poller = Robolectric.buildService(BGForPushService.class, poll[0]).create();
        idleFor(2100);
        // The failed HTTP poll clears EventMng.isstartpoll.
        assertTrue(idleUntil(() -> !EventMng.isstartpoll, 10000));
        poller.destroy();
        AlarmManager am = poller.get().getSystemService(AlarmManager.class);
        // After the poller is destroyed, the next scheduled alarm is the repeating one, whose
        // action is the package name plus .com.welmerex.xpush.repeating.
        assertEquals(app().getPackageName() + ".com.welmerex.xpush.repeating",
                shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        // The restarted server reuses the same port, and the channel and the subscription are
        // added to it again.
        startServerLow(port);
        push.addChannel("c1", "News", null);
        subscribeOnServer("c1");
        push.queueMessage(esn, APP, "Back again", "", null);
        // Drains every started-service intent, so the check below sees only what the broadcast
        // starts.
        while (shadowOf(app()).getNextStartedService() != null) {
        }
        // The USER_PRESENT broadcast starts BackgroundService again, and the poll that follows
        // delivers the queued message.
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertNotNull(nextStarted(BackgroundService.class, true));
        startPushAndPoll();
        assertTrue(idleUntil(() -> notifications().size() == 1, 10000));
        assertEquals("Back again", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    BaseActivity openApp() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        WinManagerModule wm = (WinManagerModule) EventManager.getInstance().getModule((short) 0);
        // The home window's first page opens res:index.xhtml in APP from a plain activity, which
        // records the started page.
        wm.getHomeWindow().getFirstPage().handleLinkOpen(new AttributeLink("res:index.xhtml", (short) 1, APP), null, true, launcher);
        return startedPage();
    }

    /** The page the client opened: the next BaseActivity started, built. */
    static BaseActivity startedPage() {
        Intent page = nextStarted(BaseActivity.class, false);
        assertNotNull(page);
        return Robolectric.buildActivity(BaseActivity.class, page).setup().get();
    }
}
