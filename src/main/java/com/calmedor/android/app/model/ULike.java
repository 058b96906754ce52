/*
 * Notification for a like on a photo: the user's id, name and avatar, plus the photo id and a file
 * name kept as photoUrl from the filename key. It parcels UNotification's part first, then these
 * five fields in a fixed order.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ULike extends UNotification {
    @SerializedName("user_id")
    public int userId;
    public String name;
    public String avatar;
    @SerializedName("photo_id")
    public int photoId;
    @SerializedName("filename")
    public String photoUrl;

    public ULike() {
    }

    /**
     * Reads ints and strings in the same sequence that writeToParcel writes them; any mismatch
     * would shift every following value.
     */
    protected ULike(Parcel in) {
        super(in);
        userId = in.readInt();
        name = in.readString();
        avatar = in.readString();
        photoId = in.readInt();
        photoUrl = in.readString();
    }

    @Override
    public String toString() {
        return ULike.class.getName() + "["
                + "id=" + id
                + ", date=" + date
                + ", type=" + type
                + ", isRead=" + isRead
                + ", userId=" + userId
                + ", name=" + name
                + ", avatar=" + avatar
                + ", photoId=" + photoId
                + ", photoUrl=" + photoUrl
                + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(userId);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeInt(photoId);
        dest.writeString(photoUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required static creator; newArray only allocates an array of the given size filled with
     * nulls.
     */
    public static final Parcelable.Creator<ULike> CREATOR = new Parcelable.Creator<ULike>() {
        @Override
        public ULike createFromParcel(Parcel in) {
            return new ULike(in);
        }

        @Override
        public ULike[] newArray(int size) {
            return new ULike[size];
        }
    };

}
