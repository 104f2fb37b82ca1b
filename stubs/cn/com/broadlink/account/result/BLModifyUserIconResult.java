/* Stand-in for the vendor SDK's BLModifyUserIconResult (not served by any registry), for this JVM
 * build: the icon path now stored for the account. */
package cn.com.broadlink.account.result;

import cn.com.broadlink.base.BLBaseResult;

public class BLModifyUserIconResult extends BLBaseResult {

    private String icon;

    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
}
