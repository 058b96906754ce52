/*
 * Extends the profile user with the signed-in account's own settings, read by Gson from the
 * snake_case keys in the annotations. These cover search preferences, notification flags, renewal
 * timers, a search filter and the photo-of-the-day result. Recreating it from a Parcel goes only
 * through ProfileUser's parcel constructor. DayPhoto can also flatten itself into a single
 * delimited string and rebuild itself from one.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyUser extends ProfileUser {

    public String password;

    @SerializedName(value = "is_developer")
    public boolean isDeveloper;

    @SerializedName(value = "app_region")
    public String appRegion;

    @SerializedName(value = "confirm_profile")
    public boolean confirmProfile;

    @SerializedName(value = "push_token")
    public String pushToken;

    @SerializedName(value = "avatar_medium")
    public String avatarMedium;

    @SerializedName(value = "number_hash")
    public String numberHash;

    @SerializedName(value = "search_filter")
    public SearchFilter searchFilter;

    @SerializedName(value = "wanna_male")
    public byte wannaMale;

    @SerializedName(value = "wanna_female")
    public byte wannaFemale;

    @SerializedName(value = "wanna_distance")
    public int wannaDistance;

    @SerializedName(value = "wanna_age_min")
    public int wannaAgeMin;

    @SerializedName(value = "wanna_age_max")
    public int wannaAgeMax;

    @SerializedName(value = "is_push_chat")
    public int isPushChat;

    @SerializedName(value = "is_push_calmedor")
    public int isPushCalmeDor;

    @SerializedName(value = "wp_time_to_renew")
    public long wpTimeLeft;

    @SerializedName(value = "req_time_to_renew")
    public long requestsTimeLeft;

    @SerializedName(value = "is_first_calmedor_sent")
    public int isFirstCalmeDorSent;

    @SerializedName(value = "is_push_notification")
    public int isPushNotification;

    @SerializedName(value = "incognito")
    public int incognito;

    public String email;

    public double lat;
    public double lng;

    public List<Achievement> achievements;

    public boolean isWMXAvailable;

    public boolean hasNewGifts;

    @SerializedName(value = "show_winner_top_popup")
    public boolean showWinnerTopPopup;

    @SerializedName(value = "bad_photo")
    public boolean badPhoto;

    @SerializedName(value = "is_push")
    public byte isPush;

    @SerializedName(value = "prices_version")
    public int pricesVersion;

    @SerializedName(value = "photo_of_the_day")
    public DayPhoto dayPhoto;

    @SerializedName(value = "birthday")
    public String birthday;

    public MyUser() {
        super();
    }

    public static class AgeFilter {

        public int from;
        public int to;

    }

    /**
     * The list fields carry the same names as the Parameter.Name keys; age, radius and the min and
     * max bounds sit alongside them.
     */
    public static class SearchFilter {
        public AgeFilter age;
        public List<String> gender;
        public List<String> relationship;
        public List<String> education;
        public List<String> living;
        public List<String> sexuality;
        public List<String> purpose;
        public List<String> drinking;
        public List<String> kids;
        public List<String> smoking;
        public int radius;
        public int minAge;
        public int maxAge;
        public int minRadius;
        public int maxRadius;
    }

    public static final Parcelable.Creator<MyUser> CREATOR = new Parcelable.Creator<MyUser>() {
        @Override
        public MyUser createFromParcel(Parcel source) {
            return new MyUser(source);
        }

        @Override
        public MyUser[] newArray(int size) {
            return new MyUser[size];
        }
    };

    /**
     * Only ProfileUser's parcel constructor runs here, and nothing is read into the fields
     * declared in this class.
     */
    private MyUser(Parcel in) {
        super(in);
    }

    public static class DayPhoto {

        public int place;

        public int amount;

        public int likes;

        public String photo;

        public String getResults() {
            // Joins the four fields with "::"; for example, place 3, amount 10, likes 25 and photo
            // p give "3::10::25::p".
            return String.valueOf(place) + "::" + String.valueOf(amount) + "::" + String.valueOf(likes) + "::" + photo;
        }

        /**
         * Null or empty input gives null. Otherwise an object is always returned, even when
         * parsing stops partway.
         */
        public static DayPhoto fromResults(String results) {
            DayPhoto result = null;
            if (!TextUtils.isEmpty(results)) {
                result = new DayPhoto();
                // A limit of 4 keeps any "::" inside the photo part; for example,
                // "3::10::25::a::b" gives photo "a::b".
                String[] values = results.split("::", 4);
                // Both exceptions are swallowed, so fields parsed before a failure keep their
                // values and the rest stay at defaults; for example, "3::x" gives place 3 with
                // every other field at its default.
                try {
                    result.place = Integer.parseInt(values[0]);
                    result.amount = Integer.parseInt(values[1]);
                    result.likes = Integer.parseInt(values[2]);
                    result.photo = values[3];
                } catch (NumberFormatException e) {
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            }
            return result;
        }
    }
}
