/*
 * Shows the kids question as a choice dialog: my choice, no kids, have kids and wants kids.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;

import java.util.ArrayList;

class KidsChoiceListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	KidsChoiceListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		final ArrayList<String> choices = new ArrayList<>();
		choices.add(fragment.getString(R.string.item_my_choice));
		choices.add(fragment.getString(R.string.item_no_kids));
		choices.add(fragment.getString(R.string.item_have_kids));
		choices.add(fragment.getString(R.string.item_wants_kids));
		// Passing 4 marks the kids field among the choice dialogs; the tag kidsChoice names the
		// dialog in the fragment manager.
		ChoiceDialogFragment.getInstance(4, fragment.getString(R.string.pick_kids), choices).show(fragment.getFragmentManager(), "kidsChoice");
	}

}
