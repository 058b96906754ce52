/*
 * Handles the cancel tap in the rate-app dialog by calling the fragment's canceled() before
 * safeDismiss().
 */
package com.calmedor.android.app.ui.dialog;

import android.view.View;

/**
 * Cancel by click
 */
class RateAppCancelClickListener implements View.OnClickListener {
    final RateAppDialogFragment fragment;

    RateAppCancelClickListener(RateAppDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.canceled();
        fragment.safeDismiss();
    }
}
