/*
 * Builds a module record from the given name, icon, room and extend. Then, in one AsyncTask, it
 * fetches a timestamp and key, sends the module and its device to the server encrypted and signed,
 * and on success stores the module locally. Instances come only from getInstance, optionally
 * narrowed with subModule before saveCommonModule is called; mModuleType is the only state carried
 * between those calls. The family used throughout is the static one held by HomePageActivity. A
 * missing timestamp or a failed post leaves nothing stored and only shows a save-failed toast.
 */
package cn.com.broadlink.econtrol.plus.activity.product.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.sql.SQLException;
import java.util.List;

/**
 * Creates the module of a new device in the family shown on the home page, through the app server's
 * module add, keeps the device and the module locally and then either returns to the home page or
 * hands the module back to the screen that asked (INTENT_MODULE with RESULT_OK, the lock's path).
 */
public class AddModuleHelper {
    /**
     * Fixed per helper. mDevice may be null, and then no device is referenced, sent or inserted.
     */
    private final BaseActivity                    mActivity;
    private final ProductInfoResult.ProductDninfo mProductinfo;
    private final BLDNADevice                     mDevice;
    /**
     * -1 means an ordinary device module of type T_DEVICE. Any value of zero or more, set by
     * subModule, is used as the module type and switches the after-save step to the sub-device
     * report.
     */
    private int                                   mModuleType = -1;

    /**
     * Private, so instances are made only through getInstance.
     */
    private AddModuleHelper(BaseActivity activity, ProductInfoResult.ProductDninfo productinfo, BLDNADevice device) {
        mActivity = activity;
        mProductinfo = productinfo;
        mDevice = device;
    }

    /** The room list and its adapter are the caller's; the new module goes into the room id given. */
    public static AddModuleHelper getInstance(BaseActivity activity, ProductInfoResult.ProductDninfo productinfo,
                                              BLDNADevice device, List<BLRoomInfo> roomList, BaseAdapter roomAdapter) {
        return new AddModuleHelper(activity, productinfo, device);
    }

    /**
     * A module of this type under a device the family already holds (an RM's appliance, with no
     * product): the device stays as it is, and the add is reported as the RM's sub-device.
     */
    public AddModuleHelper subModule(int type) {
        // Returns this so the call can be chained before saveCommonModule.
        mModuleType = type;
        return this;
    }

    /**
     * Defaults to returning to the home page after saving.
     */
    public void saveCommonModule(String name, String icon, String roomId, String extend) {
        saveCommonModule(true, name, icon, roomId, extend);
    }

