/*
 * Notification holding a user's id, name and avatar plus a chat id from the chat_id key. The
 * Parcel layout is UNotification's fields followed by userId, name, avatar and chatId.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UMatch extends UNotification {
    @SerializedName("user_id")
    public int userId;
    public String name;
    public String avatar;
    @SerializedName("chat_id")
    public int chatId;

    public UMatch() {
    }

    /**
     * Reads the parent part through super first, then the four fields in writeToParcel's order.
     */
    protected UMatch(Parcel in) {
        super(in);
        userId = in.readInt();
        name = in.readString();
        avatar = in.readString();
        chatId = in.readInt();
    }

    /**
     * Lists the inherited id, date, type and isRead before this class's own fields.
     */
    @Override
    public String toString() {
        return UMatch.class.getName() + "["
                + "id=" + id
                + ", date=" + date
                + ", type=" + type
                + ", isRead=" + isRead
                + ", userId=" + userId
                + ", name=" + name
                + ", avatar=" + avatar
                + ", chatId=" + chatId
                + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(userId);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeInt(chatId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UMatch> CREATOR = new Parcelable.Creator<UMatch>() {
        @Override
        public UMatch createFromParcel(Parcel in) {
            return new UMatch(in);
        }

        @Override
        public UMatch[] newArray(int size) {
            return new UMatch[size];
        }
    };

}
