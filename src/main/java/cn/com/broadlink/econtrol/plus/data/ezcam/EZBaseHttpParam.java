/*
 * Request parameter bag whose public fields are filled by its constructors. The family id comes
 * from HomePageActivity's static family info, and the token comes from the app settings; the
 * four-argument form also reads the account id from settings.
 */
package cn.com.broadlink.econtrol.plus.data.ezcam;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;

public class EZBaseHttpParam {
    public String deviceserial;

    public String validatecode;

    public String familyid;

    public String pid;

    public String accountid;

    public String appkey;

    public String accesstoken;

    /**
     * Family id stays null when no family is loaded. The token is read once at construction, so a
     * later change in settings does not reach an existing object.
     */
    public EZBaseHttpParam() {
        if (HomePageActivity.mBlFamilyInfo != null) {
            familyid = HomePageActivity.mBlFamilyInfo.getFamilyId();
        }
        accesstoken = AppContents.getSettingInfo().hikToken();
    }

    /**
     * Sets only the token; family id and every other field stay null.
     */
    public EZBaseHttpParam(String accesstoken) {
        this.accesstoken = accesstoken;
    }

    public EZBaseHttpParam(String deviceserial, String validatecode) {
        this.deviceserial = deviceserial;
        this.validatecode = validatecode;
        if (HomePageActivity.mBlFamilyInfo != null) {
            familyid = HomePageActivity.mBlFamilyInfo.getFamilyId();
        }
        accesstoken = AppContents.getSettingInfo().hikToken();
    }

    public EZBaseHttpParam(String deviceserial, String validatecode, String appkey, String pid) {
        this.deviceserial = deviceserial;
        this.validatecode = validatecode;
        this.appkey = appkey;
        this.pid = pid;
        if (HomePageActivity.mBlFamilyInfo != null) {
            familyid = HomePageActivity.mBlFamilyInfo.getFamilyId();
        }
        accesstoken = AppContents.getSettingInfo().hikToken();
        accountid = AppContents.getSettingInfo().hikAccountId();
    }
}
