/* Stand-in for the vendor SDK's BLDownLoadIRCodeResult (not served by any registry), for this
 * JVM build: where an IR code library file is. */
package cn.com.broadlink.ircode.result;

import cn.com.broadlink.base.BLBaseResult;

public class BLDownLoadIRCodeResult extends BLBaseResult {

    private String savePath;

    public String getSavePath() { return savePath; }
    public void setSavePath(String savePath) { this.savePath = savePath; }
}
