/*
 * Answer listing device ids as strings in configdev.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class GetConfigDevResult extends BaseResult {

    /**
     * Starts empty rather than null, so the list can be iterated before any data is set.
     */
    private List<String> configdev = new ArrayList<String>();

    public List<String> getConfigdev() {
        return configdev;
    }

    public void setConfigdev(List<String> configdev) {
        this.configdev = configdev;
    }
}
