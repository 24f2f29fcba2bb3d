/*
 * Device picker for printing. It shows the paired devices at once and, after the scan button is
 * tapped, the unpaired devices that discovery finds, each row written as name, line break, MAC
 * address. Tapping a row with a valid address ends the activity with RESULT_OK, the address and
 * the print request it was started with; leaving any other way yields RESULT_CANCELED. The
 * receiver registered in onCreate fills the second list and is unregistered in onDestroy.
 */
package com.welmerex.gaea.client.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerex.gaea.client.R;

import java.util.Set;

/**
 * Lists the paired devices and, after "scan", the devices found nearby. A tap returns the
 * device's MAC address (EXTRA_DEVICE_ADDRESS) and hands back the print request it was given:
 * extras "isCtrlPrinter"/"content" come back as "isCtrlP"/"mycontent".
 */
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNewDevices;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Paired devices are already in the first list, so only unpaired ones are added
                // here.
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevices.add(device.getName() + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                setTitle(R.string.select_device);
                // An empty list gets a placeholder row, which the click handler ignores because it
                // does not end in a valid address.
                if (mNewDevices.getCount() == 0) {
                    mNewDevices.add(getText(R.string.none_found).toString());
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        setTitle(R.string.select_device);
        // This is the default result, so pressing back before choosing a device reports cancelled.
        setResult(Activity.RESULT_CANCELED);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                // The button hides after one tap, so it starts at most one scan.
                v.setVisibility(View.GONE);
            }
        });

        ArrayAdapter<String> paired = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevices = new ArrayAdapter<String>(this, R.layout.device_name);
        ListView pairedList = (ListView) findViewById(R.id.paired_devices);
        pairedList.setAdapter(paired);
        // Both lists share one click handler, which reads the address from the row text.
        pairedList.setOnItemClickListener(mDeviceClick);
        ListView newList = (ListView) findViewById(R.id.new_devices);
        newList.setAdapter(mNewDevices);
        newList.setOnItemClickListener(mDeviceClick);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        // Without a Bluetooth adapter, bonded stays null and the list shows only the none-paired
        // row.
        Set<BluetoothDevice> bonded = mBtAdapter != null ? mBtAdapter.getBondedDevices() : null;
        if (bonded != null && bonded.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : bonded) {
                paired.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            paired.add(getText(R.string.none_paired).toString());
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
    }

    private void doDiscovery() {
        setTitle(R.string.scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // The title and the new-devices header change even without an adapter, but then no scan
        // starts.
        if (mBtAdapter == null) {
            return;
        }
        if (mBtAdapter.isDiscovering()) {
            // A scan that is already running is cancelled so that startDiscovery begins a fresh
            // one.
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    private final AdapterView.OnItemClickListener mDeviceClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            String info = ((TextView) v).getText().toString();
            // the address is the last 17 characters; the "none" rows have none
            String address = info.length() >= 17 ? info.substring(info.length() - 17) : "";
            // A MAC address in text form is 17 characters long. For a 7-character name the row
            // text has 25 characters, and substring(8) yields the address. Placeholder rows fail
            // this check, and the tap is ignored.
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                return;
            }
            if (mBtAdapter != null) {
                // Discovery is stopped before the caller goes on to connect to the chosen device.
                mBtAdapter.cancelDiscovery();
            }
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            // The print request passed in is echoed back under other keys, as false and null when
            // it was not given.
            intent.putExtra("isCtrlP", getIntent().getBooleanExtra("isCtrlPrinter", false));
            intent.putExtra("mycontent", getIntent().getStringExtra("content"));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };
}
