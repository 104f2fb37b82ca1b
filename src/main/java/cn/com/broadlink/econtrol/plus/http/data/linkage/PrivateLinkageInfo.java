package cn.com.broadlink.econtrol.plus.http.data.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * A linkage as stored in a device's private linkage list. The scenes it runs are kept only as
 * moduleinfo entries (module id and extend), not as a moduleid list: reading the list back
 * (BLLinkagePrensenter.linkageToResource) rebuilds moduleid from moduleinfo, matching each scene
 * by the "sceneid" in its extend.
 */
public class PrivateLinkageInfo {

    private String ruleid;
    private String rulename;
    private String familyid;
    private int ruletype;
    private int enable;
    private int delay;
    private String characteristicinfo;
    private String source;
    private List<ModuleIdInfo> moduleinfo = new ArrayList<ModuleIdInfo>();
    private List<LinkageSubscribeDevBaseInfo> subscribe = new ArrayList<LinkageSubscribeDevBaseInfo>();

    public PrivateLinkageInfo() {
    }

    /**
     * Copies a linkage. Each of its module ids becomes one moduleinfo entry, keeping the extend of
     * the linkage's own moduleinfo entry of that id when there is one.
     */
    public PrivateLinkageInfo(LinkageInfo info) {
        ruleid = info.getRuleid();
        rulename = info.getRulename();
        familyid = info.getFamilyid();
        ruletype = info.getRuletype();
        enable = info.getEnable();
        delay = info.getDelay();
        characteristicinfo = info.getCharacteristicinfo();
        source = info.getSource();
        if (info.getSubscribe() != null) {
            subscribe.addAll(info.getSubscribe());
        }
        if (info.getModuleid() != null) {
            for (String id : info.getModuleid()) {
                moduleinfo.add(new ModuleIdInfo(id, extendOf(info.getModuleinfo(), id)));
            }
        }
    }

    private static String extendOf(List<ModuleIdInfo> infos, String moduleid) {
        if (infos != null && moduleid != null) {
            for (ModuleIdInfo info : infos) {
                if (moduleid.equals(info.getModuleid())) {
                    return info.getExtend();
                }
            }
        }
        return null;
    }

    public String getRuleid() {
        return ruleid;
    }

    public void setRuleid(String ruleid) {
        this.ruleid = ruleid;
    }

    public String getRulename() {
        return rulename;
    }

    public void setRulename(String rulename) {
        this.rulename = rulename;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public int getRuletype() {
        return ruletype;
    }

    public void setRuletype(int ruletype) {
        this.ruletype = ruletype;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getCharacteristicinfo() {
        return characteristicinfo;
    }

    public void setCharacteristicinfo(String characteristicinfo) {
        this.characteristicinfo = characteristicinfo;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public List<ModuleIdInfo> getModuleinfo() {
        return moduleinfo;
    }

    public void setModuleinfo(List<ModuleIdInfo> moduleinfo) {
        this.moduleinfo = moduleinfo;
    }

    public List<LinkageSubscribeDevBaseInfo> getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(List<LinkageSubscribeDevBaseInfo> subscribe) {
        this.subscribe = subscribe;
    }
}
