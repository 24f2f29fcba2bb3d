/*
 * Robolectric tests on a large portrait screen that start the client from WelcomeActivity as a
 * user would, then drive the pad desktop with clicks, typing and key events. setUp starts the
 * engine and a local server whose data holds one demo app, and tearDown stops that server; each
 * test reaches the desktop through launch. The static helpers here are also imported by
 * AppDesktopTest and Launcher, so changing them changes those runs too. Assertions check what is
 * shown on screen, AppManager's lists, files under Global's root path and the SettingInfo read
 * back from storage.
 */
package com.welmerex.gaea.client.base;

import static com.welmerex.gaea.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.common.AppManager;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.EventObj;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.html.activity.BaseActivity;
import com.welmerex.gaea.client.manager.DownLoadInfoManager;
import com.welmerex.gaea.client.manager.ProgressBarManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.SettingInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start from the launcher and what the pad desktop does, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-port")
public class AppDesktopPadTest {
    /**
     * DEMO exists only in the server data, so it can be installed. SETTING and REGISTER are the
     * two apps the start copies into the client, as the first test checks against the apps
     * directory.
     */
    static final String DEMO = "demo@welmerex", SETTING = "home_gaea_setting@welmerex", REGISTER = "home_gaea_register@welmerex";

    @Before
    public void setUp() throws Exception {
        startEngine();
        File data = serverData();
        // DEMO is written into the server data, not with null as tests do for the client's own
        // apps, so the desktop starts with only the two copied apps.
        writeApp(data, DEMO, "page/index.xhtml", page("<title>Demo</title>", "<label>Hello demo</label>"));
        startServer(data);
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /** Starts the launcher as a user does (with an "appid" extra when not null); returns it, created and shown. */
    static WelcomeActivity welcome(String appid) {
        // The "appid" extra is the only thing that separates the start that opens one app from the
        // one that opens the desktop.
        Intent it = new Intent(app(), WelcomeActivity.class);
        if (appid != null) {
            it.putExtra("appid", appid);
        }
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // launcher's own start work has begun when this returns.
        return Robolectric.buildActivity(WelcomeActivity.class, it).setup().get();
    }

    /** Lets the launcher's worker thread and delayed handler run, then builds the activity it started. */
    static <T extends Activity> T follow() {
        // Waits at most 30 seconds of real time. If nothing has been started by then, startNext is
        // still called and the test fails there.
        long end = System.currentTimeMillis() + 30000;
        while (shadowOf(app()).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            settle(10);
            // Idling the paused main looper for 100 ms moves its clock forward, which is what lets
            // a delayed handler post fire; real waiting alone would never run it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return startNext();
    }

    /**
     * T is inferred from the caller's variable, so the same call returns AppDesktopPad on this
     * screen and AppDesktop on a phone screen; a wrong guess fails with a ClassCastException at
     * the caller's assignment.
     */
    static <T extends Activity> T launch(String appid) {
        welcome(appid);
        return follow();
    }

    /** The message of the showing alert, or null. */
    static String alert() {
        // The latest dialog may already be dismissed, so isShowing is checked. String.valueOf
        // turns a missing message into the text "null" rather than null.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    static void click(Activity a, int id) {
        // performClick returns true only when the view has a click listener, so this also asserts
        // that the control is wired; idle then lets posted work finish.
        assertTrue(a.findViewById(id).performClick());
        idle();
    }

    /**
     * Only sets the text. Nothing is validated until the matching save click.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The position of the app in AppManager's list. */
    static int index(String id, int list) {
        // list picks which of AppManager's lists to scan: these tests use 1 for the installed apps
        // shown on the desktop and 4 for the server's list. The scan returns the first match, or
        // -1 when the id is absent.
        for (int i = 0; i < AppManager.getInstance().size(list); i++) {
            if (id.equals(AppManager.getInstance().get(i, list).id)) {
                return i;
            }
        }
        return -1;
    }

    static String apps() {
        // list() returns null when the apps directory does not exist, and sort would then throw.
        // Sorting removes file-system order, so the copied pair always reads
        // "[home_gaea_register@welmerex, home_gaea_setting@welmerex]", because "r" sorts before
        // "s".
        String[] l = new File(Global.getFileRootPath(), "apps").list();
        Arrays.sort(l);
        return Arrays.toString(l);
    }

    @Test
    public void startCopiesPreloadedAppsAndOpensTheDesktopListingThem() {
        AppDesktopPad desk = launch(null);
        assertEquals("[" + REGISTER + ", " + SETTING + "]", apps());
        assertNotNull(desk);
        ArrayList<String> grid = shownTexts(desk.findViewById(R.id.desktop_grid_pad));
        // Entries 0 and 1 of the installed list must both appear in the grid's shown texts; the
        // message prints the grid when they do not.
        assertTrue(grid.toString(), grid.contains(AppManager.getInstance().get(0, 1).name) && grid.contains(AppManager.getInstance().get(1, 1).name));
    }

    @Test
    public void startKeepsAnInstalledCopyAsNewAndReplacesAnOlderOne() throws Exception {
        // writeApp returns the app's directory. Both apps are installed beforehand with a page
        // named mine.xhtml, which the config then refers to.
        File set = new File(writeApp(null, SETTING, "mine.xhtml"), "config.xml");
        File reg = new File(writeApp(null, REGISTER, "mine.xhtml"), "config.xml");
        // Lowering the register copy from 1.0.0 to 0.9.0 makes it older than the built-in copy.
        // The start must replace it, dropping mine.xhtml, while the setting copy at the same
        // version keeps it.
        write(reg, new String(Files.readAllBytes(reg.toPath()), "UTF-8").replace("<version>1.0.0", "<version>0.9.0"));
        launch(null);
        assertTrue(new String(Files.readAllBytes(set.toPath()), "UTF-8").contains("res:mine.xhtml"));
        assertFalse(new String(Files.readAllBytes(reg.toPath()), "UTF-8").contains("res:mine.xhtml"));
    }

    @Test
    public void startWithAppidOpensThatAppsHomePage() {
        // DEMO is installed on the client as well, because an app that exists only on the server
        // cannot be opened by the start.
        writeApp(null, DEMO, "page/index.xhtml", page("<title>Demo</title>", "<label>Hello demo</label>"));
        BaseActivity a = launch(DEMO);
        assertTrue(shownTexts(a.getWindow().getDecorView()).contains("Hello demo"));
    }

    @Test
    public void gridTapOpensApp() {
        AppDesktopPad desk = launch(null);
        GridView grid = desk.findViewById(R.id.desktop_grid_pad);
        // The grid shows the installed list in order, so the app's index in list 1 is also its
        // grid position, passed as both position and id.
        int pos = index(SETTING, 1);
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        BaseActivity a = startNext();
        settle(100);
        // Module 0 of EventManager is the window manager; its active window must belong to the
        // tapped app.
        assertEquals(SETTING, ((WinManagerModule) EventManager.getInstance().getModule((short) 0)).getActiveWindow().appId_);
        // The setting app's page shows the current server address.
        assertTrue(shownTexts(a.getWindow().getDecorView()).contains(Global.getOaSetInfo().ip_));

        // a second tap brings the app's window back at its page instead of opening the home page again
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        // getNextStartedActivity consumes the recorded intent. Because the extra defaults to true
        // here, the check passes only if the intent sets isfirstLoad to false.
        Intent back = shadowOf(app()).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(back.getBooleanExtra("isfirstLoad", true));
        // The activity the first tap started must be finishing, so only the resumed one stays.
        assertTrue(a.isFinishing());
    }

    @Test
    public void backOnTheDesktopAsksBeforeExit() {
        AppDesktopPad desk = launch(null);
        // true means the desktop consumed BACK. It shows the exit question and keeps running
        // instead of finishing.
        assertTrue(desk.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals(desk.getString(R.string.exitSysTips), alert());
        assertFalse(desk.isFinishing());
    }

    @Test
    public void installFromServerListAndUninstall() {
        AppDesktopPad desk = launch(null);
        click(desk, R.id.content_menu_appmanage);
        click(desk, R.id.content_app_net);
        ListView list = desk.findViewById(R.id.content_app_list_item);
        // The server holds only DEMO, so a count of 1 means the network list has loaded. The wait
        // gives up after 20 seconds.
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 20000));
        int pos = index(DEMO, 4);
        idle();
        // The row's own view carries the click that opens the detail panel, which then shows the
        // app id.
        assertTrue(list.getChildAt(pos).findViewById(R.id.applist_item_view_pad).performClick());
        idle();
        assertEquals(DEMO, ((TextView) desk.findViewById(R.id.app_detail_summary_appid_pad)).getText().toString());
        click(desk, R.id.content_app_info_install);
        File demo = new File(Global.getFileRootPath(), "apps/" + DEMO);
        // 3 installed apps means the two copied apps plus DEMO, and the page file proves the
        // download was unpacked.
        assertTrue(idleUntil(() -> new File(demo, "page/index.xhtml").exists() && AppManager.getInstance().size(1) == 3, 20000));
        GridView grid = desk.findViewById(R.id.desktop_grid_pad);
        idle();
        assertTrue(shownTexts(grid).toString(), shownTexts(grid).contains(DEMO));
        // the landscape row: one card per app and the trailing add entry
        ViewGroup row = desk.findViewById(R.id.desktop_gallery_pad_linear);
        // 4 children means the 3 app cards plus the trailing add entry; after removal the row has
        // 3.
        assertEquals(4, row.getChildCount());
        assertEquals(DEMO, ((TextView) row.getChildAt(index(DEMO, 1)).findViewById(R.id.desktop_gallery_item_name_pad)).getText().toString());

        // long press: edit mode, then the delete badge of the demo cell, confirmed
        int cell = index(DEMO, 1);
        // The long-click listener is called directly because performItemClick only simulates taps.
        // This puts the grid into edit mode and shows each cell's delete badge.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(cell), cell, cell);
        idle();
        assertTrue(grid.getChildAt(cell).findViewById(R.id.desktop_grid_item_del_pad).performClick());
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Only the positive button of the confirmation starts the uninstall.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Uninstalling removes the app's directory and brings the installed list back to the 2
        // copied apps.
        assertTrue(idleUntil(() -> !demo.exists() && AppManager.getInstance().size(1) == 2, 20000));
        assertFalse(shownTexts(grid).contains(DEMO));
        assertEquals(3, row.getChildCount());

        // the closed desktop, with its app list, grid and row, leaves no observer with AppManager
        destroy(desk);
        // Destroying the desktop must detach every list, grid and row adapter it registered with
        // AppManager.
        assertEquals(0, observers(AppManager.getInstance()));
    }

    @Test
    public void downloadListsShowEachRowsOwnProgressAndState() {
        // Two finished files in the open-cache directory give two rows in the downloaded list.
        write(new File(EventObj.OPEN_CACHEDIR, "a.txt"), "a");
        write(new File(EventObj.OPEN_CACHEDIR, "b.txt"), "b");
        AppDesktopPad desk = launch(null);
        // finished files: deleting a row in edit mode, the row that takes its place shows its own item's controls
        click(desk, R.id.content_menu_downloadmanage);
        click(desk, R.id.content_download_edit);
        ListView done = desk.findViewById(R.id.content_downloaded_list);
        // The item's edit button reveals its delete button. After row 0 is deleted, the row that
        // moves into position 0 must hide its own delete button.
        done.getChildAt(0).findViewById(R.id.downloaded_item_edit).performClick();
        done.getChildAt(0).findViewById(R.id.downloaded_item_delete).performClick();
        idle();
        assertEquals(1, done.getChildCount());
        assertEquals(View.GONE, done.getChildAt(0).findViewById(R.id.downloaded_item_delete).getVisibility());
        click(desk, R.id.content_download_edit);

        // downloads in progress: an update reaches a row that was not bound last, and a paused row's label stays with it
        ProgressBarManager.updatedProgressBar(7, 100 * 1024, 1000 * 1024, desk, (short) 1);
        ProgressBarManager.updatedProgressBar(7, 200 * 1024, 1000 * 1024, desk, (short) 2);
        click(desk, R.id.content_download_downloading);
        ListView running = desk.findViewById(R.id.content_downloading_list);
        assertEquals(2, running.getChildCount());
        // Updates download 1, which is not the row bound last. The label divides by 1024, so 300 *
        // 1024 of 1000 * 1024 bytes reads "300KB/1000KB".
        ProgressBarManager.updatedProgressBar(7, 300 * 1024, 1000 * 1024, desk, (short) 1);
        idle();
        assertEquals("300KB/1000KB", ((TextView) running.getChildAt(0).findViewById(R.id.downloading_item_info_progress_pad)).getText().toString());
        // The option button of row 0 removes that row, and the row that remains must still show
        // its own state label.
        running.getChildAt(0).findViewById(R.id.downloading_item_option).performClick();
        idle();
        assertEquals(1, running.getChildCount());
        assertEquals("下载中", ((TextView) running.getChildAt(0).findViewById(R.id.downloading_item_info_state)).getText().toString());
        // deleting a running row in edit mode, the row that takes its place shows its own item's controls
        ProgressBarManager.updatedProgressBar(7, 100 * 1024, 1000 * 1024, desk, (short) 3);
        idle();
        click(desk, R.id.content_download_edit);
        running.getChildAt(0).findViewById(R.id.downloading_item_edit).performClick();
        running.getChildAt(0).findViewById(R.id.downloading_item_delete).performClick();
        idle();
        assertEquals(1, running.getChildCount());
        assertEquals(View.GONE, running.getChildAt(0).findViewById(R.id.downloading_item_delete).getVisibility());
        // The row that takes the deleted one's place shows its own controls: delete hidden, option
        // shown.
        assertEquals(View.VISIBLE, running.getChildAt(0).findViewById(R.id.downloading_item_option).getVisibility());

        destroy(desk);
        assertEquals(0, observers(DownLoadInfoManager.getInstance()));
    }

    @Test
    public void normalSettingsRefuseAllEmptyAndSaveAnAddress() {
        AppDesktopPad desk = launch(null);
        click(desk, R.id.content_menu_seting);
        // All three address fields are blank, so save must refuse with the empty-message alert.
        // The stored port is kept to compare after the next save.
        type(desk, R.id.content_setting_normal_ip, "");
        type(desk, R.id.content_setting_noraml_port, "");
        type(desk, R.id.content_setting_normal_sslport, "");
        click(desk, R.id.content_setting_normal_save);
        assertEquals(desk.getString(R.string.res_msg_msgisempty), alert());
        String port = Global.getOaSetInfo().port_;

        // Dismissing the refusal means the next alert() can only report the new dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(desk, R.id.content_setting_normal_ip, "127.0.0.1");
        // The SSL port stays blank, yet the save must succeed, so a blank field is refused only
        // when all three are blank.
        type(desk, R.id.content_setting_noraml_port, "8123");
        click(desk, R.id.content_setting_normal_save);
        assertEquals(desk.getString(R.string.res_msg_changesetsuccess), alert());
        // A fresh SettingInfo read with load() proves the values were stored, not only set in
        // memory.
        SettingInfo saved = new SettingInfo(app());
        saved.load();
        assertEquals("127.0.0.1:8123", saved.ip_ + ":" + saved.port_);
        // Guards against 8123 already being the stored port, which would make the first assertion
        // pass without a save.
        assertNotEquals(port, saved.port_);
    }

    @Test
    public void registrationRefusesPhoneOver20Characters() {
        AppDesktopPad desk = launch(null);
        click(desk, R.id.content_menu_register);
        // 21 digits, one more than the 20 allowed.
        type(desk, R.id.content_register_phone, "123456789012345678901");
        click(desk, R.id.content_register_save);
        assertEquals(desk.getString(R.string.res_msg_phonenumtoolong), alert());
        SettingInfo saved = new SettingInfo(app());
        saved.load();
        assertNotEquals("123456789012345678901", saved.userPhoneNum_);
    }
}
