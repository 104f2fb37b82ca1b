/* Stand-in for the vendor SDK's BLIrdaConDataResult (not served by any registry), for this JVM
 * build: an IR code (hex) built from a code library and an air-conditioner state. */
package cn.com.broadlink.ircode.result;

import cn.com.broadlink.base.BLBaseResult;

public class BLIrdaConDataResult extends BLBaseResult {

    private String ircode;

    public String getIrcode() { return ircode; }
    public void setIrcode(String ircode) { this.ircode = ircode; }
}
