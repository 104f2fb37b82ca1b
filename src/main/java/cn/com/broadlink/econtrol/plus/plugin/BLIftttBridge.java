/*
 * Cordova plugin that takes the saveSceneCmds call from a device page, works out which device and
 * module the commands belong to, and hands them to DevCmdsTransferStationActivity before closing
 * the page. execute stores the hosting DeviceH5Activity, whose current device, module and class
 * name fill in what the call leaves out.
 */
package cn.com.broadlink.econtrol.plus.plugin;

import android.content.Intent;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.activity.DeviceH5Activity;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;

import java.sql.SQLException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLIftttBridge extends CordovaPlugin implements BLPluginInterfacer {

    private static final String SAVE_SCENE_CMDS = "saveSceneCmds";

    private DeviceH5Activity mActivity;

    @Override
    public Boolean shouldAllowBridgeAccess(String url) {
        return true;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The cast needs the plugin to run inside DeviceH5Activity; any other host throws
        // ClassCastException.
        mActivity = ((DeviceH5Activity) cordova.getActivity());
        if (null == action) {
            return false;
        }
        switch (action) {
            case SAVE_SCENE_CMDS:
                saveIftttCmds(args.getString(0));
                break;

            default:
                break;
        }

        // Any non-null action, known or not, is reported as handled, and callbackContext is never
        // answered.
        return true;
    }

    /**
     * 保存设备命令
     */
    private void saveIftttCmds(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        JSONArray cmds = json.optJSONArray("cmds");
        String name = json.optString("name");
        String did = json.optString("did");
        String gatewayDid = json.optString("gatewayDid");
        BLDeviceInfo deviceInfo = mActivity.mBlDeviceInfo;
        BLModuleInfo moduleInfo = mActivity.mModuleInfo;
        // An empty did keeps the activity's own device and module; a did missing from the device
        // cache ends the call without opening anything.
        if (!TextUtils.isEmpty(did)) {
            deviceInfo = mActivity.mApplication.mBLDeviceManager.queryDeivceFromCache(did);
            if (deviceInfo == null) {
                return;
            }
            try {
                // With a gateway the did is a sub-device: did B with gatewayDid G queries module
                // (G, B), while did A alone queries A's master module.
                String parentid = TextUtils.isEmpty(gatewayDid) ? did : gatewayDid;
                String subid = TextUtils.isEmpty(gatewayDid) ? null : did;
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(mActivity.getHelper());
                if (TextUtils.isEmpty(subid)) {
                    moduleInfo = moduleInfoDao.queryMasterModuleInfo(parentid);
                } else {
                    moduleInfo = moduleInfoDao.queryModuleInfoByDeviceId(parentid, subid);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_DATA", cmds.toString());
        intent.putExtra("INTENT_NAME", name);
        intent.putExtra("INTENT_DEVICE", deviceInfo);
        intent.putExtra("INTENT_MODEL", moduleInfo);
        intent.putExtra("INTENT_ACTION", mActivity.mClassName);
        intent.setClass(mActivity, DevCmdsTransferStationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The page finishes right after starting the transfer activity, so it does not stay open
        // behind it.
        mActivity.startActivity(intent);
        mActivity.finish();
    }
}
