/*
 * Represents one profile visitor, filled from JSON by Gson and passed between Android components
 * as a Parcelable. Identity depends only on `userId`: `equals` and `hashCode` ignore every other
 * field.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Visitor implements Parcelable {

    @SerializedName("user_id")
    public int userId;
    public String name;
    public String gender;
    public String avatar;
    public String date;
    @SerializedName("last_request_time")
    public String lastRequestTime;
    public int rating;
    @SerializedName("is_read")
    public boolean isRead;
    @SerializedName("is_online")
    public boolean isOnline;

    public Visitor() {
    }

    /**
     * Because `equals` compares only `userId`, an instance built this way matches any full
     * `Visitor` with the same id, for example in `List.indexOf` or `remove`.
     */
    public Visitor(int userId) {
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof Visitor)) return false;

        Visitor visitor = (Visitor) o;

        return userId == visitor.userId;

    }

    @Override
    public int hashCode() {
        // Consistent with `equals`; for example, userId 42 hashes to 1220.
        return 1178 + userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in `Visitor(Parcel)` field for field, or
        // values land in the wrong fields.
        dest.writeInt(this.userId);
        dest.writeString(this.name);
        dest.writeString(this.gender);
        dest.writeString(this.avatar);
        dest.writeString(this.date);
        dest.writeString(this.lastRequestTime);
        dest.writeInt(this.rating);
        dest.writeByte(this.isRead ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isOnline ? (byte) 1 : (byte) 0);
    }

    protected Visitor(Parcel in) {
        this.userId = in.readInt();
        this.name = in.readString();
        this.gender = in.readString();
        this.avatar = in.readString();
        this.date = in.readString();
        this.lastRequestTime = in.readString();
        this.rating = in.readInt();
        // Writing produces only 0 or 1, so `> 0` here recovers the boolean.
        this.isRead = in.readByte() > 0;
        this.isOnline = in.readByte() > 0;
    }

    public static final Parcelable.Creator<Visitor> CREATOR = new Parcelable.Creator<Visitor>() {
        @Override
        public Visitor createFromParcel(Parcel in) {
            return new Visitor(in);
        }

        @Override
        public Visitor[] newArray(int size) {
            return new Visitor[size];
        }
    };
}
