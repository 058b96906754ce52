/*
 * Shows the sexuality options in a choice dialog: my choice, hetero, bi, gay and secret.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;

import java.util.ArrayList;

class SexualityChoiceListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	SexualityChoiceListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		final ArrayList<String> choices = new ArrayList<>();
		choices.add(fragment.getString(R.string.item_my_choice));
		choices.add(fragment.getString(R.string.item_hetero));
		choices.add(fragment.getString(R.string.item_bi));
		choices.add(fragment.getString(R.string.item_gay));
		choices.add(fragment.getString(R.string.item_secret));
		// Passing 8 is the highest of the choice values; unlike the other choice listeners, the
		// title comes from a title string rather than a pick prompt.
		ChoiceDialogFragment.getInstance(8, fragment.getString(R.string.title_select_sexuality), choices).show(fragment.getFragmentManager(), "sexualityChoice");
	}

}
