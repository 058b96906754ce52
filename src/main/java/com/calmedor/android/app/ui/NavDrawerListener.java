/*
 * Translates drawer layout callbacks into the activity's drawer hooks: slide offsets pass straight
 * through, and open, close and state changes report whether the drawer is open and whether it is
 * moving.
 */
package com.calmedor.android.app.ui;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

class NavDrawerListener implements DrawerLayout.DrawerListener {
    final BaseActivity activity;

    NavDrawerListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        activity.onNavDrawerSlide(slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        activity.onNavDrawerStateChanged(true, false);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (activity.mDrawerMenuFragment != null) {
            activity.mDrawerMenuFragment.onDrawerClosed();
        }
        activity.onNavDrawerStateChanged(false, false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Any state other than idle, such as dragging or settling, is reported as moving, with the
        // open flag read from the activity.
        activity.onNavDrawerStateChanged(activity.isNavDrawerOpen(), newState != DrawerLayout.STATE_IDLE);
    }
}
