/*
 * Acts as an invisible relay between a command-picking screen and the activity named by the
 * INTENT_ACTION extra. It reads the caller's extras and resolves the device, from the database if
 * none was passed. It builds a display name and turns one of three command sources (IR buttons, a
 * parameter map or a JSON string) into BLStdData entries. It then starts the target with the
 * results and finishes itself. The device lookup runs before the name is built, so a device found
 * in the database can supply the name prefix.
 */
package cn.com.broadlink.econtrol.plus.activity.scene;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.LinkDevParamSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMTimerModuleSetActivity;
import cn.com.broadlink.econtrol.plus.data.BLSceneParamValue;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.data.controller.BLStdData.Value;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevCmdsTransferStationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything happens during creation, and getIntentData ends with finish(), so this
        // activity never shows content of its own.
        getIntentData(getIntent());
    }
    
    /** 
     * 将传入的参数转换为命令数据后跳转到目标页面
     */
    private void getIntentData(Intent intent) {
        String actionName = intent.getStringExtra("INTENT_NAME");
        BLModuleInfo blModuleInfo = (BLModuleInfo) intent.getSerializableExtra("INTENT_MODEL");
        BLDeviceInfo blDeviceInfo = (BLDeviceInfo) intent.getSerializableExtra("INTENT_DEVICE");
        String action = intent.getStringExtra("INTENT_ACTION");
        int type = intent.getIntExtra("INTENT_TYPE", 0);
        // INTENT_CODE is forwarded to the target as its INTENT_ACTION extra, while this intent's
        // own INTENT_ACTION names the class to start.
        String jumpAction = intent.getStringExtra("INTENT_CODE");
        ArrayList<BLRmButtonCodeInfo> arrayList = (ArrayList<BLRmButtonCodeInfo>) intent
                .getSerializableExtra("INTENT_ARRAY");
        HashMap<String, Object> map = (HashMap<String, Object>) intent.getSerializableExtra("INTENT_PARAM");
        String dataStr = intent.getStringExtra("INTENT_DATA");

        // With no device passed, the id is the module's sub-device id, or its did when the
        // sub-device id is empty. On SQLException the trace is printed and blDeviceInfo stays
        // null.
        if (blDeviceInfo == null) {
            String deviceId = TextUtils.isEmpty(blModuleInfo.getSubDevId()) ? blModuleInfo.getDid() : blModuleInfo
                    .getSubDevId();
            BLDeviceInfoDao deviceInfoDao;
            try {
                deviceInfoDao = new BLDeviceInfoDao(getHelper());
                blDeviceInfo = deviceInfoDao.queryForId(deviceId);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // The name gets a prefix only when type is 0, which is also the default when INTENT_TYPE
        // is absent. The module name wins over the device name. For example, module "TV" with
        // action "Power" gives "TV:Power".
        if (!action.equals(LinkDevParamSelectActivity.class.getName())
                && !action.equals(RMTimerModuleSetActivity.class.getName())) {
            if (blModuleInfo != null) {
                if (type == 0) {
                    actionName = blModuleInfo.getName() + ":" + actionName;
                }
            } else if (blDeviceInfo != null) {
                if (type == 0) {
                    actionName = blDeviceInfo.getName() + ":" + actionName;
                }
            }
        }

        ArrayList<BLStdData> stdDataList = null;
        // Only the first available source is parsed, in this order: IR array, parameter map, then
        // a non-empty JSON string. With none of them, null is forwarded as INTENT_DATA.
        if (arrayList != null) {
            stdDataList = parseIrCodeList(arrayList);
        } else if (map != null) {
            stdDataList = parseDeviceCmd(map);
        } else if (!TextUtils.isEmpty(dataStr)) {
            stdDataList = parseH5DevCmd(dataStr);
        }

        Intent actionIntent = new Intent();
        actionIntent.putExtra("INTENT_MODEL", blModuleInfo);
        actionIntent.putExtra("INTENT_DEVICE", blDeviceInfo);
        actionIntent.putExtra("INTENT_ARRAY", arrayList);
        actionIntent.putExtra("INTENT_DATA", stdDataList);
        actionIntent.putExtra("INTENT_NAME", actionName);
        actionIntent.putExtra("INTENT_ACTION", jumpAction);
        // The sensor trigger falls back to 4 when the caller did not set it.
        actionIntent.putExtra("INTENT_SENSOR_TRIGGER", intent.getIntExtra("INTENT_SENSOR_TRIGGER", 4));
        actionIntent.setClassName(this, action);
        // CLEAR_TOP reuses an existing instance of the target in the task and drops activities
        // above it; finish() also keeps this relay off the back stack.
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(actionIntent);
        finish();
    }
    
    /**
     * 解析H5的命令, 获取命令集合
     */
    private ArrayList<BLStdData> parseH5DevCmd(String data) {
        // Each JSON object needs a "params" array, while "vals" may be missing. One BLStdData is
        // built per object, and each param j gets a single Value with idx 1 holding vals[j]. That
        // value is null when vals is missing or shorter, because opt returns null past the end.
        // For example, [{"params":["pwr","mode"],"vals":[1]}] gives params [pwr, mode] and vals
        // [[1],[null]].
        ArrayList<BLStdData> stdDataList = new ArrayList<BLStdData>();
        StringBuffer builder = new StringBuffer();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);

                JSONArray paramsArray = jsonObject.getJSONArray("params");
                JSONArray valsArray = jsonObject.optJSONArray("vals");
                String cmdType = jsonObject.optString("name");

                BLStdData stdData = new BLStdData();

                for (int j = 0; j < paramsArray.length(); j++) {
                    stdData.getParams().add(paramsArray.getString(j));
                    ArrayList<Value> vList = new ArrayList<Value>();
                    Value value = new Value();
                    value.setIdx(1);
                    value.setVal(valsArray == null ? null : valsArray.opt(j));
                    vList.add(value);
                    stdData.getVals().add(vList);
                }
                stdDataList.add(stdData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stdDataList;
    }

    /**
     * 解析按键
     */
    private ArrayList<BLStdData> parseIrCodeList(ArrayList<BLRmButtonCodeInfo> arrayList) {

        // Each button becomes its own BLStdData with the single param "irda" and one Value holding
        // the button code; unlike the other parsers, idx is left unset. An empty list yields an
        // empty result.
        ArrayList<BLStdData> dataList = new ArrayList<BLStdData>();

        String irKey = "irda";
        for (BLRmButtonCodeInfo blRmButtonCodeInfo : arrayList) {
            BLStdData data = new BLStdData();
            data.getParams().add(irKey);

            ArrayList<Value> vList = new ArrayList<Value>();
            Value value = new Value();
            value.setVal(blRmButtonCodeInfo.getCode());
            vList.add(value);

            data.getVals().add(vList);
            dataList.add(data);
        }
        return dataList;
    }

    /**
     * 将设备命令参数解析转为行为的参数
     */
    private ArrayList<BLStdData> parseDeviceCmd(HashMap<String, Object> params) {

        // All map entries go into one BLStdData, so params index i lines up with vals index i. The
        // order follows HashMap iteration, not insertion. An empty map still yields a one-element
        // list whose BLStdData has no params.
        ArrayList<BLStdData> dataList = new ArrayList<BLStdData>();

        BLStdData stdData = new BLStdData();
        for (Map.Entry<String, Object> ent : params.entrySet()) {
            Object val = ent.getValue();
            // BLSceneParamValue wrappers are unwrapped so that only their inner value is stored.
            if (ent.getValue() instanceof BLSceneParamValue) {
                val = ((BLSceneParamValue) ent.getValue()).getValue();
            }
            stdData.getParams().add(ent.getKey());
            ArrayList<Value> vList = new ArrayList<Value>();
            Value valObj = new Value();
            valObj.setIdx(1);
            valObj.setVal(val);
            vList.add(valObj);
            stdData.getVals().add(vList);
        }
        dataList.add(stdData);
        return dataList;
    }
}
