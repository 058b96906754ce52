package com.calmedor.android.app.util.plurals;

import android.content.res.AssetManager;
import android.content.res.Resources;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Plural strings chosen by this class's own language rules instead of the platform's, whose
 * rules were wrong or missing for some of the app's languages on older devices. The item of the
 * chosen quantity (zero, one, two, few, many, other) is read from the plurals resource through
 * the asset manager's bag lookup, falling back to "other" and then to the platform.
 */
public class PluralResources {
    // Bag entry ids of the quantity items of a plurals resource (ResTable_map).
    private static final int ATTR_OTHER = 0x01000004;
    private static final int ATTR_ZERO = 0x01000005;
    private static final int ATTR_ONE = 0x01000006;
    private static final int ATTR_TWO = 0x01000007;
    private static final int ATTR_FEW = 0x01000008;
    private static final int ATTR_MANY = 0x01000009;

    private final Resources mResources;
    private final Method mGetResourceBagText;

    /**
     * @throws NoSuchMethodException when the platform has no bag text lookup
     */
    public PluralResources(Resources resources) throws SecurityException, NoSuchMethodException {
        mResources = resources;
        mGetResourceBagText = AssetManager.class.getDeclaredMethod("getResourceBagText", int.class, int.class);
        mGetResourceBagText.setAccessible(true);
    }

    /**
     * The plural form of the resource for the quantity in the current language, formatted with
     * the arguments when there are any.
     */
    public String getQuantityString(int id, int quantity, Object... args) throws Resources.NotFoundException {
        final Locale locale = mResources.getConfiguration().locale;
        CharSequence text = getBagText(id, quantityAttr(locale.getLanguage(), quantity));
        if (text == null) {
            text = getBagText(id, ATTR_OTHER);
        }
        if (text == null) {
            return args.length == 0 ? mResources.getQuantityString(id, quantity)
                    : mResources.getQuantityString(id, quantity, args);
        }
        return args.length == 0 ? text.toString() : String.format(locale, text.toString(), args);
    }

    private CharSequence getBagText(int id, int attr) {
        try {
            return (CharSequence) mGetResourceBagText.invoke(mResources.getAssets(), id, attr);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            return null;
        }
    }

    /**
     * CLDR plural rules for integers, by language.
     */
    static int quantityAttr(String language, int n) {
        final int abs = Math.abs(n);
        final int mod10 = abs % 10;
        final int mod100 = abs % 100;
        switch (language) {
            case "ru":
            case "uk":
            case "be":
                if (mod10 == 1 && mod100 != 11) {
                    return ATTR_ONE;
                }
                if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
                    return ATTR_FEW;
                }
                return ATTR_MANY;
            case "pl":
                if (abs == 1) {
                    return ATTR_ONE;
                }
                if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
                    return ATTR_FEW;
                }
                return ATTR_MANY;
            case "cs":
            case "sk":
                if (abs == 1) {
                    return ATTR_ONE;
                }
                return abs >= 2 && abs <= 4 ? ATTR_FEW : ATTR_OTHER;
            case "fr":
            case "pt":
                return abs <= 1 ? ATTR_ONE : ATTR_OTHER;
            case "ar":
                if (abs == 0) {
                    return ATTR_ZERO;
                }
                if (abs == 1) {
                    return ATTR_ONE;
                }
                if (abs == 2) {
                    return ATTR_TWO;
                }
                if (mod100 >= 3 && mod100 <= 10) {
                    return ATTR_FEW;
                }
                return mod100 >= 11 ? ATTR_MANY : ATTR_OTHER;
            case "ja":
            case "ko":
            case "zh":
            case "tr":
            case "vi":
            case "th":
            case "id":
            case "in":
            case "ms":
            case "fa":
                return ATTR_OTHER;
            default:
                // English, German, Spanish, Italian and the other "one / other" languages.
                return abs == 1 ? ATTR_ONE : ATTR_OTHER;
        }
    }
}
