/*
 * Translates an education answer between localized display text, a stored string value and an
 * integer code. Unmatched input gives NONE from the getValue methods and null from getText. The
 * integer order is school, college, degree, which differs from the order the constants are
 * declared in.
 */
package com.calmedor.android.app.model;

import android.content.Context;
import android.text.TextUtils;

import com.calmedor.android.app.R;

public class Education extends BaseProperty {

    private Education() {

    }

    public static final String SCHOOL = "school";

    public static final String DEGREE = "degree";

    public static final String COLLEGE = "college";

    /**
     * Matches the text exactly against the localized school, college and degree strings, checked
     * in that order. Empty, null or unmatched text gives NONE.
     */
    public static String getValue(final Context context, final String text) {
        String result = NONE;
        if (!TextUtils.isEmpty(text)) {
            if (text.equals(context.getString(R.string.education_school))) {
                result = SCHOOL;
            } else if (text.equals(context.getString(R.string.education_college))) {
                result = COLLEGE;
            } else if (text.equals(context.getString(R.string.education_degree))) {
                result = DEGREE;
            }
        }

        return result;
    }

    /**
     * Returns the localized text for a stored value. Empty or null input, NONE, and any unknown
     * value all return null.
     */
    public static String getText(final Context context, final String value) {
        String result = null;
        if (!TextUtils.isEmpty(value)) {
            switch (value) {
                case SCHOOL: {
                    result = context.getString(R.string.education_school);
                    break;
                }
                case COLLEGE: {
                    result = context.getString(R.string.education_college);
                    break;
                }
                case DEGREE: {
                    result = context.getString(R.string.education_degree);
                    break;
                }
            }

        }

        return result;
    }

    /**
     * Codes 1, 2 and 3 give SCHOOL, COLLEGE and DEGREE; for example 3 gives "degree". Every other
     * integer gives NONE.
     */
    public static String getValue(final int degree) {
        String result;
        switch (degree) {
            case 1: {
                result = Education.SCHOOL;
                break;
            }
            case 2: {
                result = Education.COLLEGE;
                break;
            }
            case 3: {
                result = Education.DEGREE;
                break;
            }
            default: {
                result = NONE;
                break;
            }
        }

        return result;
    }
}
