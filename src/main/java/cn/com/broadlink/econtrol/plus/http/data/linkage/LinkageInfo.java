/*
 * Moves a linkage rule between screens as a Parcelable and helps build its subscription list.
 * writeToParcel and the Parcel constructor must keep the same order of the eleven fields, and the
 * two typed lists are rebuilt through ModuleIdInfo.CREATOR and
 * LinkageSubscribeDevBaseInfo.CREATOR. isLinkEnable reads the enable flag. insertDevInfo fills
 * whatever list the caller passes in, which need not be this object's own subscribe list.
 */
package cn.com.broadlink.econtrol.plus.http.data.linkage;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A linkage (automation rule) of a family: when the trigger in characteristicinfo (JSON of a
 * LinkageTriggerAttributeInfo, for rule type 1) fires, the scenes in moduleid run after
 * {@code delay} milliseconds, while enabled. "source" tells who made it ("APP" or empty for the
 * app). subscribe lists the devices whose state the rule watches.
 */
public class LinkageInfo implements Parcelable {

    private String ruleid;
    private String rulename;
    private String familyid;
    private int ruletype;
    /**
     * Only 1 counts as on for isLinkEnable; the default 0 and any other value read as off.
     */
    private int enable;
    private int delay;
    private String characteristicinfo;
    private String source;
    /**
     * These lists start empty, but the Parcel constructor or the setters can leave them null, so
     * readers should not assume a non-null list.
     */
    private List<String> moduleid = new ArrayList<String>();
    private List<ModuleIdInfo> moduleinfo = new ArrayList<ModuleIdInfo>();
    private List<LinkageSubscribeDevBaseInfo> subscribe = new ArrayList<LinkageSubscribeDevBaseInfo>();

    public LinkageInfo() {
    }

    /**
     * Each read matches the write at the same position in writeToParcel; reordering either side
     * shifts every later field into the wrong one.
     */
    protected LinkageInfo(Parcel in) {
        ruleid = in.readString();
        rulename = in.readString();
        familyid = in.readString();
        ruletype = in.readInt();
        enable = in.readInt();
        delay = in.readInt();
        characteristicinfo = in.readString();
        source = in.readString();
        moduleid = in.createStringArrayList();
        // Typed lists need the element's CREATOR to rebuild each entry; a list written as null
        // comes back null.
        moduleinfo = in.createTypedArrayList(ModuleIdInfo.CREATOR);
        subscribe = in.createTypedArrayList(LinkageSubscribeDevBaseInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ruleid);
        dest.writeString(rulename);
        dest.writeString(familyid);
        dest.writeInt(ruletype);
        dest.writeInt(enable);
        dest.writeInt(delay);
        dest.writeString(characteristicinfo);
        dest.writeString(source);
        dest.writeStringList(moduleid);
        dest.writeTypedList(moduleinfo);
        dest.writeTypedList(subscribe);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LinkageInfo> CREATOR = new Creator<LinkageInfo>() {
        @Override
        public LinkageInfo createFromParcel(Parcel in) {
            return new LinkageInfo(in);
        }

        @Override
        public LinkageInfo[] newArray(int size) {
            return new LinkageInfo[size];
        }
    };

    /**
     * Whether the rule is on (enable 1).
     */
    public boolean isLinkEnable() {
        // For example enable 0 or 2 both give false.
        return enable == 1;
    }

    /**
     * Adds the device, and its gateway when given, to the subscription list unless a device of
     * the same did is already there.
     */
    public void insertDevInfo(List<LinkageSubscribeDevBaseInfo> list, BLDeviceInfo device, BLDeviceInfo pdevice) {
        // The gateway goes in first, through the same duplicate check with no gateway of its own,
        // so it comes before its sub-device in the list.
        if (pdevice != null) {
            insertDevInfo(list, pdevice, null);
        }
        // A null device still lets a given gateway be added before returning.
        if (device == null) {
            return;
        }
        // Linear scan by did. An entry with a null did never matches, and a device whose did is
        // null never matches any entry, so such a device is appended on every call.
        for (LinkageSubscribeDevBaseInfo info : list) {
            if (info.getDid() != null && info.getDid().equals(device.getDid())) {
                return;
            }
        }
        // The new entry copies the device's field values at this moment through
        // LinkageSubscribeDevBaseInfo's constructor.
        list.add(new LinkageSubscribeDevBaseInfo(device));
    }

    public String getRuleid() {
        return ruleid;
    }

    public void setRuleid(String ruleid) {
        this.ruleid = ruleid;
    }

    public String getRulename() {
        return rulename;
    }

    public void setRulename(String rulename) {
        this.rulename = rulename;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public int getRuletype() {
        return ruletype;
    }

    public void setRuletype(int ruletype) {
        this.ruletype = ruletype;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getCharacteristicinfo() {
        return characteristicinfo;
    }

    public void setCharacteristicinfo(String characteristicinfo) {
        this.characteristicinfo = characteristicinfo;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public List<String> getModuleid() {
        return moduleid;
    }

    public void setModuleid(List<String> moduleid) {
        this.moduleid = moduleid;
    }

    public List<ModuleIdInfo> getModuleinfo() {
        return moduleinfo;
    }

    public void setModuleinfo(List<ModuleIdInfo> moduleinfo) {
        this.moduleinfo = moduleinfo;
    }

    public List<LinkageSubscribeDevBaseInfo> getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(List<LinkageSubscribeDevBaseInfo> subscribe) {
        this.subscribe = subscribe;
    }
}
