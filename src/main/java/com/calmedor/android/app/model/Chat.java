/*
 * Conversation record read from JSON through snake_case names. It holds the partner's name and
 * avatars, the last message, block and deletion flags, a sticker id and online state. Flags arrive
 * as raw bytes and are kept as bytes, except is_online, which is a boolean. The chat id alone
 * decides identity, and the object moves between components as a Parcel written and read field by
 * field in one fixed order.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Chat implements Parcelable {

    /**
     * Filled from the JSON key chat_id, not id; equality and hashing use only this value.
     */
    @SerializedName("chat_id")
    public int id;

    @SerializedName("friend_id")
    public int friendId;

    @SerializedName("last_message_user_id")
    public int lastMessageUserId;

    /**
     * Byte flags such as this one are copied through the Parcel unchanged, so any value the JSON
     * holds survives parcelling.
     */
    @SerializedName("is_read")
    public byte isRead;

    @SerializedName("is_blocked")
    public byte isBlocked;

    @SerializedName("blocked_id")
    public int blockedId;

    @SerializedName("is_deleted")
    public byte isDeleted;

    public String version;

    @SerializedName("last_message")
    public String lastMessage;

    @SerializedName("last_message_timesend")
    public String lastMessageTimeSend;

    @SerializedName("friend_avatar")
    public String friendAvatar;

    @SerializedName("friend_avatar_medium")
    public String friendAvatarMedium;

    @SerializedName("friend_name")
    public String friendName;

    @SerializedName("friend_is_deleted")
    public byte friendIsDeleted;

    @SerializedName("sticker_id")
    public int stickerId;

    @SerializedName("is_wp")
    public byte isWP;

    @SerializedName("is_wc")
    public byte isWC;

    @SerializedName("is_online")
    public boolean isOnline;

    /**
     * Keeps -1 when deserialization leaves it unset.
     */
    @SerializedName("wc_count")
    public int wcCount = -1;

    public Chat() {
    }

    /**
     * Two entries with the same chat id are equal even when their last message or flags differ, so
     * a refreshed copy and an older one act as one key in hash-based collections.
     */
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Chat)) return false;
        Chat that = (Chat) obj;
        return (this.id == that.id);
    }

    @Override
    public int hashCode() {
        int hash = 18;
        hash = 31 * hash + id;
        return hash;
    }

    /**
     * The version field is printed under the label timestamp.
     */
    @Override
    public String toString() {
        return Chat.class.getName() +
                "[id=" + id +
                ", friendId=" + friendId +
                ", timestamp=" + version +
                ", lastMessage=" + lastMessage +
                ", lastMessageUserId=" + lastMessageUserId +
                ", lastMessageTimeSend=" + lastMessageTimeSend +
                ", isRead=" + isRead +
                ", friendAvatar=" + friendAvatar +
                ", friendAvatarMedium=" + friendAvatarMedium +
                ", friendName=" + friendName +
                ", friendIsDeleted=" + friendIsDeleted +
                ", isBlocked=" + isBlocked +
                ", blockedId=" + blockedId +
                ", isDeleted=" + isDeleted +
                ", stickerId=" + stickerId +
                ", isWP=" + isWP +
                ", isWC=" + isWC +
                ", isOnline=" + isOnline +
                ", wcCount=" + wcCount +
                "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nineteen values are written in a fixed order that the private Parcel constructor mirrors
     * exactly; wcCount comes before isOnline, which goes out as byte 1 or 0. Adding a field means
     * inserting it at the same position in both methods, or every later read shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.friendId);
        dest.writeInt(this.lastMessageUserId);
        dest.writeByte(this.isRead);
        dest.writeByte(this.isBlocked);
        dest.writeInt(this.blockedId);
        dest.writeByte(this.isDeleted);
        dest.writeString(this.version);
        dest.writeString(this.lastMessage);
        dest.writeString(this.lastMessageTimeSend);
        dest.writeString(this.friendAvatar);
        dest.writeString(this.friendAvatarMedium);
        dest.writeString(this.friendName);
        dest.writeByte(this.friendIsDeleted);
        dest.writeInt(this.stickerId);
        dest.writeByte(this.isWP);
        dest.writeByte(this.isWC);
        dest.writeInt(this.wcCount);
        dest.writeByte((byte) (this.isOnline ? 1 : 0));
    }

    /**
     * Private, so Parcel-based instances come only through CREATOR.
     */
    private Chat(Parcel in) {
        this.id = in.readInt();
        this.friendId = in.readInt();
        this.lastMessageUserId = in.readInt();
        this.isRead = in.readByte();
        this.isBlocked = in.readByte();
        this.blockedId = in.readInt();
        this.isDeleted = in.readByte();
        this.version = in.readString();
        this.lastMessage = in.readString();
        this.lastMessageTimeSend = in.readString();
        this.friendAvatar = in.readString();
        this.friendAvatarMedium = in.readString();
        this.friendName = in.readString();
        this.friendIsDeleted = in.readByte();
        this.stickerId = in.readInt();
        this.isWP = in.readByte();
        this.isWC = in.readByte();
        this.wcCount = in.readInt();
        this.isOnline = in.readByte() > 0;
    }

    public static final Creator<Chat> CREATOR = new Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel source) {
            return new Chat(source);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };
}
