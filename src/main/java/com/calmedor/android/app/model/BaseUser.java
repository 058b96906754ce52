/*
 * Basic user record read from JSON, with the Gson names is_wp and is_online, and passed between
 * components as a Parcel; subclasses append their own fields after it. The numeric id alone
 * decides equality, hashing and ordering.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class BaseUser implements Parcelable, Comparable<BaseUser> {

    public int id;
    public String name;
    public String avatar;
    public int age;

    @SerializedName("is_wp")
    public byte isWP;

    @SerializedName("is_online")
    public boolean isOnline;

    public BaseUser() {
    }

    /**
     * Copies every field from source, which must not be null.
     */
    public BaseUser(BaseUser source) {
        id = source.id;
        name = source.name;
        avatar = source.avatar;
        age = source.age;
        isWP = source.isWP;
        isOnline = source.isOnline;
    }

    /**
     * Users with the same id are equal even if their name, avatar or online status differ.
     */
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BaseUser)) return false;
        BaseUser that = (BaseUser) obj;
        return (this.id == that.id);
    }

    @Override
    public int hashCode() {
        int hash = 37;
        hash = 31 * hash + id;
        return hash;
    }

    @Override
    public String toString() {
        return BaseUser.class.getSimpleName() + "[id=" + id + ", name=" + name +
                ", avatar=" + avatar + ", age=" + age + ", isWP=" + isWP + ", isOnline=" + isOnline + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor, and any subclass writes its fields after
     * these six. isOnline goes out as byte 1 or 0 and is read back as true for any value above 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeInt(this.age);
        dest.writeByte(this.isWP);
        dest.writeByte((byte) (isOnline ? 1 : 0));
    }

    protected BaseUser(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.avatar = in.readString();
        this.age = in.readInt();
        this.isWP = in.readByte();
        this.isOnline = in.readByte() > 0;
    }

    public static final Creator<BaseUser> CREATOR = new Creator<BaseUser>() {
        @Override
        public BaseUser createFromParcel(Parcel source) {
            return new BaseUser(source);
        }

        @Override
        public BaseUser[] newArray(int size) {
            return new BaseUser[size];
        }
    };

    /**
     * Sorts by descending id: comparing id 5 against id 9 gives 9 minus 5 = 4, so the user with id
     * 9 comes first.
     */
    @Override
    public int compareTo(@NonNull BaseUser o) {
        return o.id - id;
    }
}
