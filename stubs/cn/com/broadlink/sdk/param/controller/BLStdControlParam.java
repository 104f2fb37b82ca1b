/* Stand-in for the vendor SDK's BLStdControlParam (not served by any registry), for this JVM
 * build: a control request, act "get" or "set", with parameter names and their values. */
package cn.com.broadlink.sdk.param.controller;

import java.util.ArrayList;

import cn.com.broadlink.sdk.data.controller.BLStdData;

public class BLStdControlParam {

    private String act;
    private ArrayList<String> params = new ArrayList<>();
    private ArrayList<ArrayList<BLStdData.Value>> vals = new ArrayList<>();

    public String getAct() { return act; }
    public void setAct(String act) { this.act = act; }
    public ArrayList<String> getParams() { return params; }
    public void setParams(ArrayList<String> params) { this.params = params; }
    public ArrayList<ArrayList<BLStdData.Value>> getVals() { return vals; }
    public void setVals(ArrayList<ArrayList<BLStdData.Value>> vals) { this.vals = vals; }
}
