/*
 * A serializable holder of a BxKey list that starts empty rather than null; setKeys replaces it
 * with the given list.
 */
package cn.com.broadlink.econtrol.plus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BxLockInfo implements Serializable {

    private List<BxKey> keys = new ArrayList<BxKey>();

    public List<BxKey> getKeys() {
        return keys;
    }

    public void setKeys(List<BxKey> keys) {
        this.keys = keys;
    }
}
