/*
 * Holds one received gift record and carries it between components in two ways. As a Parcel, every
 * field is written and read back in one fixed order, with the sender flattened into three plain
 * values. As a JSON string, through toJson and JSONNER, only the record id, gift id, image, time
 * and premium flag are carried. Identity rests on recordId alone, in both equals and hashCode, so
 * the other fields never affect set or map lookups.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmedor.android.app.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftInfo implements Parcelable, Jsonable {

    public int recordId;
    public int giftId;
    public int chatId;

    public String image;
    public boolean isPremium;

    public long time;
    public String comment;
    public boolean isRead;
    public Sender sender;

    /**
     * Two gifts with the same recordId are equal even when every other field differs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof GiftInfo))
            return false;
        GiftInfo rightGift = (GiftInfo) o;
        if (this.recordId != rightGift.recordId)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Built from recordId only, so it stays consistent with equals; for example, recordId 7
        // gives 1309.
        return 1302 + recordId;
    }

    @Override
    public String toString() {
        return GiftInfo.class.getSimpleName() + "[recordId=" + recordId + ", giftId=" + giftId + ", chatId="
                + chatId + ", image=" + image + ", isPremium=" + isPremium + ", time=" + time + ", comment="
                + comment + ", isRead=" + isRead + ", sender=" + sender + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.recordId);
        dest.writeInt(this.giftId);
        dest.writeString(this.image);
        dest.writeByte((byte) (isPremium ? 1 : 0));
        dest.writeLong(this.time);
        dest.writeString(this.comment);
        dest.writeByte((byte) (isRead ? 1 : 0));
        dest.writeInt(this.chatId);
        dest.writeInt(this.sender != null ? this.sender.userId : 0);
        dest.writeString(this.sender != null ? this.sender.name : null);
        dest.writeString(this.sender != null ? this.sender.photo : null);
    }

    @Override
    public String toJson() {
        String result = null;
        try {
            JSONObject json = new JSONObject();
            json.put("recordId", this.recordId);
            json.put("giftId", this.giftId);
            json.put("image", this.image);
            json.put("time", this.time);
            json.put("isPremium", this.isPremium);
            result = json.toString();
        } catch (JSONException e) {
            LogUtils.et(GiftInfo.class.getSimpleName(), "Can't build json string.");
        }
        return result;
    }

    /**
     * Reads in exactly the order writeToParcel writes. A Sender is always created here, so a gift
     * parcelled with a null sender comes back with a Sender holding id 0 and a null name and
     * photo.
     */
    private GiftInfo(Parcel in) {
        this.recordId = in.readInt();
        this.giftId = in.readInt();
        this.image = in.readString();
        this.isPremium = in.readByte() > 0;
        this.time = in.readLong();
        this.comment = in.readString();
        this.isRead = in.readByte() > 0;
        this.chatId = in.readInt();
        this.sender = new Sender();
        this.sender.userId = in.readInt();
        this.sender.name = in.readString();
        this.sender.photo = in.readString();
    }

    public GiftInfo() {}

    public static final Creator<GiftInfo> CREATOR = new Creator<GiftInfo>() {
        @Override
        public GiftInfo createFromParcel(Parcel source) {
            return new GiftInfo(source);
        }

        @Override
        public GiftInfo[] newArray(int size) {
            return new GiftInfo[size];
        }
    };

    /**
     * Not parcelled itself; the gift's writeToParcel and Parcel constructor store and restore its
     * three fields inline.
     */
    public static class Sender {

        public int userId;
        public String name;
        public String photo;

        @Override
        public String toString() {
            return Sender.class.getSimpleName() + "[userId=" + userId + ", name=" + name + ", photo="
                    + photo + "]";
        }
    }

    public static final Jsonable.Jsonner<GiftInfo> JSONNER = new Jsonable.Jsonner<GiftInfo>() {
        @Override
        GiftInfo fromJson(String json) {
            GiftInfo result = null;
            try {
                JSONObject jsonGift = new JSONObject(json);
                result = new GiftInfo();
                result.recordId = jsonGift.getInt("recordId");
                result.giftId = jsonGift.getInt("giftId");
                result.image = jsonGift.getString("image");
                result.time = jsonGift.optLong("time");
                result.isPremium = jsonGift.optBoolean("isPremium");
            } catch (JSONException e) {
                LogUtils.et(GiftInfo.class.getSimpleName(), "Wrong GiftInfo object: " + json);
                result = null;
            }
            return result;
        }
    };
}
