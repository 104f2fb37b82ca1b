/*
 * Carries the battery value decoded from a battery-query reply, on top of the id and code it
 * inherits from LockResponse, and makes that value Parcelable.
 */
package com.norvidor.lock.bluetoothlocklibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 查询电池电量响应信息
 */

public class QueryBatteryResponse extends LockResponse implements Parcelable {

    public int battery;

    public QueryBatteryResponse() {
        super();

    }

    /**
     * writeToParcel writes only battery and this constructor reads only that int back, so the two
     * must stay in step when fields are added.
     */
    protected QueryBatteryResponse(Parcel in) {
        battery = in.readInt();
    }

    public static final Creator<QueryBatteryResponse> CREATOR = new Creator<QueryBatteryResponse>() {
        @Override
        public QueryBatteryResponse createFromParcel(Parcel in) {
            return new QueryBatteryResponse(in);
        }

        @Override
        public QueryBatteryResponse[] newArray(int size) {
            return new QueryBatteryResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(battery);
    }

}
