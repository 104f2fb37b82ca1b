/* Stand-in for the vendor SDK's BLDNADevice (not served by any registry), for this JVM build: a
 * plain device bean (identity, pairing key, parent did, state); Parcelable, as the app passes it
 * in intents. */
package cn.com.broadlink.sdk.data.controller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a device as fourteen plain fields with getters and setters. The Parcel constructor reads
 * the fields in the exact order that writeToParcel writes them, with booleans as ints 1 or 0, so
 * the two methods must change together. copy() assigns each field to a new instance, and the copy
 * shares the original's String references.
 */
public class BLDNADevice implements Parcelable {

    private String did;
    private String pDid;
    private String pid;
    private String mac;
    private String name;
    private int type;
    private String key;
    private int id;
    private long password;
    private boolean lock;
    private boolean newconfig;
    private String extend;
    private String ownerId;
    private int state;

    public BLDNADevice() {
    }

    protected BLDNADevice(Parcel in) {
        did = in.readString();
        pDid = in.readString();
        pid = in.readString();
        mac = in.readString();
        name = in.readString();
        type = in.readInt();
        key = in.readString();
        id = in.readInt();
        password = in.readLong();
        lock = in.readInt() != 0;
        newconfig = in.readInt() != 0;
        extend = in.readString();
        ownerId = in.readString();
        state = in.readInt();
    }

    /** A copy with the same fields. */
    public BLDNADevice copy() {
        BLDNADevice c = new BLDNADevice();
        c.did = did;
        c.pDid = pDid;
        c.pid = pid;
        c.mac = mac;
        c.name = name;
        c.type = type;
        c.key = key;
        c.id = id;
        c.password = password;
        c.lock = lock;
        c.newconfig = newconfig;
        c.extend = extend;
        c.ownerId = ownerId;
        c.state = state;
        return c;
    }

    public String getDid() { return did; }
    public void setDid(String did) { this.did = did; }
    public String getpDid() { return pDid; }
    public void setpDid(String pDid) { this.pDid = pDid; }
    public String getPid() { return pid; }
    public void setPid(String pid) { this.pid = pid; }
    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public long getPassword() { return password; }
    public void setPassword(long password) { this.password = password; }
    public boolean isLock() { return lock; }
    public void setLock(boolean lock) { this.lock = lock; }
    public boolean isNewconfig() { return newconfig; }
    public void setNewconfig(boolean newconfig) { this.newconfig = newconfig; }
    public String getExtend() { return extend; }
    public void setExtend(String extend) { this.extend = extend; }
    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(did);
        dest.writeString(pDid);
        dest.writeString(pid);
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeString(key);
        dest.writeInt(id);
        dest.writeLong(password);
        dest.writeInt(lock ? 1 : 0);
        dest.writeInt(newconfig ? 1 : 0);
        dest.writeString(extend);
        dest.writeString(ownerId);
        dest.writeInt(state);
    }

    public static final Creator<BLDNADevice> CREATOR = new Creator<BLDNADevice>() {
        @Override
        public BLDNADevice createFromParcel(Parcel in) {
            return new BLDNADevice(in);
        }

        @Override
        public BLDNADevice[] newArray(int size) {
            return new BLDNADevice[size];
        }
    };
}
