/*
 * Flips the fragment's auto-location switch on click, so tapping the attached view acts like
 * tapping the switch itself.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class AutoLocationToggleListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	AutoLocationToggleListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View v) {
		fragment.mAutoLocationSwitch.toggle();
	}
}
