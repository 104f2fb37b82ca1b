/*
 * Describes a device as stored in deviceTable and as carried between screens: its identity, key,
 * lock, password and gateway link. Two fields, ppid and timeDiff, live only in memory.
 * cloneBLDNADevice builds a new SDK device from the stored fields and links this record to the
 * SDK's device type.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A device of the current user's families, keyed by its did. Passed between screens as the
 * INTENT_DEVICE extra.
 */
@DatabaseTable(tableName = "deviceTable")
public class BLDeviceInfo implements Serializable {

    /**
     * Java serialization checks this value when reading an instance back, so changing it makes
     * instances written earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primary key set by the app, not generated, so it must be assigned before the row is created.
     */
    @DatabaseField(id = true)
    private String did;

    /** did of the gateway for a sub-device; empty for a top-level device. */
    @DatabaseField
    private String pdid;

    /** pid of the gateway (pdid's device); filled in memory only. */
    private String ppid;

    @DatabaseField
    private String mac;

    @DatabaseField
    private int deviceType;

    @DatabaseField
    private String pid;

    @DatabaseField
    private String name;

    @DatabaseField
    private String key;

    @DatabaseField
    private boolean lock;

    @DatabaseField
    private long password;

    @DatabaseField
    private int subDevice;

    @DatabaseField
    private int terminalId;

    @DatabaseField
    private String extend;

    /** Device clock minus phone clock in ms; queried at run time, not stored. */
    private long timeDiff;

    /**
     * ORMLite needs this no-argument constructor to build objects from rows.
     */
    public BLDeviceInfo() {
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getPdid() {
        return pdid;
    }

    public void setPdid(String pdid) {
        this.pdid = pdid;
    }

    public String getPpid() {
        return ppid;
    }

    /**
     * No column stores this value, so a record just read from the table has a null ppid until it
     * is set here.
     */
    public void setPpid(String ppid) {
        this.ppid = ppid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public long getPassword() {
        return password;
    }

    public void setPassword(long password) {
        this.password = password;
    }

    public int getSubDevice() {
        return subDevice;
    }

    public void setSubDevice(int subDevice) {
        this.subDevice = subDevice;
    }

    public int getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public long getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(long timeDiff) {
        this.timeDiff = timeDiff;
    }

    /** A new SDK device with this device's identity, key and state (terminalId as the SDK id). */
    public BLDNADevice cloneBLDNADevice() {
        // Copies eleven fields and puts terminalId into the SDK's id field. ppid, subDevice and
        // timeDiff are left out, so the SDK device carries none of them.
        BLDNADevice device = new BLDNADevice();
        device.setDid(did);
        device.setpDid(pdid);
        device.setPid(pid);
        device.setMac(mac);
        device.setName(name);
        device.setType(deviceType);
        device.setKey(key);
        device.setId(terminalId);
        device.setPassword(password);
        device.setLock(lock);
        device.setExtend(extend);
        // Each call returns a new object, so setting fields on it later does not change this
        // record, and changing this record does not change the object.
        return device;
    }
}
