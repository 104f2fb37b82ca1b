/*
 * Carries the fields used to add or change a device record, filled either through the setters or
 * by copying from an SDK device object. The copying constructor handles sub-devices (those with a
 * non-empty parent did) differently from top-level ones. Fields it does not copy keep their
 * defaults: familyid, roomid, news, subdevicenum, longitude, latitude and wifimac stay null, zero
 * or false, and relatestatus stays 1.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import android.text.TextUtils;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * 修改或增加设备信息
 */
public class DeviceInfoParam {
    /**
     * For a sub-device built from an SDK device, this holds the parent's did, not the device's
     * own.
     */
    private String  did;
    private String  sdid;
    private String  pid;
    private String  spid;
    private String  familyid;
    private String  roomid;
    private String  mac;
    private long    password;
    private int     devtype;
    private String  name;
    private boolean lock;
    private boolean news;
    private String  aeskey;
    private int     terminalid;
    private int     subdevicenum;
    private double  longitude;
    private double  latitude;
    private String  wifimac;
    private String  extend;
    /**
     * Defaults to 1 unless the setter changes it; the device constructor leaves it alone.
     */
    private int relatestatus = 1;

    public DeviceInfoParam(){
    }

    public DeviceInfoParam(BLDNADevice device) {
        // A null device gives an object with only default values and no exception.
        if(device == null) {
            return;
        }

        String _did = "";
        String _sdid = "";
        String _spid = "";

        // The parent did decides the mapping. A device with did "D2" and parent "D1" gets did
        // "D1", sdid "D2" and spid set to its own pid. With an empty or null parent, it gets did
        // "D2" and empty sdid and spid.
        _did = TextUtils.isEmpty(device.getpDid()) ? device.getDid() : device.getpDid();

        _sdid = TextUtils.isEmpty(device.getpDid()) ? "" : device.getDid();
        _spid = TextUtils.isEmpty(device.getpDid()) ? "" : device.getPid();

        setDid(_did);
        setSdid(_sdid);
        setSpid(_spid);

        // A non-empty owner id takes priority for pid. Otherwise pid repeats the device's pid, so
        // for a sub-device without an owner, pid and spid are equal.
        if (!TextUtils.isEmpty(device.getOwnerId())){
            setPid(device.getOwnerId());
        } else {
            setPid(device.getPid());
        }

        setMac(device.getMac());
        setAeskey(device.getKey());
        setDevtype(device.getType());
        setLock(device.isLock());
        setName(device.getName());
        // The password is copied as a long, and terminalid comes from the device's getId.
        setPassword(device.getPassword());
        setTerminalid(device.getId());
        setExtend(device.getExtend());
    }

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(final String roomid) {
        this.roomid = roomid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(final String mac) {
        this.mac = mac;
    }

    public long getPassword() {
        return password;
    }

    public void setPassword(final long password) {
        this.password = password;
    }

    public int getDevtype() {
        return devtype;
    }

    public void setDevtype(final int devtype) {
        this.devtype = devtype;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(final boolean lock) {
        this.lock = lock;
    }

    public boolean isNews() {
        return news;
    }

    public void setNews(final boolean news) {
        this.news = news;
    }

    public String getAeskey() {
        return aeskey;
    }

    public void setAeskey(final String aeskey) {
        this.aeskey = aeskey;
    }

    public int getTerminalid() {
        return terminalid;
    }

    public void setTerminalid(final int terminalid) {
        this.terminalid = terminalid;
    }

    public int getSubdevicenum() {
        return subdevicenum;
    }

    public void setSubdevicenum(final int subdevicenum) {
        this.subdevicenum = subdevicenum;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    public String getWifimac() {
        return wifimac;
    }

    public void setWifimac(final String wifimac) {
        this.wifimac = wifimac;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(final String familyid) {
        this.familyid = familyid;
    }

    public String getDid() {
        return did;
    }

    public void setDid(final String did) {
        this.did = did;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(final String extend) {
        this.extend = extend;
    }

    public String getSdid() {
        return sdid;
    }

    public void setSdid(final String sdid) {
        this.sdid = sdid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getRelatestatus() {
        return relatestatus;
    }

    public void setRelatestatus(int relatestatus) {
        this.relatestatus = relatestatus;
    }

    public String getSpid() {
        return spid;
    }

    public void setSpid(String spid) {
        this.spid = spid;
    }
}
