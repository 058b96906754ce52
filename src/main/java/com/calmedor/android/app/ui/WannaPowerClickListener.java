/*
 * Routes a tap on the power feature: subscribers see the WannaPower dialog, and everyone else is
 * sent to the tutorial screen.
 */
package com.calmedor.android.app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.calmedor.android.app.WMApp;

class WannaPowerClickListener implements View.OnClickListener {

    final ProfileFragment profileFragment;

    WannaPowerClickListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onClick(View view) {
        final FragmentActivity activity = profileFragment.getActivity();
        // Nothing happens while the fragment is detached or has no activity.
        if (profileFragment.isAdded() && activity != null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // Subscription is read from the stored time-left string. A guest, or a missing value
            // (which defaults to "0") or a value of exactly "0", counts as not subscribed; for
            // example, "3600" counts as subscribed.
            final boolean isSubscribed = !profileFragment.mIsAsGuest && !prefs.getString(WMApp.PREF_USER_WP_TIME_LEFT, "0").equals("0");
            if (isSubscribed) {
                profileFragment.showWannaPowerDialog();
            } else {
                final Intent intent = new Intent(activity, WannaPowerTutorialActivity.class);
                profileFragment.startActivity(intent);
            }
        }
    }
}
