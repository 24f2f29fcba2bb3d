/*
 * Button control that connects a Bluetooth scanner and takes the scanner's text as its value. A
 * click runs connectScanner, which marks the clicked control as current and lazily creates one
 * shared adapter and one shared BluetoothScanService. The service's main-thread handler forwards
 * received text to current. If Bluetooth is off, connectScanner asks for it and stops there.
 * Otherwise it starts listening when the service is idle and opens the device picker. The service
 * either accepts an incoming connection on its own thread or is connected to a picked device;
 * connected then posts each chunk read as a message until the stream ends.
 */
package com.welmerex.gaea.client.html.view;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.Toast;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.bluetooth.BluetoothPrintService;
import com.welmerex.gaea.client.bluetooth.DeviceListActivity;
import com.welmerex.gaea.client.html.model.Element;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bluetooth scanner control (tag bluetoothscan): a button that connects a Bluetooth code scanner
 * and shows the text the scanner sends. Bluetooth is switched on with request code 512, the
 * device is picked with request code 256 (HtmlPageViewAdapter.onActivityResult).
 */
public class BluetoothScanView extends ButtonControlView<Button> {

    /**
     * Static, so one adapter and one service serve every scanner control, and text goes only to
     * the control clicked last.
     */
    public static BluetoothAdapter mBluetoothAdapter;
    /**
     * Built with the application context, so the service does not hold the activity of the first
     * click.
     */
    public static BluetoothScanService mChatService;
    /** The control that gets what the scanner sends: the one clicked last. */
    private static BluetoothScanView current;

    public BluetoothScanView(Element pElem) {
        super(pElem);
    }

    /**
     * The click casts the button's context to Activity, so the button must be made with an
     * activity context.
     */
    protected Button newButton(Context context) {
        Button b = new Button(context);
        dress(b, null, R.string.connect, 0, new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                connectScanner((Activity) v.getContext());
            }
        });
        return b;
    }

    private void connectScanner(Activity act) {
        // Set before any check, so even a click that returns early redirects later text to this
        // control.
        current = this;
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBluetoothAdapter == null) {
            Toast.makeText(act, R.string.no_support_bluetooth, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mChatService == null) {
            // The handler runs on the main looper, so setValue touches the UI on the main thread
            // even though reads happen on a background thread.
            mChatService = new BluetoothScanService(act.getApplicationContext(), new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    // Any other message type, and whitespace-only text, yields an empty string and
                    // is ignored.
                    String text = msg.what == BluetoothScanService.MESSAGE_READ ? ((String) msg.obj).trim() : "";
                    if (text.length() > 0 && current != null) {
                        current.setValue(text);
                    }
                }
            });
        }
        // After asking to enable Bluetooth, this click neither listens nor opens the picker.
        if (!mBluetoothAdapter.isEnabled()) {
            act.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 512);
            return;
        }
        // Listens only when idle, because start closes any current listener or connection first.
        if (mChatService.getState() == BluetoothPrintService.STATE_NONE) {
            mChatService.start();
        }
        // The picker opens while the service listens, so the scanner can also connect by itself in
        // the meantime.
        act.startActivityForResult(new Intent(act, DeviceListActivity.class), 256);
    }

    /**
     * The scanner's connection: connect() to a picked device, or start() to wait for the scanner
     * to connect; either way the text it sends arrives as MESSAGE_READ (obj = String).
     */
    public static class BluetoothScanService extends BluetoothPrintService {
        /**
         * The message type the handler checks for; obj holds the decoded text.
         */
        public static final int MESSAGE_READ = 2;
        private BluetoothServerSocket server;

        public BluetoothScanService(Context context, Handler handler) {
            super(context, handler);
        }

        /**
         * Synchronized with close. Calling close first leaves at most one server socket. If
         * opening fails, the state returns to STATE_NONE, so the next click tries again.
         */
        public synchronized void start() {
            close();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            try {
                server = adapter.listenUsingRfcommWithServiceRecord("BluetoothScan", SPP_UUID);
            } catch (IOException e) {
                setState(STATE_NONE);
                return;
            }
            setState(STATE_LISTEN);
            // Kept in a final local, so the thread accepts on this socket even after server is
            // replaced or cleared.
            final BluetoothServerSocket ss = server;
            new Thread("bt-listen") {
                public void run() {
                    BluetoothSocket s;
                    try {
                        // Blocks until a device connects. Closing the socket from close makes
                        // accept throw, which ends the thread quietly.
                        s = ss.accept();
                    } catch (IOException e) {
                        return; // closed by connect() or stop()
                    }
                    try {
                        // connected runs its read loop on this thread, so the thread lives as long
                        // as the connection. A read failure ends in stop.
                        connected(s);
                    } catch (IOException e) {
                        stop();
                    }
                }
            }.start();
        }

        /**
         * Besides the base connection, this also closes the server socket, which releases a thread
         * waiting in accept.
         */
        protected synchronized void close() {
            super.close();
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                }
                server = null;
            }
        }

        /** Reads until the connection ends. */
        protected void connected(BluetoothSocket s) throws IOException {
            super.connected(s);
            InputStream in = s.getInputStream();
            byte[] buf = new byte[1024];
            // Each read of up to 1024 bytes is decoded with the GBK charset and posted as one
            // message. The loop ends when read returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                handler.obtainMessage(MESSAGE_READ, new String(buf, 0, n, "GBK")).sendToTarget();
            }
            // Reached when the stream ends normally. An IOException instead escapes to the listen
            // thread, which also calls stop.
            stop();
        }
    }
}
