/*
 * Click listener that starts one ripple on the progress view it was given; that view must be a
 * RadarView2, or the cast throws.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.ui.widget.RadarView2;

class NearbyActivity$4 implements View.OnClickListener {
    final NearbyActivity activity;
    final View progressView;

    NearbyActivity$4(NearbyActivity activity,View progressView) {
        this.activity = activity;
        this.progressView=progressView;
    }

    @Override
    public void onClick(View v) {
        ((RadarView2) this.progressView).startSingleRipple();
    }
}
