/*
 * Robolectric tests that open a generated page in BaseActivity, press its device controls and feed
 * made-up answers back through the shadow activity's receiveResult, then check the control text,
 * the script callback or the files on disk. Each test calls open, which writes the page as the
 * app's index.xhtml and follows a blank-target link from the home window's first page; startNext
 * returns the BaseActivity that link started. clickAndTakeRequest ties a control's view id to the
 * request code of the activity it starts, which is how each answer finds its control. The
 * Bluetooth tests chain three steps in order: the enable request, then the device list activity,
 * then the socket traffic. printPage sets up the shared printing page for two of those tests.
 */
package com.welmerex.gaea.client.base.engine.view;

import static com.welmerex.gaea.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.bluetooth.BluetoothPrintService;
import com.welmerex.gaea.client.bluetooth.DeviceListActivity;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.activity.BaseActivity;
import com.welmerex.gaea.client.html.activity.SelectDirActivity;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.html.view.BluetoothScanView;
import com.welmerex.gaea.client.html.view.CameraView;
import com.welmerex.gaea.client.html.view.DecodeView;
import com.welmerex.gaea.client.html.view.InputFileView;
import com.welmerex.gaea.client.os.Global;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** Device controls of a page in BaseActivity: what each started program answers reaches the page (onActivityResult). */
@RunWith(RobolectricTestRunner.class)
public class DeviceResultTest {
    /**
     * App id under which open writes the page and which the opening link names.
     */
    static final String APP = "dev@test";

    /**
     * Runs before every test, so each test opens its page in a freshly started engine.
     */
    @Before
    public void setUp() {
        startEngine();
    }

    /** Opens a page of the app with head and body in BaseActivity, as a link from the desktop does. */
    public static BaseActivity open(String head, String body) {
        // The null first argument writes the page into the local app, with no server data
        // directory involved.
        writeApp(null, APP, "index.xhtml", page(head, body));
        // A plain activity acts as the desktop, so the link has a context from which to start the
        // next activity.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // Module 0 is cast to the window manager; the first page of its home window issues the
        // link.
        HtmlPage home = ((WinManagerModule) EventManager.getInstance().getModule((short) 0)).getHomeWindow().getFirstPage();
        // A res: url with TARGET_BLANK opens the app page in a new activity instead of replacing
        // the home page.
        home.handleLinkOpen(new AttributeLink("res:index.xhtml", AttributeLink.TARGET_BLANK, APP), null, false, launcher);
        return startNext();
    }

    /**
     * Precondition: the click must start an activity for result, or r is null and the next line
     * throws. The request code must equal the control's view id, because the answer is routed back
     * to the control by that id.
     */
    static Intent clickAndTakeRequest(BaseActivity act, android.view.View control) {
        control.performClick();
        IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(control.getId(), r.requestCode);
        return r.intent;
    }

