/*
 * Forwards only scroll direction changes from the custom scroll widget to the profile fragment's
 * callbacks; scroll position and touch events are ignored.
 */
package com.calmedor.android.app.ui;

import com.calmedor.android.app.ui.widget.OnScrollListener;

class ScrollListener implements OnScrollListener {

    final ProfileFragment profileFragment;

    ScrollListener(final ProfileFragment fragment) {
        this.profileFragment = fragment;
    }

    @Override
    public void onScrollChanged(final int scrollY, final int oldScrollY) {
    }

    @Override
    public void onScrollDirectionChanged(final int flagType) {
        // mCallbacks can be null when no host is attached, and the direction change is then
        // dropped.
        if (profileFragment.mCallbacks != null) {
            profileFragment.mCallbacks.onScrollDirectionChanged(profileFragment, flagType);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent() {
    }
}
