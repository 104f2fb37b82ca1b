package cn.com.broadlink.econtrol.plus.dev.data;

/**
 * A smart plug's one-off timer, as the plug reports it: the on and off times (device clock,
 * "yyyyMMdd-HHmmss"; the text "null" when unset) and whether each is enabled.
 */
public class BLSPTimerTaskInfo {

    private String ontime;

    private String offtime;

    private boolean onenable;

    private boolean offenable;

    public String getOntime() {
        return ontime;
    }

    public void setOntime(String ontime) {
        this.ontime = ontime;
    }

    public String getOfftime() {
        return offtime;
    }

    public void setOfftime(String offtime) {
        this.offtime = offtime;
    }

    public boolean isOnenable() {
        return onenable;
    }

    public void setOnenable(boolean onenable) {
        this.onenable = onenable;
    }

    public boolean isOffenable() {
        return offenable;
    }

    public void setOffenable(boolean offenable) {
        this.offenable = offenable;
    }
}
