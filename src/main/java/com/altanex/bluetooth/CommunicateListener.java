package com.altanex.bluetooth;

import android.bluetooth.BluetoothSocket;

/**
 * onReceiveData carries no socket, so an implementation serves one connection. The server side
 * uses ServiceCommunicateListener, whose callbacks take the socket.
 */
public interface CommunicateListener {
    /**
     * when the client and the server connect
     * bluetoothSocket Apps can save this instance to send other data to another device
     * Can be compared to use UUID to distinguish different devices
     * @param bluetoothSocket BluetoothSocket
     */
    void onConnect(BluetoothSocket bluetoothSocket);

    /**
     * when the client and the server disConnect
     * Call onDisConnect as soon as possible when disConnected is detected
     */
    void onDisConnect(BluetoothSocket bluetoothSocket);

    /**
     * This method is used to receive the data sent by another device.
     * About sticking and unpacking problems need to be processed in the received data
     *
     * @param receiveData receiveData
     */
    void onReceiveData(byte[] receiveData);
}
