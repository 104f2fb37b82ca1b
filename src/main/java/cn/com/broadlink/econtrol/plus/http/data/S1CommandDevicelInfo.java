package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

/**
 * One device command of an S1 scene: the sensor type and its command (hex), the delay, the
 * order in the scene and the device's mac, terminal id and public key.
 */
public class S1CommandDevicelInfo implements Serializable {

    private int type;

    private String command;

    private int delay;

    private int order;

    private String mac;

    private int terminalId;

    private String publicKey;

    public int getType() {
        return type;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Sets the device type and the command sent to it (hex).
     */
    public void setCommand(int type, String command) {
        this.type = type;
        this.command = command;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
