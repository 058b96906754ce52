/*
 * Click handler that opens a text-input dialog for the job field, seeded with the job view's
 * trimmed text.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.InputDialogFragment;

class JobInputListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	JobInputListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		// Passing 1 marks the job field among the input dialogs; the tag inputJob names it.
		InputDialogFragment.getInstance(1, fragment.mJobView.getText().toString().trim(), fragment.getString(R.string.label_job)).show(fragment.getFragmentManager(), "inputJob");
	}

}
