/*
 * Offers living-situation options in a choice dialog: my choice, then alone, parents, friends,
 * partner and child.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;

import java.util.ArrayList;

class LivingChoiceListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	LivingChoiceListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		final ArrayList<String> choices = new ArrayList<>();
		choices.add(fragment.getString(R.string.item_my_choice));
		choices.add(fragment.getString(R.string.item_alone));
		choices.add(fragment.getString(R.string.item_parents));
		choices.add(fragment.getString(R.string.item_friends));
		choices.add(fragment.getString(R.string.item_partner));
		choices.add(fragment.getString(R.string.item_child));
		// Passing 3 identifies the living field; with six entries this is the longest of the
		// choice lists built by these listeners.
		ChoiceDialogFragment.getInstance(3, fragment.getString(R.string.pick_living), choices).show(fragment.getFragmentManager(), "livingChoice");
	}

}
