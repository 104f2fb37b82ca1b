/* Stand-in for the vendor SDK's BLStdControlResult (not served by any registry), for this JVM build:
 * the parameters and values a control call returned. */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.base.BLBaseResult;

public class BLStdControlResult extends BLBaseResult {

    private BLStdData data;

    public BLStdData getData() { return data; }
    public void setData(BLStdData data) { this.data = data; }
}
