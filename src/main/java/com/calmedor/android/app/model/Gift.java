/*
 * Gift item with an id, image, price, premium flag and label, passed between components as a
 * Parcel; the gift id alone decides identity.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Gift implements Parcelable {

    public int giftId;
    public String image;
    public int price;
    public boolean isPremium;
    public String label;

    public Gift() {
    }

    /**
     * Gifts with the same giftId are equal whatever their price or label, and hashCode hashes only
     * that id so the two stay consistent.
     */
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Gift)) return false;
        Gift that = (Gift) obj;
        return (this.giftId == that.giftId);
    }

    @Override
    public int hashCode() {
        int hash = 41;
        hash = 31 * hash + giftId;
        return hash;
    }

    @Override
    public String toString() {
        return Gift.class.getSimpleName() + "[giftId=" + giftId + ", image=" + image + ", price=" + price +
                ", isPremium=" + isPremium + ", label=" + label + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is giftId, image, price, isPremium, label and must match the private Parcel
     * constructor. isPremium travels as byte 1 or 0 and reads back as true for anything above 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.giftId);
        dest.writeString(this.image);
        dest.writeInt(this.price);
        dest.writeByte(this.isPremium ? (byte) 1 : (byte) 0);
        dest.writeString(this.label);
    }

    /**
     * Private, so Parcel copies are made only through CREATOR.
     */
    private Gift(Parcel in) {
        this.giftId = in.readInt();
        this.image = in.readString();
        this.price = in.readInt();
        this.isPremium = in.readByte() > 0;
        this.label = in.readString();
    }

    public static final Creator<Gift> CREATOR = new Creator<Gift>() {
        @Override
        public Gift createFromParcel(Parcel source) {
            return new Gift(source);
        }

        @Override
        public Gift[] newArray(int size) {
            return new Gift[size];
        }
    };
}
