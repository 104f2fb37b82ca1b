package cn.com.broadlink.econtrol.plus.data;

/**
 * A camera's last read online state, cached by did.
 */
public class EZCamStatusInfo {

    /** The camera's state as its service reports it; 1 is online. */
    public int state;

    /** When the state was read, in milliseconds. */
    public long timeStamp;

    public EZCamStatusInfo() {
    }

    public EZCamStatusInfo(int state, long timeStamp) {
        this.state = state;
        this.timeStamp = timeStamp;
    }
}
