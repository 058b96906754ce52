/*
 * Click listener that passes every click to the activity's startFilterActivity.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class NearbyActivity$5 implements View.OnClickListener {
    final NearbyActivity activity;

    NearbyActivity$5(NearbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.startFilterActivity();
    }
}
