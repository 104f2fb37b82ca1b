package cn.com.broadlink.econtrol.plus.data;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.List;

/**
 * Smart-plug queries through the SDK.
 */
public class BLSmartPlugUtils {

    private static final String ITF_PWR = BLDevInterfacer.ITF_PWR;

    /**
     * Asks the plug for its "pwr" value (blocks). Returns the value (1 on, 0 off), or null when
     * the device does not answer or reports no pwr. A sub-device is asked through its gateway did.
     */
    public static Integer getPwrInfo(String did, String subDid) {
        BLStdControlParam param = new BLStdControlParam();
        param.setAct(BLDevInterfacer.ACT_GET);
        param.getParams().add(ITF_PWR);
        BLStdControlResult result = BLLet.Controller.dnaControl(did, subDid, param);
        if (result == null || !result.succeed() || result.getData() == null) {
            return null;
        }
        BLStdData data = result.getData();
        int index = data.getParams().indexOf(ITF_PWR);
        if (index < 0 || index >= data.getVals().size()) {
            return null;
        }
        List<BLStdData.Value> values = data.getVals().get(index);
        if (values == null || values.isEmpty() || values.get(0).getVal() == null) {
            return null;
        }
        Object val = values.get(0).getVal();
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        try {
            return Integer.parseInt(val.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
