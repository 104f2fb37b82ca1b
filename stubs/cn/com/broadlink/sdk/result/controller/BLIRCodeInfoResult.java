/* Stand-in for the vendor SDK's BLIRCodeInfoResult (not served by any registry), for this JVM build:
 * the description text read from an IR code library file. */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLIRCodeInfoResult extends BLBaseResult {

    private String infomation;

    public String getInfomation() { return infomation; }
    public void setInfomation(String infomation) { this.infomation = infomation; }
}
