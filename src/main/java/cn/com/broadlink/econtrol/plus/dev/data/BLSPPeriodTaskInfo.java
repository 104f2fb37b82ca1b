package cn.com.broadlink.econtrol.plus.dev.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A smart plug's repeating timer, as the plug reports it: the on and off times of day (device
 * clock, "HHmmss"; the text "null" when unset), the week days it repeats on (empty: once), whether
 * it is enabled and, for a one-off run, whether the on part has started and the off part is done.
 */
public class BLSPPeriodTaskInfo {

    private String ontime;

    private String offtime;

    /** Week days, 0 Sunday to 6 Saturday. */
    private List<Integer> repeat = new ArrayList<Integer>();

    private boolean enable;

    private boolean start;

    private boolean done;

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

    public List<Integer> getRepeat() {
        return repeat;
    }

    public void setRepeat(List<Integer> repeat) {
        this.repeat = repeat;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
