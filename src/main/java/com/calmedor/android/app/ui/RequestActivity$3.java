/*
 * Page-change listener that keeps the activity's per-page state in step with the pager. On each
 * selection it stores the position, works out whether the shown user counts as a wanna user, and
 * copies the refresh flag from the current ProfileFragment. It then redraws the floating buttons
 * and the options menu and resets scroll-direction handling with -1.
 */
package com.calmedor.android.app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.util.LogUtils;

class RequestActivity$3 implements ViewPager.OnPageChangeListener {

    final RequestActivity activity;

    RequestActivity$3(final RequestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        activity.mCurrentPosition = position;

        SurfUser user = null;
        if (position >= 0 && position < activity.mRequests.size()) {
            user = activity.mRequests.get(activity.mCurrentPosition);
            // True only for outgoing requests whose user has isWanna of 0 or more. A position
            // outside the list clears the flag.
            activity.mIsWannaUser = activity.mIsOutgoingRequests && user.isWanna >= 0;
        } else {
            activity.mIsWannaUser = false;
        }

        LogUtils.dt(RequestActivity.TAG, "onPageSelected: pos=" + position + ", user=" + user);

        final Fragment currentFragment = activity.mPagerAdapter.getCurrentFragment();
        if (currentFragment instanceof ProfileFragment) {
            final ProfileFragment profileFragment = (ProfileFragment) currentFragment;
            // Any current page that is not a ProfileFragment, including none yet, sets the flag to
            // false.
            activity.mIsNeedRefresh = profileFragment.isNeedRefresh();
        } else {
            activity.mIsNeedRefresh = false;
        }
        activity.invalidateFAB();
        activity.supportInvalidateOptionsMenu();

        activity.onChangeScrollDirection(-1);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
