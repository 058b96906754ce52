/*
 * Click handler that opens the gender picker dialog on the fragment's activity; unlike the
 * birthday picker, no current value is passed.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.util.UIUtils;

class ShowGenderPickerListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	ShowGenderPickerListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View v) {
		UIUtils.showPickGenderDialog(fragment.getActivity());
	}
}
