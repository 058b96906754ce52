/*
 * Shows the purpose options in a choice dialog: my choice, then activity, travel and romance.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;

import java.util.ArrayList;

class PurposeChoiceListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	PurposeChoiceListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		final ArrayList<String> choices = new ArrayList<>();
		choices.add(fragment.getString(R.string.item_my_choice));
		choices.add(fragment.getString(R.string.item_activity));
		choices.add(fragment.getString(R.string.item_travel));
		choices.add(fragment.getString(R.string.item_romance));
		// Passing 1 ties this dialog to the purpose field; the tag purposeChoice names it in the
		// fragment manager.
		ChoiceDialogFragment.getInstance(1, fragment.getString(R.string.pick_purpose), choices).show(fragment.getFragmentManager(), "purposeChoice");
	}

}
