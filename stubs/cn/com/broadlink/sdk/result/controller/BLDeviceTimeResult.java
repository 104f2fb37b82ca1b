/* Stand-in for the vendor SDK's device time result (not served by any registry), for this JVM build:
 * the clock of a device, in milliseconds since the epoch. */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLDeviceTimeResult extends BLBaseResult {

    private long time;

    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
}
