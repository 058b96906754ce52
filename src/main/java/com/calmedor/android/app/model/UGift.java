/*
 * Notification holding a user's id, name and avatar plus an item id and item image, mapped from
 * user_id, item_id and item_image in JSON. Parcel data is UNotification's fields, then these five
 * in the order that both writeToParcel and UGift(Parcel) use.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UGift extends UNotification {
    @SerializedName("user_id")
    public int userId;
    public String name;
    public String avatar;
    @SerializedName("item_id")
    public int itemId;
    @SerializedName("item_image")
    public String itemUrl;

    public UGift() {
    }

    protected UGift(Parcel in) {
        super(in);
        userId = in.readInt();
        name = in.readString();
        avatar = in.readString();
        itemId = in.readInt();
        itemUrl = in.readString();
    }

    /**
     * Prints the inherited notification fields directly rather than through super.toString.
     */
    @Override
    public String toString() {
        return UGift.class.getName() + "["
                + "id=" + id
                + ", date=" + date
                + ", type=" + type
                + ", isRead=" + isRead
                + ", userId=" + userId
                + ", name=" + name
                + ", avatar=" + avatar
                + ", itemId=" + itemId
                + ", itemUrl=" + itemUrl
                + "]";
    }

    /**
     * Calls super first because the Parcel constructor reads the parent's fields before userId;
     * changing either order breaks every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(userId);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeInt(itemId);
        dest.writeString(itemUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UGift> CREATOR = new Parcelable.Creator<UGift>() {
        @Override
        public UGift createFromParcel(Parcel in) {
            return new UGift(in);
        }

        @Override
        public UGift[] newArray(int size) {
            return new UGift[size];
        }
    };

}
