/*
 * Passes classic Bluetooth discovery broadcasts to the BuletoothTool given at construction; other
 * actions are ignored.
 */
package com.altanex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Classic discovery broadcasts: each found device goes to BuletoothTool.onFindDevice, the end of
 * discovery to BuletoothTool.completeScan.
 */
class FindDeviceBroadcastReceiver extends BroadcastReceiver {
    private final BuletoothTool buletoothTool;

    FindDeviceBroadcastReceiver(BuletoothTool buletoothTool) {
        this.buletoothTool = buletoothTool;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A found-device broadcast without a device extra is dropped rather than passed on as
            // null.
            if (device != null) {
                buletoothTool.onFindDevice(device);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // The receiving context is handed over together with the end of discovery.
            buletoothTool.completeScan(context);
        }
    }
}
