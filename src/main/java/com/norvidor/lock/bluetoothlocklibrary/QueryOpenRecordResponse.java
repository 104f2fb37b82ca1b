/*
 * Holds the result of an open-record query: the formatted start time and the list of unlock
 * records filled in by parseOpenRecord. It is Parcelable; the start time string is written first
 * and the list second, and both directions must keep that order.
 */
package com.norvidor.lock.bluetoothlocklibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 查询开锁记录响应信息
 */

public class QueryOpenRecordResponse extends LockResponse implements Parcelable {
    public String startTime;//记录起始时间
    public List<OpenLockInfo> openLockInfoList;//开锁信息列表

    public QueryOpenRecordResponse() {
        super();

    }

    protected QueryOpenRecordResponse(Parcel in) {
        startTime = in.readString();
        // The OpenLockInfo class loader is passed so that the list items can be found and
        // recreated through OpenLockInfo.CREATOR.
        openLockInfoList = in.readArrayList(OpenLockInfo.class.getClassLoader());
    }

    public static final Creator<QueryOpenRecordResponse> CREATOR = new Creator<QueryOpenRecordResponse>() {
        @Override
        public QueryOpenRecordResponse createFromParcel(Parcel in) {
            return new QueryOpenRecordResponse(in);
        }

        @Override
        public QueryOpenRecordResponse[] newArray(int size) {
            return new QueryOpenRecordResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(startTime);
        // writeList writes each OpenLockInfo in its Parcelable form; a null list is written as
        // null and comes back as null from readArrayList.
        parcel.writeList(openLockInfoList);
    }
}
