/*
 * Robolectric tests on a phone-size screen that start the client through AppDesktopPadTest.launch
 * and drive the phone desktop: its card gallery, the app-list dialog and AppViewActivity detail,
 * the AppSwitchActivity switcher, and the setting and register apps. Unlike the pad tests, setUp
 * starts no server; tests that need the server's app list write server data and call startServer,
 * and tearDown stops whatever was started. Local apps are written with writeApp(null, ...) before
 * start, so they appear as installed cards next to the two built-in apps the start copies. detail
 * opens the list dialog, waits for the server's count and opens one app's detail; install, update,
 * sync, uninstall and failure all go through that path.
 */
package com.welmerex.gaea.client.base;

import static com.welmerex.gaea.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.common.AppManager;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.html.activity.BaseActivity;
import com.welmerex.gaea.client.manager.SwitchAppManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.SettingInfo;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone desktop, the app list and detail, the app switcher and the setting app, from the client's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppDesktopTest {
    /**
     * Written as an installed app, and in some tests also served, so that its list status comes
     * from comparing the two copies.
     */
    static final String APP = "aaa@welmerex";

    @Before
    public void setUp() {
        startEngine();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /** Starts the client from its launcher as a user does and returns the desktop it opens. */
    static AppDesktop start() {
        // The phone-size qualifiers make the launcher open AppDesktop. isPad_ being false shows
        // that the phone layout was chosen.
        AppDesktop desk = AppDesktopPadTest.launch(null);
        assertFalse(Global.getGlobal().isPad_);
        idle();
        return desk;
    }

    /** The card shown for installed app pos. */
    static View card(Activity desk, int pos) {
        Gallery cards = desk.findViewById(R.id.desktop_gallery);
        // The gallery lays out the selected child only after the main looper runs, hence the idle
        // before getSelectedView.
        cards.setSelection(pos);
        idle();
        return cards.getSelectedView();
    }

    static String str(String name) {
        // Looks up a string resource by its name at run time. A missing name gives id 0, and
        // getString then throws Resources.NotFoundException.
        return app().getString(app().getResources().getIdentifier(name, "string", app().getPackageName()));
    }

    /** Opens the app list of desk, waits for the server's count apps and taps the arrow of app id, whose row shows status. */
    static AppViewActivity detail(AppDesktop desk, int count, String id, String status) {
        // The application button opens a dialog, so the rows are read from the latest dialog
        // rather than from desk.
        desk.findViewById(R.id.desktop_application).performClick();
        AdapterView<?> rows = ShadowDialog.getLatestDialog().findViewById(R.id.widget_list);
        // The count must equal the number of apps in the server data; the wait gives up after 10
        // seconds.
        assertTrue(idleUntil(() -> rows.getAdapter().getCount() == count, 10000));
        idle();
        View row = null;
        // Keeps the last row whose shown texts contain id. With no match, row stays null and the
        // next steps fail.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (shownTexts(rows.getChildAt(i)).contains(id)) {
                row = rows.getChildAt(i);
            }
        }
        // status is a resource name such as "unsetup" or "needupdate"; it is resolved to the text
        // the row shows.
        assertTrue(shownTexts(row).contains(str(status)));
        row.findViewById(R.id.widget_arrow).performClick();
        return startNext();
    }

    @Test
    public void phoneStartShowsACardPerInstalledAppAndACardOpensItsApp() {
        writeApp(null, APP, "page/index.xhtml", page("<title>Aaa</title>", "<label>Hello aaa</label>"));
        AppDesktop desk = start();
        // the app written here and the two built-in apps copied at the start
        Gallery cards = desk.findViewById(R.id.desktop_gallery);
        // 3 cards means APP plus the two built-in apps. The dot indicator below the gallery holds
        // one dot per card.
        assertEquals(3, cards.getAdapter().getCount());
        assertEquals(3, ((AdapterView<?>) desk.findViewById(R.id.widgetPointIndex)).getAdapter().getCount());
        View card = card(desk, 0);
        // Card 0 is APP, whose written config gives version 1.0.0.
        assertTrue(shownTexts(card).contains(str("baseversion") + ":1.0.0"));
        assertTrue(shownTexts(card).contains("test"));
        // Card 2 is the setting app; its description is shown on the card.
        assertTrue(shownTexts(card(desk, 2)).contains("服务器地址、代理、缓存天数与推送提醒方式的设置"));
        ViewGroup dots = desk.findViewById(R.id.widgetPointIndex);
        // Card 2 was selected last, so its dot uses the selected drawable and dot 0 the plain one.
        assertEquals(R.drawable.point_s_desktop, shadowOf(((android.widget.ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.point_desktop, shadowOf(((android.widget.ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

        card(desk, 0).findViewById(R.id.enterAppImage).performClick();
        BaseActivity act = startNext();
        assertTrue(body(act).contains("Hello aaa"));
        // currentWidgetItem is static and records the app whose card was entered.
        assertEquals(APP, AppDesktop.currentWidgetItem.id);
    }

    @Test
    public void appListOpensTheDetailOfTheNotInstalledAppAndInstallsIt() {
        // APP is installed and served with the same config, while zzz is served only. The list
        // then holds 2 rows, and zzz shows as not installed.
        writeApp(null, APP, "index.xhtml", page("", "<label>a</label>"));
        File data = serverData();
        writeApp(data, APP, "index.xhtml", page("", "<label>a</label>"));
        writeApp(data, "zzz@welmerex", "index.xhtml", page("", "<label>Hello zzz</label>"));
        startServer(data);
        AppDesktop desk = start();

        AppViewActivity detail = detail(desk, 2, "zzz@welmerex", "unsetup");
        assertEquals("应用ID:zzz@welmerex", ((TextView) detail.findViewById(R.id.app_detail_summary_id)).getText().toString());
        assertEquals("状态:" + str("unsetup"), ((TextView) detail.findViewById(R.id.app_detail_summary_state)).getText().toString());

        detail.findViewById(R.id.app_detail_summary_operate).performClick();
        // The detail finishes itself when the install completes, so isFinishing marks the end of
        // the download.
        assertTrue(idleUntil(detail::isFinishing, 10000));
        assertEquals(str("res_msg_setupsuccess"), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Global.getFileRootPath() + "apps/zzz@welmerex/index.xhtml").exists());
        // The gallery grows from 3 to 4 cards, and list 2 is empty once zzz is installed.
        assertEquals(4, ((AdapterView<?>) desk.findViewById(R.id.desktop_gallery)).getAdapter().getCount());
        assertEquals(0, AppManager.getInstance().size(2));
        // the closed detail, then the closed desktop with its app list, leave no observer with AppManager
        int n = observers(AppManager.getInstance());
        destroy(detail);
        assertEquals(n - 1, observers(AppManager.getInstance()));
        destroy(desk);
        assertEquals(0, observers(AppManager.getInstance()));
    }

    @Test
    public void detailUpdatesAnOutdatedAppThenUninstallsIt() throws Exception {
        writeApp(null, APP, "index.xhtml", page("", "<label>old</label>"));
        File data = serverData();
        // The served config is raised from 1.0.0 to 1.0.1, newer than the installed copy, so the
        // row shows needupdate. replace changes every "1.0.0" in the file.
        File cfg = new File(writeApp(data, APP, "index.xhtml", page("", "<label>new</label>")), "config.xml");
        write(cfg, new String(java.nio.file.Files.readAllBytes(cfg.toPath()), "UTF-8").replace("1.0.0", "1.0.1"));
        startServer(data);
        AppDesktop desk = start();
        File local = new File(Global.getFileRootPath() + "apps/" + APP);

        AppViewActivity detail = detail(desk, 1, APP, "needupdate");
        assertEquals("状态:" + str("needupdate"), ((TextView) detail.findViewById(R.id.app_detail_summary_state)).getText().toString());
        detail.findViewById(R.id.app_detail_summary_operate).performClick();
        assertTrue(idleUntil(detail::isFinishing, 10000));
        assertEquals(str("res_msg_setupsuccess"), ShadowToast.getTextOfLatestToast());
        // After the update, the local config carries the server's version.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(local, "config.xml").toPath()), "UTF-8").contains("1.0.1"));

        // A second visit to the same row now shows it as installed, and its operate button
        // uninstalls after the confirmation is accepted.
        AppViewActivity installed = detail(desk, 1, APP, "setuped");
        installed.findViewById(R.id.app_detail_summary_operate).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(installed.isFinishing());
        assertEquals(str("res_msg_removesuccess"), ShadowToast.getTextOfLatestToast());
        assertFalse(local.exists());
        // Only the two built-in apps remain.
        assertEquals(2, ((AdapterView<?>) desk.findViewById(R.id.desktop_gallery)).getAdapter().getCount());
    }

    @Test
    public void detailSyncsAnAppTheServerMarksForSync() throws Exception {
        writeApp(null, APP, "index.xhtml", page("", "<label>old</label>"));
        File data = serverData();
        File cfg = new File(writeApp(data, APP, "index.xhtml", page("", "<label>synced</label>")), "config.xml");
        // The versions match, so only the added sync element makes the row show needsync. The
        // operate button then fetches the served page.
        write(cfg, new String(java.nio.file.Files.readAllBytes(cfg.toPath()), "UTF-8").replace("</config>", "<sync>true</sync></config>"));
        startServer(data);
        AppDesktop desk = start();
        AppViewActivity detail = detail(desk, 1, APP, "needsync");
        assertEquals("状态:" + str("needsync"), ((TextView) detail.findViewById(R.id.app_detail_summary_state)).getText().toString());
        detail.findViewById(R.id.app_detail_summary_operate).performClick();
        assertTrue(idleUntil(detail::isFinishing, 10000));
        assertEquals(str("res_msg_setupsuccess"), ShadowToast.getTextOfLatestToast());
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(Global.getFileRootPath() + "apps/" + APP + "/index.xhtml").toPath()), "UTF-8").contains("synced"));
    }

    @Test
    public void installFailsWhenTheServerIsGone() {
        File data = serverData();
        writeApp(data, "zzz@welmerex", "index.xhtml", page("", "<label>z</label>"));
        startServer(data);
        AppDesktop desk = start();
        AppViewActivity detail = detail(desk, 1, "zzz@welmerex", "unsetup");
        // The server is stopped after the list has loaded, so the detail opens but the download
        // has nothing to reach. The wait is 40 seconds to cover the failing request.
        stopServer();
        detail.findViewById(R.id.app_detail_summary_operate).performClick();
        assertTrue(idleUntil(detail::isFinishing, 40000));
        assertEquals(str("res_msg_setupfail"), ShadowToast.getTextOfLatestToast());
        // A failed install leaves no app directory, and the installed list stays at the 2
        // built-ins.
        assertFalse(new File(Global.getFileRootPath() + "apps/zzz@welmerex").exists());
        assertEquals(2, AppManager.getInstance().size(1));
    }

    @Test
    public void switcherListsAnAppLeftThroughGoHomeAndBringsItBack() {
        writeApp(null, APP, "page/index.xhtml", page("<title>Aaa</title>", "<label>Hello aaa</label>"));
        AppDesktop desk = start();
        card(desk, 0).findViewById(R.id.enterAppImage).performClick();
        BaseActivity act = startNext();
        // Go-home finishes the app's activity but keeps its window, and saves a snapshot as
        // data/tmp/<appid>.png.
        act.findViewById(R.id.desktop_taskbar_gohome).performClick();
        idle();
        assertTrue(act.isFinishing());
        assertFalse(desk.isFinishing());
        assertTrue(new File(Global.getFileRootPath() + "data/tmp/" + APP + ".png").exists());

        // The more button opens the menu bar, and its item starts the switcher.
        desk.findViewById(R.id.desktop_more).performClick();
        desk.findViewById(R.id.desktop_menubar_more_item).performClick();
        AppSwitchActivity sw = startNext();
        AdapterView<?> running = sw.findViewById(R.id.sWidgetIndex);
        // The running list holds only APP, which SwitchAppManager also has as item 0 of list 2.
        assertEquals(1, running.getAdapter().getCount());
        assertEquals(APP, SwitchAppManager.getInstance().getItem(0, 2).id);
        assertEquals(2, ((AdapterView<?>) sw.findViewById(R.id.gvp)).getAdapter().getCount());
        idle();
        // Tapping the running entry restarts the app at its page.
        running.performItemClick(running.getChildAt(0), 0, 0);
        BaseActivity back = startNext();
        assertTrue(body(back).contains("Hello aaa"));
        // with the app's window active and its page left without a screen, return and back start nothing and do not fail
        WinManagerModule wm = (WinManagerModule) EventManager.getInstance().getModule((short) 0);
        // The app's window is made active, and its page's context is cleared so that it has no
        // screen.
        wm.activateWindow(wm.findWindow(APP));
        wm.getActiveWindow().getActivePage().context = null;
        sw.findViewById(R.id.desktop_taskbar_goback).performClick();
        sw.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Neither go-back nor BACK may start an activity or finish the switcher in that state.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(sw.isFinishing());
    }

    @Test
    public void switcherClosesARunningAppAndOpensAnotherFromItsGrid() {
        writeApp(null, APP, "page/index.xhtml", page("<title>Aaa</title>", "<label>Hello aaa</label>"));
        writeApp(null, "bbb@welmerex", "index.xhtml", page("<title>Bbb</title>", "<label>Hello bbb</label>"));
        AppDesktop desk = start();
        card(desk, 0).findViewById(R.id.enterAppImage).performClick();
        BaseActivity act = startNext();
        act.findViewById(R.id.desktop_taskbar_gohome).performClick();
        idle();
        desk.findViewById(R.id.desktop_more).performClick();
        desk.findViewById(R.id.desktop_menubar_more_item).performClick();
        AppSwitchActivity sw = startNext();
        AdapterView<?> running = sw.findViewById(R.id.sWidgetIndex);
        AdapterView<?> grid = sw.findViewById(R.id.gvp);
        idle();
        // The close button on the only running entry empties the list, sets the index label to
        // "0/0" and removes the app's window.
        running.getChildAt(0).findViewById(R.id.closeAppImage).performClick();
        idle();
        assertEquals(0, running.getAdapter().getCount());
        assertEquals("0/0", ((TextView) sw.findViewById(R.id.app_index)).getText().toString());
        assertNull(((com.welmerex.gaea.client.core.view.WinManagerModule) com.welmerex.gaea.client.core.event.EventManager
                .getInstance().getModule((short) 0)).findWindow(APP));

        // create-app shows the grid of installed apps: the two written here plus the two
        // built-ins, 4 in all.
        sw.findViewById(R.id.switchapp_menubar_createapp).performClick();
        idle();
        assertTrue(grid.isShown());
        assertEquals(4, grid.getAdapter().getCount());
        // Taps the cell showing bbb, which hides the grid and starts bbb's page.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (shownTexts(grid.getChildAt(i)).contains("bbb@welmerex")) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        assertFalse(grid.isShown());
        BaseActivity bbb = startNext();
        assertTrue(body(bbb).contains("Hello bbb"));
    }

    @Test
    public void settingAppSavesANewServerAddressAndRefusesAnEmptyOne() {
        // Stores a known address first, so the setting page must show port 8001.
        Global.updateSetInfo("127.0.0.1", "8001", "", false);
        Global.getOaSetInfo().saveSetting();
        AppDesktop desk = start();
        desk.findViewById(R.id.desktop_setting).performClick();
        BaseActivity act = startNext();
        EditText ip = (EditText) act.getPageAdapter().getPage().getViewById("ip").androidView_;
        EditText port = (EditText) act.getPageAdapter().getPage().getViewById("port").androidView_;
        assertEquals("8001", port.getText().toString());

        port.setText("8002");
        act.getPageAdapter().getPage().getViewById("save").androidView_.performClick();
        assertEquals(str("res_msg_changesetsuccess"), AppDesktopPadTest.alert());
        SettingInfo saved = new SettingInfo(app());
        saved.load();
        assertEquals("8002", saved.port_);
        assertEquals("http://127.0.0.1:8002/", Global.getServerUrl(null));

        ip.setText("");
        port.setText("");
        // Go-home runs the same check as save, so blank fields are refused and the stored address
        // stays unchanged.
        act.findViewById(R.id.desktop_taskbar_gohome).performClick();
        assertEquals(str("res_msg_msgisempty"), AppDesktopPadTest.alert());
        saved.load();
        assertEquals("127.0.0.1", saved.ip_);
        assertEquals("8002", saved.port_);
    }

    @Test
    public void settingAppAdvancedPageSavesCacheDaysAndRefusesOtherText() {
        AppDesktop desk = start();
        desk.findViewById(R.id.desktop_setting).performClick();
        BaseActivity first = startNext();
        // The "more" control opens the advanced page as a separate activity.
        first.getPageAdapter().getPage().getViewById("more").androidView_.performClick();
        BaseActivity adv = startNext();
        EditText days = (EditText) adv.getPageAdapter().getPage().getViewById("cachedays").androidView_;
        // The advanced page shows 3 as the default cache days.
        assertEquals("3", days.getText().toString());

        // Non-numeric text is refused on go-home; 7 is then stored as the string "7".
        days.setText("many");
        adv.findViewById(R.id.desktop_taskbar_gohome).performClick();
        assertEquals(str("res_msg_savecachfail"), AppDesktopPadTest.alert());
        days.setText("7");
        adv.findViewById(R.id.desktop_taskbar_gohome).performClick();
        assertEquals(str("res_msg_setsuccess"), AppDesktopPadTest.alert());
        SettingInfo saved = new SettingInfo(app());
        saved.load();
        assertEquals("7", saved.saveCacheDays_);
    }

    @Test
    public void registerAppSavesTheUserAndRefusesATooLongPhoneNumber() {
        AppDesktop desk = start();
        desk.findViewById(R.id.desktop_register).performClick();
        BaseActivity act = startNext();
        com.welmerex.gaea.client.html.HtmlPage page = act.getPageAdapter().getPage();
        ((EditText) page.getViewById("phone").androidView_).setText("123456789012345678901");
        ((EditText) page.getViewById("username").androidView_).setText("tom");
        // Go-home validates the register page: the 21-digit phone is refused and nothing is saved.
        act.findViewById(R.id.desktop_taskbar_gohome).performClick();
        assertEquals(str("res_msg_phonenumtoolong"), AppDesktopPadTest.alert());
        assertEquals("", Global.getOaSetInfo().userPhoneNum_);

        ((EditText) page.getViewById("phone").androidView_).setText("13800000000");
        // With a valid phone, save stores the phone and the user name together.
        page.getViewById("save").androidView_.performClick();
        assertEquals(str("res_msg_setsuccess"), AppDesktopPadTest.alert());
        SettingInfo saved = new SettingInfo(app());
        saved.load();
        assertEquals("13800000000", saved.userPhoneNum_);
        assertEquals("tom", saved.userName_);
    }
}
