/*
 * Holds one decoded unlock record: the key number, the key type and a formatted time string.
 * parseOpenRecord fills it through setters. It is Parcelable so it can be passed through an
 * Android Parcel, and writeToParcel and the Parcel constructor must keep the same field order:
 * int, int, then string.
 */
package com.norvidor.lock.bluetoothlocklibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 开锁记录信息
 */
public class OpenLockInfo implements Parcelable {
    //开锁密码编号
    private int keyNum;
    //开锁密码类型
    private int keyKype;
    //开锁时间
    private String time;

    public OpenLockInfo() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding a field means
     * changing both places.
     */
    protected OpenLockInfo(Parcel in) {
        keyNum = in.readInt();
        keyKype = in.readInt();
        time = in.readString();
    }

    /**
     * Static hook a Parcel uses to rebuild instances. It also serves QueryOpenRecordResponse,
     * whose readArrayList recreates list items through it.
     */
    public static final Creator<OpenLockInfo> CREATOR = new Creator<OpenLockInfo>() {
        @Override
        public OpenLockInfo createFromParcel(Parcel in) {
            return new OpenLockInfo(in);
        }

        @Override
        public OpenLockInfo[] newArray(int size) {
            return new OpenLockInfo[size];
        }
    };

    public int getKeyNum() {
        return keyNum;
    }

    public void setKeyNum(int keyNum) {
        this.keyNum = keyNum;
    }

    public int getKeyKype() {
        return keyKype;
    }

    public void setKeyKype(int keyKype) {
        this.keyKype = keyKype;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(keyNum);
        parcel.writeInt(keyKype);
        parcel.writeString(time);
    }
}
