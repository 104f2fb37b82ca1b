package com.altanex.bluetooth;

import android.bluetooth.BluetoothSocket;

/**
 * Server-side callbacks of BluetoothServer; each names the client socket it is about.
 */
public interface ServiceCommunicateListener {
    void onClientConnect(BluetoothSocket clientSocket);

    void onClientDisConnect(BluetoothSocket clientSocket);

    void onReceiveData(BluetoothSocket clientSocket, byte[] receiveData);

    void onServerStop();
}
