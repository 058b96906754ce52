/*
 * Click handler for the about field: opens a text-input dialog prefilled with the text the
 * fragment's about view now shows.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.InputDialogFragment;

class AboutInputListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	AboutInputListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		// Passing 0 sets this dialog apart from the job, company, interests and city inputs, which
		// pass 1 to 4.
		InputDialogFragment.getInstance(0, fragment.mAboutView.getText().toString().trim(), fragment.getString(R.string.label_about)).show(fragment.getFragmentManager(), "inputAbout");
	}

}