    /** The file path (_data) of a media row. */
    static String dataOf(Activity act, Uri uri) {
        // Only the _data column is asked for; try-with-resources closes the cursor, and a missing
        // row makes getString throw because the moveToFirst result is ignored.
        try (Cursor c = act.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void cameraPhotoIsMovedToControlPathAndShown() {
        // The path uses the sys: scheme and filename gives the base name of the saved photo.
        BaseActivity act = open("", "<camera id=\"c\" path=\"sys:data/photos\" filename=\"p1\"/>");
        CameraView.MyCameraView b = ((CameraView) act.getPageAdapter().getPage().getViewById("c")).view;
        Intent cam = clickAndTakeRequest(act, b);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the text "jpeg" as the photo's bytes at the file path behind the output uri.
        File shot = write(new File(dataOf(act, out)), "jpeg");   // the camera fills the media row it was given

        // The result intent is empty; the page finds the photo through the output uri it handed
        // out before.
        shadowOf(act).receiveResult(cam, Activity.RESULT_OK, new Intent());
        // sys:data/photos with filename p1 resolves to the file root plus "data/photos/p1.jpg",
        // the extension being added to the name.
        String dst = Global.getFileRootPath() + "data/photos/p1.jpg";
        assertTrue(new File(dst).exists());
        // The photo is moved, so its first file must be gone.
        assertFalse(shot.exists());
        assertEquals(dst, b.getText().toString());
    }

    @Test
    public void cameraPhotoIsCopiedToAPathOnAnotherVolume() throws Exception {
        // nanoTime gives each run its own directory name, so leftovers from an earlier run do not
        // matter.
        File dir = new File("/dev/shm/gaea-" + System.nanoTime());   // a tmpfs here, another volume than the photo's
        File dst = new File(dir, "p2.jpg");
        // The finally block deletes the file before its directory, because delete only removes an
        // empty directory.
        try {
            BaseActivity act = open("", "<camera id=\"c\" path=\"file://" + dst.getPath() + "\"/>");
            CameraView.MyCameraView b = ((CameraView) act.getPageAdapter().getPage().getViewById("c")).view;
            Intent cam = clickAndTakeRequest(act, b);
            File shot = write(new File(dataOf(act, cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT))), "jpeg");

            shadowOf(act).receiveResult(cam, Activity.RESULT_OK, new Intent());
            // Comparing the bytes shows the photo was copied intact across volumes, and the next
            // line shows the source was removed afterwards.
            assertEquals("jpeg", new String(java.nio.file.Files.readAllBytes(dst.toPath()), "UTF-8"));
            assertFalse(shot.exists());
            assertEquals(dst.getPath(), b.getText().toString());
        } finally {
            dst.delete();
            dir.delete();
        }
    }

    @Test
    public void filePickAndScannerAnswerReachTheirControls() {
        BaseActivity act = open("", "<inputfile id=\"f\"/><decode id=\"d\"/>");
        HtmlPage page = act.getPageAdapter().getPage();
        // The document is put at the card root so the picker lists it.
        File doc = write(new File(Global.mSdCardPath, "report.txt"), "x");

        Intent pick = clickAndTakeRequest(act, ((InputFileView) page.getViewById("f")).view);
        // The picker is built from the request intent, as the system would launch it.
        SelectDirActivity picker = Robolectric.buildActivity(SelectDirActivity.class, pick).setup().get();
        ListView list = picker.getListView();
        int pos = 0;
        // Items are compared as File objects; the loop assumes report.txt is listed, otherwise it
        // runs past the adapter's end.
        while (!doc.equals(list.getAdapter().getItem(pos))) {
            pos++;
        }
        list.performItemClick(null, pos, pos);
        // Hands the picker's own result code and intent back to the page unchanged.
        shadowOf(act).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(doc.getPath(), ((InputFileView) page.getViewById("f")).view.getText().toString());

        DecodeView.MyDecodeView dv = ((DecodeView) page.getViewById("d")).view;
        Intent scan = clickAndTakeRequest(act, dv);
        assertEquals(DecodeView.SCAN_ACTION, scan.getAction());
        // The styled extra holds a format line, a newline, then the content; only the part after
        // the newline shows, e.g. "QR_CODE\n6901234567892" gives "6901234567892".
        shadowOf(act).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("styled", "QR_CODE\n6901234567892"));
        assertEquals("6901234567892", dv.getText().toString());
    }

