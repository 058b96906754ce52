/*
 * Closes the rate-app dialog shortly after a rating change by posting the fragment's shared
 * runnable with a 500 ms delay.
 */
package com.calmedor.android.app.ui.dialog;

import android.widget.RatingBar;

class RateAppRatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    final RateAppDialogFragment fragment;

    RateAppRatingChangeListener(RateAppDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // close delayed
        if (!fragment.mIsPosted) {
            // Removing the pending run first restarts the delay on each change, so only the latest
            // rating is delivered.
            ratingBar.removeCallbacks(fragment.mRunnable);
            // The cast truncates, so 3.5 becomes 3.
            fragment.mRunnable.setRating((int) rating);
            ratingBar.postDelayed(fragment.mRunnable, 500L);
        }
    }
}
