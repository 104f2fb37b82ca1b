/*
 * Snapshots a BLDeviceInfo into a form that can be parcelled or kept in a linkage's subscription
 * list. The BLDeviceInfo constructor reads the device's getters once. The Parcel constructor and
 * writeToParcel carry the same eight fields in the same order, and CREATOR ties them together. did
 * is the field LinkageInfo.insertDevInfo compares to skip duplicates.
 */
package cn.com.broadlink.econtrol.plus.http.data.linkage;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

/**
 * A device whose state a linkage watches, with what the server needs to reach it: did, product
 * id, MAC, type, name, its control key and terminal id, and for a sub-device its gateway's did.
 */
public class LinkageSubscribeDevBaseInfo implements Parcelable {

    private String did;
    private String pdid;
    private String pid;
    private String mac;
    /**
     * Set from device.getDeviceType(); kept as an int, so it is 0 until set when built with the
     * empty constructor.
     */
    private int devtype;
    private String name;
    /**
     * Set from device.getKey(), and terminalid from device.getTerminalId(); the field names differ
     * from the getter names on BLDeviceInfo.
     */
    private String aeskey;
    private int terminalid;

    public LinkageSubscribeDevBaseInfo() {
    }

    /**
     * device must not be null, since every field is read from it without a check. The values are
     * taken once, so later changes to the device do not reach this entry.
     */
    public LinkageSubscribeDevBaseInfo(BLDeviceInfo device) {
        did = device.getDid();
        pdid = device.getPdid();
        pid = device.getPid();
        mac = device.getMac();
        devtype = device.getDeviceType();
        name = device.getName();
        aeskey = device.getKey();
        terminalid = device.getTerminalId();
    }

    /**
     * Reads the eight fields in the order writeToParcel writes them; the strings and ints must
     * stay interleaved exactly as written.
     */
    protected LinkageSubscribeDevBaseInfo(Parcel in) {
        did = in.readString();
        pdid = in.readString();
        pid = in.readString();
        mac = in.readString();
        devtype = in.readInt();
        name = in.readString();
        aeskey = in.readString();
        terminalid = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(did);
        dest.writeString(pdid);
        dest.writeString(pid);
        dest.writeString(mac);
        dest.writeInt(devtype);
        dest.writeString(name);
        dest.writeString(aeskey);
        dest.writeInt(terminalid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LinkageSubscribeDevBaseInfo> CREATOR = new Creator<LinkageSubscribeDevBaseInfo>() {
        @Override
        public LinkageSubscribeDevBaseInfo createFromParcel(Parcel in) {
            return new LinkageSubscribeDevBaseInfo(in);
        }

        @Override
        public LinkageSubscribeDevBaseInfo[] newArray(int size) {
            return new LinkageSubscribeDevBaseInfo[size];
        }
    };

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

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getDevtype() {
        return devtype;
    }

    public void setDevtype(int devtype) {
        this.devtype = devtype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAeskey() {
        return aeskey;
    }

    public void setAeskey(String aeskey) {
        this.aeskey = aeskey;
    }

    public int getTerminalid() {
        return terminalid;
    }

    public void setTerminalid(int terminalid) {
        this.terminalid = terminalid;
    }
}
