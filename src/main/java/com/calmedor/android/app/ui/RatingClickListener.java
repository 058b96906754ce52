/*
 * Opens the profile fragment's rating dialog on every tap of the attached view, without checking
 * fragment state first.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class RatingClickListener implements View.OnClickListener {

    final ProfileFragment profileFragment;

    RatingClickListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onClick(View view) {
        profileFragment.showRatingDialog();
    }
}
