package com.calmedor.android.app.util;

import android.content.Context;

/**
 * Developer mode: the server marks developer accounts, and their rank is kept here so screens can
 * show extra debug details (ids next to names).
 */
public class DebugUtils {
    private static final String PREFS_NAME = "debug";
    private static final String PREF_RANK = "rank";
    private static final String RANK_DEVELOPER = "dEvElopEr";

    private DebugUtils() {
    }

    public static void setRank(Context context, String rank) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREF_RANK, rank).apply();
    }

    public static boolean isDeveloper(Context context) {
        return context != null && RANK_DEVELOPER.equals(
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_RANK, ""));
    }
}
