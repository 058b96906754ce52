/*
 * On a tap, a user rating of 90 or more opens the popular dialog and anything lower opens the
 * rating dialog; for example, 89 shows the rating dialog.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class RatingOrPopularClickListener implements View.OnClickListener {

    final ProfileFragment profileFragment;

    RatingOrPopularClickListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onClick(View view) {
        if (profileFragment.mUser.rating >= 90) {
            profileFragment.showPopularDialog();
        } else {
            profileFragment.showRatingDialog();
        }
    }
}
