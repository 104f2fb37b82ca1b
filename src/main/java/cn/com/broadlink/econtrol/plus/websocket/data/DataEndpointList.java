/*
 * Wraps the endpoint list, which starts as an empty list, so getEndpoints returns non-null unless
 * setEndpoints was given null.
 */
package cn.com.broadlink.econtrol.plus.websocket.data;

import java.util.ArrayList;
import java.util.List;

public class DataEndpointList {

    private List<BLEndpointInfo> endpoints = new ArrayList<BLEndpointInfo>();

    public List<BLEndpointInfo> getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(List<BLEndpointInfo> endpoints) {
        this.endpoints = endpoints;
    }
}
