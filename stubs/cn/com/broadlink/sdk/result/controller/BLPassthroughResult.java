/* Stand-in for the vendor SDK's BLPassthroughResult (not served by any registry), for this JVM build:
 * the raw bytes a device answered to a passthrough. */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLPassthroughResult extends BLBaseResult {

    private byte[] data;

    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
}
