/*
 * Edits the user's profile: name, about, job, company, interests and a language set, with gender
 * and birthday only displayed. The base activity's hooks are overridden, each calling super first.
 * Values are loaded into the m-fields from shared preferences or the saved-instance bundle, and
 * updateViews copies them to the views. Dialogs and the language picker write new values back
 * through onInput and onActivityResult, and checkForChanges compares those fields with the stored
 * preferences. When PrefUtils reports the stored user as stale, onCreate also fetches the user and
 * stores a network result; that request is cancelled once the activity finishes or is destroyed.
 */
package com.calmedor.android.app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.MyUser;
import com.calmedor.android.app.model.Parameter;
import com.calmedor.android.app.model.ProfileUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.dialog.InputDialogFragment;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Acts both as the response listener for its own user request and as the InputListener for the
 * four text-input dialogs it opens.
 */
public class EditProfileActivity extends EditProfileParamsActivity implements
        BaseRequest.ResponseListener<BaseResponse<ProfileUser>>, InputDialogFragment.InputListener {
    private static final String TAG = LogUtils.makeLogTag("EditProfileActivity");
    /**
     * When true, onPostResume scrolls to the about section once and then removes the flag from the
     * intent.
     */
    public static final String EXTRA_FOCUS_ABOUT = "extra_focus_about";
    /**
     * Read only together with EXTRA_FOCUS_ABOUT on API 15 and up; a positive id whose view exists
     * gets a programmatic click.
     */
    public static final String EXTRA_FOCUS_VIEW_ID = "extra_focus_view_id";
    private static final int REQUEST_CODE_PICK_LANGUAGES = 200;

    /**
     * In-flight user request, or null when none is pending; onResponse stores data only while it
     * is non-null.
     */
    private Request<?> mMyUserRequest;

    private String mName;
    private String mBirthday;
    private String mGender;
    /**
     * Final and never reassigned, only cleared and refilled, so it always holds the current
     * selection.
     */
    private final Set<String> mLanguages = new HashSet<>();
    private String mAbout;
    private String mJob;
    private String mCompany;
    private String mInterests;

    private EditText mNameView;
    private TextView mBirthdayView;
    private TextView mGenderView;
    private TextView mAboutView;
    private TextView mLanguagesView;
    private TextView mJobView;
    private TextView mCompanyView;
    private TextView mInterestsView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PrefUtils.isUserNeedUpdate(this) && !PrefUtils.isAsGuest(this)) {
            BaseRequest request = WMApi.createMyUserRequest(this, TAG, this);
            RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
            // An InvalidateCacheRequest built from the queue's cache and the user request's cache
            // key is queued ahead of the user request itself.
            requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, request.getCacheKey(), true));
            mMyUserRequest = requestQueue.add(request);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Example: extra_focus_about=true with extra_focus_view_id=R.id.container_job clicks the
        // job row, which opens the job input dialog, then scrolls to R.id.title_about_me.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String key = null;
            int viewId = 0;
            if (bundle.getBoolean(EXTRA_FOCUS_ABOUT, false)) {
                key = EXTRA_FOCUS_ABOUT;
                viewId = R.id.title_about_me;
                // View.callOnClick exists only from API 15, hence the check; on older releases the
                // scroll still happens but no sub-view is clicked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    int subViewId = bundle.getInt(EXTRA_FOCUS_VIEW_ID, 0);
                    LogUtils.dt(TAG, "onResume: focusViewId=" + subViewId);
                    if (subViewId > 0) {
                        View subView = findViewById(subViewId);
                        if (subView != null) {
                            subView.callOnClick();
                        }
                    }
                }
            }

            if (key != null) {
                // getExtras() returns a copy, so the flag has to be removed from the intent itself
                getIntent().removeExtra(key);
                final int topViewId = viewId;
                // Posting defers the scroll until the view's queued work has run, so getTop()
                // reflects the laid-out position; any exception is swallowed so a focus hint
                // cannot crash the screen.
                mScroller.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final View view = mScroller.findViewById(topViewId);
                            if (view != null) {
                                mScroller.smoothScrollTo(0, view.getTop());
                            }
                        } catch (Exception ignore) {
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels only when really finishing, so an ordinary pause lets the request complete;
        // onDestroy cancels whatever is left.
        if (isFinishing() && mMyUserRequest != null) {
            mMyUserRequest.cancel();
            mMyUserRequest = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The name is read live from the EditText because it is typed in place; the other fields
        // are kept current by onInput and onActivityResult. These keys must match those read in
        // readValuesFromSavedState, with languages joined by commas.
        outState.putString(PrefUtils.PREF_USER_NAME, mNameView.getText().toString().trim());
        outState.putString(PrefUtils.PREF_USER_GENDER, mGender);
        outState.putString(PrefUtils.PREF_USER_BIRTHDAY, mBirthday);
        outState.putString(PrefUtils.PREF_USER_ABOUT, mAbout);
        outState.putString(PrefUtils.PREF_USER_LANGUAGES, HelpUtils.buildCollectionString(mLanguages, ","));
        outState.putString(PrefUtils.PREF_USER_JOB, mJob);
        outState.putString(PrefUtils.PREF_USER_COMPANY, mCompany);
        outState.putString(PrefUtils.PREF_USER_INTERESTS, mInterests);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMyUserRequest != null) {
            mMyUserRequest.cancel();
            mMyUserRequest = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, including backing out of the picker, leaves the selection untouched;
        // data is only dereferenced past this check.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_PICK_LANGUAGES: {
                // The picker must return the full list under the same extra key it received; a
                // null list is ignored, otherwise the set is replaced, not merged.
                ArrayList<String> languages = data.getStringArrayListExtra("extra_user_languages");
                if (languages != null) {
                    mLanguages.clear();
                    mLanguages.addAll(languages);

                    mLanguagesView.setText(HelpUtils.buildDisplayLangsString(mLanguages));

                    if (LogUtils.isEnabled()) {
                        String langsStr = "";
                        for (String lang : mLanguages) {
                            langsStr += lang + ", ";
                        }
                        LogUtils.dt(TAG, "Checked languages: " + langsStr);
                    }
                }
                break;
            }
        }

    }

    @Override
    public void onInput(int id, String input) {
        // Ids 0 to 3 must stay in step with those passed to InputDialogFragment.getInstance in
        // initClickListeners; an unknown id changes nothing. Each case updates both the field,
        // which checkForChanges and onSaveInstanceState read, and its view.
        switch (id) {
            case 0: // about
                mAbout = input;
                mAboutView.setText(input);
                break;
            case 1: // job
                mJob = input;
                mJobView.setText(input);
                break;
            case 2: // company
                mCompany = input;
                mCompanyView.setText(input);
                break;
            case 3: // interests
                mInterests = input;
                mInterestsView.setText(input);
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failure only drops the handle; stored user data and the screen stay as they are.
        mMyUserRequest = null;
    }

    @Override
    public void onResponse(BaseResponse<ProfileUser> response) {
        // Stores data only while the request is still tracked and Volley attached no cache entry
        // to it, meaning the response came from the network rather than the cache. The casts
        // assume the answer is a StateResponse carrying a MyUser; anything else throws
        // ClassCastException.
        if (mMyUserRequest != null && mMyUserRequest.getCacheEntry() == null) {
            final StateResponse stateResponse = (StateResponse) response;
            PrefUtils.putUserState(this, stateResponse.state);
            final MyUser user = (MyUser) stateResponse.data;
            PrefUtils.putUser(this, user);
        }
        mMyUserRequest = null;
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.layout_edit_profile;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // These casts fix the widget types the layout must use: only the name is editable in
        // place.
        mBirthdayView = (TextView) findViewById(R.id.text_birthday);
        mGenderView = (TextView) findViewById(R.id.text_gender);
        mNameView = (EditText) findViewById(R.id.edit_name);
        mLanguagesView = (TextView) findViewById(R.id.text_languages);
        mAboutView = (TextView) findViewById(R.id.text_about);
        mJobView = (TextView) findViewById(R.id.text_about_me_job);
        mCompanyView = (TextView) findViewById(R.id.text_about_me_company);
        mInterestsView = (TextView) findViewById(R.id.text_interests);
    }

    @Override
    protected void initClickListeners() {
        super.initClickListeners();

        // Sends the current selection as an ArrayList under extra_user_languages; the result
        // returns through onActivityResult with REQUEST_CODE_PICK_LANGUAGES.
        findViewById(R.id.container_languages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    final Intent intent = new Intent(EditProfileActivity.this, ListChoiceActivity.class);
                    intent.putStringArrayListExtra("extra_user_languages", new ArrayList<>(mLanguages));
                    startActivityForResult(intent, REQUEST_CODE_PICK_LANGUAGES);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });

        // Each input row opens a dialog seeded with the current value, and the first argument is
        // the id echoed back to onInput. A dialog is shown only while isFragmentsResumed() holds;
        // otherwise the tap is dropped.
        findViewById(R.id.container_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFragmentsResumed()) {
                    InputDialogFragment.getInstance(0, mAbout, getString(R.string.edit_profile_about_section))
                            .show(getSupportFragmentManager(), "input_about_dialog");
                }
            }
        });

        findViewById(R.id.container_job).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFragmentsResumed()) {
                    InputDialogFragment.getInstance(1, mJob, getString(R.string.profile_item_job))
                            .show(getSupportFragmentManager(), "input_job_dialog");
                }
            }
        });

        findViewById(R.id.container_company).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFragmentsResumed()) {
                    InputDialogFragment.getInstance(2, mCompany, getString(R.string.profile_item_company))
                            .show(getSupportFragmentManager(), "input_company_dialog");
                }
            }
        });

        findViewById(R.id.container_interests).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFragmentsResumed()) {
                    InputDialogFragment.getInstance(3, mInterests, getString(R.string.profile_item_interests))
                            .show(getSupportFragmentManager(), "input_interests_dialog");
                }
            }
        });

        // Gender and birthday are not edited on this screen; their rows open FeedbackActivity with
        // feedback type 3 or 4 instead.
        findViewById(R.id.container_gender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    final Intent intent = new Intent(EditProfileActivity.this, FeedbackActivity.class);
                    intent.putExtra("extra_feedback_type", 3);
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.container_birthday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    final Intent intent = new Intent(EditProfileActivity.this, FeedbackActivity.class);
                    intent.putExtra("extra_feedback_type", 4);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void readValuesFromPreferences() {
        super.readValuesFromPreferences();

        // Missing keys default to an empty string, so no field is null on this path; the set is
        // cleared before parsing so repeated reads do not accumulate.
        final SharedPreferences sp = PrefUtils.getSharedPreferences(this);
        mName = sp.getString(PrefUtils.PREF_USER_NAME, "");
        mBirthday = sp.getString(PrefUtils.PREF_USER_BIRTHDAY, "");
        mGender = sp.getString(PrefUtils.PREF_USER_GENDER, "");
        mAbout = sp.getString(PrefUtils.PREF_USER_ABOUT, "");
        mJob = sp.getString(PrefUtils.PREF_USER_JOB, "");
        mCompany = sp.getString(PrefUtils.PREF_USER_COMPANY, "");
        mInterests = sp.getString(PrefUtils.PREF_USER_INTERESTS, "");

        final String langsStr = sp.getString(PrefUtils.PREF_USER_LANGUAGES, "");
        mLanguages.clear();
        HelpUtils.parseCollectionString(langsStr, ",", mLanguages);
    }

    @Override
    protected void readValuesFromSavedState(Bundle savedInstanceState) {
        super.readValuesFromSavedState(savedInstanceState);

        // Reads the keys written in onSaveInstanceState; an absent key yields null here, unlike
        // the empty defaults used by readValuesFromPreferences.
        mName = savedInstanceState.getString(PrefUtils.PREF_USER_NAME);
        mBirthday = savedInstanceState.getString(PrefUtils.PREF_USER_BIRTHDAY);
        mGender = savedInstanceState.getString(PrefUtils.PREF_USER_GENDER);
        mAbout = savedInstanceState.getString(PrefUtils.PREF_USER_ABOUT);
        mJob = savedInstanceState.getString(PrefUtils.PREF_USER_JOB);
        mCompany = savedInstanceState.getString(PrefUtils.PREF_USER_COMPANY);
        mInterests = savedInstanceState.getString(PrefUtils.PREF_USER_INTERESTS);

        final String langsStr = savedInstanceState.getString(PrefUtils.PREF_USER_LANGUAGES);
        mLanguages.clear();
        HelpUtils.parseCollectionString(langsStr, ",", mLanguages);
    }

    @Override
    protected void updateViews() {
        super.updateViews();

        mNameView.setText(mName);

        mAboutView.setText(mAbout);
        mJobView.setText(mJob);
        mCompanyView.setText(mCompany);
        mInterestsView.setText(mInterests);

        // The gender text comes from the gender Parameter lookup, not the raw stored value.
        final Parameter genderParam = Parameter.getInstance("gender");
        mGenderView.setText(genderParam.getItem(this, mGender));

        // The birthday is stored as yyyy-MM-dd, and both formats use UTC so the day cannot shift.
        // Example: 1990-03-05 parses to midnight UTC on 5 March and formats as 5 March; formatting
        // in a zone west of UTC would have shown 4 March.
        final SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        apiDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(this);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            String displayDate = dateFormat.format(apiDateFormat.parse(mBirthday));
            mBirthdayView.setText(displayDate);
        } catch (ParseException e) {
            LogUtils.et(TAG, "Can't parse date: " + mBirthday, e);
            mBirthdayView.setText(mBirthday);
        }

        mLanguagesView.setText(HelpUtils.buildDisplayLangsString(mLanguages));
    }

    @Override
    protected ContentValues checkForChanges(ContentValues out) {
        // Starts from the base class's changes and adds this screen's; ret collects new values,
        // while out, when non-null, also receives previous values.
        ContentValues ret = super.checkForChanges(out);

        ContentValues values = new ContentValues();
        values.put("name", mNameView.getText().toString().trim());
        values.put("about", mAbout);
        values.put("interests", mInterests);
        values.put("job", mJob);
        values.put("company", mCompany);

        ret.putAll(PrefUtils.checkValuesForChange(this, values, out));

        Set<String> currentLangs = new HashSet<>();
        final SharedPreferences sp = PrefUtils.getSharedPreferences(this);
        final String langsStr = sp.getString(PrefUtils.PREF_USER_LANGUAGES, "");
        HelpUtils.parseCollectionString(langsStr, ",", currentLangs);

        // Mutual containsAll compares the sets, so order and repeats do not matter. Example: a
        // stored "en,de" against a selection of {de, en} adds nothing; a selection of {en} puts
        // langs=en into ret and the previously stored list into out.
        if (!currentLangs.containsAll(mLanguages) || !mLanguages.containsAll(currentLangs)) {
            ret.put("langs", HelpUtils.buildCollectionString(mLanguages, ","));
            if (out != null) {
                out.put("langs", HelpUtils.buildCollectionString(currentLangs, ","));
            }
        }

        return ret;
    }
}
