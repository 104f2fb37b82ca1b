/*
 * Callbacks through which BLEDevice reports connection, incoming data, discovered services,
 * disconnection and errors to its caller.
 */
package com.altanex.bluetooth;

import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface BLECommunicateListener {
    void onConnect();
    void onReceiveData(byte[] data);
    void onDisConnect();
    void onDiscoverServices(List<BluetoothGattService> bluetoothGattServiceList);
    void onError(Throwable e);
}
