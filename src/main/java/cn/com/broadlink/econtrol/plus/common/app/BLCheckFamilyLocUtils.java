package cn.com.broadlink.econtrol.plus.common.app;

import android.app.Activity;
import android.content.Intent;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.view.BLAlert;

/**
 * Checks on the current family (the one the home page shows) before a change to it.
 */
public class BLCheckFamilyLocUtils {
    private final Activity mActivity;

    private BLCheckFamilyLocUtils(Activity activity) {
        mActivity = activity;
    }

    public static BLCheckFamilyLocUtils getInstance(Activity activity) {
        return new BLCheckFamilyLocUtils(activity);
    }

    /** Whether the signed-in user administers the current family. */
    public boolean isFamilyAdmin() {
        return AppContents.getUserInfo().isFamilyAdmin(HomePageActivity.mBlFamilyInfo);
    }

    /**
     * Starts adding a device to the current family: the product cloud's page of products, whose
     * entries hand the chosen product to the bridge (openProductAddPage); a user who is not the
     * family's administrator is told that only the administrator may.
     */
    public void try2AddDev() {
        if (!isFamilyAdmin()) {
            BLAlert.showDilog(mActivity, null, mActivity.getString(R.string.managers_no_perm_to_add_dev),
                    mActivity.getString(R.string.str_common_sure), null, null);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_TITLE", mActivity.getString(R.string.str_devices_add));
        intent.putExtra("INTENT_URL", BLApiUrls.PRODUCT_LIST_PAGE);
        intent.setClass(mActivity, BaseCordovaActivity.class);
        mActivity.startActivity(intent);
    }
}
