/*
 * Carries a client socket event through EventBus to BluetoothServer: type 0 brings received bytes,
 * type 1 reports a disconnect.
 */
package com.altanex.bluetooth;

import android.bluetooth.BluetoothSocket;

class ClientEvent {
    /**
     * type: 0 is onReceiveData, 1 is onDisConnect
     */
    public BluetoothSocket clientSocket;
    public byte[] data;
    public int type;

    public ClientEvent(BluetoothSocket clientSocket, byte[] data, int type) {
        this.clientSocket = clientSocket;
        this.data = data;
        this.type = type;
    }
}
