package com.altanex.bluetooth;

/**
 * Posted to BuletoothTool.onMessageEvent: type 0 carries one found BluetoothDevice, type 1 ends the
 * scan with the list of devices (or null).
 */
class ScanBleDeviceEvent {
    public int type;
    public Object data;

    public ScanBleDeviceEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
