/*
 * Dismisses the rate-feedback dialog on click through the fragment's safeDismiss, with no other
 * action.
 */
package com.calmedor.android.app.ui.dialog;

import android.view.View;

/**
 * Dismiss by click
 */
class RateFeedbackDismissClickListener implements View.OnClickListener {
    final RateFeedbackDialogFragment fragment;

    RateFeedbackDismissClickListener(RateFeedbackDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.safeDismiss();
    }
}
