/*
 * Lets a user edit their own profile. Each field is loaded from the default shared preferences
 * into a string field and shown in a view. Fields are edited through separate picker and editor
 * activities, whose results come back through onActivityResult. When a stored flag marks the
 * profile as stale, a POST request fetches the user, writes every field back to preferences and
 * reloads the screen, with the whole view tree disabled until it finishes or fails. On done, the
 * birthday is checked first, then only the changed fields and their previous values go to
 * PrefUtils.saveChangesToServer. While started, the fragment also reacts to preference changes for
 * birthday, automatic location, country, city and Instagram id.
 */
package com.calmedor.android.app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Drinking;
import com.calmedor.android.app.model.Education;
import com.calmedor.android.app.model.Gender;
import com.calmedor.android.app.model.Kids;
import com.calmedor.android.app.model.Living;
import com.calmedor.android.app.model.Purpose;
import com.calmedor.android.app.model.Relationship;
import com.calmedor.android.app.model.Sexuality;
import com.calmedor.android.app.model.Smoking;
import com.calmedor.android.app.model.User;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.dialog.ConfirmDialogFragment;
import com.calmedor.android.app.ui.dialog.InstagramAuthDialogFragment;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PackageUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Implements the preference listener so that, between onStart and onStop, changes written by this
 * class or elsewhere reach onSharedPreferenceChanged.
 */
