package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.LockControlActivity;
import cn.com.broadlink.econtrol.plus.activity.camera.CameraLandscapeActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.data.BLPidConstants;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.view.BLSceneExecutAlert;

import java.sql.SQLException;
import java.util.List;

/**
 * What a tap on a module of the home page does: a scene runs; a camera's module opens its live
 * view, a lock's its lock screen; another device module opens its device's control page.
 */
public class BLModuleDevPresenter {

    /** Module type of a scene. */
    private static final int TYPE_SCENE = 5;

    /** The device control page; named by class name because it is not built yet in every build. */
    private static final String DEVICE_PAGE_ACTIVITY = "cn.com.broadlink.econtrol.plus.activity.DeviceH5Activity";

    private final Context mContext;
    private final DatabaseHelper mHelper;

    public BLModuleDevPresenter(Context context, DatabaseHelper helper) {
        mContext = context;
        mHelper = helper;
    }

    /**
     * Opens the module tapped in view.
     *
     * @param roomInfo the room shown, passed on to the device page (may be null)
     * @param state    the module's last polled status (may be null); opening does not need it
     */
    public void clickModule(View view, BLModuleInfo moduleInfo, BLRoomInfo roomInfo, BLModuleStatusInfo state) {
        if (moduleInfo.getType() == TYPE_SCENE) {
            runScene(moduleInfo);
            return;
        }
        String deviceId = TextUtils.isEmpty(moduleInfo.getSubDevId()) ? moduleInfo.getDid() : moduleInfo.getSubDevId();
        EControlApplication application = (EControlApplication) mContext.getApplicationContext();
        BLDeviceInfo deviceInfo = null;
        if (!TextUtils.isEmpty(deviceId) && application.mBLDeviceManager != null) {
            deviceInfo = application.mBLDeviceManager.queryDeivceFromCache(deviceId);
        }
        if (deviceInfo == null) {
            BLCommonUtils.toastShow(mContext, R.string.data_error);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", deviceInfo);
        if (BLPidConstants.isCamera(deviceInfo.getPid()) || BLPidConstants.PID_LOCK_CAMERA.equals(deviceInfo.getPid())) {
            intent.setClass(mContext, BLPidConstants.isCamera(deviceInfo.getPid()) ? CameraLandscapeActivity.class : LockControlActivity.class);
            mContext.startActivity(intent);
            return;
        }
        intent.putExtra("INTENT_MODEL", moduleInfo);
        intent.putExtra("INTENT_ROOM", roomInfo);
        intent.setClassName(mContext, DEVICE_PAGE_ACTIVITY);
        mContext.startActivity(intent);
    }

    private void runScene(BLModuleInfo moduleInfo) {
        try {
            List<BLModuleDevInfo> commands = new BLModuleDevTableDao(mHelper).queryBuilder()
                    .orderBy("orderIndex", true).where().eq("moduleId", moduleInfo.getModuleId()).query();
            if (!commands.isEmpty()) {
                new BLSceneExecutAlert().executeScene(mContext, moduleInfo.getName(), commands, false);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
