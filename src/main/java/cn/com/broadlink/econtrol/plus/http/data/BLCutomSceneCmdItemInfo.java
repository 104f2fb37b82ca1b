package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A scene step as stored in a module device's extend JSON: its shown name, the delay before it
 * runs (milliseconds) and the device commands it sends.
 */
public class BLCutomSceneCmdItemInfo {

    private String name;
    private int delay;
    private List<BLCustomSceneCmdParam> cmdParamList = new ArrayList<BLCustomSceneCmdParam>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public List<BLCustomSceneCmdParam> getCmdParamList() {
        return cmdParamList;
    }

    public void setCmdParamList(List<BLCustomSceneCmdParam> cmdParamList) {
        this.cmdParamList = cmdParamList;
    }
}