public class EditProfileFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "EditProfileFragment";

    /**
     * Bundle keys for the editable string fields. The name has no key here; languages are saved as
     * one comma-joined string.
     */
    private static final String STATE_GENDER = "state_gender";
    private static final String STATE_BIRTHDAY = "state_birthday";
    private static final String STATE_ABOUT = "state_about";
    private static final String STATE_LANGUAGES = "state_languages";
    private static final String STATE_COUNTRY = "state_country";
    private static final String STATE_CITY = "state_city";
    private static final String STATE_PURPOSE = "state_purpose";
    private static final String STATE_RELATIONSHIP = "state_relationship";
    private static final String STATE_LIVING = "state_living";
    private static final String STATE_KIDS = "state_kids";
    private static final String STATE_SMOKING = "state_smoking";
    private static final String STATE_DRINKING = "state_drinking";
    private static final String STATE_EDUCATION = "state_education";
    private static final String STATE_JOB = "state_job";
    private static final String STATE_COMPANY = "state_company";
    private static final String STATE_INTERESTS = "state_interests";
    private static final String STATE_SEXUALITY = "state_sexuality";

    /**
     * Request codes matched in onActivityResult; both pickers open ListChoiceActivity, and only
     * the code tells their results apart.
     */
    public static final int REQUEST_CODE_PICK_LANGUAGES = 200;
    public static final int REQUEST_CODE_PICK_COUNTRY = 201;

    /**
     * Kept as a "yyyy-MM-dd" string, the form parsed by updateUserInfoViews and
     * onSharedPreferenceChanged and produced by onBirthdaySet.
     */
    String mBirthday;
    /**
     * Raw country value as stored or picked; the visible text is derived from it through
     * HelpUtils.buildDisplayCountryString.
     */
    String mCountry;
    private String mCity;
    private String mAbout;
    private String mGender;
    private String mName;
    private String mPurpose;
    private String mRelationship;
    private String mLiving;
    private String mKids;
    private String mSmoking;
    private String mDrinking;
    private String mEducation;
    private String mJob;
    private String mCompany;
    private String mInterests;
    private String mSexuality;
    /**
     * Final, so it is always cleared and refilled in place rather than replaced. Being a HashSet,
     * it drops duplicates and keeps no order.
     */
    final Set<String> mLanguages = new HashSet<String>();

    private TextView mBirthdayView;
    private TextView mLanguagesView;
    private TextView mCountryView;
    TextView mCityView;
    private TextView mGenderView;
    private EditText mNameView;
    TextView mAboutView;
    private TextView mPurposeView;
    private TextView mRelationshipView;
    private TextView mLivingView;
    private TextView mKidsView;
    private TextView mSmokingView;
    private TextView mDrinkingView;
    private TextView mEducationView;
    TextView mJobView;
    TextView mCompanyView;
    TextView mInterestsView;
    private TextView mSexualityView;

    /**
     * Its checked state mirrors PREF_IS_AUTO_COUNTRY_LOCATION_ON; toggling it writes that
     * preference and shows or hides the country and city rows.
     */
    SwitchCompat mAutoLocationSwitch;

    /**
     * Non-null only while the self-user refresh is queued; while it is set, new views are created
     * disabled and no second refresh is started.
     */
    Request<?> mInFlightSelfUserRequest;
    /**
     * Empty means no Instagram link; it only decides the label of the authentication button.
     */
    String mInstagramId;
    private Button mInstagramButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps its fields, including the in-flight request, across
        // configuration changes, and onCreate is not run again for it then. The saved-state branch
        // below therefore matters mainly when the fragment is rebuilt from scratch.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Loads everything from preferences first, so that any non-empty saved value restored
        // below overrides the stored one.
        updateUserInfoValues();

        // Empty or missing saved strings are skipped, so they never wipe a value that was just
        // read from preferences.
        if (savedInstanceState != null) {
            String tmp;
            tmp = savedInstanceState.getString(STATE_GENDER);
            if (!TextUtils.isEmpty(tmp)) mGender = tmp;
            tmp = savedInstanceState.getString(STATE_BIRTHDAY);
            if (!TextUtils.isEmpty(tmp)) mBirthday = tmp;
            tmp = savedInstanceState.getString(STATE_ABOUT);
            if (!TextUtils.isEmpty(tmp)) mAbout = tmp;
            tmp = savedInstanceState.getString(STATE_LANGUAGES);
            if (!TextUtils.isEmpty(tmp)) {
                // Cleared first because parseCollectionString adds into the set that
                // updateUserInfoValues already filled.
                mLanguages.clear();
                HelpUtils.parseCollectionString(tmp, ",", mLanguages);
            }
            tmp = savedInstanceState.getString(STATE_COUNTRY);
            if (!TextUtils.isEmpty(tmp)) mCountry = tmp;
            tmp = savedInstanceState.getString(STATE_CITY);
            if (!TextUtils.isEmpty(tmp)) mCity = tmp;
            tmp = savedInstanceState.getString(STATE_PURPOSE);
            if (!TextUtils.isEmpty(tmp)) mPurpose = tmp;
            tmp = savedInstanceState.getString(STATE_RELATIONSHIP);
            if (!TextUtils.isEmpty(tmp)) mRelationship = tmp;
            tmp = savedInstanceState.getString(STATE_LIVING);
            if (!TextUtils.isEmpty(tmp)) mLiving = tmp;
            tmp = savedInstanceState.getString(STATE_KIDS);
            if (!TextUtils.isEmpty(tmp)) mKids = tmp;
            tmp = savedInstanceState.getString(STATE_SMOKING);
            if (!TextUtils.isEmpty(tmp)) mSmoking = tmp;
            tmp = savedInstanceState.getString(STATE_DRINKING);
            if (!TextUtils.isEmpty(tmp)) mDrinking = tmp;
            tmp = savedInstanceState.getString(STATE_EDUCATION);
            if (!TextUtils.isEmpty(tmp)) mEducation = tmp;
            tmp = savedInstanceState.getString(STATE_JOB);
            if (!TextUtils.isEmpty(tmp)) mJob = tmp;
            tmp = savedInstanceState.getString(STATE_COMPANY);
            if (!TextUtils.isEmpty(tmp)) mCompany = tmp;
            tmp = savedInstanceState.getString(STATE_INTERESTS);
            if (!TextUtils.isEmpty(tmp)) mInterests = tmp;
            tmp = savedInstanceState.getString(STATE_SEXUALITY);
            if (!TextUtils.isEmpty(tmp)) mSexuality = tmp;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The refresh only runs when another part of the app has set this flag; the response
        // handler clears it.
        if (prefs.getBoolean(WMApp.PREF_IS_USER_NEED_UPDATE, false)) {
            // Prevents a second queued request if onCreate runs again while one is still pending.
            if (mInFlightSelfUserRequest == null) {
                mInFlightSelfUserRequest = WMApi.getInstance().getRequestQueue().add(createSelfUserRequest());
            }
        }
    }

    @Override
    public void onDestroy() {
        // A cancelled Volley request does not deliver its response, so the listener cannot touch
        // this fragment after it is destroyed.
        if (mInFlightSelfUserRequest != null) {
            mInFlightSelfUserRequest.cancel();
            mInFlightSelfUserRequest = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view must be bound before updateUserInfoViews runs at the end of this method,
        // since that method writes to each of them.
        View root = inflater.inflate(R.layout.profile_edit_fragment, container, false);

        mBirthdayView = (TextView) root.findViewById(R.id.birthday);
        mGenderView = (TextView) root.findViewById(R.id.gender);
        mNameView = (EditText) root.findViewById(R.id.name);
        mLanguagesView = (TextView) root.findViewById(R.id.languages);
        mCountryView = (TextView) root.findViewById(R.id.country);
        mCityView = (TextView) root.findViewById(R.id.city);
        mAboutView = (TextView) root.findViewById(R.id.about);
        mAutoLocationSwitch = (SwitchCompat) root.findViewById(R.id.auto_location);
        mPurposeView = (TextView) root.findViewById(R.id.purpose);
        mRelationshipView = (TextView) root.findViewById(R.id.relationship);
        mLivingView = (TextView) root.findViewById(R.id.living);
        mKidsView = (TextView) root.findViewById(R.id.kids);
        mSmokingView = (TextView) root.findViewById(R.id.smoking);
        mDrinkingView = (TextView) root.findViewById(R.id.drinking);
        mEducationView = (TextView) root.findViewById(R.id.education);
        mJobView = (TextView) root.findViewById(R.id.job);
        mCompanyView = (TextView) root.findViewById(R.id.company);
        mInterestsView = (TextView) root.findViewById(R.id.interests);
        mSexualityView = (TextView) root.findViewById(R.id.sexuality);
        mInstagramButton = (Button) root.findViewById(R.id.auth_button);

        root.findViewById(R.id.auth_instagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstagramAuthDialogFragment.showDialog(getActivity().getSupportFragmentManager());
            }
        });

        root.findViewById(R.id.pick_birthday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current birthday string so the picker can start from the stored date.
                UIUtils.showPickBirthdayDialog(getActivity(), mBirthday);
            }
        });

        root.findViewById(R.id.pick_gender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is the choice type; onChoice maps 0 back to gender, and the
                // other rows below use 1 to 8 in the same way.
                EditProfileChoiceActivity.launch(EditProfileFragment.this, 0, mGender);
            }
        });

        final View countryContainer = root.findViewById(R.id.country_container);
        countryContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The country result comes back under REQUEST_CODE_PICK_COUNTRY, with the value in
                // the "extra_user_country" extra.
                Intent intent = new Intent(getActivity(), ListChoiceActivity.class);
                intent.putExtra(ListChoiceActivity.EXTRA_USER_COUNTRY, mCountry);
                startActivityForResult(intent, REQUEST_CODE_PICK_COUNTRY);
            }
        });

        final View cityContainer = root.findViewById(R.id.city_container);
        cityContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All free-text fields share EditProfileItemActivity.REQUEST_CODE; the returned
                // EXTRA_TEXT_TYPE tells onInputText which field to fill.
                Intent intent = new Intent(getActivity(), EditProfileItemActivity.class);
                intent.putExtra(BaseActivity.EXTRA_TEXT_TYPE, BaseActivity.TYPE_CITY);
                intent.putExtra(BaseActivity.EXTRA_TEXT_VALUE, mCity);
                startActivityForResult(intent, EditProfileItemActivity.REQUEST_CODE);
            }
        });

        mAutoLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference write reaches onSharedPreferenceChanged while the listener is
                // registered, and that method then resolves a location when the switch is on.
                PreferenceManager.getDefaultSharedPreferences(WMApp.getApp()).edit()
                        .putBoolean(WMApp.PREF_IS_AUTO_COUNTRY_LOCATION_ON, isChecked).apply();
                // With automatic location on, the manual country and city rows are hidden and
                // their values come from preference updates instead.
                if (isChecked) {
                    cityContainer.setVisibility(View.GONE);
                    countryContainer.setVisibility(View.GONE);
                } else {
                    cityContainer.setVisibility(View.VISIBLE);
                    countryContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        root.findViewById(R.id.about_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditProfileItemActivity.class);
                intent.putExtra(BaseActivity.EXTRA_TEXT_TYPE, BaseActivity.TYPE_ABOUT);
                intent.putExtra(BaseActivity.EXTRA_TEXT_VALUE, mAbout);
                startActivityForResult(intent, EditProfileItemActivity.REQUEST_CODE);
            }
        });

        root.findViewById(R.id.job_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditProfileItemActivity.class);
                intent.putExtra(BaseActivity.EXTRA_TEXT_TYPE, BaseActivity.TYPE_JOB);
                intent.putExtra(BaseActivity.EXTRA_TEXT_VALUE, mJob);
                startActivityForResult(intent, EditProfileItemActivity.REQUEST_CODE);
            }
        });

        root.findViewById(R.id.company_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditProfileItemActivity.class);
                intent.putExtra(BaseActivity.EXTRA_TEXT_TYPE, BaseActivity.TYPE_COMPANY);
                intent.putExtra(BaseActivity.EXTRA_TEXT_VALUE, mCompany);
                startActivityForResult(intent, EditProfileItemActivity.REQUEST_CODE);
            }
        });

        root.findViewById(R.id.interests_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditProfileItemActivity.class);
                intent.putExtra(BaseActivity.EXTRA_TEXT_TYPE, BaseActivity.TYPE_INTERESTS);
                intent.putExtra(BaseActivity.EXTRA_TEXT_VALUE, mInterests);
                startActivityForResult(intent, EditProfileItemActivity.REQUEST_CODE);
            }
        });

        root.findViewById(R.id.purpose_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileChoiceActivity.launch(EditProfileFragment.this, 1, mPurpose);
            }
        });

        root.findViewById(R.id.relationship_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileChoiceActivity.launch(EditProfileFragment.this, 2, mRelationship);
            }
        });

        root.findViewById(R.id.living_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileChoiceActivity.launch(EditProfileFragment.this, 3, mLiving);
            }
        });

        root.findViewById(R.id.kids_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileChoiceActivity.launch(EditProfileFragment.this, 4, mKids);
            }
        });

        root.findViewById(R.id.smoking_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileChoiceActivity.launch(EditProfileFragment.this, 5, mSmoking);
            }
        });

        root.findViewById(R.id.drinking_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileChoiceActivity.launch(EditProfileFragment.this, 6, mDrinking);
            }
        });

        root.findViewById(R.id.education_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileChoiceActivity.launch(EditProfileFragment.this, 7, mEducation);
            }
        });

        root.findViewById(R.id.sexuality_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileChoiceActivity.launch(EditProfileFragment.this, 8, mSexuality);
            }
        });

        // The set is copied into an ArrayList because the intent extra needs a list type; the
        // picker returns the full new selection.
        root.findViewById(R.id.pick_languages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ListChoiceActivity.class);
                intent.putStringArrayListExtra(ListChoiceActivity.EXTRA_USER_LANGUAGES, new ArrayList<String>(mLanguages));
                startActivityForResult(intent, REQUEST_CODE_PICK_LANGUAGES);
            }
        });

        // Update values in views
        initInstagramButton();
        // Fills every view from the current fields. This includes the auto-location switch, and
        // setting it fires the listener above if the checked state changes.
        updateUserInfoViews();

        // Keeps the form disabled while the refresh is pending; the request listeners re-enable it
        // on success or error.
        if (mInFlightSelfUserRequest != null) {
            setViewTreeEnabled(root, false);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns early when there are no arguments or the view is gone, because the focus flags
        // live only in the arguments.
        Bundle args = getArguments();
        View root = getView();
        if (root == null || args == null) {
            return;
        }

        String extraKey = null;
        int windowItemId = 0;
        // Only the first matching flag is used. The languages and interests flags scroll to the
        // same about section as the about flag.
        if (args.getBoolean("extra_focus_about", false)) {
            extraKey = "extra_focus_about";
            windowItemId = R.id.about_section;
        } else if (args.getBoolean("extra_focus_location", false)) {
            extraKey = "extra_focus_location";
            windowItemId = R.id.location_section;
        } else if (args.getBoolean("extra_focus_languages", false)) {
            extraKey = "extra_focus_languages";
            windowItemId = R.id.about_section;
        } else if (args.getBoolean("extra_focus_interests", false)) {
            extraKey = "extra_focus_interests";
            windowItemId = R.id.about_section;
        }
        if (extraKey != null) {
            // Removes the flag so that later resumes do not scroll again.
            args.remove(extraKey);
            final ScrollView scrollView = (ScrollView) root.findViewById(R.id.scroll);
            final int focusViewId = windowItemId;
            // Posted so the scroll runs after layout, when getTop returns the section's real
            // position.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    // Scroll so that the requested section is at the top
                    final View editTextPara = scrollView.findViewById(focusViewId);
                    if (editTextPara != null) {
                        // Scrolls to the section's top plus 15 pixels, so the section sits at or
                        // just above the top edge.
                        scrollView.scrollTo(0, editTextPara.getTop() + 15);
                    }
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit_profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                // An invalid birthday blocks saving and leaves the screen open with a confirmation
                // dialog; the edit is not lost.
                if (!HelpUtils.isBirthdayValid(mBirthday)) {
                    UIUtils.showConfirmBirthdayDialog(getActivity());
                } else {
                    ContentValues oldValues = new ContentValues();
                    // checkForChanges fills oldValues with the previous value of every changed
                    // field, so the save call receives both new and old values.
                    ContentValues values = checkForChanges(oldValues);
                    if (values.size() > 0) {
                        PrefUtils.saveChangesToServer(getActivity(), values, oldValues);
                    }

                    // Leaves the screen after saving, or right away when nothing changed.
                    getActivity().onBackPressed();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks leave all fields untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_PICK_LANGUAGES:
                // A null list is ignored; otherwise the whole set is replaced, so unticked
                // languages are removed.
                ArrayList<String> languages = data.getStringArrayListExtra("extra_user_languages");
                if (languages != null) {
                    mLanguages.clear();
                    mLanguages.addAll(languages);
                    mLanguagesView.setText(HelpUtils.buildDisplayLangsString(mLanguages));
                    // The joined string is built only when logging is on; it ends with a trailing
                    // ", ", so {en, fr} logs as "en, fr, " in some order.
                    if (LogUtils.isEnabled()) {
                        String langsCopy = "";
                        for (String lang : mLanguages) {
                            langsCopy += lang + ", ";
                        }
                        LogUtils.dt(TAG, "Checked languages: " + langsCopy);
                    }
                }
                break;

            case EditProfileItemActivity.REQUEST_CODE:
                // A missing type comes through as -1, which onInputText matches to no case, so
                // nothing changes.
                onInputText(data.getIntExtra(BaseActivity.EXTRA_TEXT_TYPE, -1),
                        data.getStringExtra(BaseActivity.EXTRA_TEXT_VALUE));
                break;

            case EditProfileChoiceActivity.REQUEST_CODE:
                // The position defaults to 0; onChoice treats position 0 as no selection and
                // clears the row text, except for gender.
                onChoice(data.getIntExtra(EditProfileChoiceActivity.EXTRA_TYPE, -1),
                        data.getStringExtra(BaseActivity.EXTRA_TEXT_VALUE),
                        data.getIntExtra(EditProfileChoiceActivity.EXTRA_POSITION, 0));
                break;

            case REQUEST_CODE_PICK_COUNTRY:
                // An empty country is ignored, so the previous one stays.
                String country = data.getStringExtra("extra_user_country");
                if (!TextUtils.isEmpty(country)) {
                    mCountry = country;
                    mCountryView.setText(HelpUtils.buildDisplayCountryString(mCountry));
                    LogUtils.dt(TAG, "Checked country: " + mCountry);
                }
                break;
        }
    }

    /**
     * Builds the refresh request but does not queue it; the caller adds it to the queue. Only the
     * cache-invalidation request is queued here.
     */
    private Request<?> createSelfUserRequest() {
        Type type = new TypeToken<User>() {
        }.getType();
        SimpleGsonRequest.Listener<User> listener = new SimpleGsonRequest.Listener<User>() {
            @Override
            public void onResponse(User response) {
                LogUtils.dt(TAG, "createSelfUserRequest: request completed");

                // Update some user info
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                        getActivity()).edit();
                // Cleared on success only. After an error the flag stays set and the refresh runs
                // again the next time the fragment is created.
                editor.putBoolean(WMApp.PREF_IS_USER_NEED_UPDATE, false);
                editor.putFloat(WMApp.PREF_USER_LATITUDE, response.lat);
                editor.putFloat(WMApp.PREF_USER_LONGITUDE, response.lon);
                editor.putString(WMApp.PREF_USER_NAME, response.name);
                editor.putString(WMApp.PREF_USER_BIRTHDAY, response.birthday);
                editor.putString(WMApp.PREF_USER_COUNTRY, response.country);
                editor.putString(WMApp.PREF_USER_CITY, response.city);
                editor.putString(WMApp.PREF_USER_ABOUT, response.about);
                editor.putInt(WMApp.PREF_USER_AGE, response.age);
                editor.putString(WMApp.PREF_USER_GENDER, response.gender);
                editor.putString(WMApp.PREF_USER_RANK, response.rank);
                editor.putBoolean(WMApp.PREF_USER_PRIVATE, response.xprivate);
                editor.putBoolean(WMApp.PREF_USER_INVISIBLE, response.xinvisible);
                editor.putBoolean(WMApp.PREF_USER_VERIFIED, response.verified);
                editor.putBoolean(WMApp.PREF_USER_EDITOR, response.editor);
                editor.putBoolean(WMApp.PREF_USER_SEND_LOCATION, response.sendLocation);
                editor.putBoolean(WMApp.PREF_USER_VIP, response.vip);
                // Stores an empty string when the user has no image, so no null is written for the
                // picture.
                editor.putString(WMApp.PREF_USER_PIC, response.image != null ? response.image.id : "");
                editor.putFloat(WMApp.PREF_USER_FILTER_MAX_DISTANCE, (float) response.maxDistance);
                editor.putInt(WMApp.PREF_USER_FILTER_MAX_AGE, response.maxAge);
                editor.putInt(WMApp.PREF_USER_FILTER_MIN_AGE, response.minAge);
                editor.putString(WMApp.PREF_USER_FILTER_GENDER, response.xgender);
                // Languages are stored as one comma-joined string, the same form that
                // updateUserInfoValues and checkForChanges parse back.
                editor.putString(WMApp.PREF_USER_LANGUAGES, HelpUtils.buildCollectionString(response.langs, ","));
                editor.putString(WMApp.PREF_USER_PURPOSE, response.purpose);
                editor.putString(WMApp.PREF_USER_RELATIONSHIP, response.rship);
                editor.putString(WMApp.PREF_USER_LIVING, response.living);
                editor.putString(WMApp.PREF_USER_KIDS, response.kids);
                editor.putString(WMApp.PREF_USER_SMOKING, response.smoking);
                editor.putString(WMApp.PREF_USER_DRINKING, response.drinking);
                editor.putString(WMApp.PREF_USER_EDUCATION, response.education);
                editor.putString(WMApp.PREF_USER_JOB, response.job);
                editor.putString(WMApp.PREF_USER_COMPANY, response.company);
                editor.putString(WMApp.PREF_USER_INTERESTS, response.interests);
                editor.putString(WMApp.PREF_USER_SEXUALITY, response.sexuality);
                editor.putString(WMApp.PREF_USER_INSTAGRAM_ID, response.instagramId);
                // Written synchronously. If the listener is registered, each changed key also
                // reaches onSharedPreferenceChanged; a changed birthday recomputes the age there.
                editor.commit();

                // Update instance values
                updateUserInfoValues();
                updateUserInfoViews();

                // Cleared before re-enabling, so a view created afterwards is no longer disabled.
                mInFlightSelfUserRequest = null;
                final View rootView = getView();
                // The view may already be gone when the response arrives; then there is nothing to
                // re-enable.
                if (rootView != null) {
                    setViewTreeEnabled(rootView, true);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.et(TAG, "createSelfUserRequest: get user from server failed", error);
                // On failure the fields keep their preference values and the form becomes editable
                // again.
                mInFlightSelfUserRequest = null;
                final View rootView = getView();
                if (rootView != null) {
                    setViewTreeEnabled(rootView, true);
                }
            }
        };

        BaseRequest<User> request = new SimpleGsonRequest<User>(type, Request.Method.POST,
                "https://api.service.example/v4/user", listener);
        Context context = getContext();
        request.setCountryCode(HelpUtils.getUserCountryCode(context));
        request.setAppVersion(PackageUtils.getAppVersionName(context));
        request.setDeviceId(HelpUtils.getDeviceId(context));
        // The body parameters come from WMApi.getSelfUserParams; the country code, app version and
        // device id are set on the request itself.
        request.addParam(WMApi.getSelfUserParams(context, false));
        // Invalidate the old cache entry before the request is queued
        RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
        // The invalidation uses the new request's cache key and is queued here, before the caller
        // adds the request itself.
        requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, request.getCacheKey(), true));

        return request;
    }

    /**
     * Every missing preference becomes an empty string, so the string fields are never null after
     * this runs.
     */
    final void updateUserInfoValues() {
        final WMApp app = WMApp.getApp();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        mName = prefs.getString(WMApp.PREF_USER_NAME, "");
        mBirthday = prefs.getString(WMApp.PREF_USER_BIRTHDAY, "");
        LogUtils.dt("BIRTHDAY", "updateUserInfoValues: mBirthday=" + mBirthday);

        mGender = prefs.getString(WMApp.PREF_USER_GENDER, "");
        mAbout = prefs.getString(WMApp.PREF_USER_ABOUT, "");
        mCountry = prefs.getString(WMApp.PREF_USER_COUNTRY, "");
        mCity = prefs.getString(WMApp.PREF_USER_CITY, "");
        mPurpose = prefs.getString(WMApp.PREF_USER_PURPOSE, "");
        mRelationship = prefs.getString(WMApp.PREF_USER_RELATIONSHIP, "");
        mLiving = prefs.getString(WMApp.PREF_USER_LIVING, "");
        mKids = prefs.getString(WMApp.PREF_USER_KIDS, "");
        mSmoking = prefs.getString(WMApp.PREF_USER_SMOKING, "");
        mDrinking = prefs.getString(WMApp.PREF_USER_DRINKING, "");
        mEducation = prefs.getString(WMApp.PREF_USER_EDUCATION, "");
        mJob = prefs.getString(WMApp.PREF_USER_JOB, "");
        mCompany = prefs.getString(WMApp.PREF_USER_COMPANY, "");
        mInterests = prefs.getString(WMApp.PREF_USER_INTERESTS, "");
        mSexuality = prefs.getString(WMApp.PREF_USER_SEXUALITY, "");
        mInstagramId = prefs.getString(WMApp.PREF_USER_INSTAGRAM_ID, "");

        // Build user languages
        String strLangs = prefs.getString(WMApp.PREF_USER_LANGUAGES, "");
        mLanguages.clear();
        // The set is cleared first, so languages removed from preferences do not stay in it.
        HelpUtils.parseCollectionString(strLangs, ",", mLanguages);
    }

    /**
     * Needs onCreateView to have bound the views, since it writes to each of them without null
     * checks.
     */
    final void updateUserInfoViews() {
        final WMApp app = WMApp.getApp();
        mNameView.setText(mName);
        mAboutView.setText(mAbout);
        // Choice fields store a raw value, and the matching model class turns it into display
        // text; the free-text fields are shown as stored.
        mGenderView.setText(Gender.getText(app, mGender));
        mCityView.setText(mCity);
        mPurposeView.setText(Purpose.getText(app, mPurpose));
        mRelationshipView.setText(Relationship.getText(app, mRelationship));
        mLivingView.setText(Living.getText(app, mLiving));
        mKidsView.setText(Kids.getText(app, mKids));
        mSmokingView.setText(Smoking.getText(app, mSmoking));
        mDrinkingView.setText(Drinking.getText(app, mDrinking));
        mEducationView.setText(Education.getText(app, mEducation));
        mJobView.setText(mJob);
        mCompanyView.setText(mCompany);
        mInterestsView.setText(mInterests);
        mSexualityView.setText(Sexuality.getText(app, mSexuality));

        // Update user birthday
        final SimpleDateFormat styleUTC = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Both formats use UTC, so the parsed midnight stays on the same calendar day when shown.
        // In an English locale, for example, "1990-07-15" shows as a long date such as July 15,
        // 1990.
        styleUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        final DateFormat localeDateFormat = android.text.format.DateFormat.getLongDateFormat(app);
        localeDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String output;
        try {
            output = localeDateFormat.format(styleUTC.parse(mBirthday));
        } catch (ParseException e) {
            LogUtils.et(TAG, "Can't parse date: " + mBirthday, e);
            // An empty or malformed birthday fails to parse, and the raw string is shown as is;
            // for an empty birthday that leaves the view blank.
            output = mBirthday;
        }
        mBirthdayView.setText(output);

        // Build user languages text
        mLanguagesView.setText(HelpUtils.buildDisplayLangsString(mLanguages));

        // Build user country text
        String strCountry = HelpUtils.buildDisplayCountryString(mCountry);
        if (TextUtils.isEmpty(strCountry)) {
            strCountry = HelpUtils.buildDisplayCountryString(HelpUtils.getCountryByName(mCountry));
        }
        if (TextUtils.isEmpty(strCountry)) {
            strCountry = mCountry;
        }
        mCountryView.setText(strCountry);

        // Update auto location switch
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // setChecked calls the change listener only when the state differs, and that listener sets
        // the container visibility and rewrites the preference.
        final boolean isCountryCityOn = prefs.getBoolean(WMApp.PREF_IS_AUTO_COUNTRY_LOCATION_ON, false);
        if (isCountryCityOn) {
            mAutoLocationSwitch.setChecked(true);
        } else {
            mAutoLocationSwitch.setChecked(false);
        }

        updateInstagramButton();
    }

    private void updateInstagramButton() {
        // Picks the label from whether an Instagram id is stored; the click action is the same
        // either way.
        if (TextUtils.isEmpty(mInstagramId)) {
            mInstagramButton.setText(R.string.authenticate_with_instagram);
        } else {
            mInstagramButton.setText(R.string.reauthenticate_with_instagram);
        }
    }

    /**
     * Depth-first walk that enables or disables the view and all of its descendants, so no row can
     * be tapped while the refresh is pending.
     */
    private static void setViewTreeEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewTreeEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    private void initInstagramButton() {
        // Opens the same authentication dialog as the auth_instagram row; the resulting id arrives
        // through the PREF_USER_INSTAGRAM_ID change.
        mInstagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstagramAuthDialogFragment.showDialog(getActivity().getSupportFragmentManager());
            }
        });
    }

    /**
     * Returns only the fields whose value differs from preferences, and fills values with their
     * previous values. Name, choices and text fields are checked by PrefUtils; birthday and
     * languages are checked here.
     */
    ContentValues checkForChanges(ContentValues values) {
        ContentValues newValues = new ContentValues();

        // The name is the only field read from its view rather than from a field, and it is
        // trimmed first, so leading or trailing spaces alone are not a change.
        newValues.put("name", mNameView.getText().toString().trim());
        newValues.put("gender", mGender);
        newValues.put("about", mAbout);
        newValues.put("city", mCity);
        newValues.put("country", mCountry);
        newValues.put("interests", mInterests);
        newValues.put("job", mJob);
        newValues.put("company", mCompany);
        newValues.put("purpose", mPurpose);
        newValues.put("relationship", mRelationship);
        newValues.put("living", mLiving);
        newValues.put("kids", mKids);
        newValues.put("smoking", mSmoking);
        newValues.put("drinking", mDrinking);
        newValues.put("education", mEducation);
        newValues.put("sexuality", mSexuality);

        // A null argument gets a throwaway container, which lets onBackPressed ask only whether
        // anything changed.
        if (values == null) {
            values = new ContentValues();
        }
        // "values" collects the previous values of every changed field
        ContentValues changedValues = PrefUtils.checkValuesForChange(WMApp.getApp(), newValues, values);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final Set<String> tmpLanguages = new HashSet<String>();
        String strLangs = prefs.getString(WMApp.PREF_USER_LANGUAGES, "");
        HelpUtils.parseCollectionString(strLangs, ",", tmpLanguages);

        // A changed birthday also records the stored age as an old value, so the old and new sets
        // carry the age next to the birthday.
        if (!prefs.getString(WMApp.PREF_USER_BIRTHDAY, "").equals(mBirthday)) {
            changedValues.put("birthday", mBirthday);
            values.put("birthday", prefs.getString(WMApp.PREF_USER_BIRTHDAY, ""));
            values.put("age", prefs.getInt(WMApp.PREF_USER_AGE, 0));
        }
        // Compares the sets in both directions, so order does not matter. Stored "en,fr" against
        // {fr, en} is no change; against {en}, the stored set has an extra "fr", so the langs
        // field is reported.
        if (!tmpLanguages.containsAll(mLanguages) || !mLanguages.containsAll(tmpLanguages)) {
            changedValues.put("langs", HelpUtils.buildCollectionString(mLanguages, ","));
            values.put("langs", HelpUtils.buildCollectionString(tmpLanguages, ","));
        }

        return changedValues;
    }

    /**
     * Throws away unsaved edits by reloading every field and view from preferences.
     */
    void discardChanges() {
        updateUserInfoValues();
        updateUserInfoViews();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while started, so no view updates arrive while stopped.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);
        // Read again here because a change made while stopped was not heard by the listener.
        mInstagramId = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(WMApp.PREF_USER_INSTAGRAM_ID, "");
        updateInstagramButton();
    }

    @Override
    public void onStop() {
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_ABOUT, mAbout);
        outState.putString(STATE_LANGUAGES, HelpUtils.buildCollectionString(mLanguages, ","));
        outState.putString(STATE_COUNTRY, mCountry);
        outState.putString(STATE_CITY, mCity);
        outState.putString(STATE_GENDER, mGender);
        outState.putString(STATE_BIRTHDAY, mBirthday);
        outState.putString(STATE_PURPOSE, mPurpose);
        outState.putString(STATE_RELATIONSHIP, mRelationship);
        outState.putString(STATE_LIVING, mLiving);
        outState.putString(STATE_KIDS, mKids);
        outState.putString(STATE_SMOKING, mSmoking);
        outState.putString(STATE_DRINKING, mDrinking);
        outState.putString(STATE_EDUCATION, mEducation);
        outState.putString(STATE_JOB, mJob);
        outState.putString(STATE_COMPANY, mCompany);
        outState.putString(STATE_INTERESTS, mInterests);
        outState.putString(STATE_SEXUALITY, mSexuality);
    }

    /**
     * The month is zero-based, as Calendar.set expects. For example, (1990, 6, 15) stores
     * "1990-07-15". The time of day comes from the current time and is not part of the stored
     * string.
     */
    void onBirthdaySet(int year, int month, int dayOfMonth) {
        LogUtils.dt(TAG, "onBirthdaySet: y=" + year + ", m=" + month + ", d=" + dayOfMonth);
        final Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);

        final DateFormat localeDateFormat = android.text.format.DateFormat.getLongDateFormat(WMApp.getApp());
        final SimpleDateFormat styleUTC = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        mBirthday = styleUTC.format(calendar.getTimeInMillis());
        mBirthdayView.setText(localeDateFormat.format(calendar.getTimeInMillis()));
    }

    /**
     * The type codes match the launch calls in onCreateView. The stored value comes from the
     * model's getValue(position), and the shown text is the label returned by the chooser.
     */
    void onChoice(int type, String value, int position) {
        switch (type) {
            case 0:
                mGender = Gender.getValue(position);
                mGenderView.setText(value);
                break;
            case 1:
                mPurpose = Purpose.getValue(position);
                // Position 0 clears the row text instead of showing its label. Gender has no such
                // case and always shows the label.
                mPurposeView.setText(position == 0 ? null : value);
                break;
            case 2:
                mRelationship = Relationship.getValue(position);
                mRelationshipView.setText(position == 0 ? null : value);
                break;
            case 3:
                mLiving = Living.getValue(position);
                mLivingView.setText(position == 0 ? null : value);
                break;
            case 4:
                mKids = Kids.getValue(position);
                mKidsView.setText(position == 0 ? null : value);
                break;
            case 5:
                mSmoking = Smoking.getValue(position);
                mSmokingView.setText(position == 0 ? null : value);
                break;
            case 6:
                mDrinking = Drinking.getValue(position);
                mDrinkingView.setText(position == 0 ? null : value);
                break;
            case 7:
                mEducation = Education.getValue(position);
                mEducationView.setText(position == 0 ? null : value);
                break;
            case 8:
                mSexuality = Sexuality.getValue(position);
                mSexualityView.setText(position == 0 ? null : value);
                break;
        }
    }

    /**
     * Returns true when there are unsaved changes, after trying to show the discard dialog; it
     * returns false when the user may leave right away.
     */
    boolean onBackPressed() {
        ContentValues values = checkForChanges(null);
        if (values.size() > 0) {
            // show throws IllegalStateException once the state has been saved; the exception is
            // swallowed and true is still returned.
            try {
                ConfirmDialogFragment dialog = ConfirmDialogFragment.getInstance(
                        2, null, getString(R.string.text_msg_discard_changes));
                dialog.show(getFragmentManager(), "confirmDialog");
            } catch (IllegalStateException e) {
                // State already saved, the dialog can't be shown
            }
            return true;
        }
        return false;
    }

    /**
     * Stores the text and shows it in one step. Type codes outside 0 to 4, including the -1
     * default, are ignored.
     */
    void onInputText(int type, String text) {
        switch (type) {
            case 0:
                mAboutView.setText(mAbout = text);
                break;
            case 1:
                mJobView.setText(mJob = text);
                break;
            case 2:
                mCompanyView.setText(mCompany = text);
                break;
            case 3:
                mInterestsView.setText(mInterests = text);
                break;
            case 4:
                mCityView.setText(mCity = text);
                break;
        }
    }

    /**
     * Reopens the birthday picker with the current value after the invalid-birthday confirmation.
     */
    void onConfirmBirthday() {
        UIUtils.showPickBirthdayDialog(getActivity(), mBirthday);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Preferences may be written from a background thread, and this handler touches views, so
        // it re-posts itself to the main looper and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            LogUtils.dt(TAG, "Not in MAIN Looper: key = " + key);
            // Called in background thread. Post it to MAIN looper
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onSharedPreferenceChanged(sharedPreferences, key);
                }
            });
            return;
        }
        LogUtils.dt(TAG, "onSharedPreferenceChanged: key = " + key);
        // The age is recomputed from the stored birthday and written back. An empty or unparseable
        // birthday keeps age at -1, so nothing is written.
        if (key.equals(WMApp.PREF_USER_BIRTHDAY)) {
            String birthday = sharedPreferences.getString(key, "");
            int age = -1;
            if (!TextUtils.isEmpty(birthday)) {
                final SimpleDateFormat styleUTC = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date birthDate = null;
                try {
                    birthDate = styleUTC.parse(birthday);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (birthDate != null) {
                    Calendar calendarBirth = Calendar.getInstance();
                    calendarBirth.setTimeInMillis(birthDate.getTime());
                    Calendar calendarToday = Calendar.getInstance();
                    // Age is counted in whole years: the year difference, minus one if this year's
                    // birthday has not come yet by month and day. For example, 30 years apart with
                    // the birthday in July and today in May gives 30 - 1 = 29.
                    age = calendarToday.get(Calendar.YEAR) - calendarBirth.get(Calendar.YEAR);
                    if (calendarToday.get(Calendar.MONTH) < calendarBirth.get(Calendar.MONTH)
                            || (calendarToday.get(Calendar.MONTH) == calendarBirth.get(Calendar.MONTH)
                            && calendarToday.get(Calendar.DAY_OF_MONTH) < calendarBirth.get(Calendar.DAY_OF_MONTH))) {
                        age--;
                    }
                }
            }
            if (age >= 0) {
                // Writing the age fires this listener again with the age key, which matches no
                // branch here, so no loop follows.
                sharedPreferences.edit().putInt(WMApp.PREF_USER_AGE, age).commit();
            }
        } else if (key.equals(WMApp.PREF_IS_AUTO_COUNTRY_LOCATION_ON)) {
            // Only switching the option on acts; switching it off keeps the current country and
            // city.
            final boolean isAutoLocationOn = sharedPreferences.getBoolean(key, false);
            if (isAutoLocationOn) {
                // Get location from cache
                final LocationManager locationManager = (LocationManager) WMApp.getApp().getSystemService(Context.LOCATION_SERVICE);
                Location locationGPS, locationNetwork, locationPassive;
                try {
                    // Each provider is queried on its own, because getLastKnownLocation can throw,
                    // for example without location permission or for a missing provider. A failure
                    // counts as no location.
                    locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (Exception e) {
                    locationGPS = null;
                }
                try {
                    locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (Exception e) {
                    locationNetwork = null;
                }
                try {
                    locationPassive = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                } catch (Exception e) {
                    locationPassive = null;
                }
                LogUtils.dt(TAG, "GPS provider location: " + locationGPS);
                LogUtils.dt(TAG, "Network provider location: " + locationNetwork);
                LogUtils.dt(TAG, "Passive provider location: " + locationPassive);
                // Get the latest location from best provider (maybe from cache)
                Location location = null;
                // Picks the newest non-null fix. A null entry replaces only a null pick, and a
                // later non-null entry wins over an older one. For example, GPS null, network at
                // t=5 and passive at t=9 gives passive.
                for (Location tmp : new Location[]{
                        locationGPS,
                        locationNetwork,
                        locationPassive
                }) {
                    if (location == null || (tmp != null && tmp.getTime() > location.getTime())) {
                        location = tmp;
                    }
                }
                if (location == null) {
                    // Get location from shared preferences
                    final float lat = sharedPreferences.getFloat(WMApp.PREF_USER_LATITUDE, Float.MAX_VALUE);
                    final float lng = sharedPreferences.getFloat(WMApp.PREF_USER_LONGITUDE, Float.MAX_VALUE);
                    // A zero latitude or longitude is also treated as unknown, so a position
                    // exactly on the equator or the prime meridian uses the country-code fallback.
                    if (lat == Float.MAX_VALUE || lng == Float.MAX_VALUE || lat == 0 || lng == 0) {
                        // No known location: fall back to the user's country code
                        final String countryCode = HelpUtils.getUserCountryCode(WMApp.getApp());
                        LogUtils.dt(TAG, "New country code: " + countryCode);
                        // With no position at all, the country code becomes the country value and
                        // the service is not started.
                        mCountry = countryCode;
                        mCountryView.setText(HelpUtils.buildDisplayCountryString(countryCode));
                        return;
                    } else {
                        // A synthetic location is built from the stored coordinates so the same
                        // service call below serves both sources.
                        location = new Location(LocationManager.PASSIVE_PROVIDER);
                        location.setLatitude(lat);
                        location.setLongitude(lng);
                    }
                }
                // Hand the location to the operation service
                final Intent intent = new Intent(WMApp.getApp(), OperationIntentService.class);
                // The operation code and coordinates are passed to OperationIntentService, which
                // does the location work outside this fragment.
                intent.putExtra(OperationIntentService.EXTRA_OPERATION, 9);
                intent.putExtra(OperationIntentService.EXTRA_LATITUDE, location.getLatitude());
                intent.putExtra(OperationIntentService.EXTRA_LONGITUDE, location.getLongitude());
                WMApp.getApp().startService(intent);
            }
        } else if (key.equals(WMApp.PREF_USER_COUNTRY)) {
            final boolean isAutoLocationOn = sharedPreferences.getBoolean(WMApp.PREF_IS_AUTO_COUNTRY_LOCATION_ON, false);
            String country = sharedPreferences.getString(key, "");
            // Server or service country updates replace the field only while automatic location is
            // on, so a manual pick is not overwritten.
            if (isAutoLocationOn && !country.equals(mCountry)) {
                mCountry = country;
                mCountryView.setText(HelpUtils.buildDisplayCountryString(country));
            }
        } else if (key.equals(WMApp.PREF_USER_CITY)) {
            final boolean isAutoLocationOn = sharedPreferences.getBoolean(WMApp.PREF_IS_AUTO_COUNTRY_LOCATION_ON, false);
            String city = sharedPreferences.getString(key, "");
            // Same rule as country: a city from preferences replaces the edited city only while
            // automatic location is on and the value differs.
            if (isAutoLocationOn && !city.equals(mCity)) {
                mCity = city;
                mCityView.setText(city);
            }
        } else if (key.equals(WMApp.PREF_USER_INSTAGRAM_ID)) {
            // Keeps the authentication button label in step with an id written by the Instagram
            // dialog or the refresh.
            mInstagramId = sharedPreferences.getString(key, "");
            updateInstagramButton();
        }
    }
}
