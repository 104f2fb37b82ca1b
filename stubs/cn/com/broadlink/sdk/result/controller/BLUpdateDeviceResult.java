/* Stand-in for the vendor SDK's BLUpdateDeviceResult (not served by any registry), for this JVM build:
 * a device's name and lock flag after an update. */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLUpdateDeviceResult extends BLBaseResult {

    private String did;
    private String name;
    private boolean lock;

    public String getDid() { return did; }
    public void setDid(String did) { this.did = did; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isLock() { return lock; }
    public void setLock(boolean lock) { this.lock = lock; }
}
