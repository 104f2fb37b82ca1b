/*
 * Carries one maintenance request as nine strings and moves it between Android components as a
 * Parcelable. writeToParcel writes the fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order. The no-argument constructor and the
 * setters build it everywhere else.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A family's maintenance request, kept as JSON in the user's private data under
 * "Familyreq_" + project id: who asked (nickname, phone or e-mail), for which family and space,
 * the message, when, its status and the code that joins the serviced family. Travels to the
 * apply screen as a Parcelable and is posted on the EventBus once handled.
 */
public class QueryMaintenanceResult implements Parcelable {

    private String status;
    private String code;
    private String nickname;
    private String phone;
    private String email;
    private String familyname;
    private String spaceid;
    private String message;
    private String time;

    /**
     * Needed to build an instance by hand or through a library that fills beans through their
     * setters afterwards.
     */
    public QueryMaintenanceResult() {
    }

    /**
     * Reads the strings in exactly the order writeToParcel wrote them; a Parcel carries no field
     * names, so swapping two lines on either side silently moves values into the wrong fields, for
     * example code would receive the nickname text.
     */
    protected QueryMaintenanceResult(Parcel in) {
        status = in.readString();
        code = in.readString();
        nickname = in.readString();
        phone = in.readString();
        email = in.readString();
        familyname = in.readString();
        spaceid = in.readString();
        message = in.readString();
        time = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format: status, code, nickname, phone, email, familyname,
        // spaceid, message, time; a new field must be added at the same position in both methods.
        dest.writeString(status);
        dest.writeString(code);
        dest.writeString(nickname);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(familyname);
        dest.writeString(spaceid);
        dest.writeString(message);
        dest.writeString(time);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android looks up this public static field by name to rebuild the object, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<QueryMaintenanceResult> CREATOR = new Creator<QueryMaintenanceResult>() {
        @Override
        public QueryMaintenanceResult createFromParcel(Parcel in) {
            return new QueryMaintenanceResult(in);
        }

        @Override
        public QueryMaintenanceResult[] newArray(int size) {
            // Only sizes the array; its slots stay null for the caller to fill.
            return new QueryMaintenanceResult[size];
        }
    };

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFamilyname() {
        return familyname;
    }

    public void setFamilyname(String familyname) {
        this.familyname = familyname;
    }

    public String getSpaceid() {
        return spaceid;
    }

    public void setSpaceid(String spaceid) {
        this.spaceid = spaceid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
