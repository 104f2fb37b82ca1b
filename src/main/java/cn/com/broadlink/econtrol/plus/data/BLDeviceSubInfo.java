/*
 * Plain holder of a device's identifying and descriptive strings, each with a getter and setter
 * and no other logic; every field is null until set.
 */
package cn.com.broadlink.econtrol.plus.data;

public class BLDeviceSubInfo {

    private String name;

    /**
     * Device id; BLSmartPlugUtils.getPwrInfo takes such a did, plus a sub-device did, for its
     * query.
     */
    private String did;

    /**
     * Product id; the checks in BLPidConstants take such a pid and compare it ignoring case, with
     * null giving false.
     */
    private String pid;

    private String type;

    private String model;

    private String hardwareVer;

    private String softwareVersion;

    /**
     * Kept as given; nothing here checks it.
     */
    private String room;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getHardwareVer() {
        return hardwareVer;
    }

    public void setHardwareVer(String hardwareVer) {
        this.hardwareVer = hardwareVer;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }
}
