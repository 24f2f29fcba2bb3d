/*
 * One end-to-end test of the phone download manager: a GatewayServer serves a file from the app's
 * server data, a page's anchor links to it, and the manager is opened from the desktop before the
 * click so it must pick up the finished download while it is showing. The test then uses the
 * finished row's popup actions in turn: open starts a view intent, save goes through
 * SelectDirActivity and a confirmation dialog, delete removes the cached file. Finally it checks
 * that destroying the manager leaves the download-info manager with no observers.
 */
package com.welmerex.gaea.client.html.activity;

import static com.welmerex.gaea.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.AppDesktop;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.EventObj;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.manager.DownLoadInfoManager;
import com.welmerex.gaea.client.os.Global;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.GatewayServer;

/** The phone download manager — a file downloaded from a page is opened, saved to a chosen folder and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DownLoadManagerActivityTest {
    /**
     * Names both the server-side data folder and the local app folder, so the page and the served
     * file belong to the same app.
     */
    static final String APP = "dl@welmerex";

    /**
     * The server is stopped after each test so its port is freed even when an assertion fails.
     */
    @After
    public void tearDown() {
        stopServer();
    }

    /** Taps finished row 0 of the manager and clicks button id of the popup it shows. */
    static void rowAction(DownLoadManagerActivity dm, int id) {
        ListView done = dm.findViewById(R.id.downloaded_list);
        done.performItemClick(done.getChildAt(0), 0, 0);
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    @Test
    public void finishedDownloadIsOpenedSavedToAChosenFolderAndDeleted() throws Exception {
        startEngine();
        File data = serverData();
        writeApp(data, APP, "files/report.doc", "report body");
        GatewayServer srv = startServer(data);
        // The href is an absolute URL on the server's port, so clicking it downloads instead of
        // opening a page.
        writeApp(null, APP, "index.xhtml", page("", "<a id=\"dl\" href=\"http://127.0.0.1:" + srv.getPort() + "/files/report.doc\">report</a>"));
        AppDesktop desk = Robolectric.buildActivity(AppDesktop.class).setup().get();
        ((WinManagerModule) EventManager.getInstance().getModule((short) 0)).getHomeWindow().getFirstPage()
                .handleLinkOpen(new AttributeLink("res:index.xhtml", AttributeLink.TARGET_BLANK, APP), null, false, desk);
        BaseActivity page = startNext();
        // the manager is open while the download runs: its finished list shows the file when it ends
        desk.findViewById(R.id.desktop_downmanager).performClick();
        DownLoadManagerActivity dm = startNext();
        ListView done = dm.findViewById(R.id.downloaded_list);
        // The finished list starts empty before the download.
        assertEquals(0, done.getAdapter().getCount());
        page.getPageAdapter().getPage().getViewById("dl").androidView_.performClick();
        // The download is expected in OPEN_CACHEDIR under its own file name.
        File got = new File(EventObj.OPEN_CACHEDIR + "report.doc");
        // Waits up to 10000 ms for the activity started when the download ends, then consumes that
        // intent so later checks see only the manager's own.
        assertTrue(idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 10000));
        shadowOf(app()).getNextStartedActivity();
        assertTrue(got.exists());
        // idle lets the posted list refresh run so the row is laid out.
        idle();
        assertTrue(done.isShown());
        assertEquals("report.doc", ((TextView) done.getChildAt(0).findViewById(R.id.downloaded_item_filename)).getText().toString());

        rowAction(dm, R.id.downloaded_item_operate_open);
        Intent open = shadowOf(dm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(got.getPath(), open.getData().getPath());

        File folder = new File(Global.mSdCardPath, "Saved");
        folder.mkdirs();
        rowAction(dm, R.id.downloaded_item_operate_save);
        // Save starts the folder picker for a result; Robolectric does not deliver results, so the
        // picker is built from the captured intent and its result fed back with receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(dm).getNextStartedActivityForResult();
        SelectDirActivity sel = Robolectric.buildActivity(SelectDirActivity.class, pick.intent).setup().get();
        ListView dirs = sel.getListView();
        idle();
        // The picker's items are File objects; the Saved folder is found by equals and tapped.
        for (int i = 0; i < dirs.getCount(); i++) {
            if (folder.equals(dirs.getItemAtPosition(i))) {
                dirs.performItemClick(dirs.getChildAt(i), i, i);
                break;
            }
        }
        assertEquals(folder.getPath(), ((TextView) sel.findViewById(R.id.directory_text)).getText().toString());
        sel.findViewById(R.id.button_directory_pick).performClick();
        shadowOf(dm).receiveResult(pick.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation is filesaveinfo followed by the target path and "?".
        assertEquals(dm.getString(R.string.filesaveinfo) + folder.getPath() + "/report.doc?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(dm.getString(R.string.filecopysucc), ShadowToast.getTextOfLatestToast());
        assertEquals("report body", new String(Files.readAllBytes(new File(folder, "report.doc").toPath()), "UTF-8"));

        // saving a file onto itself (the picker returns a tapped file's path) keeps it
        rowAction(dm, R.id.downloaded_item_operate_save);
        pick = shadowOf(dm).getNextStartedActivityForResult();
        shadowOf(dm).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("filename", got.getPath()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("report body", new String(Files.readAllBytes(got.toPath()), "UTF-8"));

        // Delete removes the cached file and its row but not the copy saved earlier.
        rowAction(dm, R.id.downloaded_item_operate_delete);
        idle();
        assertFalse(got.exists());
        assertEquals(0, done.getAdapter().getCount());
        assertEquals(0, done.getChildCount());
        assertTrue(new File(folder, "report.doc").exists());

        destroy(dm);
        assertEquals(0, observers(DownLoadInfoManager.getInstance()));
    }
}
