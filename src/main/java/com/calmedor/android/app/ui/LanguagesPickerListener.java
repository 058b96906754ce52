/*
 * Launches the list-choice activity for picking languages, passing the fragment's current
 * languages and expecting the result under request code 200.
 */
package com.calmedor.android.app.ui;

import android.content.Intent;
import android.view.View;

import com.calmedor.android.app.R;

import java.util.ArrayList;

class LanguagesPickerListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	LanguagesPickerListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View v) {
		final Intent selectLanguagesIntent = new Intent(fragment.getActivity(), ListChoiceActivity.class);
		// putStringArrayListExtra takes an ArrayList, and the copy keeps the intent's list apart
		// from the fragment's own.
		selectLanguagesIntent.putStringArrayListExtra("extra_user_languages", new ArrayList<>(fragment.mLanguages));
		fragment.startActivityForResult(selectLanguagesIntent, 200);
		fragment.getActivity().overridePendingTransition(R.anim.push_up_in_fast, R.anim.pull_back_fast);
	}
}
