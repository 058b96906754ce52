/*
 * Opens a text-input dialog for the city field, prefilled with the trimmed text of the fragment's
 * city view.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.InputDialogFragment;

class CityInputListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	CityInputListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		// Passing 4 marks the city field among the input dialogs; the tag inputCity names it in
		// the fragment manager.
		InputDialogFragment.getInstance(4, fragment.mCityView.getText().toString().trim(), fragment.getString(R.string.label_city)).show(fragment.getFragmentManager(), "inputCity");
	}

}
