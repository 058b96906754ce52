/*
 * Asks the user to confirm gender and birthday in a dialog-styled activity. Values are prefilled
 * from saved preferences or restored from instance state. mBirthday holds a yyyy-MM-dd string that
 * is shown as a long locale date, and mGender holds "male" or "female", shown through the gender
 * Parameter. Tapping a field, or focusing it in touch mode, opens a date picker or popup menu, and
 * onDateSet and onMenuItemClick update both the stored value and the view. When both fields are
 * filled and the device is online, confirmInfo works out the age, saves everything to preferences,
 * posts it to the server, invalidates the cached profile and finishes with RESULT_OK.
 */
package com.calmedor.android.app.ui;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.Parameter;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ConfirmInfoActivity extends AppCompatActivity
        implements DatePickerDialog.OnDateSetListener,
        PopupMenu.OnMenuItemClickListener {

    private static final String STATE_GENDER = "state_gender";
    private static final String STATE_BIRTHDAY = "state_birthday";

    private static final String TAG = LogUtils.makeLogTag("ConfirmInfoActivity");

    private TextView mGenderView;
    private TextView mBirthdayView;
    private String mGender;
    private String mBirthday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_info_dialog);

        // setFinishOnTouchOutside exists only from API 11 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Don't dismiss activity dialog if user pressed outside of its content
            setFinishOnTouchOutside(false);
        }

        TextView tv = (TextView) findViewById(R.id.title);
        // VectorDrawableCompat lets the vector icon load on API levels without native vector
        // support.
        Drawable drawableStart = VectorDrawableCompat.create(getResources(),
                R.drawable.ic_confirm_info, getTheme());
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(tv, drawableStart, null, null, null);

        Button confirmButton = (Button) findViewById(R.id.btn_action);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isInfoValid also flags each empty field with an error and focuses one of them.
                if (isFinishing() || !isInfoValid()) {
                    return;
                }

                // Check if device is online
                if (!HelpUtils.isOnline(ConfirmInfoActivity.this)) {
                    Toast.makeText(ConfirmInfoActivity.this,
                            R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
                    return;
                }

                confirmInfo();
            }
        });

        // Subscribe to the value changing
        View.OnClickListener onBirthdayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinishing()) {
                    return;
                }

                // The current stored birthday is passed so the picker can open on it.
                UIUtils.showPickBirthdayDialog(ConfirmInfoActivity.this, mBirthday);
            }
        };
        mBirthdayView = (TextView) findViewById(R.id.birthday);
        mBirthdayView.setOnClickListener(onBirthdayClickListener);
        // With no key listener, the field cannot be typed into, so values come only from the
        // pickers.
        mBirthdayView.setKeyListener(null);

        findViewById(R.id.img_birthday).setOnClickListener(onBirthdayClickListener);

        // Subscribe to the value changing
        View.OnClickListener onGenderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinishing()) {
                    return;
                }

                showPickGenderPopup(mGenderView);
            }
        };
        mGenderView = (TextView) findViewById(R.id.gender);
        mGenderView.setOnClickListener(onGenderClickListener);
        mGenderView.setKeyListener(null);

        findViewById(R.id.img_gender).setOnClickListener(onGenderClickListener);

        if (savedInstanceState != null) {
            mGender = savedInstanceState.getString(STATE_GENDER);
            mBirthday = savedInstanceState.getString(STATE_BIRTHDAY);

            // A restored null birthday becomes an empty string, so the parse below and the later
            // emptiness checks receive a string.
            if (mBirthday == null) {
                mBirthday = "";
            }

            LogUtils.dt(TAG, "From state gender = " + mGender + ", birthday = " + mBirthday);
        } else {
            // Populate values from saved preferences
            SharedPreferences preferences = PrefUtils.getSharedPreferences(this);
            mGender = preferences.getString(WMApp.PREF_USER_GENDER, "");
            mBirthday = preferences.getString(WMApp.PREF_USER_BIRTHDAY, "");
            // Focusing here does not open the picker, because the focus listeners are attached
            // only later, in onPostResume.
            mBirthdayView.requestFocus();

            LogUtils.dt(TAG, "From preferences gender = " + mGender + ", birthday = " + mBirthday);
        }

        // Both formats use UTC, so the stored day is shown unshifted. For example, "1990-05-12" is
        // shown as the locale's long form of 12 May 1990.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        DateFormat localeDf = android.text.format.DateFormat.getLongDateFormat(WMApp.getApp());
        localeDf.setTimeZone(TimeZone.getTimeZone("UTC"));

        String birthday;
        try {
            Date source = df.parse(mBirthday);
            birthday = localeDf.format(source);
        } catch (ParseException e) {
            LogUtils.et(TAG, "Can't parse date: " + mBirthday, e);
            birthday = mBirthday;
        }

        mBirthdayView.setText(birthday);

        Parameter parameter = Parameter.getInstance("gender");
        // Turns the stored gender key into its display label.
        mGenderView.setText(parameter.getItem(this, mGender));
    }

    @Override
    protected void onResume() {
        super.onResume();

        YandexMetrica.onResumeActivity(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The focus listeners are attached only while resumed and are removed in onPause, so focus
        // changes at other times do not open a picker.
        mBirthdayView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // React only to focus gained in touch mode
                if (hasFocus && v.isInTouchMode()) {
                    UIUtils.showPickBirthdayDialog(ConfirmInfoActivity.this, mBirthday);
                }
            }
        });

        mGenderView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // React only to focus gained in touch mode
                if (hasFocus && v.isInTouchMode()) {
                    showPickGenderPopup(mGenderView);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        YandexMetrica.onPauseActivity(this);

        super.onPause();

        mBirthdayView.setOnFocusChangeListener(null);
        mGenderView.setOnFocusChangeListener(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_GENDER, mGender);
        outState.putString(STATE_BIRTHDAY, mBirthday);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_pick_male:
            case R.id.action_pick_female: {
                // Only the two gender items are handled; any other item returns false.
                mGender = item.getItemId() == R.id.action_pick_male ? "male" : "female";

                Parameter parameter = Parameter.getInstance("gender");
                // Clears the required-field error that isInfoValid may have set.
                mGenderView.setError(null);
                mGenderView.setText(parameter.getItem(this, mGender));

                LogUtils.dt(TAG, "onChoice gender = " + mGender + ", birthday = " + mBirthday);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // DatePicker months are zero-based, as Calendar expects, so (1990, 4, 12) stores
        // "1990-05-12".
        calendar.set(year, monthOfYear, dayOfMonth);

        DateFormat localeDf = android.text.format.DateFormat.getLongDateFormat(WMApp.getApp());
        // The calendar and this formatter both use the device time zone, so the stored day is the
        // day that was picked.
        DateFormat dbDf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        mBirthday = dbDf.format(calendar.getTimeInMillis());
        mBirthdayView.setText(localeDf.format(calendar.getTimeInMillis()));

        LogUtils.dt(TAG, "onDataSet gender = " + mGender + ", birthday = " + mBirthday);
    }

    private void showPickGenderPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.gender_popup, popup.getMenu());

        popup.show();
    }

    private boolean isInfoValid() {
        boolean valid = true;
        View focusView = null;

        // A null birthday is normalized to an empty string, along with the required error.
        if (TextUtils.isEmpty(mBirthday)) {
            mBirthday = "";
            mBirthdayView.setError(getString(R.string.auth_error_field_required));
            focusView = mBirthdayView;
            valid = false;
        } else {
            mBirthdayView.setError(null);
        }

        // Gender is checked last, so when both fields are empty the focus lands on gender.
        if (TextUtils.isEmpty(mGender)) {
            mGenderView.setError(getString(R.string.auth_error_field_required));
            focusView = mGenderView;
            valid = false;
        } else {
            mGenderView.setError(null);
        }

        if (!valid && focusView != null) {
            // Requesting focus from touch first puts the view into touch mode, so its focus
            // listener can react.
            focusView.requestFocusFromTouch();
            focusView.requestFocus();
        }

        return valid;
    }

    /**
     * Saves gender, birthday and age locally and sends them to the server.
     */
    private void confirmInfo() {
        // The value -1 marks a missing or unparseable birthday. The saved age then becomes 0
        // through the years > 0 check, which also turns an age of 0 into 0.
        int years = -1;
        LogUtils.dt(TAG, "confirmInfo: gender=" + mGender + ", birthday=" + mBirthday);

        // Calculate user age
        if (!TextUtils.isEmpty(mBirthday)) {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date birthdayDate;
            try {
                birthdayDate = parser.parse(mBirthday);
            } catch (ParseException e) {
                e.printStackTrace();
                birthdayDate = null;
            }

            if (birthdayDate != null) {
                Calendar birthday = Calendar.getInstance();
                birthday.setTime(birthdayDate);

                Calendar now = Calendar.getInstance();

                // The age counts whole years, minus one if the birthday's month and day have not
                // come yet this year. Born in October of a year 30 years back, with today being in
                // April, this gives 29.
                int diff = now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
                if (now.get(Calendar.MONTH) < birthday.get(Calendar.MONTH)
                        || (now.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
                        && now.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))) {
                    diff--;
                }

                years = diff;
            }
        }

        //////////////////
        // Update user state
        //

        // Save confirmed profile info
        PrefUtils.getSharedPreferences(this).edit()
                .putString(WMApp.PREF_USER_GENDER, mGender)
                .putString(WMApp.PREF_USER_BIRTHDAY, mBirthday)
                .putInt(WMApp.PREF_USER_AGE, years > 0 ? years : 0)
                .putBoolean(WMApp.PREF_USER_CONFIRM_PROFILE, false)
                .apply();

        //////////////////
        // Request to account profile info confirmation
        //

        final RequestQueue queue = WMApi.getInstance().getRequestQueue();

        Type typeToken = new TypeToken<BaseResponse<com.google.gson.JsonElement>>() {
        }.getType();
        // Method 1 is POST
        SimpleGsonRequest<BaseResponse<com.google.gson.JsonElement>> request = new SimpleGsonRequest<>(typeToken, 1,
                "https://api.service.example/v6/user/confirmProfile", null);
        // This is a one-off submission, so its response is not cached.
        request.setShouldCache(false);
        // The shared default parameters are added before the gender and birthday fields.
        WMApi.addDefaultParams(this, request);

        // Add request params
        request.addParam("gender", mGender);
        request.addParam("birthday", mBirthday);

        // The server's reply is not observed. The activity finishes below without waiting for it.
        queue.add(request);

        // Invalidate cached profile
        Request<?> profileRequest = WMApi.createMyUserRequest(ConfirmInfoActivity.this, null, null);
        queue.add(new InvalidateCacheRequest(queue.getCache(), null,
                profileRequest.getCacheKey(), true));

        // RESULT_OK tells the caller that the values were saved and sent.
        setResult(RESULT_OK);
        finish();
    }
}
