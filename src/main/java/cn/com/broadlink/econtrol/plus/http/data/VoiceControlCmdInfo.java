package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;

/**
 * One row of the voice-control conversation: the spoken command, an answer, a help row, or a
 * module (with the RM button, if any) the user can tap to run the command again.
 */
public class VoiceControlCmdInfo {

    /** The row kind (VoiceControlActivity's TYPE_CMD, TYPE_RESULT, TYPE_MODULE, TYPE_HELP). */
    private int type;

    /** The text shown in the row. */
    private String content;

    private BLModuleInfo moduleInfo;

    private BLRmButtonInfo btnInfo;

    /** The recognised action (BLVoiceCtrUtils.ACTION_*). */
    private int action;

    /** The recognised, lower-cased command text. */
    private String cmd;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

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

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
}
