package cn.com.broadlink.econtrol.plus.http.data.linkage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A scene a linkage runs, as kept in a device's private linkage list: the module id and the
 * module's extend JSON (whose "sceneid" finds the scene again on another phone).
 */
public class ModuleIdInfo implements Parcelable {

    private String moduleid;
    private String extend;

    public ModuleIdInfo() {
    }

    public ModuleIdInfo(String moduleid, String extend) {
        this.moduleid = moduleid;
        this.extend = extend;
    }

    protected ModuleIdInfo(Parcel in) {
        moduleid = in.readString();
        extend = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(moduleid);
        dest.writeString(extend);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ModuleIdInfo> CREATOR = new Creator<ModuleIdInfo>() {
        @Override
        public ModuleIdInfo createFromParcel(Parcel in) {
            return new ModuleIdInfo(in);
        }

        @Override
        public ModuleIdInfo[] newArray(int size) {
            return new ModuleIdInfo[size];
        }
    };

    public String getModuleid() {
        return moduleid;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
