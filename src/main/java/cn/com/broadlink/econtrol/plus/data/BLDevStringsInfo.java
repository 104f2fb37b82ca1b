package cn.com.broadlink.econtrol.plus.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A device's display strings: its category and device names, and per interface the
 * function name, unit and value names.
 */
public class BLDevStringsInfo {

    private String catname;

    private String devname;

    private Map<String, InftsInfo> intfs = new HashMap<String, InftsInfo>();

    public String getCatname() {
        return catname;
    }

    public void setCatname(String catname) {
        this.catname = catname;
    }

    public String getDevname() {
        return devname;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public Map<String, InftsInfo> getIntfs() {
        return intfs;
    }

    public void setIntfs(Map<String, InftsInfo> intfs) {
        this.intfs = intfs;
    }

    /**
     * One interface's strings; inValues maps a value (as text) to its display name.
     */
    public static class InftsInfo {

        private String funcName;

        private String unit;

        private Map<String, String> inValues = new HashMap<String, String>();

        public String getFuncName() {
            return funcName;
        }

        public void setFuncName(String funcName) {
            this.funcName = funcName;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public Map<String, String> getInValues() {
            return inValues;
        }

        public void setInValues(Map<String, String> inValues) {
            this.inValues = inValues;
        }
    }
}
