/*
 * Describes one achievement by a type string plus an amount and a min and max range. It turns that
 * type into a sort position, a localized title and detail text, and a small or large drawable.
 * Every lookup switches on the same type constants, so adding a type means extending
 * getOrderIndex, getTitle, getMessage and getImageResId together. Instances move between
 * components as a Parcel and are stored as JSON through toJson and the JSONNER reader, and both
 * formats carry the same four fields.
 */
package com.calmedor.android.app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calmedor.android.app.R;
import com.calmedor.android.app.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Achievement implements Parcelable, Jsonable {

    /**
     * Known values of the type field; any other string gets -1, null or 0 from the lookup methods
     * below.
     */
    public interface Type {
        String DAYS = "days";
        String CALMEDOR = "calmedor";
        String TOPUP = "topup";
        String PHOTO = "photo";
        String INSTAGRAM = "instagram";
        String ABOUT = "about";
        String ABOUT_FULL = "about_full";
        String NOVICE = "novice";
        String MESSAGE = "message";
        String PROFILE = "profile";
        String FAKE = "fake";
    }

    public static final Creator<Achievement> CREATOR = new Creator<Achievement>() {
        @Override
        public Achievement createFromParcel(Parcel parcel) {
            return new Achievement(parcel);
        }

        @Override
        public Achievement[] newArray(int size) {
            return new Achievement[size];
        }
    };

    /**
     * Selects every lookup below, and equality and hashing depend on it alone.
     */
    public String type;
    /**
     * Passed as the format argument to the days and photo strings, so those texts show it as a
     * count.
     */
    public int amount;
    public int min;
    public int max;

    /**
     * Maps the type to a fixed position from 0 for about up to 10 for fake; for example, topup
     * gives 3 and an unrecognised type gives -1. Unlike the other lookups there is no null check
     * here, and a switch on a null String throws NullPointerException.
     */
    public int getOrderIndex() {
        switch (type) {
            case Type.ABOUT:
                return 0;
            case Type.ABOUT_FULL:
                return 1;
            case Type.DAYS:
                return 2;
            case Type.TOPUP:
                return 3;
            case Type.PROFILE:
                return 4;
            case Type.CALMEDOR:
                return 5;
            case Type.PHOTO:
                return 6;
            case Type.INSTAGRAM:
                return 7;
            case Type.NOVICE:
                return 8;
            case Type.MESSAGE:
                return 9;
            case Type.FAKE:
                return 10;
            default:
                return -1;
        }
    }

    /**
     * Returns null when context is null, when type is null or empty, or when type matches no
     * constant. For days with amount 30, the resource string is formatted with 30 as its argument;
     * the other types ignore amount.
     */
    public String getTitle(Context context) {
        if (context != null && !TextUtils.isEmpty(type)) {
            switch (type) {
                case Type.ABOUT:
                    return context.getString(R.string.achievements_about);
                case Type.ABOUT_FULL:
                    return context.getString(R.string.achievements_full_about);
                case Type.DAYS:
                    return context.getString(R.string.achievements_days, amount);
                case Type.TOPUP:
                    return context.getString(R.string.achievements_vip);
                case Type.PROFILE:
                    return context.getString(R.string.achievements_first_profile);
                case Type.CALMEDOR:
                    return context.getString(R.string.achievements_first_wm);
                case Type.PHOTO:
                    return context.getString(R.string.achievements_photos, amount);
                case Type.INSTAGRAM:
                    return context.getString(R.string.achievements_instagram);
                case Type.NOVICE:
                    return context.getString(R.string.achievements_registration);
                case Type.MESSAGE:
                    return context.getString(R.string.achievements_first_step);
                case Type.FAKE:
                    return context.getString(R.string.achievements_secret);
            }
        }
        return null;
    }

    /**
     * Uses the same guards and null result as getTitle but with the longer _more strings; fake has
     * no case here, so it yields null even though getTitle gives it a title.
     */
    public String getMessage(Context context) {
        if (context != null && !TextUtils.isEmpty(type)) {
            switch (type) {
                case Type.ABOUT:
                    return context.getString(R.string.achievements_about_more);
                case Type.ABOUT_FULL:
                    return context.getString(R.string.achievements_full_about_more);
                case Type.DAYS:
                    return context.getString(R.string.achievements_days_more, amount);
                case Type.TOPUP:
                    return context.getString(R.string.achievements_vip_more);
                case Type.PROFILE:
                    return context.getString(R.string.achievements_first_profile_more);
                case Type.CALMEDOR:
                    return context.getString(R.string.achievements_first_wm_more);
                case Type.PHOTO:
                    return context.getString(R.string.achievements_photos_more, amount);
                case Type.INSTAGRAM:
                    return context.getString(R.string.achievements_instagram_more);
                case Type.NOVICE:
                    return context.getString(R.string.achievements_registration_more);
                case Type.MESSAGE:
                    return context.getString(R.string.achievements_first_step_more);
            }
        }
        return null;
    }

    /**
     * Picks the _l variant of each drawable when large is true, and returns 0 when context is null
     * or type is empty or unknown. The context is only checked and is never used to resolve the
     * resource.
     */
    public int getImageResId(Context context, boolean large) {
        if (context != null && !TextUtils.isEmpty(type)) {
            switch (type) {
                case Type.ABOUT:
                    return large ? R.drawable.achievement_07_l : R.drawable.achievement_07;
                case Type.ABOUT_FULL:
                    return large ? R.drawable.achievement_09_l : R.drawable.achievement_09;
                case Type.DAYS:
                    return large ? R.drawable.achievement_06_l : R.drawable.achievement_06;
                case Type.TOPUP:
                    return large ? R.drawable.achievement_10_l : R.drawable.achievement_10;
                case Type.PROFILE:
                    return large ? R.drawable.achievement_02_l : R.drawable.achievement_02;
                case Type.CALMEDOR:
                    return large ? R.drawable.achievement_03_l : R.drawable.achievement_03;
                case Type.PHOTO:
                    return large ? R.drawable.achievement_04_l : R.drawable.achievement_04;
                case Type.INSTAGRAM:
                    return large ? R.drawable.achievement_08_l : R.drawable.achievement_08;
                case Type.NOVICE:
                    return large ? R.drawable.achievement_01_l : R.drawable.achievement_01;
                case Type.MESSAGE:
                    return large ? R.drawable.achievement_05_l : R.drawable.achievement_05;
                case Type.FAKE:
                    return large ? R.drawable.achievement_11_l : R.drawable.achievement_11;
            }
        }
        return 0;
    }

    /**
     * Two achievements are equal when their type strings match, both null included. Amount, min
     * and max are ignored, so days with 7 and days with 30 count as the same entry.
     */
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Achievement)) return false;

        Achievement that = (Achievement) o;

        return type == null ? that.type == null : type.equals(that.type);

    }

    /**
     * Hashes only type, matching equals; a null type contributes 0.
     */
    @Override
    public int hashCode() {
        int hash = 39;
        hash = 31 * hash + (type == null ? 0 : type.hashCode());
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is type, amount, min, max and must stay identical to the read order in the
     * Parcel constructor, because the Parcel carries no field names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeInt(amount);
        dest.writeInt(min);
        dest.writeInt(max);
    }

    public Achievement() {
    }

    protected Achievement(Parcel in) {
        type = in.readString();
        amount = in.readInt();
        min = in.readInt();
        max = in.readInt();
    }

    /**
     * On a JSONException the error is logged and null is returned. A null type makes put drop the
     * key, so JSONNER then fails on getString and returns null for that output.
     */
    @Override
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("amount", amount);
            json.put("min", min);
            json.put("max", max);
            return json.toString();
        } catch (JSONException e) {
            LogUtils.et(Achievement.class.getSimpleName(), "Can't build json string.");
        }
        return null;
    }

    /**
     * Parses the string produced by toJson. Type is required: a missing one makes getString throw,
     * which is logged and turns into null. Amount, min and max are optional and default to 0.
     */
    public static final Jsonner<Achievement> JSONNER = new Jsonner<Achievement>() {
        @Override
        Achievement fromJson(String json) {
            try {
                JSONObject object = new JSONObject(json);
                Achievement achievement = new Achievement();
                achievement.type = object.getString("type");
                achievement.amount = object.optInt("amount");
                achievement.min = object.optInt("min");
                achievement.max = object.optInt("max");
                return achievement;
            } catch (JSONException e) {
                LogUtils.et(Achievement.class.getSimpleName(), "Wrong Achievement object: " + json);
            }
            return null;
        }
    };
}
