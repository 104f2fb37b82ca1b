/*
 * Holds the fixed service record name used when opening the server socket.
 */
package com.altanex.bluetooth;

public class BluetoothServerConfig {
    public final String ServerName;

    public BluetoothServerConfig(){
        ServerName = "Buletooth_HT";
    }
}
