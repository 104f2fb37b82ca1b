/*
 * Nests a CommandInfo inside the rule. Both classes are Serializable, so the whole rule, with its
 * S1CommandDevicelInfo and S1CommandSceneInfo lists, serializes as one object graph.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An S1 cloud rule: its command part holds the device commands and the scene commands.
 */
public class S1CloudIftttInfo implements Serializable {

    /**
     * Created when the rule is created, so getCommandInfo never returns null unless
     * setCommandInfo(null) is called.
     */
    private CommandInfo commandInfo = new CommandInfo();

    public CommandInfo getCommandInfo() {
        return commandInfo;
    }

    public void setCommandInfo(CommandInfo commandInfo) {
        this.commandInfo = commandInfo;
    }

    /**
     * Static nested, so it serializes without any reference to an enclosing S1CloudIftttInfo.
     */
    public static class CommandInfo implements Serializable {

        /**
         * Both lists start empty, so a rule with only scene commands still has a non-null, empty
         * device list.
         */
        private List<S1CommandDevicelInfo> deviceCommandList = new ArrayList<S1CommandDevicelInfo>();

        private List<S1CommandSceneInfo> sceneCommandList = new ArrayList<S1CommandSceneInfo>();

        public List<S1CommandDevicelInfo> getDeviceCommandList() {
            return deviceCommandList;
        }

        public void setDeviceCommandList(List<S1CommandDevicelInfo> deviceCommandList) {
            this.deviceCommandList = deviceCommandList;
        }

        public List<S1CommandSceneInfo> getSceneCommandList() {
            return sceneCommandList;
        }

        public void setSceneCommandList(List<S1CommandSceneInfo> sceneCommandList) {
            this.sceneCommandList = sceneCommandList;
        }
    }
}
