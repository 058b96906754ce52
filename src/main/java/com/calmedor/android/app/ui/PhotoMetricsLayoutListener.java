/*
 * Recomputes the fragment's photo metrics and then its Instagram metrics each time the observed
 * view tree finishes a layout pass, which can happen many times, not just once.
 */
package com.calmedor.android.app.ui;

import android.view.ViewTreeObserver;

class PhotoMetricsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final ProfileFragment profileFragment;

    PhotoMetricsLayoutListener(final ProfileFragment fragment) {
        this.profileFragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        profileFragment.recomputePhotoMetrics();
        profileFragment.recomputeInstagramMetrics();
    }

}
