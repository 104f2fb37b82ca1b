/*
 * Carries a time condition between Android components as a Parcelable. writeToParcel writes
 * weekdays, validperiod and timezone in that order, and the Parcel constructor, reached through
 * CREATOR, reads them back in the same order.
 */
package cn.com.broadlink.econtrol.plus.http.data.linkage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A time condition of a linkage: the week days it holds on (0 Sunday to 6 Saturday), the periods
 * of those days ("HH:mm:ss-HH:mm:ss") and the time zone (whole hours) the periods are written in.
 */
public class LinkageConditionTimeInfo implements Parcelable {

    private List<Integer> weekdays = new ArrayList<Integer>();
    private List<String> validperiod = new ArrayList<String>();
    private int timezone;

    public LinkageConditionTimeInfo() {
    }

    /**
     * Reads in the same order writeToParcel writes, since a Parcel keeps no field names; a new
     * field must go at the same place in both.
     */
    protected LinkageConditionTimeInfo(Parcel in) {
        // readList appends to the list it is given, so a fresh list keeps reads from mixing with
        // old entries; a list written as null reads back empty here, not null.
        weekdays = new ArrayList<Integer>();
        in.readList(weekdays, Integer.class.getClassLoader());
        // createStringArrayList returns null for a list written as null, so validperiod can come
        // back null even though it starts as an empty list.
        validperiod = in.createStringArrayList();
        timezone = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(weekdays);
        dest.writeStringList(validperiod);
        dest.writeInt(timezone);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LinkageConditionTimeInfo> CREATOR = new Creator<LinkageConditionTimeInfo>() {
        @Override
        public LinkageConditionTimeInfo createFromParcel(Parcel in) {
            return new LinkageConditionTimeInfo(in);
        }

        @Override
        public LinkageConditionTimeInfo[] newArray(int size) {
            return new LinkageConditionTimeInfo[size];
        }
    };

    public List<Integer> getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(List<Integer> weekdays) {
        this.weekdays = weekdays;
    }

    public List<String> getValidperiod() {
        return validperiod;
    }

    public void setValidperiod(List<String> validperiod) {
        this.validperiod = validperiod;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }
}
