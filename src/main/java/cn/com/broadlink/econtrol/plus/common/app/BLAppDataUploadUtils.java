/*
 * Reports analytics events. Nested helper classes each build a key/value map for one user or
 * device action. They pass it, with an event id, a category id and a feature id list, to onEvent.
 * onEvent writes those ids into the map under eventId, cat and feature, logs it as pretty JSON and
 * hands it to BLPicker under the app data id and tag. onError and h5DataUpload send to their own
 * id and tag without adding those ids. The constant classes hold the numeric codes that fill the
 * eventId, cat and feature values.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.broadlink.sdkplugin.BLPicker;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLAppDataUploadUtils {
    /**
     * Each id/tag pair goes together into one BLPicker.onEvent call. onError uses the error pair,
     * onEvent the data pair and h5DataUpload the h5 pair.
     */
    public static final String TAG_ERR_UPLOAD = "app error";
    public static final String ID_ERR_UPLOAD = "10001";

    public static final String TAG_CRASH_UPLOAD = "app crash";
    public static final String ID_CRASH_UPLOAD = "10002";

    public static final String TAG_DATA_UPLOAD = "app data";
    public static final String ID_DATA_UPLOAD = "10003";

    public static final String TAG_H5_UPLOAD = "h5 data";
    public static final String ID_H5_UPLOAD = "10004";

    /**
     * Keys onEvent writes into every reported map. A caller entry under the same key is
     * overwritten.
     */
    public static final String KEY_EVENT_NAME = "eventId";
    public static final String KEY_EVENT_CAT = "cat";
    public static final String KEY_EVENT_FEATURE = "feature";

    public static class Account {
        /**
         * Reports the login position with an empty feature list.
         */
        public static void onLoginLocation(double lat, double longt, String city, String address) {
            Map<String, Object> map = new HashMap<>();
            map.put("latitude", lat);
            map.put("longitude", longt);
            map.put("city", city);
            map.put("address", address);
            // new int[0] becomes an empty JSON array under feature.
            BLAppDataUploadUtils.onEvent(EVENT_ID.ACCOUNT_AND_SECURE.LOGIN_LOCATION, EVENT_CAT_ID.ACCOUNT_AND_SECURE, new int[0], map);
        }

    }

    public static class Settings {
        /**
         * The gesture and vibrate toggles both report under USER_SETTINGS and differ only in event
         * id.
         */
        public static void onSetGestrue(boolean isOn) {
            Map<String, Object> map = new HashMap<>();
            map.put("isOn", isOn);
            BLAppDataUploadUtils.onEvent(EVENT_ID.USER_SETTINGS.GESTURE, EVENT_CAT_ID.USER_SETTINGS, new int[0], map);
        }

        public static void onSetVibrate(boolean isOn) {
            Map<String, Object> map = new HashMap<>();
            map.put("isOn", isOn);
            BLAppDataUploadUtils.onEvent(EVENT_ID.USER_SETTINGS.VIBRATE, EVENT_CAT_ID.USER_SETTINGS, new int[0], map);
        }
    }

    public static class Family {
        /**
         * The source family goes under familyId and the target family under toFamily.
         */
        public static void onSwitch(String fromFamilyId, String toFamilyId) {
            Map<String, Object> map = new HashMap<>();
            map.put("familyId", fromFamilyId);
            map.put("toFamily", toFamilyId);
            BLAppDataUploadUtils.onEvent(EVENT_ID.FAMILY_MANAGE.SWITCH, EVENT_CAT_ID.FAMILY_MANAGE, new int[]{EVENT_FEATURE.FAMILY}, map);
        }
    }

    public static class DeviceCfg {
        public static void onConfig(String pid, int cfgType, boolean isSucc) {
            Map<String, Object> map = new HashMap<>();
            // 将配网方式映射为上报的类型编号
            switch (cfgType) {
                case 11:
                    cfgType = 1;
                    break;
                case 12:
                    cfgType = 2;
                    break;
                case 13:
                    cfgType = 3;
                    break;
                case 14:
                    cfgType = 4;
                    break;
                case 15:
                    cfgType = 5;
                    break;

            }
            map.put("pid", pid);
            map.put("cfgType", cfgType);
            map.put("isSucc", isSucc);
            BLAppDataUploadUtils.onEvent(EVENT_ID.DEVICE_CONFIG.CONFIG, EVENT_CAT_ID.DEVICE_CONFIG, new int[]{EVENT_FEATURE.PRODUCT}, map);
        }

        public static void onAddByScan(String pid) {
            Map<String, Object> map = new HashMap<>();
            map.put("pid", pid);
            BLAppDataUploadUtils.onEvent(EVENT_ID.DEVICE_CONFIG.ADD_BY_SCAN, EVENT_CAT_ID.DEVICE_CONFIG, new int[]{EVENT_FEATURE.PRODUCT}, map);
        }


        public static void onAddByCatClick(String pid) {
            Map<String, Object> map = new HashMap<>();
            map.put("pid", pid);
            BLAppDataUploadUtils.onEvent(EVENT_ID.DEVICE_CONFIG.ADD_BY_CAT_CLICK, EVENT_CAT_ID.DEVICE_CONFIG, new int[]{EVENT_FEATURE.PRODUCT}, map);
        }


        /**
         * Reports manually entered QR text with no feature ids.
         */
        public static void onQrManul(String qrStr) {
            Map<String, Object> map = new HashMap<>();
            map.put("qrText", qrStr);
            BLAppDataUploadUtils.onEvent(EVENT_ID.DEVICE_CONFIG.QR_MANUL, EVENT_CAT_ID.DEVICE_CONFIG, new int[]{}, map);
        }
    }

    public static class UserClick {
        public static void onRmPanelClick(BLModuleInfo bmi, String appFuncName) {
            // A null module skips the report entirely. The same guard appears in the other two
            // panel helpers.
            if (bmi == null) {
                return;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("function", appFuncName);
            map.put("moduleId", bmi.getModuleId());
            map.put("familyId", bmi.getFamilyId());
            map.put("roomId", bmi.getRoomId());
            BLAppDataUploadUtils.onEvent(EVENT_ID.USER_CLICK.RM_PANEL_BTN_CLICK, EVENT_CAT_ID.USER_CLICK, new int[]{EVENT_FEATURE.RM_CLICK}, map);
        }

        public static void onRmPanelReLearn(BLModuleInfo bmi, String btnName, String title, String irCode) {
            if (bmi == null) {
                return;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("function", btnName);
            map.put("name", title);
            // The learned IR code is reported unchanged under learnedCode.
            map.put("learnedCode", irCode);

            map.put("moduleId", bmi.getModuleId());
            map.put("familyId", bmi.getFamilyId());
            map.put("roomId", bmi.getRoomId());
            BLAppDataUploadUtils.onEvent(EVENT_ID.USER_CLICK.RM_PANEL_KEY_RELEARN, EVENT_CAT_ID.USER_CLICK, new int[]{EVENT_FEATURE.RM_CLICK}, map);
        }

        public static void onRmTvSelectChannel(BLModuleInfo bmi, String channelName, String channelId) {
            if (bmi == null) {
                return;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("channelString", channelName);
            map.put("channelId", channelId);
            map.put("moduleId", bmi.getModuleId());
            map.put("familyId", bmi.getFamilyId());
            map.put("roomId", bmi.getRoomId());
            BLAppDataUploadUtils.onEvent(EVENT_ID.USER_CLICK.RM_TV_SELECT_CHANNEL, EVENT_CAT_ID.USER_CLICK, new int[]{EVENT_FEATURE.RM_CLICK}, map);
        }


        public static class Entry {
            public static final int HOMEPAGE = 1;
            public static final int SETTINGS = 2;
        }

        public static class Function {
            public static final int FAMILY = 1;
            public static final int ROOM = 2;
            public static final int SCENE = 3;
            public static final int DEVICE = 4;
            public static final int SETTING = 5;
            public static final int VOICE = 6;
        }

        /**
         * Both arguments are stored as given. Function.SCENE opened from Entry.SETTINGS reports
         * function 3 and entry 2.
         */
        public static void onClickFunEntry(int functionId, int frompage) {
            Map<String, Object> map = new HashMap<>();
            map.put("function", functionId);
            map.put("entry", frompage);
            BLAppDataUploadUtils.onEvent(EVENT_ID.USER_CLICK.USER_CLICK_FUNCTION, EVENT_CAT_ID.USER_CLICK, new int[]{}, map);
        }

    }


    public static class DeviceCtrl {
        /**
         * String overload. Null arguments become empty strings, so every key is present. When res
         * is given, it is parsed as JSON and its status and msg are copied. If res is not valid
         * JSON, the JSONException is caught before onEvent runs, so no event is sent.
         */
        public static void onDnaCtrl(String pid, String did, String subdid, String param, String name, String res) {
            try {
                Map<String, Object> map = new HashMap<>();
                map.put("pid", pid == null ? "" : pid);
                map.put("did", did == null ? "" : did);
                map.put("sDid", subdid == null ? "" : subdid);
                map.put("param", param == null ? "" : param);
                map.put("cmd", name == null ? "" : name);
                if (res != null) {
                    JSONObject jRes = new JSONObject(res);
                    // optString yields an empty string when the key is absent.
                    map.put("status", jRes.optString("status"));
                    map.put("msg", jRes.optString("msg"));
                }
                onEvent(EVENT_ID.SDK_UPLOAD.DNA_CTRL, EVENT_CAT_ID.SDK_UPLOAD, new int[]{EVENT_FEATURE.DEVICE}, map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Typed overload. param is serialized with fastjson, and the numeric status is turned into
         * a string, so -1 becomes "-1", the same value type the string overload produces.
         */
        public static void onDnaCtrl(String pid, String did, String subdid, BLStdControlParam param, BLStdControlResult res) {
            Map<String, Object> map = new HashMap<>();
            map.put("pid", pid == null ? "" : pid);
            map.put("did", did == null ? "" : did);
            map.put("sDid", subdid == null ? "" : subdid);
            map.put("param", param == null ? "" : JSON.toJSONString(param));
            if (res != null) {
                map.put("status", "" + res.getStatus());
                map.put("msg", res.getMsg());
            }
            onEvent(EVENT_ID.SDK_UPLOAD.DNA_CTRL, EVENT_CAT_ID.SDK_UPLOAD, new int[]{EVENT_FEATURE.DEVICE}, map);
        }
    }

    public static class Voice {
        /**
         * Values are stored as given, nulls included. sceneId is reported under moduleId and
         * inputMode under param.
         */
        public static void onControl(String familyId, String pid, String did, String subdid, String sceneId, String inputMode, String command, String respText, boolean isSuccess, int errno, String errMsg) {
            Map<String, Object> map = new HashMap<>();
            map.put("familyId", familyId);
            map.put("textCmd", command);
            map.put("textRet", respText);
            map.put("isSucc", isSuccess);
            map.put("status", errno);
            map.put("msg", errMsg);
            map.put("did", did);
            map.put("sDid", subdid);
            map.put("pid", pid);
            map.put("moduleId", sceneId);
            map.put("param", inputMode);

            BLAppDataUploadUtils.onEvent(EVENT_ID.VOICE_SERVICE.VOICE_CTRL, EVENT_CAT_ID.VOICE_SERVICE, new int[]{EVENT_FEATURE.VOICE}, map);
        }
    }

    /**
     * Event ids grouped by category. Within each class the ids share one thousands base; for
     * example, FAMILY_MANAGE runs from 2000 to 2003.
     */
    public static class EVENT_ID {

        /**
         * 账号与安全类别事件id
         */
        public static class ACCOUNT_AND_SECURE {
            public static final int SIGN_UP = 1000;
            public static final int SIGN_IN = 1001;

            public static final int FORGET_PWD = 1002;
            public static final int MODIFY_PWD = 1003;
            public static final int BIND_EMAIL = 1004;
            public static final int BIND_PHONE = 1005;

            public static final int LOGIN_LOCATION = 1007;

            public static final int OAUTH = 1006;
        }

        /**
         * 家庭管理类别事件id
         */
        public static class FAMILY_MANAGE {
            public static final int CREATE = 2000;
            public static final int JOIN = 2001;
            public static final int DELETE = 2002;
            public static final int SWITCH = 2003;
        }

        /**
         * 房间管理类别事件id
         */
        public static class ROOM_MANAGE {
            public static final int CREATE = 3000;
            public static final int EDIT = 3001;
            public static final int DELETE = 3002;
        }

        /**
         * 场景管理类别事件id
         */
        public static class SCENE_MANAGE {
            public static final int CREATE = 4000;
            public static final int EDIT = 4001;
            public static final int DELETE = 4002;
            public static final int EXE = 4002;
        }

        /**
         * 模组管理类别事件id
         */
        public static class MODULE_MANAGE {
            public static final int CREATE = 5000;
            public static final int EDIT = 5001;
            public static final int DELETE = 5002;
        }

        /**
         * 设备管理类别事件id
         */
        public static class DEVICE_MANAGE {
            public static final int JOIN = 6000;
            public static final int DELETE = 6001;
        }

        /**
         * sdk调用上报
         */
        public static class SDK_UPLOAD {
            public static final int DNA_CTRL = 7000;
            public static final int AUTH = 7001;
        }

        /**
         * 用户设置
         */
        public static class USER_SETTINGS {
            public static final int GESTURE = 8000;
            public static final int VIBRATE = 8001;
        }

        public static class DEVICE_CONFIG {
            public static final int QR_MANUL = 9000;
            public static final int ADD_BY_CAT_CLICK = 9001;
            public static final int ADD_BY_SCAN = 9002;
            public static final int CONFIG = 9003;
        }

        public static class USER_CLICK {
            public static final int USER_CLICK_FUNCTION = 10000;

            public static final int RM_TV_SELECT_CHANNEL = 10001;
            public static final int RM_PANEL_KEY_RELEARN = 10002;
            public static final int RM_PANEL_BTN_CLICK = 10003;

        }

        public static class VOICE_SERVICE {
            public static final int VOICE_CTRL = 11000;
        }

        public static class RM_DEVICE {
            public static final int ADD_SUB_DEV = 1001;
            public static final int BTN_STUDY = 1002;
        }

    }


    /**
     * 事件类型ID
     */
    public static class EVENT_CAT_ID {
        /**
         * Sent under cat. Each helper pairs an event id with its category; for example,
         * Family.onSwitch sends event 2003 with category 3.
         */
        public static final int ACCOUNT_AND_SECURE = 1;
        public static final int USER_SETTINGS = 2;
        public static final int FAMILY_MANAGE = 3;
        public static final int ROOM_MANAGE = 4;
        public static final int SCENE_MANAGE = 5;
        public static final int MODULE_MANAGE = 6;
        public static final int DEVICE_MANAGE = 7;
        public static final int DEVICE_CONFIG = 8;
        public static final int PRODUCT_OPR = 9;
        public static final int SDK_UPLOAD = 10;
        public static final int USER_CLICK = 11;
        public static final int VOICE_SERVICE = 12;

        public static final int RM_DEVICE = 1000;
    }

    /**
     * 事件包含特征元素ID
     */
    public static class EVENT_FEATURE {
        /**
         * Sent as elements of the feature JSON array; for example, new int[]{PRODUCT} becomes [5].
         */
        public static final int FAMILY = 1;
        public static final int DEVICE = 2;
        public static final int ROOM = 3;
        public static final int MODULE = 4;
        public static final int PRODUCT = 5;
        public static final int VOICE = 6;
        public static final int RM_CLICK = 7;
    }


    /**
     * 上报应用数据事件，附加事件id、类型和特征元素
     */
    public static void onEvent(int eventid, int cat, final int[] feature, Map<String, Object> values) {
        // A null or empty map is dropped before any ids are added. Every helper here puts at least
        // one entry, so their events pass this check.
        if (values == null || values.isEmpty()) {
            return;
        }
        // Writes into the caller's map rather than a copy, so the caller sees the added keys.
        values.put(KEY_EVENT_NAME, eventid);

        values.put(KEY_EVENT_CAT, cat);

        JSONArray jArr = new JSONArray();
        // Copies the ids in order; for example, {2, 7} becomes [2,7].
        for (int id : feature) {
            jArr.put(id);
        }
        values.put(KEY_EVENT_FEATURE, jArr);

        // Logs the final pretty-printed map before sending.
        BLLog.d("onEvent", JSON.toJSONString(values, true));
        BLPicker.onEvent(ID_DATA_UPLOAD, TAG_DATA_UPLOAD, values);
    }

    public static void onError(int status, String msg, String function, String param, Map<String, Object> defaul) {
        // Only reports with a non-zero status and non-null msg and function are sent; status 0 is
        // ignored.
        if (status == 0 || msg == null || function == null) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        if (defaul != null) {
            // When a defaul map is given, the error fields are written into it directly, replacing
            // any existing errno, msg, function or param entries.
            map = defaul;
        }

        map.put("errno", status);
        map.put("msg", msg);
        map.put("function", function);
        map.put("param", param);
        BLPicker.onEvent(ID_ERR_UPLOAD, TAG_ERR_UPLOAD, map);
    }

    public static void h5DataUpload(Map<String, Object> values) {
        // The map is forwarded as is, without the eventId, cat and feature entries.
        if (values == null || values.isEmpty()) {
            return;
        }
        BLLog.d("onEvent", JSON.toJSONString(values, true));
        BLPicker.onEvent(ID_H5_UPLOAD, TAG_H5_UPLOAD, values);
    }

    public static class RMDevice {
        public static void onSubDevAdd(String pid, String did, ModuleRelationInfo moduleRelationInfo) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("pid", pid);
            map.put("did", did);
            // Relation fields are added only when relation info is present. pid and did are always
            // added.
            if (moduleRelationInfo != null) {
                map.put("irCodeId", moduleRelationInfo.getIrid());
                map.put("brandId", moduleRelationInfo.getBrandid());
                map.put("source", moduleRelationInfo.getIrsource());
                map.put("providerId", moduleRelationInfo.getProviderid());
                map.put("familyProvinceCode", moduleRelationInfo.getProvinceid());
            }
            // Reads country from the JSON location of HomePageActivity.mBlFamilyInfo. An empty
            // string is used when the location is null or empty.
            map.put("familyCountryCode", HomePageActivity.mBlFamilyInfo.getLocation() != null && !HomePageActivity.mBlFamilyInfo.getLocation().isEmpty() ? JSON.parseObject(HomePageActivity.mBlFamilyInfo.getLocation()).getString("country") : "");
            // Both RM device helpers tag their events with serviceVersion v2.
            map.put("serviceVersion", "v2");
            BLAppDataUploadUtils.onEvent(BLAppDataUploadUtils.EVENT_ID.RM_DEVICE.ADD_SUB_DEV, BLAppDataUploadUtils.EVENT_CAT_ID.RM_DEVICE, new int[]{}, map);
        }

        public static void onButtonStudy(String pid, String did, String indexKeys, String indexKeyName, String studyCode) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("pid", pid);
            map.put("did", did);
            // indexKeys is reported under brandId, with null replaced by an empty string.
            map.put("brandId", indexKeys == null ? "" : indexKeys);
            map.put("function", indexKeyName);
            map.put("irCode", studyCode);
            map.put("serviceVersion", "v2");
            BLAppDataUploadUtils.onEvent(BLAppDataUploadUtils.EVENT_ID.RM_DEVICE.BTN_STUDY, BLAppDataUploadUtils.EVENT_CAT_ID.RM_DEVICE, new int[]{}, map);
        }

    }
}
