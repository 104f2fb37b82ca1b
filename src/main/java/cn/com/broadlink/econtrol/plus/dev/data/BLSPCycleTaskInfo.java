package cn.com.broadlink.econtrol.plus.dev.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A smart plug's cycle timer, as the plug reports it: it switches on and off in turn between the
 * start and end times of day (device clock, "HHmmss"; the text "null" when unset) on the week days
 * it repeats on, while enabled.
 */
public class BLSPCycleTaskInfo {

    private String starttime;

    private String endtime;

    /** Week days, 0 Sunday to 6 Saturday. */
    private List<Integer> repeat = new ArrayList<Integer>();

    private boolean enable;

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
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
}
