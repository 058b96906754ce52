/*
 * Captures a preferences object and a key, and when run calls the fragment's
 * onSharedPreferenceChanged with them, so the change can be handled later than it happened.
 */
package com.calmedor.android.app.ui;

import android.content.SharedPreferences;

class DrawerMenuFragment$2 implements Runnable {
    final DrawerMenuFragment fragment;
    final String val$key;
    final SharedPreferences val$sharedPreferences;

    DrawerMenuFragment$2(DrawerMenuFragment fragment1, SharedPreferences sharedpreferences, String s) {
        fragment = fragment1;
        val$sharedPreferences = sharedpreferences;
        val$key = s;
    }

    @Override
    public void run() {
        fragment.onSharedPreferenceChanged(val$sharedPreferences, val$key);
    }
}
