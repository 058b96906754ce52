package com.calmedor.android.app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Drinking;
import com.calmedor.android.app.model.Education;
import com.calmedor.android.app.model.Kids;
import com.calmedor.android.app.model.Living;
import com.calmedor.android.app.model.Purpose;
import com.calmedor.android.app.model.Relationship;
import com.calmedor.android.app.model.Sexuality;
import com.calmedor.android.app.model.Smoking;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;
import com.calmedor.android.app.ui.dialog.InputDialogFragment;

/**
 * Third questionnaire page: purpose, relationship, living, kids, smoking, drinking, education,
 * job, company and sexuality. Choice answers stay in the views as display labels. They are turned
 * back into values only when the page is submitted.
 */
public class QuestionnaireActivity$TertiaryInfoFragment extends BaseFragment
		implements ChoiceDialogFragment.ChoiceListener, InputDialogFragment.InputListener {

	private TextView mPurposeView;
	private TextView mRelationshipView;
	private TextView mLivingView;
	private TextView mKidsView;
	private TextView mSmokingView;
	private TextView mDrinkingView;
	private TextView mEducationView;
	TextView mJobView;
	TextView mCompanyView;
	private TextView mSexualityView;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.layout_tertiary_info, container, false);
		mPurposeView = (TextView) root.findViewById(R.id.textViewPurpose);
		mRelationshipView = (TextView) root.findViewById(R.id.textViewRelationship);
		mLivingView = (TextView) root.findViewById(R.id.textViewLiving);
		mKidsView = (TextView) root.findViewById(R.id.textViewKids);
		mSmokingView = (TextView) root.findViewById(R.id.textViewSmoking);
		mDrinkingView = (TextView) root.findViewById(R.id.textViewDrinking);
		mEducationView = (TextView) root.findViewById(R.id.textViewEducation);
		mJobView = (TextView) root.findViewById(R.id.textViewJob);
		mCompanyView = (TextView) root.findViewById(R.id.textViewCompany);
		mSexualityView = (TextView) root.findViewById(R.id.textViewSexuality);

		root.findViewById(R.id.layoutPurpose).setOnClickListener(new QuestionnaireActivity$TertiaryInfoFragment$1(this));
		root.findViewById(R.id.layoutRelationship)
				.setOnClickListener(new QuestionnaireActivity$TertiaryInfoFragment$2(this));
		root.findViewById(R.id.layoutLiving).setOnClickListener(new QuestionnaireActivity$TertiaryInfoFragment$3(this));
		root.findViewById(R.id.layoutKids).setOnClickListener(new QuestionnaireActivity$TertiaryInfoFragment$4(this));
		root.findViewById(R.id.layoutSmoking).setOnClickListener(new QuestionnaireActivity$TertiaryInfoFragment$5(this));
		root.findViewById(R.id.layoutDrinking).setOnClickListener(new QuestionnaireActivity$TertiaryInfoFragment$6(this));
		root.findViewById(R.id.layoutEducation)
				.setOnClickListener(new QuestionnaireActivity$TertiaryInfoFragment$7(this));
		root.findViewById(R.id.layoutJob).setOnClickListener(new QuestionnaireActivity$TertiaryInfoFragment$8(this));
		root.findViewById(R.id.layoutCompany).setOnClickListener(new QuestionnaireActivity$TertiaryInfoFragment$9(this));
		root.findViewById(R.id.layoutSexuality)
				.setOnClickListener(new QuestionnaireActivity$TertiaryInfoFragment$10(this));

		// A saved state holds the labels as shown, so they are restored as they are. Only the
		// preference path turns stored values into labels through getText.
		if (savedInstanceState != null) {
			mPurposeView.setText(savedInstanceState.getString("state_purpose"));
			mRelationshipView.setText(savedInstanceState.getString("state_relationship"));
			mLivingView.setText(savedInstanceState.getString("state_living"));
			mKidsView.setText(savedInstanceState.getString("state_kids"));
			mSmokingView.setText(savedInstanceState.getString("state_smoking"));
			mDrinkingView.setText(savedInstanceState.getString("state_drinking"));
			mEducationView.setText(savedInstanceState.getString("state_education"));
			mJobView.setText(savedInstanceState.getString("state_job"));
			mCompanyView.setText(savedInstanceState.getString("state_company"));
			mSexualityView.setText(savedInstanceState.getString("state_sexuality"));
		} else {
			FragmentActivity context = getActivity();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Job and company are free text and need no mapping. A missing preference yields null,
			// which leaves the view empty.
			mJobView.setText(prefs.getString(WMApp.PREF_USER_JOB, null));
			mCompanyView.setText(prefs.getString(WMApp.PREF_USER_COMPANY, null));

			mPurposeView.setText(Purpose.getText(context, prefs.getString(WMApp.PREF_USER_PURPOSE, null)));
			mRelationshipView
					.setText(Relationship.getText(context, prefs.getString(WMApp.PREF_USER_RELATIONSHIP, null)));
			mLivingView.setText(Living.getText(context, prefs.getString(WMApp.PREF_USER_LIVING, null)));
			mKidsView.setText(Kids.getText(context, prefs.getString(WMApp.PREF_USER_KIDS, null)));
			mSmokingView.setText(Smoking.getText(context, prefs.getString(WMApp.PREF_USER_SMOKING, null)));
			mDrinkingView.setText(Drinking.getText(context, prefs.getString(WMApp.PREF_USER_DRINKING, null)));
			mEducationView.setText(Education.getText(context, prefs.getString(WMApp.PREF_USER_EDUCATION, null)));
			mSexualityView.setText(Sexuality.getText(context, prefs.getString(WMApp.PREF_USER_SEXUALITY, null)));
		}

		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Every field is saved, even when empty. A restore therefore always finds its keys and
		// never falls back to preferences.
		outState.putString("state_purpose", mPurposeView.getText().toString());
		outState.putString("state_relationship", mRelationshipView.getText().toString());
		outState.putString("state_living", mLivingView.getText().toString());
		outState.putString("state_kids", mKidsView.getText().toString());
		outState.putString("state_smoking", mSmokingView.getText().toString());
		outState.putString("state_drinking", mDrinkingView.getText().toString());
		outState.putString("state_education", mEducationView.getText().toString());
		outState.putString("state_job", mJobView.getText().toString());
		outState.putString("state_company", mCompanyView.getText().toString());
		outState.putString("state_sexuality", mSexualityView.getText().toString());
	}

	@Override
	public void onInput(int requestCode, String input) {
		switch (requestCode) {
		case 1:
			mJobView.setText(input);
			break;
		case 2:
			mCompanyView.setText(input);
			break;
		}
	}

	@Override
	public void onChoice(int requestCode, String value, int btnId) {
		switch (requestCode) {
		case 1:
			mPurposeView.setText(btnId == 0 ? null : value);
			break;
		case 2:
			mRelationshipView.setText(btnId == 0 ? null : value);
			break;
		case 3:
			mLivingView.setText(btnId == 0 ? null : value);
			break;
		case 4:
			mKidsView.setText(btnId == 0 ? null : value);
			break;
		case 5:
			mSmokingView.setText(btnId == 0 ? null : value);
			break;
		case 6:
			mDrinkingView.setText(btnId == 0 ? null : value);
			break;
		case 7:
			mEducationView.setText(btnId == 0 ? null : value);
			break;
		case 8:
			mSexualityView.setText(btnId == 0 ? null : value);
			break;
		}
	}

	/**
	 * Hands every answer to the activity. Returns false when the fragment is detached, since no
	 * activity is there to receive them. Choice labels pass through each model's getValue. Job and
	 * company are trimmed, so whitespace-only input arrives as an empty string.
	 */
	boolean attemptAction() {
		QuestionnaireActivity activity = (QuestionnaireActivity) getActivity();
		if (activity == null) {
			return false;
		}

		activity.onTertiaryInfoFilled(Purpose.getValue(activity, mPurposeView.getText().toString()),
				Relationship.getValue(activity, mRelationshipView.getText().toString()),
				Living.getValue(activity, mLivingView.getText().toString()),
				Kids.getValue(activity, mKidsView.getText().toString()),
				Smoking.getValue(activity, mSmokingView.getText().toString()),
				Drinking.getValue(activity, mDrinkingView.getText().toString()),
				Education.getValue(activity, mEducationView.getText().toString()),
				mJobView.getText().toString().trim(), mCompanyView.getText().toString().trim(),
				Sexuality.getValue(activity, mSexualityView.getText().toString()));
		return true;
	}
}
