package cn.com.broadlink.econtrol.plus.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A profile param group (BLDevParamsGroupInfo) set up as an appliance: the group plus the
 * appliance chosen for it (vDevice). Stored as JSON in the module's extend ("vGroups") and
 * passed between screens as a Parcelable.
 */
public class BLInstantiationDevGroupInfo extends BLDevParamsGroupInfo {

    private BLDevApplianceInfo vDevice;

    public BLInstantiationDevGroupInfo() {
    }

    /** A copy of the group, with no appliance chosen yet. */
    public BLInstantiationDevGroupInfo(BLDevParamsGroupInfo group) {
        setName(group.getName());
        setPredefinedcategory(group.getPredefinedcategory() == null ? null
                : new ArrayList<>(group.getPredefinedcategory()));
        setParams(group.getParams() == null ? null : new ArrayList<>(group.getParams()));
        setFuncgid(group.getFuncgid());
        setExtern(group.getExtern());
        setResourcetag(group.getResourcetag());
    }

    protected BLInstantiationDevGroupInfo(Parcel in) {
        super(in);
        vDevice = in.readParcelable(BLDevApplianceInfo.class.getClassLoader());
    }

    public BLDevApplianceInfo getVDevice() {
        return vDevice;
    }

    public void setVDevice(BLDevApplianceInfo vDevice) {
        this.vDevice = vDevice;
    }

    /** The group's fields in BLDevParamsGroupInfo's order, then the appliance. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(vDevice, flags);
    }

    public static final Creator<BLInstantiationDevGroupInfo> CREATOR = new Creator<BLInstantiationDevGroupInfo>() {
        @Override
        public BLInstantiationDevGroupInfo createFromParcel(Parcel in) {
            return new BLInstantiationDevGroupInfo(in);
        }

        @Override
        public BLInstantiationDevGroupInfo[] newArray(int size) {
            return new BLInstantiationDevGroupInfo[size];
        }
    };
}
