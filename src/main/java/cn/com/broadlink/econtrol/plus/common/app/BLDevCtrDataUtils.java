package cn.com.broadlink.econtrol.plus.common.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.com.broadlink.econtrol.plus.http.data.BLCustomSceneCmdParam;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

/**
 * Builds the vendor SDK's standard control requests ("get"/"set" of named parameters) and reads
 * parameter values out of its answers.
 */
public final class BLDevCtrDataUtils {
    public static final String ACT_GET = "get";
    public static final String ACT_SET = "set";

    private BLDevCtrDataUtils() {
    }

    /** Asks a device for all its parameters. */
    public static BLStdControlParam getDevStatus() {
        BLStdControlParam param = new BLStdControlParam();
        param.setAct(ACT_GET);
        return param;
    }

    /** Switches a device on (1) or off (0). */
    public static BLStdControlParam pwrSet(int pwr) {
        return set("pwr", pwr);
    }

    /** Sends an IR/RF code (hex) through an RM device. */
    public static BLStdControlParam rmIrControl(String code) {
        return set("irda", code);
    }

    /** Sets a smart plug's peak time, "start-end" (e.g. "08:00-17:00"). */
    public static BLStdControlParam setPeakTime(String start, String end) {
        return set("pvetime", start + "-" + end);
    }

    /** A "set" of the parameters and values of one stored scene command. */
    public static BLStdControlParam setDevStatus(BLCustomSceneCmdParam cmdParam) {
        BLStdControlParam param = new BLStdControlParam();
        param.setAct(ACT_SET);
        if (cmdParam != null) {
            param.getParams().addAll(cmdParam.getParams());
            param.getVals().addAll(cmdParam.getVals());
        }
        return param;
    }

    /** The first value of parameter key in the data; null when it is not there. */
    public static Object checkOutItfValue(BLStdData data, String key) {
        if (data == null || key == null || data.getParams() == null || data.getVals() == null) {
            return null;
        }
        int index = data.getParams().indexOf(key);
        if (index < 0 || index >= data.getVals().size()) {
            return null;
        }
        List<BLStdData.Value> values = data.getVals().get(index);
        return values == null || values.isEmpty() ? null : values.get(0).getVal();
    }

    /** Each parameter of the data with its first value. */
    public static HashMap<String, Object> convertKeyValue(BLStdData data) {
        HashMap<String, Object> map = new HashMap<>();
        if (data != null && data.getParams() != null) {
            for (String key : data.getParams()) {
                map.put(key, checkOutItfValue(data, key));
            }
        }
        return map;
    }

    private static BLStdControlParam set(String key, Object value) {
        BLStdControlParam param = new BLStdControlParam();
        param.setAct(ACT_SET);
        param.getParams().add(key);
        BLStdData.Value item = new BLStdData.Value();
        item.setIdx(1);
        item.setVal(value);
        ArrayList<BLStdData.Value> values = new ArrayList<>();
        values.add(item);
        param.getVals().add(values);
        return param;
    }
}
