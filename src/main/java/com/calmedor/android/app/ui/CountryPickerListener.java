/*
 * Launches the list-choice activity to pick a country, handing it the fragment's current country
 * and waiting for the result under request code 201.
 */
package com.calmedor.android.app.ui;

import android.content.Intent;
import android.view.View;

import com.calmedor.android.app.R;

class CountryPickerListener implements View.OnClickListener {

	final EditProfileFragment fragment;

	CountryPickerListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View v) {
		final Intent selectCountryIntent = new Intent(fragment.getActivity(), ListChoiceActivity.class);
		selectCountryIntent.putExtra("extra_user_country", fragment.mCountry);
		// Started from the fragment rather than its activity, so the result is delivered back to
		// the fragment.
		fragment.startActivityForResult(selectCountryIntent, 201);
		fragment.getActivity().overridePendingTransition(R.anim.push_up_in_fast, R.anim.pull_back_fast);
	}
}
