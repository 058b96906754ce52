/*
 * When run, refreshes the user info views of the fragment held by the given
 * AnyUserResponseListener.
 */
package com.calmedor.android.app.ui;

class UpdateUserViewsRunnable implements Runnable {

    final AnyUserResponseListener listener;

    UpdateUserViewsRunnable(final AnyUserResponseListener o) {
        this.listener = o;
    }

    @Override
    public void run() {
        listener.profileFragment.updateUserInfoViews();
    }
}
