package cn.com.broadlink.econtrol.plus.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One sub-unit of a device profile: its suid and its interfaces, e.g.
 * {"suid":"...","intfs":{"pwr":[{"idx":1,"ifttt":1,"act":3,"in":[1,0,1]}]}}.
 */
public class BLDevSuidInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String suid;

    /** Interface name to its value descriptions, in profile order. */
    private LinkedHashMap<String, List<BLDevProfileInftsValueInfo>> intfs = new LinkedHashMap<>();

    public String getSuid() {
        return suid;
    }

    public void setSuid(String suid) {
        this.suid = suid;
    }

    public Map<String, List<BLDevProfileInftsValueInfo>> getIntfs() {
        return intfs;
    }

    public void setIntfs(Map<String, List<BLDevProfileInftsValueInfo>> intfs) {
        this.intfs = intfs == null ? new LinkedHashMap<String, List<BLDevProfileInftsValueInfo>>()
                : new LinkedHashMap<>(intfs);
    }

    /** The interface names (e.g. "pwr", "tmrtsk"), in profile order. */
    @JSONField(serialize = false)
    public List<String> getIntfsList() {
        return new ArrayList<>(intfs.keySet());
    }

    /** The value descriptions of one interface; empty when the unit has no such interface. */
    public List<BLDevProfileInftsValueInfo> getIntfValue(String intf) {
        List<BLDevProfileInftsValueInfo> list = intfs.get(intf);
        return list == null ? new ArrayList<BLDevProfileInftsValueInfo>() : list;
    }
}
