/*
 * Builds a developer preference screen from R.xml.developer_pref and wires three of its items to
 * one-shot actions: resetting tutorial progress through TutorialActivity, writing -1 through
 * PrefUtils.setAppRating, and setting WMApp.PREF_USER_CONFIRM_PROFILE to true in the default
 * shared preferences.
 */
package com.calmedor.android.app.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.util.PrefUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DeveloperSettingsFragment extends PreferenceFragment {
    private static final String TAG = "DevSettingsFragment";
    private static final String KEY_RESET_TUTORIAL = "key_rst_showcase";
    private static final String KEY_RESET_APP_RATE = "key_rst_app_rate";
    private static final String KEY_SET_CONFIRM_PROFILE = "key_st_confirm_profile";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference call, since the preferences it looks up only exist
        // once this resource is inflated.
        addPreferencesFromResource(R.xml.developer_pref);

        // Each key must be declared in developer_pref; findPreference returns null for an unknown
        // key and the following setOnPreferenceClickListener call would then throw.
        Preference preference = findPreference(KEY_RESET_TUTORIAL);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TutorialActivity.resetTutorialProgress(preference.getContext());
                // Returning true marks the click as handled, so no further default click handling
                // follows.
                return true;
            }
        });

        preference = findPreference(KEY_RESET_APP_RATE);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PrefUtils.setAppRating(preference.getContext(), -1);
                return true;
            }
        });

        preference = findPreference(KEY_SET_CONFIRM_PROFILE);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the click handler does not block.
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .edit().putBoolean(WMApp.PREF_USER_CONFIRM_PROFILE, true)
                        .apply();
                return true;
            }
        });
    }

}
