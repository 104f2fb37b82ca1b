/*
 * A plain holder, with getters and setters only, for the device data a page receives. The network
 * state and the user are nested objects that are created empty with each instance. Their getters
 * return null only after a setter has stored null.
 */
package cn.com.broadlink.econtrol.plus.plugin.data;

/**
 * The device a page controls, as the bridge hands it to the page (JSON): product, state, ids, name,
 * MAC and key, the phone's network state and the signed-in user.
 */
public class BLJSDeviceInfo {

    private String productID;
    /**
     * A number that this class never derives; it is 0 until set.
     */
    private int deviceStatus;
    private String deviceID;
    private String subDeviceID;
    private String deviceName;
    private String deviceMac;
    private String key;
    /**
     * Built eagerly so that a caller can fill in the network state through
     * getNetworkStatus().setStatus without creating it first.
     */
    private NetworkStatus networkStatus = new NetworkStatus();
    /**
     * Built eagerly for the same reason, so getUser().setName works on a fresh instance.
     */
    private User user = new User();

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getSubDeviceID() {
        return subDeviceID;
    }

    public void setSubDeviceID(String subDeviceID) {
        this.subDeviceID = subDeviceID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    public void setNetworkStatus(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /** "available" or "unavailable". */
    public static class NetworkStatus {
        /**
         * Null until set. It holds one of the two strings named above.
         */
        private String status;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    public static class User {
        /**
         * The signed-in user's name, null until set.
         */
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
