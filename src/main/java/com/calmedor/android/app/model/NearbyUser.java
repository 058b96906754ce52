/*
 * Adds one top-listing flag to the browse user and carries it through Gson and Parcel. The flag is
 * written after everything BrowseUser writes and read back in the same position, so the two sides
 * stay aligned.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class NearbyUser extends BrowseUser {

    @SerializedName(value = "is_in_top")
    public byte isInTop;

    public NearbyUser() {
        super();
    }

    @Override
    public String toString() {
        return NearbyUser.class.getSimpleName() + "[" + super.toString() + ", isInTop=" + isInTop + "]";
    }

    /**
     * The superclass data must come first, because the Parcel constructor reads it before the
     * flag.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(this.isInTop);
    }

    /**
     * Reads the flag last, matching where writeToParcel puts it.
     */
    protected NearbyUser(Parcel in) {
        super(in);
        this.isInTop = in.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<NearbyUser> CREATOR = new Parcelable.Creator<NearbyUser>() {
        public NearbyUser createFromParcel(Parcel source) {
            return new NearbyUser(source);
        }

        public NearbyUser[] newArray(int size) {
            return new NearbyUser[size];
        }
    };
}
