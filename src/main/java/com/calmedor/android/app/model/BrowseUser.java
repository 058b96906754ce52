/*
 * Extends SurfUser with a photo count that is read from the JSON name photos_count and travels
 * after the parent's fields in a Parcel.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BrowseUser extends SurfUser {

    @SerializedName("photos_count")
    public int photosCount;

    public BrowseUser() {
    }

    @Override
    public String toString() {
        return BrowseUser.class.getSimpleName() + "[" + super.toString() + ", photosCount=" + photosCount + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parent writes first and photosCount last. The Parcel constructor reads in the same
     * order, so the two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.photosCount);
    }

    protected BrowseUser(Parcel in) {
        super(in);
        this.photosCount = in.readInt();
    }

    /**
     * A separate CREATOR makes unparcelling yield a BrowseUser rather than the parent type.
     */
    public static final Parcelable.Creator<BrowseUser> CREATOR = new Parcelable.Creator<BrowseUser>() {
        @Override
        public BrowseUser createFromParcel(Parcel source) {
            return new BrowseUser(source);
        }

        @Override
        public BrowseUser[] newArray(int size) {
            return new BrowseUser[size];
        }
    };
}
