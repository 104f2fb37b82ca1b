/*
 * Routes the user from a chosen product to the screen that configures it. toConfigActivity stores
 * the product, room and listener in fields, then picks a path by product id and profile category.
 * Some products go straight to a camera, lock or cloud-IR screen; the rest go to the product-add
 * model, which calls back one of the ProductAddListener methods here. Each callback closes the
 * listener's progress dialog, packs the stored room and product into an Intent and starts the next
 * activity, and some also finish the current one. toConfigEzvizDev is a separate entry that checks
 * a camera serial from a QR string before opening its config screen.
 */
package cn.com.broadlink.econtrol.plus.activity.product.service;

import android.app.Activity;
import android.content.Intent;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceConfigDevListActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.camera.EZUtils;
import cn.com.broadlink.econtrol.plus.activity.camera.EzvizDevConfigActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddDeviceSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddTCSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureBXLockActivity;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureDeviceActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMAcTvBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmSelfDefineTipActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmTcProductListActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.ThirdDevConstants;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.data.ThirdDevCheckResult;
import cn.com.broadlink.econtrol.plus.mvp.data.ThirdDevMapInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.ProductAddModel;
import cn.com.broadlink.econtrol.plus.mvp.model.ThirdDevValidityCheckModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ProductAddPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ThirdDevValidityCheckPrensenter;
import cn.com.broadlink.econtrol.plus.mvp.view.ProductAddListener;
import cn.com.broadlink.econtrol.plus.mvp.view.ThirdDevValidityCheckListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConfigHelper implements ProductAddListener {
    /**
     * Context for every Intent, dialog and toast; several routes finish this activity after
     * starting the next one.
     */
    private Activity             mActivity;
    /**
     * Set by toConfigActivity or toConfigEzvizDev and read by every callback, so an entry method
     * must run before any callback fires.
     */
    private ProductInfoResult.ProductDninfo      mProductinfo;
    private BLRoomInfo                mRoomInfo;
    private ProductAddModel      mProductAddModel;
    /**
     * Optional; supplies the gateway list and the progress dialog. When null, getProgressDialog
     * returns null and dissmissDialog does nothing.
     */
    private ConfigProductListener mConfigProductListener;
    private ThirdDevValidityCheckModel mThirdDevValidityCheckModel;

    /**
     * Fields start null here, so each new helper takes the model from
     * ProductAddPresenter.getInstance and builds its own validity checker.
     */
    private ConfigHelper(Activity activity) {
        mActivity = activity;
        if (mProductAddModel == null) {
            mProductAddModel = ProductAddPresenter.getInstance(((EControlApplication) activity.getApplicationContext()));
        }
        if(mThirdDevValidityCheckModel == null){
            mThirdDevValidityCheckModel = new ThirdDevValidityCheckPrensenter(activity.getApplicationContext());
        }
    }

    /**
     * Returns a new helper on every call, so state stored by one call is never seen by another
     * helper.
     */
    public static ConfigHelper getInstance(Activity activity) {
        return new ConfigHelper(activity);
    }

    /**
     * Does nothing when productinfo is null. getPid() is compared with equals on its result, so a
     * product with a null pid throws. The three fixed pids are checked first; only other products
     * reach the category test.
     */
    public void toConfigActivity(ProductInfoResult.ProductDninfo productinfo, BLRoomInfo roomInfo,
                                 ConfigProductListener configProductListener) {
        List<BLDeviceInfo> mGetwayDevice = null;
        mProductinfo = productinfo;
        mRoomInfo = roomInfo;
        mConfigProductListener = configProductListener;
        if (mConfigProductListener != null) {
            // May stay null; it is passed on unchanged, and toConfigTc treats null as "use the
            // application's RF list".
            mGetwayDevice = mConfigProductListener.getGetwayDevice();
        }
        if (mProductinfo != null) {
            if (mProductinfo.getPid().equals("00000000000000000000000001a50000")) {
                toLockCamera();
            } else if (mProductinfo.getPid().equals("0000000000000000000000008d270000") || mProductinfo.getPid().equals("00000000000000000000000045500000")) {
                toCamera();
            } else {
                // The non-null profile check comes first, so toConfigRMCloudIrDevice can read
                // profileDetailInfo() without checking it again.
                if (mProductinfo.profileDetailInfo() !=null && BLDevSrvConstans.isRMColudIRCodeDeviceCategory(mProductinfo.profileDetailInfo())) {
                    toConfigRMCloudIrDevice(productinfo, mGetwayDevice);
                } else {
                    // The model answers later through one of the ProductAddListener callbacks
                    // below, using the fields set above.
                    mProductAddModel.configProduct(mActivity, mProductinfo.getPid(), this, mGetwayDevice);
                }
            }
        }
    }

    @Override
    public BLProgressDialog getProgressDialog() {
        // Each call asks the listener again rather than caching the dialog.
        return mConfigProductListener != null ? mConfigProductListener.getProgressDialog() : null;
    }

    /**
     * With at least one gateway, only the first is used and the profile category picks the target.
     * For example, category "40" opens the brand list with type 10. With a null or empty list, the
     * user goes to AddDeviceSelectActivity with the room and product instead.
     */
    private void toConfigRMCloudIrDevice(ProductInfoResult.ProductDninfo product, List<BLDeviceInfo> mGetwayDevice) {
        dissmissDialog();

        if (mGetwayDevice != null && !mGetwayDevice.isEmpty()) {

            BLDeviceInfo rmInfo = mGetwayDevice.get(0);

            String category = BLDevSrvConstans.getDevCategory(mProductinfo.profileDetailInfo().getSrvs());
            String iconPath = BLCommonUtils.dnaKitIconUrl(product.getShortcuticon());

            Intent mIntent = new Intent();
            mIntent.putExtra("INTENT_DEVICE", rmInfo);
            mIntent.putExtra("INTENT_ROOM", mRoomInfo);
            mIntent.putExtra("INTENT_NAME", product.getName());
            mIntent.putExtra("INTENT_IMAGE_PATH", iconPath);

            // The categories are compared as strings; an unknown category returns at the final
            // else without starting anything, although the dialog is already dismissed.
            if (category.equals("53")) {
                mIntent.putExtra("INTENT_TYPE", 24);
                mIntent.setClass(mActivity, RMAcTvBrandListActivity.class);
            } else if (category.equals("52")) {
                mIntent.putExtra("INTENT_TYPE", 25);
                mIntent.setClass(mActivity, RMAcTvBrandListActivity.class);
            } else if (category.equals("40")) {
                mIntent.putExtra("INTENT_TYPE", 10);
                mIntent.setClass(mActivity, RMAcTvBrandListActivity.class);
            } else if (category.equals("304")) {
                // The device and name extras are written again with the same values; this branch
                // adds INTENT_ICON and sends the user to the self-define tip screen.
                mIntent.putExtra("INTENT_DEVICE", rmInfo);
                mIntent.putExtra("INTENT_NAME", product.getName());
                mIntent.putExtra("INTENT_ICON", iconPath);
                mIntent.putExtra("INTENT_TYPE", 20);
                mIntent.setClass(mActivity, RmSelfDefineTipActivity.class);
            } else if (BLDevSrvConstans.isCustomCommonCategory(category)) {
                // Replaces the product icon put above with the category's icon, and derives the
                // type from the pid instead of a fixed number.
                mIntent.putExtra("INTENT_IMAGE_PATH", BLDevSrvConstans.getIconPathByCategoryId(category));
                mIntent.putExtra("INTENT_TYPE", BLCommonUtils.rmPid2ModuleType(product.getPid()));
                mIntent.setClass(mActivity, RMAcTvBrandListActivity.class);
            } else {
                return;
            }
            mActivity.startActivity(mIntent);

        } else {
            Intent mIntent = new Intent();
            mIntent.putExtra("INTENT_ROOM", mRoomInfo);
            mIntent.putExtra("INTENT_OBJECT", this.mProductinfo);
            mIntent.setClass(mActivity, AddDeviceSelectActivity.class);
            mActivity.startActivity(mIntent);
        }
    }

    /**
     * Opens AddRmSubModuleActivity with exactly the device, name, icon and type passed in.
     */
    private void createCustomAcModule(BLDeviceInfo deviceInfo, String name, String icon, int type) {
        Intent mIntent = new Intent();
        mIntent.putExtra("INTENT_DEVICE", deviceInfo);
        mIntent.putExtra("INTENT_NAME", name);
        mIntent.putExtra("INTENT_ICON", icon);
        mIntent.putExtra("INTENT_TYPE", type);
        mIntent.setClass(mActivity, AddRmSubModuleActivity.class);
        mActivity.startActivity(mIntent);
    }

    /**
     * The QR string must split into exactly three parts: serial, verify code and device type, in
     * that order. Anything else only shows a toast. The family id is read from the static
     * HomePageActivity.mBlFamilyInfo, which must already be set.
     */
    public void toConfigEzvizDev(final ProductInfoResult.ProductDninfo productInfo, final BLRoomInfo roomInfo, String cameraQrContent){
        mProductinfo = productInfo;
        mRoomInfo = roomInfo;
        String[] infos = EZUtils.cameraQrToSn(cameraQrContent);
        if(infos == null || infos.length != 3){
            BLCommonUtils.toastShow(mActivity, R.string.serial_number_error);
            return;
        }
        final String finalMSerialNo = infos[0];
        final String finalMSerialVerifyCode = infos[1];
        final String finalMDeviceType = infos[2];
        mThirdDevValidityCheckModel.checkDev(HomePageActivity.mBlFamilyInfo.getFamilyId(), "hikvision_ys",
               finalMSerialNo,
                new ThirdDevValidityCheckListener() {
                    // Kept in the anonymous listener so onPostExecute can dismiss the dialog shown
                    // in onPreExecute; it assumes onPreExecute ran first.
                    BLProgressDialog progressDialog;
                    @Override
                    public void onPreExecute() {
                        progressDialog =  BLProgressDialog.createDialog(mActivity,R.string.str_dev_validity_check);
                        progressDialog.show();
                    }

                    @Override
                    public void onPostExecute(ThirdDevCheckResult thirdDevCheckResult) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        // The dialog is dismissed before this check, so it closes even when the
                        // activity is finishing; the toast or navigation is then skipped.
                        if(mActivity.isFinishing()) return;
                        // A null result or a non-zero error ends the flow with no message.
                        if(thirdDevCheckResult != null && thirdDevCheckResult.getError() == 0){
                            // Looks up the entry for this serial in the returned product list.
                            // Only a found entry whose status is not UNABLE continues, and its mac
                            // becomes INTENT_ID.
                            ThirdDevMapInfo serialidMapInfo = mThirdDevValidityCheckModel.getSerialidMapInfo(finalMSerialNo, thirdDevCheckResult.getProductlist());
                            if(serialidMapInfo !=null && serialidMapInfo.getCheckstatus() != ThirdDevConstants.Validity.UNABLE){
                                Intent mIntent = new Intent();
                                mIntent.putExtra("INTENT_ROOM", roomInfo);
                                mIntent.putExtra("INTENT_OBJECT", mProductinfo);
                                mIntent.putExtra("INTENT_ID", serialidMapInfo.getMac());
                                mIntent.putExtra("com.videogo.EXTRA_DEVICE_ID", finalMSerialNo);
                                mIntent.putExtra("com.videogo.EXTRA_DEVICE_CODE", finalMSerialVerifyCode);
                                mIntent.putExtra("com.videogo.EXTRA_DEVICE_TYPE", finalMDeviceType);
                                mIntent.setClass(mActivity, EzvizDevConfigActivity.class);
                                mActivity.startActivity(mIntent);
                                mActivity.finish();
                            }else{
                                BLCommonUtils.toastShow(mActivity, R.string.str_dev_unvalidity);
                            }
                        }
                    }
                });
    }



    /**
     * Skipped while the activity is finishing; otherwise the listener's dialog, if any, is
     * dismissed.
     */
    private void dissmissDialog() {
        if (!mActivity.isFinishing() && getProgressDialog() != null) {
            getProgressDialog().dismiss();
        }
    }

    /**
     * Sends INTENT_ACTION 1 to ConfigStepActivity, unlike toConfigWiFiDev, and finishes the
     * current screen.
     */
    private void toCamera() {
        dissmissDialog();
        Intent mIntent = new Intent();
        mIntent.putExtra("INTENT_ROOM", mRoomInfo);
        mIntent.putExtra("INTENT_OBJECT", mProductinfo);
        mIntent.putExtra("INTENT_ACTION", 1);
        mIntent.setClass(mActivity, ConfigStepActivity.class);
        mActivity.startActivity(mIntent);
        mActivity.finish();
    }

    /**
     * Passes only the product, with no room, to the lock capture screen, then finishes.
     */
    private void toLockCamera() {
        dissmissDialog();
        Intent mIntent = new Intent();
        mIntent.putExtra("INTENT_OBJECT", mProductinfo);
        mIntent.setClass(mActivity, CaptureBXLockActivity.class);
        mActivity.startActivity(mIntent);
        mActivity.finish();
    }

    @Override
    public void toConfigTc(List<BLDeviceInfo> mGetwayDevice) {
        dissmissDialog();
        Intent mIntent = new Intent();
        mIntent.putExtra("INTENT_ROOM", mRoomInfo);
        mIntent.putExtra("INTENT_OBJECT", mProductinfo);
        List<BLDeviceInfo> dnakitGatewayList = mGetwayDevice == null ? ((EControlApplication) mActivity.getApplicationContext())
                .mBLDeviceManager.rmRFDevList() : mGetwayDevice;

        if (dnakitGatewayList.size() == 1) {// 只有一个绑定的设备，则直接进入
            mIntent.putExtra("INTENT_DEVICE", dnakitGatewayList.get(0));
            mIntent.setClass(mActivity, RmTcProductListActivity.class);
            mActivity.startActivity(mIntent);
        } else { // 多个绑定设备，则选择之前配置的设备
            mIntent.putExtra("INTENT_ARRAY", (Serializable) dnakitGatewayList);
            mIntent.setClass(mActivity, AddTCSelectActivity.class);
            mActivity.startActivity(mIntent);
        }
    }

    @Override
    public void toConfigVirtualDev() {
        dissmissDialog();
        Intent mIntent = new Intent();
        mIntent.putExtra("INTENT_MODEL", mProductinfo);
        mIntent.setClass(mActivity, AddModuleCommActivity.class);
        mActivity.startActivity(mIntent);
        mActivity.finish();
    }

    @Override
    public void toConfigLocalVirtualDev(ArrayList<BLDNADevice> devices) {
        dissmissDialog();
        if (devices == null || devices.size() == 0) {
            BLCommonUtils.toastShow(mActivity, R.string.str_devices_no_device);
            return;
        } else if (devices.size() == 1) { // 只有一个绑定的设备，则直接进入

            Intent mIntent = new Intent();
            mIntent.putExtra("INTENT_DEVICE", devices.get(0));
            mIntent.putExtra("INTENT_MODEL", mProductinfo);
            mIntent.setClass(mActivity, AddModuleCommActivity.class);
            mActivity.startActivity(mIntent);
            mActivity.finish();

        } else { // 多个绑定设备，则选择之前配置的设备

            Intent mIntent = new Intent();
            mIntent.setClass(mActivity, DeviceConfigDevListActivity.class);
            mIntent.putExtra("INTENT_ARRAY", devices);
            mIntent.putExtra("INTENT_ROOM", mRoomInfo);
            mIntent.putExtra("INTENT_OBJECT", mProductinfo);
            mActivity.startActivity(mIntent);
            mActivity.finish();
        }
    }

    @Override
    public void toConfigWiFiDev() {
        dissmissDialog();
        Intent mIntent = new Intent();
        mIntent.putExtra("INTENT_ROOM", mRoomInfo);
        mIntent.putExtra("INTENT_OBJECT", mProductinfo);
        mIntent.setClass(mActivity, ConfigStepActivity.class);
        mActivity.startActivity(mIntent);
    }

    @Override
    public void toConfigSubDevByScan2Add(List<BLDeviceInfo> mDevice) {
        dissmissDialog();
        Intent mIntent = new Intent();
        mIntent.putExtra("INTENT_ROOM", mRoomInfo);
        mIntent.putExtra("INTENT_OBJECT", mProductinfo);
        mIntent.putExtra("INTENT_ARRAY", (Serializable) mDevice);
        mIntent.setClass(mActivity, ConfigStepActivity.class);
        mActivity.startActivity(mIntent);
    }

    @Override
    public void toConfigSubDevIsVT(BLDNADevice device,List<BLDeviceInfo> mDevice) {
        dissmissDialog();
        Intent mIntent = new Intent();
        mIntent.putExtra("INTENT_ROOM", mRoomInfo);
        mIntent.putExtra("INTENT_OBJECT", mProductinfo);
        mIntent.putExtra("INTENT_ARRAY", (Serializable) mDevice);
        mIntent.setClass(mActivity, AddDeviceSelectActivity.class);
        mActivity.startActivity(mIntent);
    }

    @Override
    public void toConfigSubDevByQrCode(List<BLDeviceInfo> device) {
        dissmissDialog();
        Intent mIntent = new Intent();
        mIntent.putExtra("INTENT_OBJECT", mProductinfo);
        mIntent.putExtra("INTENT_ARRAY", (Serializable) device);
        mIntent.setClass(mActivity, CaptureDeviceActivity.class);
        mActivity.startActivity(mIntent);
    }

}