    /** toHomePage false: the module goes back to the caller as INTENT_MODULE instead. */
    @SuppressLint("StaticFieldLeak")
    public void saveCommonModule(final boolean toHomePage, final String name, final String icon, final String roomId,
                                 final String extend) {
        // Read once and shared by the background and result steps, so both work on the same family
        // object.
        final BLFamilyInfo familyInfo = HomePageActivity.mBlFamilyInfo;
        final BLModuleInfo module = new BLModuleInfo();
        module.setFamilyId(familyInfo.getFamilyId());
        module.setRoomId(roomId);
        module.setName(name);
        module.setIconPath(icon);
        module.setExtend(extend);
        // The type falls back to T_DEVICE while mModuleType is still -1. The same type and the
        // followDev value of 1 are copied into the request below.
        module.setType(mModuleType >= 0 ? mModuleType : BLModuleType.T_DEVICE);
        module.setFollowDev(1);
        if (mDevice != null) {
            module.setDid(mDevice.getDid());
        }

        new AsyncTask<Void, Void, FamilyEditResult>() {
            private BLProgressDialog mProgressDialog;
            private String           mModuleId;

            @Override
            protected void onPreExecute() {
                // Shown on the calling activity before the background work and dismissed first
                // thing in onPostExecute, whatever the outcome.
                mProgressDialog = BLProgressDialog.createDialog(mActivity, R.string.str_common_saving);
                mProgressDialog.show();
            }

            @Override
            protected FamilyEditResult doInBackground(Void... params) {
                // The server's timestamp and key are needed for both the encryption and the
                // signature; without a valid one, null is returned and onPostExecute reports a
                // save failure.
                RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(mActivity);
                if (timestamp == null || timestamp.getError() != 0) {
                    return null;
                }
                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setFamilyid(module.getFamilyId());
                moduleInfo.setRoomid(roomId);
                moduleInfo.setName(name);
                moduleInfo.setIcon(icon);
                moduleInfo.setExtend(extend);
                moduleInfo.setModuletype(module.getType());
                moduleInfo.setFollowdev(module.getFollowDev());
                if (mDevice != null) {
                    ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
                    content.setDid(mDevice.getDid());
                    // The device is referenced by did in the module's device list and is also sent
                    // in full in deviceinfo below.
                    moduleInfo.getModuledev().add(content);
                }
                CreateModuleParam param = new CreateModuleParam();
                if (mDevice != null) {
                    BLDeviceInfo device = new BLDeviceInfo();
                    device.setDid(mDevice.getDid());
                    device.setPdid(mDevice.getpDid());
                    device.setPid(mDevice.getPid());
                    device.setMac(mDevice.getMac());
                    device.setDeviceType(mDevice.getType());
                    device.setKey(mDevice.getKey());
                    device.setPassword(mDevice.getPassword());
                    // Copies the SDK device's fields into the entity form the request carries; the
                    // SDK id goes into terminalId.
                    device.setTerminalId(mDevice.getId());
                    device.setExtend(mDevice.getExtend());
                    param.getDeviceinfo().add(device);
                }
                param.setUserid(AppContents.getUserInfo().getUserId());
                // Sends the family version held locally; onPostExecute stores the version from the
                // server's reply.
                param.setVersion(familyInfo.getVersion());
                param.setModuleinfo(moduleInfo);
                String json = new Gson().toJson(param);
                // The JSON body is AES-encrypted with the timestamp's key. The header signature is
                // an MD5 over the same JSON, a fixed salt string, the timestamp and the user id,
                // so body and signature must be built from one JSON string.
                byte[] body = BLEncryptUtils.aesNoPadding(timestamp.getKey(), json);
                UserHeadParam head = new UserHeadParam(timestamp.getTimestamp(), BLEncryptUtils.MD5String(json
                        + "FAMILY_SIGN_SALT_PLACEHOLDER" + timestamp.getTimestamp() + AppContents.getUserInfo().getUserId()));
                head.setLoginsession(AppContents.getUserInfo().getSession());
                head.setUserid(AppContents.getUserInfo().getUserId());
                head.setFamilyid(familyInfo.getFamilyId());
                FamilyEditResult result = new FamilyHttpPostAccesser(mActivity).execute(BLApiUrls.Family.ADD_MODULE(),
                        familyInfo.getFamilyId(), head, body, FamilyEditResult.class);
                // The module id is kept only on success; on failure it stays null and is never
                // used.
                if (result != null && result.getError() == 0) {
                    mModuleId = result.getModuleid();
                }
                return result;
            }

            @Override
            protected void onPostExecute(FamilyEditResult result) {
                mProgressDialog.dismiss();
                if (result == null || result.getError() != 0) {
                    BLCommonUtils.toastShow(mActivity, R.string.str_common_save_fail);
                    return;
                }
                EControlApplication application = (EControlApplication) mActivity.getApplication();
                familyInfo.setVersion(result.getVersion());
                // The version from the reply replaces the one that was sent, both in memory and in
                // the local database, so later requests from this family object send it.
                application.mBLFamilyManager.updateFamilyInfo(mActivity.getHelper(), familyInfo);
                module.setModuleId(mModuleId);
                try {
                    // createOrUpdate uses the server's module id; a database error is only logged,
                    // and the flow carries on as if the module were saved.
                    new BLModuleInfoDao(mActivity.getHelper()).createOrUpdate(module);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Sub-modules are reported with their relation parsed from extend, and the device
                // is not inserted. Otherwise a present device is added to the device manager under
                // the chosen room and family.
                if (mModuleType >= 0) {
                    BLAppDataUploadUtils.RMDevice.onSubDevAdd(mDevice.getPid(), mDevice.getDid(), JSON.parseObject(extend, ModuleRelationInfo.class));
                } else if (mDevice != null) {
                    application.mBLDeviceManager.insterDevice(mDevice, roomId, familyInfo.getFamilyId());
                }
                if (toHomePage) {
                    // The home page is opened only after the family data reloads successfully,
                    // with CLEAR_TOP so the screens above it close.
                    FamilyDataUpdateSingleTask task = new FamilyDataUpdateSingleTask(mActivity, application.mBLFamilyManager);
                    task.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                        @Override
                        public void success() {
                            Intent intent = new Intent(mActivity, HomePageActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mActivity.startActivity(intent);
                            mActivity.finish();
                        }
                    });
                    task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, familyInfo.getFamilyId());
                } else {
                    // Sets BLSettings.MEED_REFRESH_ROOM, because this path skips the family reload
                    // done above, then returns the module to the caller.
                    BLSettings.MEED_REFRESH_ROOM = true;
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_MODULE", module);
                    mActivity.setResult(BaseActivity.RESULT_OK, intent);
                    mActivity.finish();
                }
            }
        }.execute();
    }
}
