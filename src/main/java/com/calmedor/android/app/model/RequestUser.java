/*
 * Extends SurfUser with a request time, an opened flag and a medium avatar, read from JSON and
 * carried through a Parcel after the SurfUser part.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class RequestUser extends SurfUser {
    @SerializedName("request_time") public long requestTime;
    @SerializedName("is_opened") public boolean isOpened;
    /** Larger avatar, shown by the older request list in landscape. */
    @SerializedName("avatar_medium") public String avatarMedium;

    public RequestUser() {
    }

    /**
     * Copies only the SurfUser fields; requestTime stays 0, isOpened false and avatarMedium null.
     */
    public RequestUser(SurfUser in) {
        super(in);
    }

    @Override
    public String toString() {
        return RequestUser.class.getSimpleName() + "["
                + super.toString()
                + ", requestTime=" + requestTime
                + ", isOpened=" + isOpened
                + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first, then these three in the order RequestUser(Parcel) reads them.
        super.writeToParcel(dest, flags);
        dest.writeLong(requestTime);
        // The flag travels as one byte, 1 for true and 0 for false; the reader treats any byte
        // above 0 as true.
        dest.writeByte((byte) (isOpened ? 1 : 0));
        dest.writeString(avatarMedium);
    }

    protected RequestUser(Parcel in) {
        super(in);
        requestTime = in.readLong();
        isOpened = in.readByte() > 0;
        avatarMedium = in.readString();
    }

    /**
     * The creator the Parcelable contract requires; it builds objects with the protected Parcel
     * constructor.
     */
    public static final Creator<RequestUser> CREATOR = new Creator<RequestUser>() {
        @Override
        public RequestUser createFromParcel(Parcel in) {
            return new RequestUser(in);
        }

        @Override
        public RequestUser[] newArray(int size) {
            return new RequestUser[size];
        }
    };

}
