/*
 * Translates a kids answer between localized display text, a stored string value and an integer
 * code. The getValue methods give NONE when nothing matches, and getText gives null. The integer
 * codes follow the order never, someday, have.
 */
package com.calmedor.android.app.model;

import android.content.Context;
import android.text.TextUtils;

import com.calmedor.android.app.R;

public class Kids extends BaseProperty {

    private Kids() {

    }

    public static final String HAVE = "have";

    public static final String SOMEDAY = "someday";

    public static final String NEVER = "never";

    /**
     * Checks the text exactly against the localized never, someday and have strings in that order.
     * Empty, null or unmatched text yields NONE.
     */
    public static String getValue(final Context context, final String text) {
        String result = NONE;
        if (!TextUtils.isEmpty(text)) {
            if (text.equals(context.getString(R.string.kids_never))) {
                result = NEVER;
            } else if (text.equals(context.getString(R.string.kids_someday))) {
                result = SOMEDAY;
            } else if (text.equals(context.getString(R.string.kids_have))) {
                result = HAVE;
            }
        }

        return result;
    }

    /**
     * Returns the localized text for a stored value. NONE, unknown values, and empty or null input
     * return null.
     */
    public static String getText(final Context context, final String value) {
        String result = null;
        if (!TextUtils.isEmpty(value)) {
            switch (value) {
                case NEVER: {
                    result = context.getString(R.string.kids_never);
                    break;
                }
                case SOMEDAY: {
                    result = context.getString(R.string.kids_someday);
                    break;
                }
                case HAVE: {
                    result = context.getString(R.string.kids_have);
                    break;
                }
            }

        }

        return result;
    }

    /**
     * Codes 1, 2 and 3 give NEVER, SOMEDAY and HAVE; for example 1 gives "never". Any other
     * integer gives NONE.
     */
    public static String getValue(final int degree) {
        String result;
        switch (degree) {
            case 1: {
                result = Kids.NEVER;
                break;
            }
            case 2: {
                result = Kids.SOMEDAY;
                break;
            }
            case 3: {
                result = Kids.HAVE;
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