    @Test
    public void photoPickCallsScriptBack() {
        // The script callback picked gets the chosen photo's path and writes it into the label.
        BaseActivity act = open("<script>function picked(p){ document.getElementById('l').innerHTML = 'got ' + p; }</script>",
                "<input type=\"button\" id=\"b\" value=\"Pick\" onclick=\"util.pickPhoto(0, picked)\"/><label id=\"l\">none</label>");
        HtmlPage page = act.getPageAdapter().getPage();
        page.getViewById("b").androidView_.performClick();
        IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, r.intent.getAction());
        // A script photo pick uses the fixed request code 1910 rather than a view id.
        assertEquals(1910, r.requestCode);
        // Inserting a media row makes the provider assign it a _data path, which the page should
        // pass to the script in place of the uri.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri photo = act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        String path = dataOf(act, photo);

        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals("got " + path, ((TextView) page.getViewById("l").androidView_).getText().toString());
    }

    @Test
    public void scriptCameraAndScannerCallTheScriptBack() {
        // Both CameraWindow and Decode report through show(ok, v), so one label shows either
        // result.
        BaseActivity act = open("<script>function show(ok, v){ document.getElementById('l').innerHTML = ok + ' ' + v; }"
                + "function shoot(){ new CameraWindow('sys:data/shots', 's1', 0, show).open(); }"
                + "function scan(){ new Decode(show).open(); }</script>",
                "<input type=\"button\" id=\"cam\" value=\"Shoot\" onclick=\"shoot()\"/>"
                + "<input type=\"button\" id=\"qr\" value=\"Scan\" onclick=\"scan()\"/><label id=\"l\">none</label>");
        HtmlPage page = act.getPageAdapter().getPage();
        TextView label = (TextView) page.getViewById("l").androidView_;
        page.getViewById("cam").androidView_.performClick();
        IntentForResult cam = shadowOf(act).getNextStartedActivityForResult();
        // The script camera is expected on request code 1907 and the script scanner on 1909.
        assertEquals(1907, cam.requestCode);
        write(new File(dataOf(act, cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))), "jpeg");
        shadowOf(act).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
        // sys:data/shots with name s1 resolves to the file root plus "data/shots/s1.jpg", which
        // show receives after "true".
        String dst = Global.getFileRootPath() + "data/shots/s1.jpg";
        assertTrue(new File(dst).exists());
        assertEquals("true " + dst, label.getText().toString());

        page.getViewById("qr").androidView_.performClick();
        IntentForResult scan = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(1909, scan.requestCode);
        // As with the decode control, only the text after the format line reaches the callback.
        shadowOf(act).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("styled", "QR_CODE\nhttp://a/b"));
        assertEquals("true http://a/b", label.getText().toString());
    }

    /**
     * Bluetooth is switched off first, so the print click must ask to enable it; the activity is
     * returned with that request pending.
     */
    static BaseActivity printPage(BluetoothAdapter bt) {
        shadowOf(bt).setEnabled(false);
        // util.print prints the value of label t, so the label text is what reaches the printer.
        BaseActivity act = open("<script>function p(){ util.print(document.getElementById('t').value); }</script>",
                "<label id=\"t\">合计 12.50</label><input type=\"button\" id=\"b\" value=\"Print\" onclick=\"p()\"/>");
        act.getPageAdapter().getPage().getViewById("b").androidView_.performClick();
        return act;
    }

    @Test
    public void printingSendsPageTextToDeviceSocket() throws Exception {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // A fake bonded device; the device list shows it and its socket is read back below.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer");
        shadowOf(bt).setBondedDevices(Collections.singleton(printer));
        BaseActivity act = printPage(bt);
        // With Bluetooth off, the first request is the enable request, not the device list.
        IntentForResult enable = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(bt).setEnabled(true);   // the user switches Bluetooth on
        // The enable answer carries no intent, only the result code.
        shadowOf(act).receiveResult(enable.intent, Activity.RESULT_OK, null);

        IntentForResult choose = shadowOf(act).getNextStartedActivityForResult();
        // The device list is expected on request code 1.
        assertEquals(1, choose.requestCode);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, choose.intent).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        // The list row shows the device name, a newline, then the address.
        android.view.View row = paired.getAdapter().getView(0, null, paired);
        assertEquals("Printer\n00:11:22:33:44:55", ((TextView) row).getText().toString());
        // Clicking the row puts the address into the result intent checked next.
        paired.performItemClick(row, 0, 0);
        assertEquals("00:11:22:33:44:55", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        shadowOf(act).receiveResult(choose.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        // The shadow socket for the same device and SPP_UUID gives a sink that receives the bytes
        // the app writes to the printer.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(BluetoothPrintService.SPP_UUID)).getOutputStreamSink();
        // The text is expected GBK-encoded, so the byte count comes from the GBK form and not from
        // the character count.
        assertArrayEquals("合计 12.50".getBytes("GBK"), read(sink, "合计 12.50".getBytes("GBK").length));
        // Once connected, a second print needs no enable request or device choice.
        HtmlPage page = act.getPageAdapter().getPage();   // connected: the next print goes straight to the printer
        page.evalScript("util.print('again')");
        // "again" is plain ASCII, so it is 5 bytes.
        assertArrayEquals("again".getBytes(), read(sink, 5));
    }

    /**
     * Polls up to 5000 ms until n bytes are available, treating an exception as not ready, then
     * requires one read to return all n bytes.
     */
    static byte[] read(InputStream in, int n) throws Exception {
        assertTrue(idleUntil(() -> {
            try {
                return in.available() >= n;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        byte[] got = new byte[n];
        assertEquals(n, in.read(got));
        return got;
    }

    @Test
    public void bluetoothScannerTextIsShown() throws Exception {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(false);
        BluetoothDevice scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(scanner).setName("Scanner");
        shadowOf(bt).setBondedDevices(Collections.singleton(scanner));
        // These static fields survive between tests, so they are cleared before the scan control
        // is built.
        BluetoothScanView.mBluetoothAdapter = null;
        BluetoothScanView.mChatService = null;
        BaseActivity act = open("", "<bluetoothscan id=\"s\"/>");
        Button b = ((BluetoothScanView) act.getPageAdapter().getPage().getViewById("s")).view;
        b.performClick();
        IntentForResult enable = shadowOf(act).getNextStartedActivityForResult();
        // The scan control is expected to use request code 512 for enabling and 256 for the device
        // list.
        assertEquals(512, enable.requestCode);
        shadowOf(bt).setEnabled(true);
        shadowOf(act).receiveResult(enable.intent, Activity.RESULT_OK, null);
        IntentForResult choose = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(256, choose.requestCode);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, choose.intent).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        shadowOf(act).receiveResult(choose.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        // The feeder writes into the socket's input side, so its bytes reach the app as if sent by
        // the scanner.
        OutputStream feeder = shadowOf(scanner.createRfcommSocketToServiceRecord(BluetoothPrintService.SPP_UUID)).getInputStreamFeeder();
        // The line ends with CR LF, and the shown text must come without them.
        feeder.write("6901234567892\r\n".getBytes());
        feeder.flush();
        // Polls up to 5 s until the scanned code is the button text.
        assertTrue(idleUntil(() -> b.getText().toString().equals("6901234567892"), 5000));
        feeder.close();
    }

    @Test
    public void refusedBluetoothRequestShowsNotEnabled() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        BaseActivity act = printPage(bt);
        IntentForResult enable = shadowOf(act).getNextStartedActivityForResult();
        // The user refuses to turn Bluetooth on.
        shadowOf(act).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals(act.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        // After the toast the activity is expected to finish, so the page cannot go on without
        // Bluetooth.
        assertTrue(act.isFinishing());
    }
}
