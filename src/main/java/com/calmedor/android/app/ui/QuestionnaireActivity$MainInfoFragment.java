package com.calmedor.android.app.ui;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Gender;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;
import com.calmedor.android.app.ui.dialog.ConfirmDialogFragment;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.UIUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * First questionnaire page. It collects the name, gender and birthday and hands them to the
 * activity only once all three pass the checks in tryGoToNext.
 */
public class QuestionnaireActivity$MainInfoFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener, ChoiceDialogFragment.ChoiceListener, ConfirmDialogFragment.ConfirmDialogListener {
    /**
     * Birthday as a yyyy-MM-dd string, or "" when unset. The view shows a localized long form, so
     * read the value from here rather than from the view.
     */
    String mBirthday;
    protected TextView mBirthdayView;
    protected TextView mGenderView;
    protected EditText mNameView;
    /**
     * Starts true and is cleared only when the user cancels the birthday confirmation. It is saved
     * with the instance state so a restored page keeps that choice.
     */
    protected boolean mIsNeedCheckBirthday;
    private static final String STATE_IS_NEED_CHECK_BIRTHDAY = "state_is_need_check_birthday";

    public QuestionnaireActivity$MainInfoFragment() {
        super();
        this.mIsNeedCheckBirthday = true;
    }
    
    public View onCreateView(final LayoutInflater layoutInflater, @Nullable final ViewGroup viewGroup, @Nullable final Bundle bundle) {
        final View inflate = layoutInflater.inflate(2130968711, viewGroup, false);
        (this.mNameView = (EditText)inflate.findViewById(2131755449)).addTextChangedListener(new QuestionnaireActivity$MainInfoFragment$1(this));
        this.mBirthdayView = (TextView)inflate.findViewById(2131755452);
        inflate.findViewById(2131755450).setOnClickListener(new QuestionnaireActivity$MainInfoFragment$2(this));
        this.mGenderView = (TextView)inflate.findViewById(2131755194);
        inflate.findViewById(2131755453).setOnClickListener(new QuestionnaireActivity$MainInfoFragment$3(this));
        // Saved instance state takes precedence over the stored preferences. A missing birthday
        // becomes "", so later code never sees null.
        if (bundle != null) {
            this.mNameView.setText(bundle.getString("state_name"));
            this.mGenderView.setText(bundle.getString("state_gender"));
            this.mBirthday = bundle.getString("state_birthday");
            if (this.mBirthday == null) {
                this.mBirthday = "";
            }
            this.mIsNeedCheckBirthday = bundle.getBoolean("state_is_need_check_birthday");
        }
        else {
            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
            this.mNameView.setText(defaultSharedPreferences.getString(WMApp.PREF_USER_NAME, null));
            this.mGenderView.setText(Gender.getText(this.getActivity(), defaultSharedPreferences.getString(WMApp.PREF_USER_GENDER, null)));
            this.mBirthday = defaultSharedPreferences.getString(WMApp.PREF_USER_BIRTHDAY, "");
        }
        // Parsing and formatting both use UTC so the day cannot shift. Midnight UTC of 1990-05-01
        // would show as April 30 in a zone west of UTC.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final java.text.DateFormat longDateFormat = android.text.format.DateFormat.getLongDateFormat(this.getActivity());
        longDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // If parsing fails, including for "", the raw stored string is shown instead.
        String format = this.mBirthday;
        try {
            format = longDateFormat.format(simpleDateFormat.parse(this.mBirthday));
        }
        catch (Exception ex) {
            LogUtils.et(QuestionnaireActivity.TAG, "Can't parse date: " + this.mBirthday, ex);
        }
        this.mBirthdayView.setText(format);
        return inflate;
    }
    
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("state_name", this.mNameView.getText().toString());
        bundle.putString("state_gender", this.mGenderView.getText().toString());
        bundle.putString("state_birthday", this.mBirthday);
        bundle.putBoolean("state_is_need_check_birthday", this.mIsNeedCheckBirthday);
    }
    
    boolean attemptAction() {
        return this.tryGoToNext();
    }
    
    /**
     * Returns true only when no field is empty and the birthday is accepted. Old errors are
     * cleared first so fixed fields lose their marks.
     */
    private boolean tryGoToNext() {
        boolean result = false;
        View focusView = null;
        final QuestionnaireActivity questionnaireActivity = (QuestionnaireActivity)this.getActivity();
        if (questionnaireActivity != null) {
            this.mBirthdayView.setError(null);
            this.mGenderView.setError(null);
            this.mNameView.setError(null);
            final String mBirthday = this.mBirthday;
            final String string = this.mGenderView.getText().toString();
            final String trim = this.mNameView.getText().toString().trim();
            boolean hasError = false;
            // The checks run birthday, gender, then name, so focus lands on the last failing
            // field: name wins over gender, gender over birthday.
            if (TextUtils.isEmpty(mBirthday)) {
                this.mBirthdayView.setError(this.getString(2131230819));
                focusView = this.mBirthdayView;
                hasError = true;
            }
            if (TextUtils.isEmpty(string)) {
                this.mGenderView.setError(this.getString(2131230819));
                focusView = this.mGenderView;
                hasError = true;
            }
            if (TextUtils.isEmpty(trim)) {
                this.mNameView.setError(this.getString(2131230819));
                focusView = this.mNameView;
                hasError = true;
            }
            // Ask the user to confirm an implausible birthday unless already confirmed
            if (this.mIsNeedCheckBirthday && !hasError && !HelpUtils.isBirthdayValid(mBirthday)) {
                focusView = this.mBirthdayView;
                UIUtils.showConfirmBirthdayDialog(this.getActivity());
                hasError = true;
            }
            // Every branch that sets hasError also sets focusView, so it is non-null here.
            if (hasError) {
                focusView.requestFocusFromTouch();
                focusView.requestFocus();
            }
            else {
                questionnaireActivity.onMainInfoFilled(trim, string, mBirthday);
                result = true;
            }
        }
        return result;
    }
    
    @Override
    public void onChoice(final int requestCode, final String text, final int position) {
        switch (requestCode) {
            // Request code 0 fills the gender field. The chosen text is later passed on exactly as
            // shown.
            case 0: {
                this.mGenderView.setError(null);
                this.mGenderView.setText(text);
            }
            default: {}
        }
    }
    
    /**
     * monthOfYear is 0-based, as Calendar expects: (1990, 4, 1) gives "1990-05-01". The time of
     * day is the current one, in the default zone.
     */
    public void onDateSet(final DatePicker datePicker, final int year, final int monthOfYear, final int dayOfMonth) {
        final Calendar instance = Calendar.getInstance();
        instance.set(year, monthOfYear, dayOfMonth);
        final java.text.DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(WMApp.getApp());
        this.mBirthday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(instance.getTimeInMillis());
        this.mBirthdayView.setText(dateFormat.format(instance.getTimeInMillis()));
        this.mBirthdayView.setError(null);
    }
    
    @Override
    public void onConfirm(final int dialogId) {
        switch (dialogId) {
            // Dialog 1 is the birthday confirmation. Confirming reopens the picker preset with the
            // current birthday.
            case 1: {
                UIUtils.showPickBirthdayDialog(this.getActivity(), this.mBirthday);
            }
            default: {}
        }
    }
    
    @Override
    public void onCancel(final int dialogId) {
        switch (dialogId) {
            case 1: {
                // Cancelling keeps the date. The flag is cleared before retrying so the retry does
                // not show the dialog again.
                this.mIsNeedCheckBirthday = false;
                ((QuestionnaireActivity)this.getActivity()).attemptAction();
            }
            default: {}
        }
    }
}
