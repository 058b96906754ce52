/*
 * Translates a living-situation answer between localized display text, a stored string value and
 * an integer code. As with the sibling property classes, the getValue methods fall back to NONE
 * and getText falls back to null. The integer codes follow the order in which the constants are
 * declared, which differs from the order getValue(Context, String) checks the text.
 */
package com.calmedor.android.app.model;

import android.content.Context;
import android.text.TextUtils;

import com.calmedor.android.app.R;

public class Living extends BaseProperty {

    private Living() {

    }

    public static final String PARENTS = "parents";

    public static final String HOUSEMATES = "housemates";

    public static final String DORMITORY = "dormitory";

    public static final String ALONE = "alone";

    public static final String PARTNER = "partner";

    /**
     * Compares the text exactly against the localized alone, partner, dormitory, housemates and
     * parents strings in that order; the first match wins. Empty, null or unmatched text yields
     * NONE.
     */
    public static String getValue(final Context context, final String text) {
        String result = NONE;
        if (!TextUtils.isEmpty(text)) {
            if (text.equals(context.getString(R.string.living_alone))) {
                result = ALONE;
            } else if (text.equals(context.getString(R.string.living_partner))) {
                result = PARTNER;
            } else if (text.equals(context.getString(R.string.living_dormitory))) {
                result = DORMITORY;
            } else if (text.equals(context.getString(R.string.living_housemates))) {
                result = HOUSEMATES;
            } else if (text.equals(context.getString(R.string.living_parents))) {
                result = PARENTS;
            }
        }

        return result;
    }

    /**
     * Returns the localized text for each of the five values. NONE, unknown values, and empty or
     * null input return null.
     */
    public static String getText(final Context context, final String value) {
        String result = null;
        if (!TextUtils.isEmpty(value)) {
            switch (value) {
                case ALONE: {
                    result = context.getString(R.string.living_alone);
                    break;
                }
                case PARTNER: {
                    result = context.getString(R.string.living_partner);
                    break;
                }
                case DORMITORY: {
                    result = context.getString(R.string.living_dormitory);
                    break;
                }
                case HOUSEMATES: {
                    result = context.getString(R.string.living_housemates);
                    break;
                }
                case PARENTS: {
                    result = context.getString(R.string.living_parents);
                    break;
                }
            }

        }

        return result;
    }

    /**
     * Codes 1 to 5 map to PARENTS, HOUSEMATES, DORMITORY, ALONE and PARTNER; for example 4 gives
     * "alone" and 5 gives "partner". Zero, negatives and anything above 5 give NONE.
     */
    public static String getValue(final int degree) {
        String result;
        switch (degree) {
            case 1: {
                result = Living.PARENTS;
                break;
            }
            case 2: {
                result = Living.HOUSEMATES;
                break;
            }
            case 3: {
                result = Living.DORMITORY;
                break;
            }
            case 4: {
                result = Living.ALONE;
                break;
            }
            case 5: {
                result = Living.PARTNER;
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
