/*
 * Holds five string fields describing an appliance: a category, a name and three icon references,
 * with plain getters and setters. It implements Parcelable. writeToParcel writes the fields in the
 * order category, name, showIcon, itemIcon, h5ShowIcon, and the Parcel constructor reads them back
 * in that same order. A new field must be added at the same position in both.
 */
package cn.com.broadlink.econtrol.plus.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BLDevApplianceInfo implements Parcelable {

    private String category;
    private String name;
    private String showIcon;
    private String itemIcon;
    private String h5ShowIcon;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowIcon() {
        return showIcon;
    }

    public void setShowIcon(String showIcon) {
        this.showIcon = showIcon;
    }

    public String getItemIcon() {
        return itemIcon;
    }

    public void setItemIcon(String itemIcon) {
        this.itemIcon = itemIcon;
    }

    public String getH5ShowIcon() {
        return h5ShowIcon;
    }

    public void setH5ShowIcon(String h5ShowIcon) {
        this.h5ShowIcon = h5ShowIcon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel.writeString accepts null, so unset fields come back as null after the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeString(name);
        dest.writeString(showIcon);
        dest.writeString(itemIcon);
        dest.writeString(h5ShowIcon);
    }

    public BLDevApplianceInfo() {
    }

    /**
     * Only CREATOR calls this. All five fields are strings, so a read order that differs from
     * writeToParcel would silently move values into the wrong fields rather than fail.
     */
    protected BLDevApplianceInfo(Parcel in) {
        category = in.readString();
        name = in.readString();
        showIcon = in.readString();
        itemIcon = in.readString();
        h5ShowIcon = in.readString();
    }

    public static final Creator<BLDevApplianceInfo> CREATOR = new Creator<BLDevApplianceInfo>() {
        @Override
        public BLDevApplianceInfo createFromParcel(Parcel in) {
            return new BLDevApplianceInfo(in);
        }

        @Override
        public BLDevApplianceInfo[] newArray(int size) {
            return new BLDevApplianceInfo[size];
        }
    };
}
