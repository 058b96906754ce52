/*
 * Tracks app launches, finished matches and a first-seen time in the "rate" preferences file, and
 * decides when to show the rate-app dialog. onAppStart loads the stored counters into static
 * fields. showRateDialogIfNeeded only reads those fields, so it cannot prompt until onAppStart has
 * run. increaseMatches and clearTrackingData update both storage and the fields. markDone turns
 * prompting off until the next version upgrade.
 */
package com.calmedor.android.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;

import com.calmedor.android.app.ui.dialog.RateAppDialogFragment;

public class AppRateUtil {

    private static final String TAG = "AppRateUtil";

    public static final int LAUNCHES_UNTIL_PROMPT = 20;
    public static final int MATCHES_UNTIL_PROMPT = 3;
    public static final int DAYS_UNTIL_PROMPT = 7;

    private static final String PREFERENCE_NAME = "rate";

    private static final String PREF_INSTALL_TIME = "install_time";
    private static final String PREF_LAUNCH_TIMES = "launch_times";
    private static final String PREF_MATCH_TIMES = "match_times";
    private static final String PREF_NOT_SHOW_AGAIN = "not_show_again";
    private static final String PREF_APP_VERSION = "version";

    /**
     * In-memory copies of the stored values. They keep their defaults until onAppStart loads them,
     * so with zero launches (below 20) the dialog stays hidden.
     */
    private static long sInstallTime = 0;
    private static int sLaunchTimes = 0;
    private static int sMatchTimes = 0;
    private static boolean sNotShowAgain = false;

    public static void onAppStart(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, 0);

        int currVersion = PackageUtils.getAppVersion(context);
        int savedVersion = preferences.getInt(PREF_APP_VERSION, 0);

        // savedVersion is 0 on a fresh install, so the first run also stores the version. On an
        // upgrade, clear() wipes the counters and the not-show-again flag, so users who declined
        // are asked again.
        if (savedVersion < currVersion) {
            preferences.edit()
                       .clear()
                       .putInt(PREF_APP_VERSION, currVersion)
                       .apply();
            LogUtils.dt(TAG, "App version changed. New version: " + currVersion);
        }

        // Don't touch any prefs if rating is disabled
        sNotShowAgain = preferences.getBoolean(PREF_NOT_SHOW_AGAIN, false);
        // The early return leaves the other static fields as they were, but shouldShowRateDialog
        // already returns false from this flag.
        if (sNotShowAgain) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        // The install time is written only when absent. After an upgrade clears the file, it
        // counts from the first start of the new version.
        if (preferences.getLong(PREF_INSTALL_TIME, 0) == 0L) {
            long currTime = System.currentTimeMillis();
            editor.putLong(PREF_INSTALL_TIME, currTime);
            LogUtils.dt(TAG, "First install: " + currTime);
        }

        int launchTimes = preferences.getInt(PREF_LAUNCH_TIMES, 0) + 1;
        editor.putInt(PREF_LAUNCH_TIMES, launchTimes);
        LogUtils.dt(TAG, "Launch times: " + launchTimes);

        editor.apply();

        // apply() updates the in-memory preferences at once, so these reads see the values just
        // put.
        sInstallTime = preferences.getLong(PREF_INSTALL_TIME, 0);
        sLaunchTimes = preferences.getInt(PREF_LAUNCH_TIMES, 0);
        sMatchTimes = preferences.getInt(PREF_MATCH_TIMES, 0);
    }

    public static void showRateDialogIfNeeded(AppCompatActivity activity) {
        if (shouldShowRateDialog()) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // The tag check stops a second dialog stacking on one already showing when this runs
            // again.
            if (fragmentManager.findFragmentByTag("rateAppDialog") == null) {
                new RateAppDialogFragment().show(fragmentManager, "rateAppDialog");
            }
        }
    }

    private static boolean shouldShowRateDialog() {
        if (sNotShowAgain) {
            return false;
        } else {
            long currTime = System.currentTimeMillis();
            LogUtils.dt(TAG, "Now time: " + currTime
                    + ", install time: " + sInstallTime
                    + ", days passed: %.2f", (currTime - sInstallTime) / (double) DateUtils.DAY_IN_MILLIS);
            LogUtils.dt(TAG, "Launch times: " + sLaunchTimes + ", match times: " + sMatchTimes);

            // All three must hold. For example, 20 launches, 3 matches, and at least 604,800,000
            // ms (7 days) since the install time.
            return  sLaunchTimes >= LAUNCHES_UNTIL_PROMPT &&
                    currTime >= sInstallTime + (DateUtils.DAY_IN_MILLIS * DAYS_UNTIL_PROMPT) &&
                    sMatchTimes >= MATCHES_UNTIL_PROMPT;
        }
    }

    public static void clearTrackingData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(PREF_INSTALL_TIME)
              .remove(PREF_LAUNCH_TIMES)
              .remove(PREF_MATCH_TIMES)
              .apply();

        // The stored install time is removed, so the next onAppStart writes a fresh one,
        // restarting the 7-day wait.
        sInstallTime = System.currentTimeMillis();
        sLaunchTimes = 0;
        sMatchTimes = 0;
    }

    public static void markDone(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(PREF_NOT_SHOW_AGAIN, true)
              .apply();

        sNotShowAgain = true;
    }

    /**
     * Reads storage rather than sNotShowAgain, so the result is correct even before onAppStart.
     */
    public static boolean isDone(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, 0);
        return preferences.getBoolean(PREF_NOT_SHOW_AGAIN, false);
    }

    public static void increaseMatches(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, 0);
        // Re-reading storage first keeps the count right even if onAppStart has not loaded the
        // fields. For example, a stored 2 becomes 3, which meets MATCHES_UNTIL_PROMPT.
        sMatchTimes = preferences.getInt(PREF_MATCH_TIMES, 0);
        sMatchTimes++;
        preferences.edit()
                   .putInt(PREF_MATCH_TIMES, sMatchTimes)
                   .apply();
    }

}
