/*
 * Static helper that turns a distance unit code and a count into a plural-aware unit string, with
 * kilometers as the fallback.
 */
package com.calmedor.android.app.model;

import android.text.TextUtils;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;

public class DistanceUnit {
    /**
     * Private, so the class is used only through its static members.
     */
    private DistanceUnit() {
    }

    public static final String KILOMETER = "kilometer";
    public static final String MILE = "mile";

    public static String getQuantityString(String distanceUnit, int quantity) {
        // Null or empty codes return null rather than falling back to kilometers.
        if (TextUtils.isEmpty(distanceUnit)) {
            return null;
        }

        String unit;

        switch (distanceUnit) {
            case MILE:
                // The plural resources from WMApp are tried first, and if that call throws
                // anything, the application's own resources are used instead. For mile with
                // quantity 3, the mile plural form for 3 is chosen.
                try {
                    unit = WMApp.getPluralResources().getQuantityString(R.plurals.distance_unit_mile, quantity);
                } catch (Throwable e) {
                    unit = WMApp.getApp().getResources().getQuantityString(R.plurals.distance_unit_mile, quantity);
                }
                break;
            // Anything other than miles falls back to kilometers
            case KILOMETER:
            default:
                try {
                    unit = WMApp.getPluralResources().getQuantityString(R.plurals.distance_unit_km, quantity);
                } catch (Throwable e) {
                    unit = WMApp.getApp().getResources().getQuantityString(R.plurals.distance_unit_km, quantity);
                }
                break;
        }

        return unit;
    }
}
