package cn.com.broadlink.econtrol.plus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A device profile: the SDK's JSON description of a product, read with fastjson
 * (JSON.parseObject(profile, BLDevProfileInfo.class)). Keys used: "srvs" (services, each
 * "firstCategory.category.protocol", see BLDevSrvConstans), "suids" (units and their
 * interfaces), "groups" (appliance groups the device can be set up as), "issubdev" (1 for a
 * gateway sub-device) and "wificonfigtype" (bit flags of the supported configure modes).
 */
public class BLDevProfileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ver;

    private List<String> srvs = new ArrayList<>();

    private List<BLDevSuidInfo> suids = new ArrayList<>();

    private ArrayList<BLDevParamsGroupInfo> groups = new ArrayList<>();

    private int issubdev;

    private int wificonfigtype;

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public List<String> getSrvs() {
        return srvs;
    }

    public void setSrvs(List<String> srvs) {
        this.srvs = srvs == null ? new ArrayList<String>() : srvs;
    }

    public List<BLDevSuidInfo> getSuids() {
        return suids;
    }

    public void setSuids(List<BLDevSuidInfo> suids) {
        this.suids = suids == null ? new ArrayList<BLDevSuidInfo>() : suids;
    }

    /** The appliance groups; never null (an ArrayList, so it can go into an intent). */
    public List<BLDevParamsGroupInfo> getGroups() {
        return groups;
    }

    public void setGroups(List<BLDevParamsGroupInfo> groups) {
        this.groups = groups == null ? new ArrayList<BLDevParamsGroupInfo>() : new ArrayList<>(groups);
    }

    public int getIssubdev() {
        return issubdev;
    }

    public void setIssubdev(int issubdev) {
        this.issubdev = issubdev;
    }

    public int getWificonfigtype() {
        return wificonfigtype;
    }

    public void setWificonfigtype(int wificonfigtype) {
        this.wificonfigtype = wificonfigtype;
    }
}
