/*
 * Translates a drinking answer between three forms: the localized text shown to the user, the
 * stored string value, and an integer code. The two getValue methods both yield NONE when nothing
 * matches, while getText yields null. A value that goes through getText and then back through
 * getValue(Context, String) is returned unchanged, provided the four localized strings differ.
 */
package com.calmedor.android.app.model;

import android.content.Context;
import android.text.TextUtils;

import com.calmedor.android.app.R;

public class Drinking extends BaseProperty {

    private Drinking() {

    }

    public static final String NO = "no";

    public static final String YES = "yes";

    public static final String COMPANY = "company";

    public static final String ANTI = "anti";

    /**
     * Compares the text exactly (case-sensitive) against each localized resource string in turn;
     * the first match wins. Empty, null or unmatched text yields NONE.
     */
    public static String getValue(final Context context, final String text) {
        String result = NONE;
        if (!TextUtils.isEmpty(text)) {
            // If two resources were given identical text, this branch order decides which value is
            // returned.
            if (text.equals(context.getString(R.string.drinking_no))) {
                result = NO;
            } else if (text.equals(context.getString(R.string.drinking_anti))) {
                result = ANTI;
            } else if (text.equals(context.getString(R.string.drinking_yes))) {
                result = YES;
            } else if (text.equals(context.getString(R.string.drinking_company))) {
                result = COMPANY;
            }
        }

        return result;
    }

    /**
     * Reverse of getValue(Context, String), returning the localized text for a stored value.
     */
    public static String getText(final Context context, final String value) {
        String result = null;
        if (!TextUtils.isEmpty(value)) {
            // NONE and any unrecognized value match no case, so the method returns null rather
            // than text.
            switch (value) {
                case NO: {
                    result = context.getString(R.string.drinking_no);
                    break;
                }
                case ANTI: {
                    result = context.getString(R.string.drinking_anti);
                    break;
                }
                case YES: {
                    result = context.getString(R.string.drinking_yes);
                    break;
                }
                case COMPANY: {
                    result = context.getString(R.string.drinking_company);
                    break;
                }
            }

        }

        return result;
    }

    /**
     * Maps integer codes 1 to 4 onto NO, ANTI, YES and COMPANY in that order; for example 2 gives
     * "anti". Zero, negatives and anything above 4 give NONE.
     */
    public static String getValue(final int degree) {
        String result;
        switch (degree) {
            case 1: {
                result = Drinking.NO;
                break;
            }
            case 2: {
                result = Drinking.ANTI;
                break;
            }
            case 3: {
                result = Drinking.YES;
                break;
            }
            case 4: {
                result = Drinking.COMPANY;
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
