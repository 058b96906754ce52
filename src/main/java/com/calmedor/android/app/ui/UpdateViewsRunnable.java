/*
 * When run, reaches through the SelfUserResponseListener to its fragment and refreshes the user
 * info views.
 */
package com.calmedor.android.app.ui;

class UpdateViewsRunnable implements Runnable {

    final SelfUserResponseListener listener;

    UpdateViewsRunnable(final SelfUserResponseListener o) {
        this.listener = o;
    }

    @Override
    public void run() {
        listener.profileFragment.updateUserInfoViews();
    }
}
