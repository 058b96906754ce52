/*
 * Offers the education levels in a choice dialog: my choice first, then school, higher and
 * bachelor.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;

import java.util.ArrayList;

class EducationChoiceListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	EducationChoiceListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		final ArrayList<String> choices = new ArrayList<>();
		choices.add(fragment.getString(R.string.item_my_choice));
		choices.add(fragment.getString(R.string.item_school));
		choices.add(fragment.getString(R.string.item_higher));
		choices.add(fragment.getString(R.string.item_bachelor));
		// Passing 7 ties this dialog to the education field; the tag educationChoice names it in
		// the fragment manager.
		ChoiceDialogFragment.getInstance(7, fragment.getString(R.string.pick_education), choices).show(fragment.getFragmentManager(), "educationChoice");
	}

}
