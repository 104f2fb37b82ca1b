package com.altanex.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Scan callbacks from BuletoothTool, on the main thread. onScanComplete gets the devices seen by the
 * scan, or null when a BLE scan failed or found nothing in a batch.
 */
public interface ScanDeviceListener {
    void onFindDevice(BluetoothDevice device);

    void onScanComplete(List<BluetoothDevice> devices);
}
