package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.sdk.data.controller.BLStdData;

import java.util.ArrayList;
import java.util.List;

/**
 * One device command of a scene: parameter names and, for each, its list of values (as in
 * BLStdData, params[i] pairs with vals[i]).
 */
public class BLCustomSceneCmdParam {

    private List<String> params = new ArrayList<String>();
    private List<ArrayList<BLStdData.Value>> vals = new ArrayList<ArrayList<BLStdData.Value>>();

    public List<String> getParams() {
        return params;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    public List<ArrayList<BLStdData.Value>> getVals() {
        return vals;
    }

    public void setVals(List<ArrayList<BLStdData.Value>> vals) {
        this.vals = vals;
    }
}
