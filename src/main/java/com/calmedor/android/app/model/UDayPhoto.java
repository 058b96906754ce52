/*
 * Notification carrying a photo's amount, place, likes, id and image string on top of
 * UNotification. Parcel data is the parent's fields followed by these five in a fixed order;
 * toString also prints the inherited id, date, type and isRead.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UDayPhoto extends UNotification {
    public int amount;
    public int place;
    public int likes;
    public int photoId;
    public String photo;

    public UDayPhoto() {
    }

    /**
     * Must mirror writeToParcel: super first, then amount, place, likes, photoId and photo. These
     * fields have no SerializedName, so their JSON keys match the field names.
     */
    protected UDayPhoto(Parcel in) {
        super(in);
        amount = in.readInt();
        place = in.readInt();
        likes = in.readInt();
        photoId = in.readInt();
        photo = in.readString();
    }

    @Override
    public String toString() {
        return UDayPhoto.class.getName() + "["
                + "id=" + id
                + ", date=" + date
                + ", type=" + type
                + ", isRead=" + isRead
                + ", amount=" + amount
                + ", place=" + place
                + ", likes=" + likes
                + ", photoId=" + photoId
                + ", photo=" + photo
                + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(amount);
        dest.writeInt(place);
        dest.writeInt(likes);
        dest.writeInt(photoId);
        dest.writeString(photo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds instances through the protected constructor, as the Parcelable contract requires.
     */
    public static final Parcelable.Creator<UDayPhoto> CREATOR = new Parcelable.Creator<UDayPhoto>() {
        @Override
        public UDayPhoto createFromParcel(Parcel in) {
            return new UDayPhoto(in);
        }

        @Override
        public UDayPhoto[] newArray(int size) {
            return new UDayPhoto[size];
        }
    };

}
