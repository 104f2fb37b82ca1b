package cn.com.broadlink.econtrol.plus.http.data.linkage;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import cn.com.broadlink.econtrol.plus.R;

/**
 * One device attribute of a linkage, as an event (the attribute crosses the value) or as a
 * condition (the attribute is above or below the value): the device (idev_did, devname), the
 * interface (ikey) and its value (ref_value, the integer the device reports), the direction
 * (trend_type: 0 rises above, 1 falls below, 2 greater than, 3 less than, 4 equals) and how long
 * it must last (keeptime, milliseconds). name is the picked text, "interface:value".
 */
public class LinkageDevPropertyInfo implements Parcelable {

    public static final int TREND_UP = 0;
    public static final int TREND_DOWN = 1;
    public static final int TREND_GREATER = 2;
    public static final int TREND_LESS = 3;
    public static final int TREND_EQUAL = 4;

    private String idev_did;
    private String devname;
    private String ikey;
    private int ref_value;
    private int trend_type = TREND_EQUAL;
    private int keeptime;
    private String name;

    public LinkageDevPropertyInfo() {
    }

    protected LinkageDevPropertyInfo(Parcel in) {
        idev_did = in.readString();
        devname = in.readString();
        ikey = in.readString();
        ref_value = in.readInt();
        trend_type = in.readInt();
        keeptime = in.readInt();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idev_did);
        dest.writeString(devname);
        dest.writeString(ikey);
        dest.writeInt(ref_value);
        dest.writeInt(trend_type);
        dest.writeInt(keeptime);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LinkageDevPropertyInfo> CREATOR = new Creator<LinkageDevPropertyInfo>() {
        @Override
        public LinkageDevPropertyInfo createFromParcel(Parcel in) {
            return new LinkageDevPropertyInfo(in);
        }

        @Override
        public LinkageDevPropertyInfo[] newArray(int size) {
            return new LinkageDevPropertyInfo[size];
        }
    };

    /** The text of an event row. */
    public String getString(Context context) {
        return getString(context, true);
    }

    /**
     * "device interface:value (direction)". An event names the crossing (rises above, falls
     * below), a condition the comparison (greater, less); an equal value names none.
     */
    public String getString(Context context, boolean event) {
        StringBuilder sb = new StringBuilder();
        if (devname != null) {
            sb.append(devname).append(' ');
        }
        sb.append(name != null ? name.trim() : ikey + ":" + ref_value);
        int trend = -1;
        if (trend_type == TREND_UP || trend_type == TREND_GREATER) {
            trend = event ? R.string.str_linkage_trigger_up : R.string.str_linkage_condition_big;
        } else if (trend_type == TREND_DOWN || trend_type == TREND_LESS) {
            trend = event ? R.string.str_linkage_trigger_down : R.string.str_linkage_condition_small;
        }
        if (trend != -1) {
            sb.append(" (").append(context.getString(trend)).append(')');
        }
        return sb.toString();
    }

    public String getIdev_did() {
        return idev_did;
    }

    public void setIdev_did(String idev_did) {
        this.idev_did = idev_did;
    }

    public String getDevname() {
        return devname;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public String getIkey() {
        return ikey;
    }

    public void setIkey(String ikey) {
        this.ikey = ikey;
    }

    public int getRef_value() {
        return ref_value;
    }

    public void setRef_value(int ref_value) {
        this.ref_value = ref_value;
    }

    public int getTrend_type() {
        return trend_type;
    }

    public void setTrend_type(int trend_type) {
        this.trend_type = trend_type;
    }

    public int getKeeptime() {
        return keeptime;
    }

    public void setKeeptime(int keeptime) {
        this.keeptime = keeptime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
