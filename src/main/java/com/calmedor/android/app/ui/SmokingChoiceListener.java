/*
 * Offers smoking-habit options in a choice dialog: my choice, then tend, never and excellent.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;

import java.util.ArrayList;

class SmokingChoiceListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	SmokingChoiceListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		final ArrayList<String> choices = new ArrayList<>();
		choices.add(fragment.getString(R.string.item_my_choice));
		choices.add(fragment.getString(R.string.item_tend));
		choices.add(fragment.getString(R.string.item_never));
		choices.add(fragment.getString(R.string.item_excellent));
		// Passing 5 identifies the smoking field; the tag smokingChoice names the dialog in the
		// fragment manager.
		ChoiceDialogFragment.getInstance(5, fragment.getString(R.string.pick_smoking), choices).show(fragment.getFragmentManager(), "smokingChoice");
	}

}
