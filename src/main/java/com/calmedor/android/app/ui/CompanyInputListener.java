/*
 * Click handler that opens a text-input dialog for the company field, prefilled with the trimmed
 * text the company view shows.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.InputDialogFragment;

class CompanyInputListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	CompanyInputListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		// Passing 2 tells this input apart from about (0), job (1), interests (3) and city (4).
		InputDialogFragment.getInstance(2, fragment.mCompanyView.getText().toString().trim(), fragment.getString(R.string.label_company)).show(fragment.getFragmentManager(), "inputCompany");
	}

}
