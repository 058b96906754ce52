/*
 * Opens the profile fragment's rating dialog whenever the attached view is tapped, with no state
 * checks.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class ShowRatingClickListener implements View.OnClickListener {

    final ProfileFragment profileFragment;

    ShowRatingClickListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onClick(View view) {
        profileFragment.showRatingDialog();
    }
}
