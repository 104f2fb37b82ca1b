package cn.com.broadlink.econtrol.plus.http.data.linkage;

import cn.com.broadlink.econtrol.plus.http.data.DeviceInfoParam;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole private linkage list a device keeps (Base64 JSON under "linkage_list"): the
 * linkages, with snapshots of the family's devices and scenes they refer to. It reads back as a
 * QueryLinkageListResult.
 */
public class PrivateLinkageListRequest {

    private int status;
    private String msg;
    private List<PrivateLinkageInfo> linkages = new ArrayList<PrivateLinkageInfo>();
    private List<DeviceInfoParam> devinfo = new ArrayList<DeviceInfoParam>();
    private List<ModuleInfo> modules = new ArrayList<ModuleInfo>();

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<PrivateLinkageInfo> getLinkages() {
        return linkages;
    }

    public void setLinkages(List<PrivateLinkageInfo> linkages) {
        this.linkages = linkages;
    }

    public List<DeviceInfoParam> getDevinfo() {
        return devinfo;
    }

    public void setDevinfo(List<DeviceInfoParam> devinfo) {
        this.devinfo = devinfo;
    }

    public List<ModuleInfo> getModules() {
        return modules;
    }

    public void setModules(List<ModuleInfo> modules) {
        this.modules = modules;
    }
}
