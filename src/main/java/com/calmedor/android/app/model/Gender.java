/*
 * Translates gender between localized text, a stored value and an integer code. Unlike the other
 * property classes it has no NONE case, so every lookup falls back to male.
 */
package com.calmedor.android.app.model;

import android.content.Context;
import android.text.TextUtils;

import com.calmedor.android.app.R;

public class Gender {

    private Gender() {}

    public static final String MALE = "male";

    public static final String FEMALE = "female";

    /**
     * Only an exact match with the localized female string gives FEMALE. Empty, null or any other
     * text gives MALE.
     */
    public static String getValue(final Context context, final String text) {
        String result = MALE;
        if (!TextUtils.isEmpty(text)) {
            if (text.equals(context.getString(R.string.gender_female))) {
                result = FEMALE;
            }
        }

        return result;
    }

    /**
     * Returns null only for empty or null input. Any non-empty value other than FEMALE, including
     * unknown strings, gets the male text.
     */
    public static String getText(final Context context, final String value) {
        String result = null;
        if (!TextUtils.isEmpty(value)) {
            switch (value) {
                case FEMALE: {
                    result = context.getString(R.string.gender_female);
                    break;
                }
                case MALE:
                default: {
                    result = context.getString(R.string.gender_male);
                    break;
                }
            }

        }

        return result;
    }

    /**
     * Only code 1 maps to FEMALE; 0, negatives and every other integer map to MALE.
     */
    public static String getValue(final int gender) {
        String result;
        switch (gender) {
            case 1: {
                result = FEMALE;
                break;
            }
            default: {
                result = MALE;
                break;
            }
        }

        return result;
    }
}
