/* Stand-in for the vendor SDK's BLDeviceConfigResult (not served by any registry), for this JVM
 * build: the device that answered a Wi-Fi configuration (its did, MAC and product id). */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLDeviceConfigResult extends BLBaseResult {

    private String did;
    private String mac;
    private String pid;

    public String getDid() { return did; }
    public void setDid(String did) { this.did = did; }
    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }
    public String getPid() { return pid; }
    public void setPid(String pid) { this.pid = pid; }
}
