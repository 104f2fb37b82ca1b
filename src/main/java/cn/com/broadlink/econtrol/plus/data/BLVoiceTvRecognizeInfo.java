package cn.com.broadlink.econtrol.plus.data;

import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;

/**
 * An RM button named in a voice command, with the module it belongs to.
 */
public class BLVoiceTvRecognizeInfo {

    private BLModuleInfo moduleInfo;

    private BLRmButtonInfo btnInfo;

    public BLModuleInfo getModuleInfo() {
        return moduleInfo;
    }

    public void setModuleInfo(BLModuleInfo moduleInfo) {
        this.moduleInfo = moduleInfo;
    }

    public BLRmButtonInfo getBtnInfo() {
        return btnInfo;
    }

    public void setBtnInfo(BLRmButtonInfo btnInfo) {
        this.btnInfo = btnInfo;
    }
}
