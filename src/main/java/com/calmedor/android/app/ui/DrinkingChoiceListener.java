/*
 * Builds the drinking-habit options and shows them in a choice dialog titled with the drinking
 * prompt.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;

import java.util.ArrayList;

class DrinkingChoiceListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	DrinkingChoiceListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		final ArrayList<String> choices = new ArrayList<>();
		// Position 0 is the my-choice entry that every choice list in these listeners starts with;
		// sober, moderate, often and social follow in that order.
		choices.add(fragment.getString(R.string.item_my_choice));
		choices.add(fragment.getString(R.string.item_sober));
		choices.add(fragment.getString(R.string.item_moderate));
		choices.add(fragment.getString(R.string.item_often));
		choices.add(fragment.getString(R.string.item_social));
		// Passing 6 sets this dialog apart from the other choice listeners, which pass 1 to 5, 7
		// and 8.
		ChoiceDialogFragment.getInstance(6, fragment.getString(R.string.pick_drinking), choices).show(fragment.getFragmentManager(), "drinkingChoice");
	}

}
