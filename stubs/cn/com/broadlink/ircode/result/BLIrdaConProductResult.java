/* Stand-in for the vendor SDK's BLIrdaConProductResult (not served by any registry), for this JVM
 * build: what an air-conditioner code library offers. */
package cn.com.broadlink.ircode.result;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;

public class BLIrdaConProductResult extends BLBaseResult {

    private BLIrdaConProduct irdaInfo;

    public BLIrdaConProduct getIrdaInfo() { return irdaInfo; }
    public void setIrdaInfo(BLIrdaConProduct irdaInfo) { this.irdaInfo = irdaInfo; }
}
