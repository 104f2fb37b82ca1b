/* Stand-in for the vendor SDK's BLFirmwareVersionResult (not served by any registry), for this JVM build:
 * the firmware version a device reports. */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLFirmwareVersionResult extends BLBaseResult {

    private String version;

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
}
