/*
 * Collects twelve extended profile answers on a questionnaire screen. Eight are picked from fixed
 * option lists in a choice dialog and four are typed into a text input dialog. onCreateView binds
 * the views and adds click listeners that open a dialog tagged with a request code. It then fills
 * the twelve string fields from shared preferences on first creation, or from the saved Bundle on
 * recreation, and shows them. Dialog results come back through onChoice and onInput, which switch
 * on that code to update the matching field and view, and attemptAction hands all twelve values to
 * the hosting QuestionnaireActivity.
 */
package com.calmedor.android.app.screen.questionnaire;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Parameter;
import com.calmedor.android.app.ui.BaseFragment;
import com.calmedor.android.app.ui.dialog.ChoiceDFragment;
import com.calmedor.android.app.ui.dialog.InputDialogFragment;
import com.calmedor.android.app.util.PrefUtils;

/**
 * Implements both dialog callback interfaces, so choice results arrive in onChoice and typed text
 * arrives in onInput, each tagged with one of the request codes declared below.
 */
public class ExtendedInfoFragment extends BaseFragment
        implements ChoiceDFragment.OnChoiceListener,
        InputDialogFragment.InputListener {

    /**
     * Request codes for the eight choice dialogs, passed as the first argument to
     * ChoiceDFragment.getInstance and matched again in onChoice. They must stay distinct from one
     * another, since the switch in onChoice picks the field to update by this number alone.
     */
    private static final int CHOICE_DIALOG_PURPOSE = 1;
    private static final int CHOICE_DIALOG_RELATIONSHIP = 2;
    private static final int CHOICE_DIALOG_LIVING = 3;
    private static final int CHOICE_DIALOG_KIDS = 4;
    private static final int CHOICE_DIALOG_SMOKING = 5;
    private static final int CHOICE_DIALOG_DRINKING = 6;
    private static final int CHOICE_DIALOG_EDUCATION = 7;
    private static final int CHOICE_DIALOG_SEXUALITY = 8;

    /**
     * Request codes for the four text dialogs, matched in onInput. They overlap numerically with
     * the choice codes (INPUT_DIALOG_JOB and CHOICE_DIALOG_PURPOSE are both 1), which does no harm
     * because each set is only compared inside its own callback.
     */
    private static final int INPUT_DIALOG_ABOUT = 0;
    private static final int INPUT_DIALOG_JOB = 1;
    private static final int INPUT_DIALOG_COMPANY = 2;
    private static final int INPUT_DIALOG_INTERESTS = 3;

    /**
     * Current answers. The eight choice fields hold the value code from Parameter.getValues, not
     * the label shown. The four text fields hold the text exactly as entered. These, not the
     * views, are what get saved across recreation and passed on by attemptAction.
     */
    private String mPurpose;
    private String mRelationship;
    private String mSexuality;
    private String mLiving;
    private String mKids;
    private String mSmoking;
    private String mDrinking;
    private String mEducation;
    private String mJob;
    private String mCompany;
    private String mAbout;
    private String mInterests;

    /**
     * Display views, one per answer. Choice views show the label that matches the stored value
     * code, while text views show the stored text directly.
     */
    private TextView mPurposeView;
    private TextView mRelationshipView;
    private TextView mSexualityView;
    private TextView mLivingView;
    private TextView mKidsView;
    private TextView mSmokingView;
    private TextView mDrinkingView;
    private TextView mEducationView;
    private TextView mJobView;
    private TextView mCompanyView;
    private TextView mAboutView;
    private TextView mInterestsView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_questionnaire_extended_info, container, false);

        mPurposeView = (TextView) rootView.findViewById(R.id.text_about_me_purpose);
        mRelationshipView = (TextView) rootView.findViewById(R.id.text_about_me_relationship);
        mSexualityView = (TextView) rootView.findViewById(R.id.text_about_me_sexuality);
        mLivingView = (TextView) rootView.findViewById(R.id.text_about_me_living);
        mKidsView = (TextView) rootView.findViewById(R.id.text_about_me_kids);
        mSmokingView = (TextView) rootView.findViewById(R.id.text_about_me_smoking);
        mDrinkingView = (TextView) rootView.findViewById(R.id.text_about_me_drinking);
        mEducationView = (TextView) rootView.findViewById(R.id.text_about_me_education);
        mJobView = (TextView) rootView.findViewById(R.id.text_about_me_job);
        mCompanyView = (TextView) rootView.findViewById(R.id.text_about_me_company);
        mAboutView = (TextView) rootView.findViewById(R.id.text_about);
        mInterestsView = (TextView) rootView.findViewById(R.id.text_interests);

        // Each choice row follows the same pattern. The dialog opens only while
        // isFragmentsResumed() returns true. Parameter.getInstance supplies the option set by key,
        // and its display labels (getItems) and value codes (getValues) are passed as parallel
        // lists. The dialog later returns the picked pair to onChoice with the request code.
        rootView.findViewById(R.id.container_purpose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFragmentsResumed()) {
                    Parameter parameter = Parameter.getInstance("purpose");
                    ChoiceDFragment.getInstance(CHOICE_DIALOG_PURPOSE,
                            getString(R.string.profile_item_purpose),
                            parameter.getItems(v.getContext()),
                            parameter.getValues())
                            .show(getFragmentManager(), "purpose_choice_dialog");
                }
            }
        });

        rootView.findViewById(R.id.container_relationship).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFragmentsResumed()) {
                    Parameter parameter = Parameter.getInstance("relationship");
                    ChoiceDFragment.getInstance(CHOICE_DIALOG_RELATIONSHIP,
                            getString(R.string.profile_item_relationship),
                            parameter.getItems(v.getContext()),
                            parameter.getValues())
                            .show(getFragmentManager(), "relationship_choice_dialog");
                }
            }
        });

        rootView.findViewById(R.id.container_sexuality).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFragmentsResumed()) {
                    Parameter parameter = Parameter.getInstance("sexuality");
                    ChoiceDFragment.getInstance(CHOICE_DIALOG_SEXUALITY,
                            getString(R.string.profile_item_sexuality),
                            parameter.getItems(v.getContext()),
                            parameter.getValues())
                            .show(getFragmentManager(), "sexuality_choice_dialog");
                }
            }
        });

        rootView.findViewById(R.id.container_living).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFragmentsResumed()) {
                    Parameter parameter = Parameter.getInstance("living");
                    ChoiceDFragment.getInstance(CHOICE_DIALOG_LIVING,
                            getString(R.string.profile_item_living),
                            parameter.getItems(v.getContext()),
                            parameter.getValues())
                            .show(getFragmentManager(), "living_choice_dialog");
                }
            }
        });

        rootView.findViewById(R.id.container_kids).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFragmentsResumed()) {
                    Parameter parameter = Parameter.getInstance("kids");
                    ChoiceDFragment.getInstance(CHOICE_DIALOG_KIDS,
                            getString(R.string.profile_item_kids),
                            parameter.getItems(v.getContext()),
                            parameter.getValues())
                            .show(getFragmentManager(), "kids_choice_dialog");
                }
            }
        });

        rootView.findViewById(R.id.container_smoking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFragmentsResumed()) {
                    Parameter parameter = Parameter.getInstance("smoking");
                    ChoiceDFragment.getInstance(CHOICE_DIALOG_SMOKING,
                            getString(R.string.profile_item_smoking),
                            parameter.getItems(v.getContext()),
                            parameter.getValues())
                            .show(getFragmentManager(), "smoking_choice_dialog");
                }
            }
        });

        rootView.findViewById(R.id.container_drinking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFragmentsResumed()) {
                    Parameter parameter = Parameter.getInstance("drinking");
                    ChoiceDFragment.getInstance(CHOICE_DIALOG_DRINKING,
                            getString(R.string.profile_item_drinking),
                            parameter.getItems(v.getContext()),
                            parameter.getValues())
                            .show(getFragmentManager(), "drinking_choice_dialog");
                }
            }
        });

        rootView.findViewById(R.id.container_education).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFragmentsResumed()) {
                    Parameter parameter = Parameter.getInstance("education");
                    ChoiceDFragment.getInstance(CHOICE_DIALOG_EDUCATION,
                            getString(R.string.profile_item_education),
                            parameter.getItems(v.getContext()),
                            parameter.getValues())
                            .show(getFragmentManager(), "education_choice_dialog");
                }
            }
        });

        // Text dialogs for job and company are pre-filled from the stored fields mJob and
        // mCompany. Like the choice rows, they open only while isFragmentsResumed() returns true.
        rootView.findViewById(R.id.container_job).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFragmentsResumed()) {
                    InputDialogFragment.getInstance(
                            INPUT_DIALOG_JOB,
                            mJob,
                            getString(R.string.profile_item_job)
                    ).show(getFragmentManager(), "input_job_dialog");
                }
            }
        });

        rootView.findViewById(R.id.container_company).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFragmentsResumed()) {
                    InputDialogFragment.getInstance(
                            INPUT_DIALOG_COMPANY,
                            mCompany,
                            getString(R.string.profile_item_company)
                    ).show(getFragmentManager(), "input_company_dialog");
                }
            }
        });

        // Unlike the rows above, this one has no isFragmentsResumed check. The initial text comes
        // from the visible view, trimmed, so leading and trailing whitespace is dropped before
        // editing begins.
        rootView.findViewById(R.id.container_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialogFragment f = InputDialogFragment.getInstance(
                        INPUT_DIALOG_ABOUT,
                        mAboutView.getText().toString().trim(),
                        getString(R.string.edit_profile_about_section)
                );

                // FragmentManager throws IllegalStateException when a transaction is committed
                // after the state has been saved. Catching it here means such a click simply shows
                // no dialog.
                try {
                    f.show(getFragmentManager(), "inputAbout");
                } catch (IllegalStateException e) {
                    // ignore
                }
            }

        });

        rootView.findViewById(R.id.container_interests).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same approach as the about row: the dialog is pre-filled from the trimmed text
                // currently displayed in mInterestsView.
                InputDialogFragment f = InputDialogFragment.getInstance(
                        INPUT_DIALOG_INTERESTS,
                        mInterestsView.getText().toString().trim(),
                        getString(R.string.profile_item_interests)
                );

                try {
                    f.show(getFragmentManager(), "inputInterests");
                } catch (IllegalStateException e) {
                    // ignore
                }
            }

        });

        // Field setup has to come after the views are bound, because the values are pushed into
        // those views straight afterwards.
        Context context = getContext();
        // A null bundle means the fragment is being created for the first time, so answers load
        // from shared preferences. A missing preference becomes an empty string.
        if (savedInstanceState == null) {
            SharedPreferences sp = PrefUtils.getSharedPreferences(context);
            mPurpose = sp.getString(PrefUtils.PREF_USER_PURPOSE, "");
            mRelationship = sp.getString(PrefUtils.PREF_USER_RELATIONSHIP, "");
            mSexuality = sp.getString(PrefUtils.PREF_USER_SEXUALITY, "");
            mLiving = sp.getString(PrefUtils.PREF_USER_LIVING, "");
            mKids = sp.getString(PrefUtils.PREF_USER_KIDS, "");
            mSmoking = sp.getString(PrefUtils.PREF_USER_SMOKING, "");
            mDrinking = sp.getString(PrefUtils.PREF_USER_DRINKING, "");
            mEducation = sp.getString(PrefUtils.PREF_USER_EDUCATION, "");
            mJob = sp.getString(PrefUtils.PREF_USER_JOB, "");
            mCompany = sp.getString(PrefUtils.PREF_USER_COMPANY, "");
            mAbout = sp.getString(PrefUtils.PREF_USER_ABOUT, "");
            mInterests = sp.getString(PrefUtils.PREF_USER_INTERESTS, "");
        } else {
            mPurpose = savedInstanceState.getString(PrefUtils.PREF_USER_PURPOSE);
            mRelationship = savedInstanceState.getString(PrefUtils.PREF_USER_RELATIONSHIP);
            mSexuality = savedInstanceState.getString(PrefUtils.PREF_USER_SEXUALITY);
            mLiving = savedInstanceState.getString(PrefUtils.PREF_USER_LIVING);
            mKids = savedInstanceState.getString(PrefUtils.PREF_USER_KIDS);
            mSmoking = savedInstanceState.getString(PrefUtils.PREF_USER_SMOKING);
            mDrinking = savedInstanceState.getString(PrefUtils.PREF_USER_DRINKING);
            mEducation = savedInstanceState.getString(PrefUtils.PREF_USER_EDUCATION);
            mJob = savedInstanceState.getString(PrefUtils.PREF_USER_JOB);
            mCompany = savedInstanceState.getString(PrefUtils.PREF_USER_COMPANY);
            mAbout = savedInstanceState.getString(PrefUtils.PREF_USER_ABOUT);
            mInterests = savedInstanceState.getString(PrefUtils.PREF_USER_INTERESTS);
        }

        // Choice fields hold value codes, so each one is converted back to its display label
        // through the same Parameter key its dialog used. For example, the stored smoking value is
        // looked up in the "smoking" option set to find the text to show.
        Parameter parameter = Parameter.getInstance("purpose");
        mPurposeView.setText(parameter.getItem(context, mPurpose));

        parameter = Parameter.getInstance("relationship");
        mRelationshipView.setText(parameter.getItem(context, mRelationship));

        parameter = Parameter.getInstance("sexuality");
        mSexualityView.setText(parameter.getItem(context, mSexuality));

        parameter = Parameter.getInstance("living");
        mLivingView.setText(parameter.getItem(context, mLiving));

        parameter = Parameter.getInstance("kids");
        mKidsView.setText(parameter.getItem(context, mKids));

        parameter = Parameter.getInstance("smoking");
        mSmokingView.setText(parameter.getItem(context, mSmoking));

        parameter = Parameter.getInstance("drinking");
        mDrinkingView.setText(parameter.getItem(context, mDrinking));

        parameter = Parameter.getInstance("education");
        mEducationView.setText(parameter.getItem(context, mEducation));

        // Text answers need no lookup and are shown exactly as stored.
        mJobView.setText(mJob);
        mCompanyView.setText(mCompany);

        mAboutView.setText(mAbout);
        mInterestsView.setText(mInterests);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes each field under the same key that the restore branch of onCreateView reads.
        // Adding or renaming an answer means changing both places, or the value will come back
        // null after recreation.
        super.onSaveInstanceState(outState);
        outState.putString(PrefUtils.PREF_USER_PURPOSE, mPurpose);
        outState.putString(PrefUtils.PREF_USER_RELATIONSHIP, mRelationship);
        outState.putString(PrefUtils.PREF_USER_SEXUALITY, mSexuality);
        outState.putString(PrefUtils.PREF_USER_LIVING, mLiving);
        outState.putString(PrefUtils.PREF_USER_KIDS, mKids);
        outState.putString(PrefUtils.PREF_USER_SMOKING, mSmoking);
        outState.putString(PrefUtils.PREF_USER_DRINKING, mDrinking);
        outState.putString(PrefUtils.PREF_USER_EDUCATION, mEducation);
        outState.putString(PrefUtils.PREF_USER_JOB, mJob);
        outState.putString(PrefUtils.PREF_USER_COMPANY, mCompany);
        outState.putString(PrefUtils.PREF_USER_ABOUT, mAbout);
        outState.putString(PrefUtils.PREF_USER_INTERESTS, mInterests);
    }

    @Override
    public void onInput(int which, String text) {
        switch (which) {
            case INPUT_DIALOG_JOB:
                mJob = text;
                mJobView.setText(text);
                break;

            case INPUT_DIALOG_COMPANY:
                mCompany = text;
                mCompanyView.setText(text);
                break;

            case INPUT_DIALOG_ABOUT:
                mAbout = text;
                mAboutView.setText(text);
                break;

            case INPUT_DIALOG_INTERESTS:
                mInterests = text;
                mInterestsView.setText(text);
                break;
        }

    }

    @Override
    public void onChoice(int which, String item, String value) {
        switch (which) {
            case CHOICE_DIALOG_PURPOSE:
                mPurpose = value;
                // A value of "none" is still stored, but the view is cleared instead of showing
                // its label. For example, choosing the "none" option for purpose sets mPurpose to
                // "none" and leaves mPurposeView blank.
                mPurposeView.setText(!"none".equals(value) ? item : null);
                break;

            case CHOICE_DIALOG_RELATIONSHIP:
                mRelationship = value;
                mRelationshipView.setText(!"none".equals(value) ? item : null);
                break;

            case CHOICE_DIALOG_SEXUALITY:
                mSexuality = value;
                mSexualityView.setText(!"none".equals(value) ? item : null);
                break;

            case CHOICE_DIALOG_LIVING:
                mLiving = value;
                mLivingView.setText(!"none".equals(value) ? item : null);
                break;

            case CHOICE_DIALOG_KIDS:
                mKids = value;
                mKidsView.setText(!"none".equals(value) ? item : null);
                break;

            // The remaining cases follow the same rule as purpose: store the value code, then show
            // the label unless the code is "none".
            case CHOICE_DIALOG_SMOKING:
                mSmoking = value;
                mSmokingView.setText(!"none".equals(value) ? item : null);
                break;

            case CHOICE_DIALOG_DRINKING:
                mDrinking = value;
                mDrinkingView.setText(!"none".equals(value) ? item : null);
                break;

            case CHOICE_DIALOG_EDUCATION:
                mEducation = value;
                mEducationView.setText(!"none".equals(value) ? item : null);
                break;
        }

    }

    /**
     * Returns false without doing anything when the fragment is not attached to an activity.
     * Otherwise it passes the current answers on and returns true. It writes nothing to
     * preferences itself.
     */
    boolean attemptAction() {
        // The cast assumes this fragment is hosted by QuestionnaireActivity. Any other host would
        // make it throw ClassCastException.
        QuestionnaireActivity a = ((QuestionnaireActivity) getActivity());
        if (a == null) {
            return false;
        }

        // The arguments are positional and all of the same type, String. Their order here must
        // match the parameter order of onExtendedInfoFilled exactly, or answers will silently land
        // in the wrong slots. Choice answers are passed as value codes, not labels.
        a.onExtendedInfoFilled(
                mPurpose,
                mRelationship,
                mSexuality,
                mLiving,
                mKids,
                mSmoking,
                mDrinking,
                mEducation,
                mJob,
                mCompany,
                mAbout,
                mInterests
        );

        return true;
    }
}
