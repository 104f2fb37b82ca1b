/* Stand-in for the vendor SDK's BLDeviceScanListener (not served by any registry), for this JVM
 * build: told of each device the probe finds (isScanFromLan true: found on the local network). */
package cn.com.broadlink.sdk.interfaces.controller;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;

public interface BLDeviceScanListener {

    void onDeviceUpdate(BLDNADevice device, boolean isScanFromLan);
}
