/*
 * Describes a reward notification that adds a reward kind, an amount and a count to the base
 * notification fields. Its parcel layout is the base fields followed by these three, in that
 * order.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UReward extends UNotification {

    @SerializedName("reward_type")
    public String rewardType;
    public int amount;
    public int count;

    @Override
    public String toString() {
        return UReward.class.getName() + "[id=" + id + ", date=" + date + ", type=" + type
                + ", isRead=" + isRead + ", rewardType=" + rewardType +
                ", amount=" + amount + ", count=" + count + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first so the data lines up with `UNotification.CREATOR`, which reads
        // `type` from the start and then calls `UReward(Parcel)`, and that constructor consumes
        // the base fields through `super(in)`.
        super.writeToParcel(dest, flags);
        dest.writeString(this.rewardType);
        dest.writeInt(this.amount);
        dest.writeInt(this.count);
    }

    protected UReward(Parcel in) {
        super(in);
        this.rewardType = in.readString();
        this.amount = in.readInt();
        this.count = in.readInt();
    }

    public UReward() {
    }

    /**
     * Reads a `UReward` directly, with no type dispatch, when the parcel is known to hold this
     * class.
     */
    public static final Parcelable.Creator<UReward> CREATOR = new Parcelable.Creator<UReward>() {
        public UReward createFromParcel(Parcel source) {
            return new UReward(source);
        }

        public UReward[] newArray(int size) {
            return new UReward[size];
        }
    };

    /**
     * Possible values of the JSON "reward_type" field held in `rewardType`.
     */
    public interface RewardType {
        String WANNA_MEET = "first_calmedor";
        String MESSAGE = "first_message";
        String TOPUP = "first_topup";
        String PROFILE = "first_profile";
        String ABOUT = "about";
        String ABOUT_FULL = "about_full";
        String PHOTOS = "photos";
        String DAYS = "days";
    }
}
