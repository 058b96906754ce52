/*
 * Holds a full user profile: the SurfUser fields plus free-text profile attributes, lists of
 * photos and recent gifts, and a gift count. An instance is made from JSON through the no-arg
 * constructor, from an existing SurfUser through the copying constructor, or from a Parcel through
 * CREATOR. Parcel data is the SurfUser part first, then this class's fields in one fixed order
 * that writeToParcel and ProfileUser(Parcel) must share.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class ProfileUser extends SurfUser {
    public String country;
    public String city;
    public String langs;
    public String interests;
    public String about;
    public String purpose;
    public String relationship;
    public String living;
    public String kids;
    public String smoking;
    public String drinking;
    public String education;
    public String job;
    public String company;
    public String sexuality;
    public List<Photo> photos;
    public List<GiftInfo> lastGifts;
    public int giftsCount;

    public ProfileUser() {
    }

    /**
     * Copies the listed fields one by one into an object built by the implicit no-arg super
     * constructor; the profile strings and both lists stay null and giftsCount stays 0 until they
     * are filled separately.
     */
    public ProfileUser(SurfUser in) {
        id = in.id;
        name = in.name;
        avatar = in.avatar;
        avatarSmall = in.avatarSmall;
        age = in.age;
        gender = in.gender;
        rating = in.rating;
        distance = in.distance;
        lastRequestTime = in.lastRequestTime;
        isDeleted = in.isDeleted;
        isWP = in.isWP;
        isOnline = in.isOnline;
        chatId = in.chatId;
    }

    @Override
    public String toString() {
        // Both lists are wrapped in parentheses and printed through their own toString; a null
        // list prints as null.
        return ProfileUser.class.getSimpleName() + "["
                + super.toString()
                + ", country=" + country
                + ", city=" + city
                + ", langs=" + langs
                + ", interests=" + interests
                + ", about=" + about
                + ", purpose=" + purpose
                + ", relationship=" + relationship
                + ", living=" + living
                + ", kids=" + kids
                + ", smoking=" + smoking
                + ", drinking=" + drinking
                + ", education=" + education
                + ", job=" + job
                + ", company=" + company
                + ", sexuality=" + sexuality
                + ", photos=(" + photos + ")"
                + ", lastGifts=(" + lastGifts + ")"
                + ", giftsCount=" + giftsCount
                + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the parent's fields through super first, then each field here; a new field must go at
     * the same position in ProfileUser(Parcel), or every later read shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(country);
        dest.writeString(city);
        dest.writeString(langs);
        dest.writeString(interests);
        dest.writeString(about);
        dest.writeString(purpose);
        dest.writeString(relationship);
        dest.writeString(living);
        dest.writeString(kids);
        dest.writeString(smoking);
        dest.writeString(drinking);
        dest.writeString(education);
        dest.writeString(job);
        dest.writeString(company);
        dest.writeString(sexuality);
        dest.writeTypedList(photos);
        dest.writeTypedList(lastGifts);
        dest.writeInt(giftsCount);
    }

    /**
     * Reads in exactly the write order. Both lists start as new ArrayLists filled by
     * readTypedList, so after unparceling they are never null, even if they were null when
     * written.
     */
    protected ProfileUser(Parcel in) {
        super(in);
        country = in.readString();
        city = in.readString();
        langs = in.readString();
        interests = in.readString();
        about = in.readString();
        purpose = in.readString();
        relationship = in.readString();
        living = in.readString();
        kids = in.readString();
        smoking = in.readString();
        drinking = in.readString();
        education = in.readString();
        job = in.readString();
        company = in.readString();
        sexuality = in.readString();
        photos = new ArrayList<>();
        in.readTypedList(photos, Photo.CREATOR);
        lastGifts = new ArrayList<>();
        in.readTypedList(lastGifts, GiftInfo.CREATOR);
        giftsCount = in.readInt();
    }

    /**
     * Required by the Parcelable contract; it rebuilds instances through the protected Parcel
     * constructor.
     */
    public static final Creator<ProfileUser> CREATOR = new Creator<ProfileUser>() {
        @Override
        public ProfileUser createFromParcel(Parcel in) {
            return new ProfileUser(in);
        }

        @Override
        public ProfileUser[] newArray(int size) {
            return new ProfileUser[size];
        }
    };

}
