/*
 * Carries the dotted version string decoded from a version-query reply, beside the id and code it
 * inherits from LockResponse, and makes that string Parcelable.
 */
package com.norvidor.lock.bluetoothlocklibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 查询版本响应数据
 */

public class QueryVersionResponse extends LockResponse implements Parcelable {

    public String version;

    public QueryVersionResponse() {
        super();
    }

    /**
     * Reads back only the version string that writeToParcel writes, so both sides must change
     * together if fields are added.
     */
    protected QueryVersionResponse(Parcel in) {
        version = in.readString();
    }

    public static final Creator<QueryVersionResponse> CREATOR = new Creator<QueryVersionResponse>() {
        @Override
        public QueryVersionResponse createFromParcel(Parcel in) {
            return new QueryVersionResponse(in);
        }

        @Override
        public QueryVersionResponse[] newArray(int size) {
            return new QueryVersionResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(version);
    }

}
