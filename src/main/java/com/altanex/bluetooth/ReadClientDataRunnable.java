package com.altanex.bluetooth;

import android.bluetooth.BluetoothSocket;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one accepted client socket until it closes: each read is posted as a type 0 ClientEvent,
 * the end of the stream or a read error as a type 1 (disconnect).
 */
class ReadClientDataRunnable implements Runnable {
    private final BluetoothSocket clientSocket;

    ReadClientDataRunnable(BluetoothSocket clientSocket) {
        this.clientSocket = clientSocket;
    }

    @Override
    public void run() {
        try {
            InputStream in = clientSocket.getInputStream();
            byte[] buffer = new byte[1000];
            int bytes;
            while ((bytes = in.read(buffer)) >= 0) {
                if (bytes > 0) {
                    byte[] data = new byte[bytes];
                    System.arraycopy(buffer, 0, data, 0, bytes);
                    EventBus.getDefault().post(new ClientEvent(clientSocket, data, 0));
                }
            }
        } catch (IOException e) {
            LogTool.e("BluetoothComm", "read client data:", e);
        }
        EventBus.getDefault().post(new ClientEvent(clientSocket, null, 1));
    }
}
