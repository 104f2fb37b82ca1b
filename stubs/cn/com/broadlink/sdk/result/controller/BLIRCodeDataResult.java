/* Stand-in for the vendor SDK's BLIRCodeDataResult (not served by any registry), for this JVM build:
 * an IR code (hex) built from a code library and an air-conditioner state. */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLIRCodeDataResult extends BLBaseResult {

    private String ircode;

    public String getIrcode() { return ircode; }
    public void setIrcode(String ircode) { this.ircode = ircode; }
}
