/*
 * Captures the preferences and the changed key so that the activity's change handler can be run
 * later, outside the moment the change was noticed.
 */
package com.calmedor.android.app.ui;

import android.content.SharedPreferences;

class PreferenceChangeRunnable implements Runnable {
    final BaseActivity activity;
    final SharedPreferences sharedPreferences;
    final String key;

    PreferenceChangeRunnable(BaseActivity activity, SharedPreferences sharedPreferences, String key) {
        this.activity = activity;
        this.sharedPreferences = sharedPreferences;
        this.key = key;
    }

    @Override
    public void run() {
        activity.onSharedPreferenceChanged(sharedPreferences, key);
    }
}
