/*
 * Collects the user's name, gender and birthday for one questionnaire step and hands them to the
 * hosting QuestionnaireActivity once they pass validation. The host must be a
 * QuestionnaireActivity, because several methods cast getActivity() to it. On recreation the
 * values come from the saved bundle; otherwise they come from shared preferences. Both sources use
 * the same PrefUtils keys. Gender and birthday change only through the dialog callbacks onChoice
 * and onDateSet, which update the stored key or ISO date and the displayed text together.
 * attemptAction validates the fields; a failed birthday check shows a confirmation dialog, and
 * cancelling it turns that check off and asks the activity to try again.
 */
package com.calmedor.android.app.screen.questionnaire;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Parameter;
import com.calmedor.android.app.ui.BaseFragment;
import com.calmedor.android.app.ui.dialog.ChoiceDFragment;
import com.calmedor.android.app.ui.dialog.ConfirmDialogFragment;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MainInfoFragment extends BaseFragment
        implements DatePickerDialog.OnDateSetListener, ChoiceDFragment.OnChoiceListener,
        ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Bundle key for mIsNeedCheckBirthday, so a cancelled birthday confirmation stays cancelled
     * across recreation.
     */
    private static final String STATE_IS_NEED_CHECK_BIRTHDAY = "state_is_need_check_birthday";

    private TextInputLayout mNameLayout;
    private EditText mNameView;
    private TextWatcher mNameTextWatcher;
    private TextView mBirthdayView;
    private TextView mGenderView;
    /**
     * Used as the hint colour of the birthday and gender views when attemptAction finds them
     * empty.
     */
    private int mHintErrorColor;
    /**
     * Holds the key given to onChoice, not the displayed label; an empty string means no choice
     * yet.
     */
    private String mGender;
    /**
     * Stored as "yyyy-MM-dd"; an empty string means not set, and TextUtils.isEmpty in
     * attemptAction treats it as missing.
     */
    private String mBirthday;
    private boolean mIsNeedCheckBirthday = true; // true until the birthday confirmation dialog is cancelled

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_questionnaire_main_info, container, false);
        // init name field
        mNameLayout = (TextInputLayout) rootView.findViewById(R.id.name_input_layout);
        mNameView = (EditText) rootView.findViewById(R.id.name);
        mHintErrorColor = ContextCompat.getColor(getContext(), R.color.design_textinput_error_color);
        // Attached only after an attempt fails on an empty name, so the required-field error then
        // clears or reappears as the user types.
        mNameTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // getActivity() is null once the fragment is detached, so the name is reported
                // only while attached.
                if (getActivity() != null) {
                    ((QuestionnaireActivity) getActivity()).onNameChanged(charSequence != null ? charSequence.toString().trim() : null);
                }

                // Whitespace-only input counts as empty, matching the trim in attemptAction.
                if (charSequence != null && charSequence.toString().trim().length() != 0) {
                    mNameLayout.setError(null);
                } else {
                    mNameLayout.setError(getString(R.string.auth_error_field_required));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        // init birthday field
        mBirthdayView = (TextView) rootView.findViewById(R.id.text_birthday);
        rootView.findViewById(R.id.container_birthday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.showPickBirthdayDialog(getActivity(), mBirthday);
            }
        });
        // init gender field
        mGenderView = (TextView) rootView.findViewById(R.id.text_gender);
        rootView.findViewById(R.id.container_gender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.showPickGenderDialog(getActivity());
            }
        });
        // set data
        if (savedInstanceState != null) {
            mNameView.setText(savedInstanceState.getString(PrefUtils.PREF_USER_NAME, null));
            mGender = savedInstanceState.getString(PrefUtils.PREF_USER_GENDER, "");
            mBirthday = savedInstanceState.getString(PrefUtils.PREF_USER_BIRTHDAY, "");
            // Always present after recreation, since onSaveInstanceState writes it on every save.
            mIsNeedCheckBirthday = savedInstanceState.getBoolean(STATE_IS_NEED_CHECK_BIRTHDAY);
        } else {
            // First creation prefills from preferences; mIsNeedCheckBirthday keeps its default of
            // true.
            SharedPreferences prefs = PrefUtils.getSharedPreferences(getActivity());
            mNameView.setText(prefs.getString(PrefUtils.PREF_USER_NAME, null));
            mGender = prefs.getString(PrefUtils.PREF_USER_GENDER, "");
            mBirthday = prefs.getString(PrefUtils.PREF_USER_BIRTHDAY, "");
        }
        // The stored date is parsed and displayed in UTC so the shown day cannot shift with the
        // device offset: "1990-05-17" parses to UTC midnight and formats back as 17 May in any
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(getActivity());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String birthdayRepresentation;
        try {
            birthdayRepresentation = dateFormat.format(format.parse(mBirthday));
        } catch (Exception e) {
            // An empty or malformed value throws here, and the raw string is shown instead, so an
            // unset birthday shows as empty text.
            LogUtils.et("MainInfoFragment", "Can't parse date: " + mBirthday, e);
            birthdayRepresentation = mBirthday;
        }
        mBirthdayView.setText(birthdayRepresentation);
        // init genders
        final Parameter parameter = Parameter.getInstance("gender");
        // The label is looked up from the "gender" Parameter by the stored key.
        mGenderView.setText(parameter.getItem(getContext(), mGender));
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved untrimmed; attemptAction trims when it reads the field.
        outState.putString(PrefUtils.PREF_USER_NAME, mNameView.getText().toString());
        outState.putString(PrefUtils.PREF_USER_GENDER, mGender);
        outState.putString(PrefUtils.PREF_USER_BIRTHDAY, mBirthday);
        outState.putBoolean(STATE_IS_NEED_CHECK_BIRTHDAY, mIsNeedCheckBirthday);
    }

    @Override
    public void onChoice(int id, String value, String key) {
        switch (id) {
            // Only choice id 0 is handled; other ids are ignored.
            case 0: {
                mGender = key;
                mGenderView.setError(null);
                mGenderView.setText(value);
                break;
            }
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The Calendar and both formatters use the default time zone, so the stored ISO string and
        // the shown text name the same day. The month from the picker is zero-based, as
        // Calendar.set expects.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(getContext());
        mBirthday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTimeInMillis());
        mBirthdayView.setText(dateFormat.format(calendar.getTimeInMillis()));
        mBirthdayView.setError(null);
    }

    @Override
    public void onConfirm(int dialogId) {
        switch (dialogId) {
            // Only dialog id 1 is handled; confirming it reopens the birthday picker with the
            // current value.
            case 1: {
                UIUtils.showPickBirthdayDialog(getActivity(), mBirthday);
                break;
            }
        }
    }

    @Override
    public void onCancel(int dialogId) {
        switch (dialogId) {
            case 1: {
                // Must be cleared before the activity retries, or the birthday check at the end of
                // attemptAction would show the dialog again.
                mIsNeedCheckBirthday = false;
                // start over again
                ((QuestionnaireActivity) getActivity()).attemptAction();
                break;
            }
        }
    }

    /**
     * Returns false when detached or when any check fails. It returns true only after passing
     * name, gender and birthday to the activity.
     */
    boolean attemptAction() {
        QuestionnaireActivity activity = (QuestionnaireActivity) getActivity();
        if (activity == null) return false;
        // Reset errors.
        mBirthdayView.setError(null);
        mGenderView.setError(null);
        mNameLayout.setError(null);
        // Store values at the time of the attempt.
        String birthday = mBirthday;
        String gender = mGender;
        String name = mNameView.getText().toString().trim();

        // Every failing branch sets both cancel and focusView, so focusView is non-null whenever
        // cancel is true. Later checks overwrite earlier ones, so an empty name takes focus over
        // gender, and gender over birthday.
        boolean cancel = false;
        View focusView = null;
        // Check logic fields
        if (TextUtils.isEmpty(birthday)) {
            mBirthdayView.setError(getString(R.string.auth_error_field_required));
            mBirthdayView.setHintTextColor(mHintErrorColor);
            focusView = mBirthdayView;
            cancel = true;
        }
        if (TextUtils.isEmpty(gender)) {
            mGenderView.setError(getString(R.string.auth_error_field_required));
            mGenderView.setHintTextColor(mHintErrorColor);
            focusView = mGenderView;
            cancel = true;
        }
        if (TextUtils.isEmpty(name)) {
            mNameLayout.setError(getString(R.string.auth_error_field_required));
            // Live validation of the name starts only from the first failed attempt.
            mNameView.addTextChangedListener(mNameTextWatcher);
            focusView = mNameView;
            cancel = true;
        }
        // Runs only when all fields are filled and the check is still enabled. For example, with a
        // name and gender set and a birthday that HelpUtils rejects, the dialog is shown and false
        // is returned without setting an error text.
        if (mIsNeedCheckBirthday && !cancel && !HelpUtils.isBirthdayValid(birthday)) {
            focusView = mBirthdayView;
            UIUtils.showConfirmBirthdayDialog(activity);
            cancel = true;
        }
        // There was an error; don't attempt further actions.
        if (cancel) {
            // set focus on a first control with error (from top to down)
            focusView.requestFocusFromTouch();
            focusView.requestFocus();
            return false;
        }

        // The name is passed trimmed, and this event is sent only after a successful hand-off.
        activity.onMainInfoFilled(name, gender, birthday);
        AnalyticsManager.sendEvent("Event::Questionnaire::StepOneDone");
        return true;
    }
}
