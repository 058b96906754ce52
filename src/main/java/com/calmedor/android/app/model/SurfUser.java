/*
 * Describes a user with a rating, small avatar, gender, last request time, distance, several flags
 * and a chat id on top of BaseUser. It can be filled from JSON, copied from another SurfUser, or
 * rebuilt from a Parcel. Subclasses such as RequestUser and ProfileUser append their own data
 * after this class's part of the Parcel.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class SurfUser extends BaseUser {
    public int rating;
    @SerializedName(value="avatar_small")
    public String avatarSmall;
    public String gender;
    @SerializedName(value="last_request_time")
    public String lastRequestTime;
    public int distance;
    @SerializedName(value="is_deleted")
    public byte isDeleted;
    public byte isWanted;
    /** Interest state of the older request screens: 2 sent, -1 cancelled, 0 none. Not sent. */
    public transient int isWanna;
    @SerializedName(value="is_chat")
    public int chatId;

    public SurfUser() {

    }

    /**
     * Copies the BaseUser fields through super(in), then each field here, including isWanna, so a
     * copy keeps the local interest state.
     */
    public SurfUser(SurfUser in) {
        super(in);
        rating = in.rating;
        avatarSmall = in.avatarSmall;
        gender = in.gender;
        lastRequestTime = in.lastRequestTime;
        distance = in.distance;
        isDeleted = in.isDeleted;
        chatId = in.chatId;
        isWanted = in.isWanted;
        isWanna = in.isWanna;
    }

    @Override
    public String toString() {
        return SurfUser.class.getSimpleName() + "["
                + super.toString()
                + ", rating=" + rating
                + ", avatarSmall=" + avatarSmall
                + ", gender=" + gender
                + ", lastRequestTime=" + lastRequestTime
                + ", distance=" + distance
                + ", isDeleted=" + isDeleted
                + ", isWanted=" + isWanted
                + ", chatId=" + chatId
                + "]";
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the BaseUser fields first, then eight fields; SurfUser(Parcel) must read them in the
     * same order and with the same types, and subclasses rely on this block ending before their
     * own data.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(rating);
        dest.writeString(avatarSmall);
        dest.writeString(gender);
        dest.writeString(lastRequestTime);
        dest.writeInt(distance);
        dest.writeByte(isDeleted);
        dest.writeByte(isWanted);
        dest.writeInt(chatId);
    }

    /**
     * Reads in write order; isWanna is not in the Parcel, so it comes back as 0.
     */
    protected SurfUser(Parcel in) {
        super(in);
        rating = in.readInt();
        avatarSmall = in.readString();
        gender = in.readString();
        lastRequestTime = in.readString();
        distance = in.readInt();
        isDeleted = in.readByte();
        isWanted = in.readByte();
        chatId = in.readInt();
    }

    public static final Creator<SurfUser> CREATOR = new Creator<SurfUser>() {
        @Override
        public SurfUser createFromParcel(Parcel in) {
            return new SurfUser(in);
        }

        @Override
        public SurfUser[] newArray(int size) {
            return new SurfUser[size];
        }
    };
}
