/*
 * Models a server notification whose string `type` picks the concrete subclass, in both of its
 * serialized forms. For JSON, the nested Gson adapter reads or writes `type` and hands the element
 * to Gson under the matching subclass. For Android parcels, `CREATOR` peeks at `type`, rewinds,
 * and calls the subclass's Parcel constructor. Each subclass writes these base fields first
 * through `super.writeToParcel` and reads them first through `super(in)`. Equality and hashing
 * look only at `id`.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

public abstract class UNotification implements Parcelable {

    /**
     * Must hold one of the `Type` constants for JSON or parcel round trips to rebuild the object;
     * any other value decodes to null.
     */
    public String type;
    public int id;
    public String date;
    @SerializedName("is_read")
    public boolean isRead;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof UNotification)) return false;

        UNotification that = (UNotification) o;

        // Only `id` is compared, so two notifications of different subclasses or read states with
        // the same id count as equal.
        return id == that.id;

    }

    @Override
    public int hashCode() {
        // Matches `equals` by depending on `id` alone; for example, id 5 hashes to 1183.
        return 1178 + id;
    }

    @Override
    public String toString() {
        return UNotification.class.getName() + "[id=" + id + ", date=" + date + ", type=" + type
                + ", isRead=" + isRead + "]";
    }

    public static class UNotificationAdapter implements JsonDeserializer<UNotification>, JsonSerializer<UNotification> {

        @Override
        public JsonElement serialize(UNotification src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
            // A notification without a type yields null instead of a JSON element.
            if (src == null || src.type == null)
                return null;

            // Serializing under the concrete class makes Gson include the subclass's own fields as
            // well as the base ones.
            switch (src.type) {
                case Type.LIKE:
                    return context.serialize(src, ULike.class);
                case Type.MATCH:
                    return context.serialize(src, UMatch.class);
                case Type.REWARD:
                    return context.serialize(src, UReward.class);
                case Type.DAY_PHOTO:
                    return context.serialize(src, UDayPhoto.class);
                case Type.GIFT:
                    return context.serialize(src, UGift.class);
                default:
                    return null;
            }
        }

        @Override
        public UNotification deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            if (json == null)
                return null;

            // The empty default matches no case, so a failed lookup falls through to the null
            // default below.
            String type = "";
            try {
                // `getAsJsonObject` throws for a non-object element, and a missing "type" key
                // makes `get` return null, so the chained call throws; both cases are caught.
                type = json.getAsJsonObject().get("type").getAsString();
            } catch (Exception e) {
                // a missing or malformed type yields null below
            }

            // An unknown type string returns null rather than throwing, so callers can receive
            // null notifications.
            switch (type) {
                case Type.LIKE:
                    return context.deserialize(json, ULike.class);
                case Type.MATCH:
                    return context.deserialize(json, UMatch.class);
                case Type.REWARD:
                    return context.deserialize(json, UReward.class);
                case Type.DAY_PHOTO:
                    return context.deserialize(json, UDayPhoto.class);
                case Type.GIFT:
                    return context.deserialize(json, UGift.class);
                default:
                    return null;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // `type` must be written first because `CREATOR` reads it from the start position before
        // rewinding; the write order must match the constructor's read order.
        dest.writeString(this.type);
        dest.writeInt(this.id);
        dest.writeString(this.date);
        // The flag is stored as one byte, 1 or 0, and read back as nonzero-means-true.
        dest.writeByte(this.isRead ? (byte) 1 : (byte) 0);
    }

    protected UNotification(Parcel in) {
        this.type = in.readString();
        this.id = in.readInt();
        this.date = in.readString();
        this.isRead = in.readByte() != 0;
    }

    public UNotification() {
    }

    public static final Parcelable.Creator<UNotification> CREATOR = new Parcelable.Creator<UNotification>() {
        public UNotification createFromParcel(Parcel source) {
            // Remembered so the position can be restored after reading `type`.
            int start = source.dataPosition();
            String type = source.readString();
            // Rewinds after peeking at type so the subclass constructor can read it again through
            // UNotification(Parcel), starting from where this notification begins in the parcel.
            source.setDataPosition(start);
            switch (type) {
                case Type.LIKE:
                    return new ULike(source);
                case Type.MATCH:
                    return new UMatch(source);
                case Type.REWARD:
                    return new UReward(source);
                case Type.DAY_PHOTO:
                    return new UDayPhoto(source);
                case Type.GIFT:
                    return new UGift(source);
                default:
                    return null;
            }
        }

        public UNotification[] newArray(int size) {
            return new UNotification[size];
        }
    };

    /**
     * These are the exact `type` values that the adapter and `CREATOR` dispatch on.
     */
    public interface Type {
        String LIKE = "like";
        String MATCH = "match";
        String REWARD = "reward";
        String DAY_PHOTO = "photo_of_the_day";
        String GIFT = "gift";
    }
}
