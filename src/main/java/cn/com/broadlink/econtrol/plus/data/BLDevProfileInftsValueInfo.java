package cn.com.broadlink.econtrol.plus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One value description of a profile interface, e.g. {"idx":1,"ifttt":1,"act":3,"in":[2,0,100,1,1]}.
 * in[0] is the format: 1 lists the allowed values after it, 2 gives min, max, step and multiple.
 */
public class BLDevProfileInftsValueInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int idx;

    /** Linkage use of the value (0 or more); -1 when the profile does not say (older format). */
    private int ifttt = -1;

    /** Allowed actions: 1 get, 2 set, 3 both. */
    private int act;

    private List<Integer> in = new ArrayList<>();

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public int getIfttt() {
        return ifttt;
    }

    public void setIfttt(int ifttt) {
        this.ifttt = ifttt;
    }

    public int getAct() {
        return act;
    }

    public void setAct(int act) {
        this.act = act;
    }

    public List<Integer> getIn() {
        return in;
    }

    public void setIn(List<Integer> in) {
        this.in = in;
    }
}
