/*
 * Click handler that opens the birthday picker dialog on the fragment's activity, passing the
 * fragment's current birthday.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.util.UIUtils;

class ShowBirthdayPickerListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	ShowBirthdayPickerListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View v) {
		UIUtils.showPickBirthdayDialog(fragment.getActivity(), fragment.mBirthday);
	}
}
