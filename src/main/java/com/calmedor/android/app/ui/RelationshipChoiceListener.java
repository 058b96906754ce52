/*
 * Offers relationship-status options in a choice dialog: my choice, then single, married and
 * difficult.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;

import java.util.ArrayList;

class RelationshipChoiceListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	RelationshipChoiceListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		final ArrayList<String> choices = new ArrayList<>();
		choices.add(fragment.getString(R.string.item_my_choice));
		choices.add(fragment.getString(R.string.item_single));
		choices.add(fragment.getString(R.string.item_married));
		choices.add(fragment.getString(R.string.item_difficult));
		// Passing 2 marks the relationship field; the tag relationshipChoice lets the fragment
		// manager find this dialog.
		ChoiceDialogFragment.getInstance(2, fragment.getString(R.string.pick_relationship), choices).show(fragment.getFragmentManager(), "relationshipChoice");
	}

}
