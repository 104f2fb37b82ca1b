/* Stand-in for the vendor SDK's BLStdData (not served by any registry), for this JVM build: a
 * device's parameters by name, each with its list of values (params[i] pairs with vals[i]). */
package cn.com.broadlink.sdk.data.controller;

import java.io.Serializable;
import java.util.ArrayList;

public class BLStdData implements Serializable {

    private ArrayList<String> params = new ArrayList<>();
    private ArrayList<ArrayList<Value>> vals = new ArrayList<>();

    public ArrayList<String> getParams() { return params; }
    public void setParams(ArrayList<String> params) { this.params = params; }
    public ArrayList<ArrayList<Value>> getVals() { return vals; }
    public void setVals(ArrayList<ArrayList<Value>> vals) { this.vals = vals; }

    public static class Value implements Serializable {

        private int idx;
        private Object val;

        public int getIdx() { return idx; }
        public void setIdx(int idx) { this.idx = idx; }
        public Object getVal() { return val; }
        public void setVal(Object val) { this.val = val; }
    }
}
