/*
 * Holds one selectable mode option: an array of drawable resource ids, a string resource id for
 * its label, an int value, and a chosen flag that setChoosed toggles. It implements Parcelable so
 * instances can be passed through a Parcel, and writeToParcel and the Parcel constructor must
 * handle the same four fields in the same order.
 */
package cn.com.broadlink.econtrol.plus.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

public class BLAcModeInfo implements Parcelable{

    @DrawableRes
    private int[] icons;
    @StringRes
    private int name;
    private int val;
    /**
     * The three-argument constructor does not set this, so a new instance starts unchosen (false).
     */
    private boolean isChoosed;

    public BLAcModeInfo(int[] icons, int name, int val) {
        this.icons = icons;
        this.name = name;
        this.val = val;
    }

    public BLAcModeInfo() {

    }

    public int[] getIcons() {
        return icons;
    }

    public void setIcons(int[] icons) {
        this.icons = icons;
    }

    public int getVal() {
        return val;
    }

    public void setVal(int val) {
        this.val = val;
    }

    public boolean isChoosed() {
        return isChoosed;
    }

    public void setChoosed(boolean choosed) {
        isChoosed = choosed;
    }

    public int getName() {
        return name;
    }

    public void setName(int name) {
        this.name = name;
    }

    /**
     * Reads in the write order icons, name, isChoosed, val, which differs from the declaration
     * order; reordering either side shifts every later value.
     */
    protected BLAcModeInfo(Parcel in) {
        icons = in.createIntArray();
        name = in.readInt();
        // The flag travels as one byte, 1 for true and 0 for false, matching writeToParcel.
        isChoosed = in.readByte() != 0;
        val = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(icons);
        dest.writeInt(name);
        dest.writeByte((byte) (isChoosed ? 1 : 0));
        dest.writeInt(val);
    }

    public static final Creator<BLAcModeInfo> CREATOR = new Creator<BLAcModeInfo>() {
        @Override
        public BLAcModeInfo createFromParcel(Parcel in) {
            return new BLAcModeInfo(in);
        }

        @Override
        public BLAcModeInfo[] newArray(int size) {
            return new BLAcModeInfo[size];
        }
    };
}
