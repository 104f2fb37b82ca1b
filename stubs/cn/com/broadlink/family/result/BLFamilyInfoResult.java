/* Stand-in for the vendor SDK's BLFamilyInfoResult (not served by any registry), for this JVM
 * build: the family as the family service now stores it. */
package cn.com.broadlink.family.result;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.family.params.BLFamilyInfo;

public class BLFamilyInfoResult extends BLBaseResult {

    private BLFamilyInfo familyInfo;

    public BLFamilyInfo getFamilyInfo() { return familyInfo; }
    public void setFamilyInfo(BLFamilyInfo familyInfo) { this.familyInfo = familyInfo; }
}
