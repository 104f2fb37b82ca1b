package cn.com.broadlink.econtrol.plus.common.app;

import android.app.Activity;
import android.content.Intent;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureCommActivity;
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
     * Starts adding a device to the current family (scanning the device's code); a user who is
     * not the family's administrator is told that only the administrator may.
     */
    public void try2AddDev() {
        if (!isFamilyAdmin()) {
            BLAlert.showDilog(mActivity, null, mActivity.getString(R.string.managers_no_perm_to_add_dev),
                    mActivity.getString(R.string.str_common_sure), null, null);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_NAME", R.string.str_devices_add);
        intent.setClass(mActivity, CaptureCommActivity.class);
        mActivity.startActivity(intent);
    }
}
