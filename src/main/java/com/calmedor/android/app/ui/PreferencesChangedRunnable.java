/*
 * Holds one preference change for later delivery: when run, it passes the stored preferences and
 * key to the fragment's onSharedPreferenceChanged on whichever thread runs it.
 */
package com.calmedor.android.app.ui;

import android.content.SharedPreferences;

class PreferencesChangedRunnable implements Runnable {

	final EditProfileFragment fragment;

	final SharedPreferences sharedPreferences;

	final String key;

	PreferencesChangedRunnable(final EditProfileFragment fragment, final SharedPreferences sharedPreferences, final String key) {
		this.fragment = fragment;
		this.sharedPreferences = sharedPreferences;
		this.key = key;
	}

	@Override
	public void run() {
		fragment.onSharedPreferenceChanged(sharedPreferences, key);
	}

}
