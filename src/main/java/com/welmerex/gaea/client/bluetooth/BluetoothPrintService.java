/*
 * Keeps one RFCOMM link to a printer and sends bytes over it. connect() drops any earlier link and
 * opens the socket on a worker thread. Bytes written in the meantime wait in pending until
 * connected() sends them, and a failed connect or write sets the state back to none. state,
 * socket, out and pending are shared with that thread and are touched under this object's monitor,
 * and each state change is posted to the handler.
 */
package com.welmerex.gaea.client.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Serial (SPP) connection over RFCOMM to a Bluetooth printer. connect() runs on its own thread;
 * data written while still connecting is sent as soon as the connection stands.
 */
public class BluetoothPrintService {
    /**
     * Service record the RFCOMM socket asks the printer for; the printer must offer its serial
     * port service under this UUID.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    /** Handler message: arg1 = new state. */
    public static final int MESSAGE_STATE_CHANGE = 1;

    protected final Context context;
    protected final Handler handler;
    BluetoothSocket socket;
    private OutputStream out;
    private byte[] pending;
    private int state = STATE_NONE;

    public BluetoothPrintService(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    protected synchronized void setState(int s) {
        state = s;
        if (handler != null) {
            // arg1 carries the new state; arg2 is unused and set to -1.
            handler.obtainMessage(MESSAGE_STATE_CHANGE, s, -1).sendToTarget();
        }
    }

    public synchronized void connect(final BluetoothDevice device) {
        // Closing first means a second connect() never leaves the earlier socket open, and the
        // connecting state set next makes write() buffer its bytes instead of dropping them.
        close();
        setState(STATE_CONNECTING);
        new Thread("bt-connect") {
            public void run() {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothSocket s = null;
                try {
                    if (adapter != null) {
                        // A discovery still running slows down the RFCOMM connection, so it is
                        // stopped before the blocking connect().
                        adapter.cancelDiscovery();
                    }
                    s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    connected(s);
                } catch (IOException e) {
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException e2) {
                        }
                    }
                    synchronized (BluetoothPrintService.this) {
                        // Buffered bytes are dropped so that they are not sent on some later
                        // connection.
                        pending = null;
                    }
                    setState(STATE_NONE);
                }
            }
        }.start();
    }

    /** Called on the connecting thread once the socket stands. */
    protected void connected(BluetoothSocket s) throws IOException {
        byte[] data;
        synchronized (this) {
            socket = s;
            out = s.getOutputStream();
            data = pending;
            pending = null;
            // write() below runs after the monitor is released, so a blocking stream write does
            // not hold up getState() or stop() on other threads.
            setState(STATE_CONNECTED);
        }
        if (data != null) {
            write(data);
        }
    }

    public void write(String text) {
        try {
            write(text.getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            write(text.getBytes());
        }
    }

    public void write(byte[] data) {
        OutputStream o;
        synchronized (this) {
            if (state == STATE_CONNECTING) {
                // Only one buffer is kept, so a second write while connecting replaces the first.
                pending = data;
                return;
            }
            o = out;
        }
        // Neither connected nor connecting: the bytes are discarded.
        if (o == null) {
            return;
        }
        try {
            o.write(data);
            o.flush();
        } catch (IOException e) {
            stop();
        }
    }

    public synchronized void stop() {
        close();
        setState(STATE_NONE);
    }

    protected synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        socket = null;
        out = null;
    }
}
