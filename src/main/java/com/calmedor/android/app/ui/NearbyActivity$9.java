/*
 * Click handler that stamps now as the last butter bar showing, marks the email as verified and
 * has the activity re-check the butter bar.
 */
package com.calmedor.android.app.ui;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

class NearbyActivity$9 implements View.OnClickListener {
    final NearbyActivity activity;

    NearbyActivity$9(NearbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // elapsedRealtime counts from boot, the same clock as the back-dated value written in
        // NearbyActivity$8.
        PreferenceManager.getDefaultSharedPreferences(view.getContext()).edit().putLong("recently_show_butter_bar", SystemClock.elapsedRealtime()).apply();
        this.activity.mIsEmailVerified = true;
        this.activity.checkShowButterBar();
    }
}
