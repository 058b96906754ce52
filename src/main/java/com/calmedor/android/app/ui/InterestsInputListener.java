/*
 * Opens a text-input dialog for the interests field, prefilled with the trimmed text of the
 * interests view.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.InputDialogFragment;

class InterestsInputListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	InterestsInputListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		// Passing 3 marks the interests field among the input dialogs; the tag inputInterests
		// names it.
		InputDialogFragment.getInstance(3, fragment.mInterestsView.getText().toString().trim(), fragment.getString(R.string.label_interests)).show(fragment.getFragmentManager(), "inputInterests");
	}

}
