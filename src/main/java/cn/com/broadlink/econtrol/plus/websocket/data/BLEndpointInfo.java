/*
 * Holds one endpoint's identifiers, product, MAC address, friendly name, session and module id as
 * plain strings, each null until set; the accessors store and return values as given.
 * DataEndpointList wraps a list of these.
 */
package cn.com.broadlink.econtrol.plus.websocket.data;

public class BLEndpointInfo {

    private String endpointId;

    private String gatewayId;

    private String productId;

    /**
     * No format is checked here: any string, or null, is kept as passed.
     */
    private String mac;

    private String friendlyName;

    private String devSession;

    private String v1moduleid;

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getDevSession() {
        return devSession;
    }

    public void setDevSession(String devSession) {
        this.devSession = devSession;
    }

    public String getV1moduleid() {
        return v1moduleid;
    }

    public void setV1moduleid(String v1moduleid) {
        this.v1moduleid = v1moduleid;
    }
}
