/*
 * Captures a preferences object and the changed key so that the profile fragment's
 * onSharedPreferenceChanged can be called later with the same arguments, whenever this runnable is
 * run.
 */
package com.calmedor.android.app.ui;

import android.content.SharedPreferences;

class SharedPreferenceChangeRunnable implements Runnable {

    final ProfileFragment profileFragment;
    final SharedPreferences sharedPreferences;
    final String key;

    SharedPreferenceChangeRunnable(ProfileFragment profileFragment, SharedPreferences sharedPreferences, String key) {
        this.profileFragment = profileFragment;
        this.sharedPreferences = sharedPreferences;
        this.key = key;
    }

    @Override
    public void run() {
        profileFragment.onSharedPreferenceChanged(sharedPreferences, key);
    }
}
