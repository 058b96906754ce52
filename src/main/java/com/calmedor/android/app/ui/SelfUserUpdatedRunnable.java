/*
 * Posted after a successful edit-profile response; refreshes the fragment's user values first,
 * then its views.
 */
package com.calmedor.android.app.ui;

class SelfUserUpdatedRunnable implements Runnable {

	final SelfUserResponseListener listener;

	SelfUserUpdatedRunnable(SelfUserResponseListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.fragment.updateUserInfoValues();
		listener.fragment.updateUserInfoViews();
	}

}
