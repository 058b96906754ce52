/*
 * Keeps the profile photo info views in step with the photo pager by passing each newly selected
 * page position to the fragment.
 */
package com.calmedor.android.app.ui;

import android.support.v4.view.ViewPager;

class PhotoPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

    final ProfileFragment profileFragment;

    PhotoPageChangeListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onPageSelected(int position) {
        profileFragment.updatePhotoInfoViews(position);
    }
}
