package cn.com.broadlink.econtrol.plus.data;

/**
 * A device's last read battery state, cached by did.
 */
public class BLDeviceBatterInfo {

    /** The device connects over Wi-Fi (offline then reads as asleep). */
    public boolean isWifiType;

    /** Battery level in steps (1 to 5); below 0 when the device reports none. */
    public int gearVal = -1;

    /** The battery is charging. */
    public boolean batteryState;

    /** When the state was read, in milliseconds. */
    public long time;

    public BLDeviceBatterInfo() {
    }

    public BLDeviceBatterInfo(boolean isWifiType, int gearVal, boolean batteryState, long time) {
        this.isWifiType = isWifiType;
        this.gearVal = gearVal;
        this.batteryState = batteryState;
        this.time = time;
    }
}
