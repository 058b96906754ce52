/*
 * Runs a profile questionnaire of two or three pages in a ViewPager: main info (name, gender,
 * birthday), secondary info (about, interests, profile photos) and tertiary info (lifestyle
 * answers, job, company). Each page fills its widgets from the default SharedPreferences or its
 * own saved state, and its attemptAction pushes the edited values into the activity's string
 * fields. The third page exists only while name, gender and birthday are all set. The activity
 * receives the dialog callbacks and relays each one to every live page, which filters by request
 * code. On Done it validates every page and, while online, hands the collected values to PrefUtils
 * to detect and upload changes.
 */
package com.calmedor.android.app.ui;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;
import com.calmedor.android.app.ui.dialog.ConfirmDialogFragment;
import com.calmedor.android.app.ui.dialog.InputDialogFragment;
import com.calmedor.android.app.ui.dialog.SelectImageDialogFragment;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;

import java.lang.ref.WeakReference;

import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;
import com.calmedor.android.app.model.Gender;
import com.calmedor.android.app.util.UIUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import com.calmedor.android.app.ui.view.DepthPageTransformer;
import com.calmedor.android.app.ui.view.PhotoPagerAdapter;
import com.calmedor.android.app.ui.widget.CirclePageIndicator;
import com.calmedor.android.app.util.ProfilePhotoManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import android.support.v4.app.FragmentActivity;
import com.calmedor.android.app.model.Drinking;
import com.calmedor.android.app.model.Education;
import com.calmedor.android.app.model.Kids;
import com.calmedor.android.app.model.Living;
import com.calmedor.android.app.model.Purpose;
import com.calmedor.android.app.model.Relationship;
import com.calmedor.android.app.model.Sexuality;
import com.calmedor.android.app.model.Smoking;

/**
 * Implementing the dialog listener interfaces here lets dialog results arrive at the activity,
 * which relays each callback to the page fragments it can currently reach through the adapter.
 */
public class QuestionnaireActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        ChoiceDialogFragment.ChoiceListener, ConfirmDialogFragment.ConfirmDialogListener,
        InputDialogFragment.InputListener, SelectImageDialogFragment.SelectImageDialogListener {

    /**
     * Shared with the page fragments and their helpers for log output.
     */
    static final String TAG = LogUtils.makeLogTag("QuestionnaireActivity");

    /**
     * Bundle keys for the activity's copies of the answers; the fragments write the same literal
     * strings into their own bundles, which do not collide because each owner saves into a
     * separate Bundle.
     */
    private static final String STATE_NAME = "state_name";
    private static final String STATE_BIRTHDAY = "state_birthday";
    private static final String STATE_GENDER = "state_gender";
    private static final String STATE_ABOUT = "state_about";
    private static final String STATE_INTERESTS = "state_interests";
    private static final String STATE_PURPOSE = "state_purpose";
    private static final String STATE_RELATIONSHIP = "state_relationship";
    private static final String STATE_LIVING = "state_living";
    private static final String STATE_KIDS = "state_kids";
    private static final String STATE_SMOKING = "state_smoking";
    private static final String STATE_DRINKING = "state_drinking";
    private static final String STATE_EDUCATION = "state_education";
    private static final String STATE_JOB = "state_job";
    private static final String STATE_COMPANY = "state_company";
    private static final String STATE_SEXUALITY = "state_sexuality";

    /**
     * Key for the photo held while a storage permission request is pending; it is written only
     * when such a photo exists.
     */
    private static final String STATE_PHOTO = "state_photo";

    private ViewPager mViewPager;
    private QuestionnaireActivity.ViewPagerAdapter mViewPagerAdapter;

    /**
     * Stored answer values, not display text. They are loaded from preferences (empty string when
     * unset) or from saved state (null when the key is missing), and replaced when a page's
     * attemptAction reports in.
     */
    private String mName, mBirthday, mGender, mAbout, mInterests, mPurpose, mRelationship, mLiving, mJob, mCompany,
            mSexuality, mKids, mSmoking, mDrinking, mEducation;

    /**
     * Decides whether the adapter exposes the third page; it is false on each creation until
     * onMainInfoFilled sets it or onNameChanged recomputes it.
     */
    boolean mIsMainInfoFilled = false;

    /**
     * Last bottom system-window inset, forwarded to every instantiated page so its content can pad
     * above it.
     */
    int mInsetBottom = 0;

    /**
     * Photo whose camera action waits for the permission result; kept across recreation through
     * STATE_PHOTO and cleared once the action runs.
     */
    private Photo mHandledPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.dt(TAG, "Lifecycle. onCreate");

        // The orientation is locked before super.onCreate when the boolean resource marks the
        // device as portrait-only.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_questionnaire);

        mViewPagerAdapter = new ViewPagerAdapter(this, getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager_questionnaire);
        // Keeps up to two pages on each side alive, so with at most three pages the pages stay
        // instantiated, and the loops over getFragment below can reach them.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.pager_margin));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @SuppressWarnings("EmptyMethod")
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                supportInvalidateOptionsMenu();
                changeTitle(position + 1);
            }

            @SuppressWarnings("EmptyMethod")
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Without saved state the values come from preferences. After recreation they come from
        // the bundle, together with any pending camera photo.
        updateUserInfoValues(savedInstanceState);

        // The first title is set directly because onPageSelected does not fire for the initial
        // page.
        changeTitle(mViewPager.getCurrentItem() + 1);

        setupBackNavigation();
    }

    @Override
    protected void onResume() {
        LogUtils.dt(TAG, "Lifecycle. onResume");
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        LogUtils.dt(TAG, "Lifecycle. onPostResume");
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        LogUtils.dt(TAG, "Lifecycle. onPause");
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so edits survive recreation; each fragment saves its own widget contents
        // separately.
        outState.putString(STATE_NAME, mName);
        outState.putString(STATE_GENDER, mGender);
        outState.putString(STATE_BIRTHDAY, mBirthday);
        outState.putString(STATE_ABOUT, mAbout);
        outState.putString(STATE_INTERESTS, mInterests);
        outState.putString(STATE_PURPOSE, mPurpose);
        outState.putString(STATE_RELATIONSHIP, mRelationship);
        outState.putString(STATE_LIVING, mLiving);
        outState.putString(STATE_KIDS, mKids);
        outState.putString(STATE_SMOKING, mSmoking);
        outState.putString(STATE_DRINKING, mDrinking);
        outState.putString(STATE_EDUCATION, mEducation);
        outState.putString(STATE_JOB, mJob);
        outState.putString(STATE_COMPANY, mCompany);
        outState.putString(STATE_SEXUALITY, mSexuality);

        // Nothing is written when no camera action is pending, so restore reads null.
        if (mHandledPhoto != null) {
            outState.putParcelable(STATE_PHOTO, mHandledPhoto);
        }
    }

    @Override
    protected void onStop() {
        LogUtils.dt(TAG, "Lifecycle. onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtils.dt(TAG, "Lifecycle. onDestroy");
        super.onDestroy();
    }

    /**
     * Validates and commits only the currently shown page by dispatching to that page type's
     * attemptAction. It returns true when the page is not instantiated or is of no known type, so
     * Next then still advances.
     */
    boolean attemptAction() {
        Fragment fragment = mViewPagerAdapter.getFragment(mViewPager.getCurrentItem());

        if (fragment != null) {
            if (fragment instanceof MainInfoFragment) {
                return ((MainInfoFragment) fragment).attemptAction();
            } else if (fragment instanceof SecondaryInfoFragment) {
                return ((SecondaryInfoFragment) fragment).attemptAction();
            } else if (fragment instanceof TertiaryInfoFragment) {
                return ((TertiaryInfoFragment) fragment).attemptAction();
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.questionnaire_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mViewPager != null && mViewPagerAdapter != null) {

            // Example: while main info is incomplete the adapter has 2 pages, so index 1 is last
            // and shows Done; once main info is complete there are 3 pages, and Done appears only
            // on index 2. Index 0 never counts as last.
            boolean isLast = mViewPager.getCurrentItem() > 0 &&
                    mViewPager.getCurrentItem() == mViewPagerAdapter.getCount() - 1;

            MenuItem doneItem = menu.findItem(R.id.menu_done);
            if (doneItem != null) {
                doneItem.setVisible(isLast);
            }

            MenuItem nextItem = menu.findItem(R.id.menu_next);
            if (nextItem != null) {
                nextItem.setVisible(!isLast);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_next:
                // Next moves on only after the current page accepts its input. MainInfoFragment
                // can refuse and show errors; the other pages accept whenever they are attached.
                if (attemptAction()) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                }
                return true;

            case R.id.menu_done:
                // lets validate all pages
                boolean isValid = true;
                for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
                    Fragment fragment = mViewPagerAdapter.getFragment(i);

                    if (fragment != null) {
                        if (fragment instanceof MainInfoFragment) {
                            // attemptAction is called before the && so every page runs, showing
                            // its errors and committing its values, even after an earlier page
                            // failed. Example: page 0 fails, isValid becomes false, and pages 1
                            // and 2 still push their values. Swapping the operands would
                            // short-circuit and skip them.
                            isValid = ((MainInfoFragment) fragment).attemptAction() && isValid;
                        } else if (fragment instanceof SecondaryInfoFragment) {
                            isValid = ((SecondaryInfoFragment) fragment).attemptAction() && isValid;
                        } else if (fragment instanceof TertiaryInfoFragment) {
                            isValid = ((TertiaryInfoFragment) fragment).attemptAction() && isValid;
                        }
                    }
                }

                // Any invalid page keeps the user on the screen; the failing page has already
                // shown its errors.
                if (!isValid) {
                    return true;
                }

                // Nothing is saved offline; a toast appears and the screen stays. Online, the flag
                // recording that the questionnaire was filled is stored before the upload starts.
                if (HelpUtils.isOnline(this)) {
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putBoolean("user_filled_in_questionnaire", true).apply();

                    // coreValues starts empty and is handed to checkValuesForChange and then,
                    // without being touched in this method, to saveChangesToServer. The save runs
                    // only when the returned values are non-empty.
                    ContentValues coreValues = new ContentValues();
                    ContentValues values = checkForChanges(coreValues);

                    if (values.size() > 0) {
                        LogUtils.dt(TAG, "Save changes to server: " + values);

                        PrefUtils.saveChangesToServer(this, values, coreValues);
                    }

                    // Leaving goes through onBackPressed, which repeats the change check before
                    // the default back handling.
                    onBackPressed();
                } else {
                    Toast.makeText(this, R.string.msg_offline_mode, Toast.LENGTH_SHORT).show();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        LogUtils.dt(TAG, "Lifecycle. onBackPressed");

        // A non-empty result from checkForChanges opens a confirmation dialog instead of leaving;
        // onConfirm then handles its request code 2.
        if (checkForChanges(null).size() > 0) {
            // request code 2: discard unsaved changes
            final ConfirmDialogFragment dialog = ConfirmDialogFragment.getInstance(2, null,
                    getString(R.string.msg_discard_changes));

            // show throws IllegalStateException once the activity has saved its state; the dialog
            // is then skipped, and the activity stays.
            try {
                dialog.show(getSupportFragmentManager(), "confirmDialog");
            } catch (IllegalStateException ignored) {
            }
        } else {
            // Without changes the default back handling runs with a fade transition.
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // request code 2: permission asked before using the camera
            case 2:
                // Continues the camera action that onCamera postponed, then clears the held photo
                // so it is neither replayed nor saved again.
                performOnCamera(mHandledPhoto);
                mHandledPhoto = null;
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void applySystemWindowsInset(int left, int bottom) {
        // The inset is stored in mInsetBottom and forwarded only to pages that are instantiated at
        // this moment.
        mInsetBottom = bottom;

        View view = findViewById(R.id.lin_question_sign);
        if (view != null) {
            // The view with id lin_question_sign takes the left inset while keeping its current
            // bottom padding.
            applyWindowsInsetToView(view, left, view.getPaddingBottom());
        }

        if (mViewPagerAdapter != null) {
            for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
                Fragment fragment = mViewPagerAdapter.getFragment(i);

                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).applyWindowsInset(mInsetBottom);
                }
            }
        }
    }

    @Override
    public void onChoice(int requestCode, String value, int which) {
        // Every live page that implements ChoiceListener receives every choice. MainInfoFragment
        // handles request code 0 and TertiaryInfoFragment codes 1 to 8, so the codes must stay
        // distinct across pages.
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            Fragment fragment = mViewPagerAdapter.getFragment(i);
            if (fragment != null && fragment instanceof ChoiceDialogFragment.ChoiceListener) {
                ((ChoiceDialogFragment.ChoiceListener) fragment).onChoice(requestCode, value, which);
            }
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Date results always go to page 0, the only page that holds a birthday; nothing happens
        // if that page is not instantiated.
        Fragment fragment = mViewPagerAdapter.getFragment(0);
        if (fragment != null && fragment instanceof MainInfoFragment) {
            ((MainInfoFragment) fragment).onDateSet(datePicker, year, month, day);
        }
    }

    @Override
    public void onConfirm(int requestCode) {
        // Code 2 confirms discarding edits: every field is reloaded from preferences, which drops
        // the edited values. onBackPressed is then called again, so its change check runs against
        // the reloaded values.
        if (requestCode == 2) {
            updateUserInfoValues(null);
            onBackPressed();
        } else {
            // Other codes go to every page implementing ConfirmDialogListener; of the pages here,
            // only MainInfoFragment does, and it uses code 1 for the birthday check.
            for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
                Fragment fragment = mViewPagerAdapter.getFragment(i);
                if (fragment != null && fragment instanceof ConfirmDialogFragment.ConfirmDialogListener) {
                    ((ConfirmDialogFragment.ConfirmDialogListener) fragment).onConfirm(requestCode);
                }
            }
        }
    }

    @Override
    public void onCancel(int requestCode) {
        // Cancel results go to every page implementing ConfirmDialogListener, whatever the code;
        // MainInfoFragment reacts to code 1 by accepting the birthday as it is.
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            Fragment fragment = mViewPagerAdapter.getFragment(i);
            if (fragment != null && fragment instanceof ConfirmDialogFragment.ConfirmDialogListener) {
                ((ConfirmDialogFragment.ConfirmDialogListener) fragment).onCancel(requestCode);
            }
        }
    }

    @Override
    public void onInput(int requestCode, String value) {
        // SecondaryInfoFragment uses codes 0 (about) and 3 (interests), and TertiaryInfoFragment
        // uses 1 (job) and 2 (company). Both pages receive every input, so these codes must not
        // overlap.
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            Fragment fragment = mViewPagerAdapter.getFragment(i);
            if (fragment != null && fragment instanceof InputDialogFragment.InputListener) {
                ((InputDialogFragment.InputListener) fragment).onInput(requestCode, value);
            }
        }
    }

    @Override
    public void onGallery(Photo photo) {
        // Only SecondaryInfoFragment implements this listener among the pages, so it alone acts on
        // photo actions.
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            Fragment fragment = mViewPagerAdapter.getFragment(i);
            if (fragment != null && fragment instanceof SelectImageDialogFragment.SelectImageDialogListener) {
                ((SelectImageDialogFragment.SelectImageDialogListener) fragment).onGallery(photo);
            }
        }
    }

    @Override
    public void onCamera(Photo photo) {
        // When requestExternalStoragePermission returns true, the photo waits in mHandledPhoto
        // until onRequestPermissionsResult receives code 2. Otherwise the camera action runs at
        // once.
        boolean isPermissionsRequested = requestExternalStoragePermission(true);

        if (isPermissionsRequested) {
            mHandledPhoto = photo;
        } else {
            performOnCamera(photo);
        }
    }

    /**
     * Shared by the immediate and postponed camera paths. It forwards to every live page
     * implementing SelectImageDialogListener, and SecondaryInfoFragment then starts the camera
     * intent.
     */
    private void performOnCamera(Photo photo) {
        if (mViewPagerAdapter != null) {
            for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
                Fragment fragment = mViewPagerAdapter.getFragment(i);
                if (fragment != null && fragment instanceof SelectImageDialogFragment.SelectImageDialogListener) {
                    ((SelectImageDialogFragment.SelectImageDialogListener) fragment).onCamera(photo);
                }
            }
        }
    }

    @Override
    public void onDelete(Photo photo) {
        // Deletion is handed to the photo page, whose ProfilePhotoManager performs it.
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            Fragment fragment = mViewPagerAdapter.getFragment(i);
            if (fragment != null && fragment instanceof SelectImageDialogFragment.SelectImageDialogListener) {
                ((SelectImageDialogFragment.SelectImageDialogListener) fragment).onDelete(photo);
            }
        }
    }

    @Override
    public void onSetAvatar(Photo photo) {
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            Fragment fragment = mViewPagerAdapter.getFragment(i);
            if (fragment != null && fragment instanceof SelectImageDialogFragment.SelectImageDialogListener) {
                ((SelectImageDialogFragment.SelectImageDialogListener) fragment).onSetAvatar(photo);
            }
        }
    }

    /**
     * position is 1-based. The total shown is 3 when the launching intent sets
     * extra_is_main_info_needed and 2 otherwise, independent of the adapter's current page count.
     * Example: index 1 with the extra set formats the title with 2 and 3.
     */
    final void changeTitle(int position) {
        if (getIntent().getBooleanExtra("extra_is_main_info_needed", false)) {
            setTitle(getString(R.string.screen_questionnaire_title, position, 3));
        } else {
            setTitle(getString(R.string.screen_questionnaire_title, position, 2));
        }
    }

    /**
     * Either source fills all fifteen fields. Preference defaults are empty strings, while missing
     * bundle keys give null; both count as empty for TextUtils.isEmpty in onNameChanged.
     */
    private void updateUserInfoValues(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            mName = sp.getString(WMApp.PREF_USER_NAME, "");
            mBirthday = sp.getString(WMApp.PREF_USER_BIRTHDAY, "");
            mGender = sp.getString(WMApp.PREF_USER_GENDER, "");
            mAbout = sp.getString(WMApp.PREF_USER_ABOUT, "");
            mInterests = sp.getString(WMApp.PREF_USER_INTERESTS, "");
            mPurpose = sp.getString(WMApp.PREF_USER_PURPOSE, "");
            mRelationship = sp.getString(WMApp.PREF_USER_RELATIONSHIP, "");
            mLiving = sp.getString(WMApp.PREF_USER_LIVING, "");
            mKids = sp.getString(WMApp.PREF_USER_KIDS, "");
            mSmoking = sp.getString(WMApp.PREF_USER_SMOKING, "");
            mDrinking = sp.getString(WMApp.PREF_USER_DRINKING, "");
            mEducation = sp.getString(WMApp.PREF_USER_EDUCATION, "");
            mJob = sp.getString(WMApp.PREF_USER_JOB, "");
            mCompany = sp.getString(WMApp.PREF_USER_COMPANY, "");
            mSexuality = sp.getString(WMApp.PREF_USER_SEXUALITY, "");
        } else {
            // Restoring from the bundle keeps edits that were made before the activity was
            // recreated.
            mName = savedInstanceState.getString(STATE_NAME);
            mBirthday = savedInstanceState.getString(STATE_BIRTHDAY);
            mGender = savedInstanceState.getString(STATE_GENDER);
            mAbout = savedInstanceState.getString(STATE_ABOUT);
            mInterests = savedInstanceState.getString(STATE_INTERESTS);
            mPurpose = savedInstanceState.getString(STATE_PURPOSE);
            mRelationship = savedInstanceState.getString(STATE_RELATIONSHIP);
            mLiving = savedInstanceState.getString(STATE_LIVING);
            mKids = savedInstanceState.getString(STATE_KIDS);
            mSmoking = savedInstanceState.getString(STATE_SMOKING);
            mDrinking = savedInstanceState.getString(STATE_DRINKING);
            mEducation = savedInstanceState.getString(STATE_EDUCATION);
            mJob = savedInstanceState.getString(STATE_JOB);
            mCompany = savedInstanceState.getString(STATE_COMPANY);
            mSexuality = savedInstanceState.getString(STATE_SEXUALITY);

            // Null when no camera action was pending at save time.
            mHandledPhoto = savedInstanceState.getParcelable(STATE_PHOTO);
        }
    }

    /**
     * Builds a snapshot of all fifteen stored values under their field names and lets
     * PrefUtils.checkValuesForChange decide what to return. onBackPressed passes null as the extra
     * container, the Done path passes coreValues, and both callers act on whether the result is
     * empty.
     */
    private ContentValues checkForChanges(ContentValues values) {
        ContentValues cv = new ContentValues();
        cv.put("name", mName);
        cv.put("gender", mGender);
        cv.put("birthday", mBirthday);
        cv.put("about", mAbout);
        cv.put("interests", mInterests);
        cv.put("job", mJob);
        cv.put("company", mCompany);
        cv.put("purpose", mPurpose);
        cv.put("relationship", mRelationship);
        cv.put("living", mLiving);
        cv.put("kids", mKids);
        cv.put("smoking", mSmoking);
        cv.put("drinking", mDrinking);
        cv.put("education", mEducation);
        cv.put("sexuality", mSexuality);

        return PrefUtils.checkValuesForChange(WMApp.getApp(), cv, values);
    }

    /**
     * Called by MainInfoFragment after validation, with the gender already converted to its stored
     * value. notifyDataSetChanged makes the pager read getCount again, so the third page appears.
     */
    void onMainInfoFilled(String name, String gender, String birthday) {
        mName = name;
        mGender = gender;
        mBirthday = birthday;

        mIsMainInfoFilled = true;

        mViewPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on each name edit, including the setText in MainInfoFragment.onCreateView, since
     * TextWatchers fire for it too. Example: with gender "male" and a birthday stored, typing
     * "Ann" yields 3 pages; clearing the name drops back to 2 and removes the third page.
     */
    void onNameChanged(String name) {
        mName = name;

        mIsMainInfoFilled = !TextUtils.isEmpty(mName) && !TextUtils.isEmpty(mGender)
                && !TextUtils.isEmpty(mBirthday);

        mViewPagerAdapter.notifyDataSetChanged();
    }

    /**
     * The values arrive already trimmed; the secondary page performs no validation.
     */
    void onSecondaryInfoFilled(String about, String interests) {
        mAbout = about;
        mInterests = interests;
    }

    /**
     * Receives stored values that the tertiary page converted from display text, with job and
     * company trimmed.
     */
    void onTertiaryInfoFilled(String purpose, String relationship, String living, String kids,
                              String smoking, String drinking, String education, String job, String company,
                              String sexuality) {
        mPurpose = purpose;
        mRelationship = relationship;
        mLiving = living;
        mKids = kids;
        mSmoking = smoking;
        mDrinking = drinking;
        mEducation = education;
        mJob = job;
        mCompany = company;
        mSexuality = sexuality;
    }

    /**
     * FragmentStatePagerAdapter can hand back a restored fragment from instantiateItem without
     * calling getItem, so live pages are tracked by position in instantiateItem rather than in
     * getItem.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private final int[] sTitleTexts = new int[]{
                R.string.screen_questionnaire_main_info,
                R.string.screen_questionnaire_secondary_info,
                R.string.screen_questionnaire_tertiary_info
        };
        /**
         * Weak references do not keep pages the pager has dropped; entries are removed in
         * destroyItem, and getFragment yields null in either case.
         */
        private SparseArray<WeakReference<Fragment>> mFragments;
        Context mContext;

        public ViewPagerAdapter(Context context, FragmentManager fm) {
            super(fm);

            mContext = context;
            mFragments = new SparseArray<>();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Covers both new and restored fragments, so getFragment also works after recreation.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragments.put(position, new WeakReference<>(fragment));
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry keeps the callbacks from reaching a page whose view was torn
            // down.
            mFragments.remove(position);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new MainInfoFragment();
                    break;
                case 1:
                    fragment = new SecondaryInfoFragment();
                    break;
                case 2:
                    fragment = new TertiaryInfoFragment();
                    break;
                default:
                    // Positions beyond 2 fall back to main info; getCount never exceeds 3.
                    fragment = new MainInfoFragment();
            }

            // Example: while main info is incomplete, the page at index 1 adds no menu items;
            // index 2 always does, index 0 never.
            fragment.setHasOptionsMenu(position == 2 || (position == 1 && mIsMainInfoFilled));
            return fragment;
        }

        @Override
        public int getCount() {
            // Three pages once main info is filled, otherwise two, which hides the tertiary page.
            return mIsMainInfoFilled ? sTitleTexts.length : 2;
        }

        Fragment getFragment(int position) {
            WeakReference<Fragment> wr = mFragments.get(position);
            // Null when the position was never instantiated, was destroyed, or the page was
            // collected.
            return wr == null ? null : wr.get();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position is always below sTitleTexts.length because getCount never exceeds it.
            return getString(sTitleTexts[position]);
        }

    }

    /**
     * Gender is shown as localized text and converted back through Gender.getValue. The birthday
     * is kept as a "yyyy-MM-dd" string in mBirthday, while the view shows a long, locale-formatted
     * date.
     */
    public static class MainInfoFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener, ChoiceDialogFragment.ChoiceListener, ConfirmDialogFragment.ConfirmDialogListener {
        /**
         * Stored form used for validation and for the date picker; empty string when unset.
         */
        String mBirthday;
        protected TextView mBirthdayView;
        protected TextView mGenderView;
        protected EditText mNameView;
        /**
         * Starts true and turns false when the user declines to change an implausible birthday; it
         * survives recreation under "state_is_need_check_birthday".
         */
        protected boolean mIsNeedCheckBirthday;
        private static final String STATE_IS_NEED_CHECK_BIRTHDAY = "state_is_need_check_birthday";

        public MainInfoFragment() {
            super();
            this.mIsNeedCheckBirthday = true;
        }
    
        public View onCreateView(final LayoutInflater layoutInflater, @Nullable final ViewGroup viewGroup, @Nullable final Bundle savedInstanceState) {
            final View root = layoutInflater.inflate(R.layout.fragment_questionnaire_main_info, viewGroup, false);
            (this.mNameView = (EditText)root.findViewById(R.id.name)).addTextChangedListener(new MainInfoNameWatcher(this));
            this.mBirthdayView = (TextView)root.findViewById(R.id.text_birthday);
            root.findViewById(R.id.container_birthday).setOnClickListener(new MainInfoBirthdayClickListener(this));
            this.mGenderView = (TextView)root.findViewById(R.id.text_gender);
            root.findViewById(R.id.container_gender).setOnClickListener(new MainInfoGenderClickListener(this));
            // Both branches call setText on mNameView after the watcher is attached, so the
            // initial name also reaches onNameChanged and the required-field check.
            if (savedInstanceState != null) {
                this.mNameView.setText(savedInstanceState.getString("state_name"));
                this.mGenderView.setText(savedInstanceState.getString("state_gender"));
                this.mBirthday = savedInstanceState.getString("state_birthday");
                // A bundle without the key yields null; it is replaced with an empty string so the
                // parse below and the emptiness checks get a string.
                if (this.mBirthday == null) {
                    this.mBirthday = "";
                }
                this.mIsNeedCheckBirthday = savedInstanceState.getBoolean("state_is_need_check_birthday");
            }
            else {
                // Gender is converted from its stored value to display text here; the saved-state
                // path already holds display text.
                final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
                this.mNameView.setText(defaultSharedPreferences.getString(WMApp.PREF_USER_NAME, null));
                this.mGenderView.setText(Gender.getText(this.getActivity(), defaultSharedPreferences.getString(WMApp.PREF_USER_GENDER, null)));
                this.mBirthday = defaultSharedPreferences.getString(WMApp.PREF_USER_BIRTHDAY, "");
            }
            // Both formats use UTC, so a date parsed as midnight UTC prints as the same calendar
            // day. Example: "1990-05-17" is shown as that day in the locale's long form, while an
            // empty or malformed string fails to parse, is logged, and is shown unchanged.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final java.text.DateFormat longDateFormat = android.text.format.DateFormat.getLongDateFormat(this.getActivity());
            longDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String birthdayText = this.mBirthday;
            try {
                birthdayText = longDateFormat.format(simpleDateFormat.parse(this.mBirthday));
            }
            catch (Exception ex) {
                LogUtils.et(QuestionnaireActivity.TAG, "Can't parse date: " + this.mBirthday, ex);
            }
            this.mBirthdayView.setText(birthdayText);
            return root;
        }
    
        public void onSaveInstanceState(final Bundle outState) {
            super.onSaveInstanceState(outState);
            // Name and gender are saved as display text, and the birthday in its stored form.
            outState.putString("state_name", this.mNameView.getText().toString());
            outState.putString("state_gender", this.mGenderView.getText().toString());
            outState.putString("state_birthday", this.mBirthday);
            outState.putBoolean("state_is_need_check_birthday", this.mIsNeedCheckBirthday);
        }
    
        boolean attemptAction() {
            return this.tryGoToNext();
        }
    
        /**
         * Returns false when detached or when any field fails. Checks run in the order birthday,
         * gender, name, and each failure overwrites focusView, so focus lands on the last failing
         * field: with gender and name empty, the name field gets focus.
         */
        private boolean tryGoToNext() {
            boolean result = false;
            View focusView = null;
            final QuestionnaireActivity questionnaireActivity = (QuestionnaireActivity)this.getActivity();
            if (questionnaireActivity != null) {
                this.mBirthdayView.setError(null);
                this.mGenderView.setError(null);
                this.mNameView.setError(null);
                // The birthday is taken from mBirthday, not from the view's formatted text.
                final String birthday = this.mBirthday;
                final String gender = this.mGenderView.getText().toString();
                final String name = this.mNameView.getText().toString().trim();
                boolean hasError = false;
                // TextUtils.isEmpty treats null and "" alike, so an unset birthday from either
                // source fails here.
                if (TextUtils.isEmpty(birthday)) {
                    this.mBirthdayView.setError(this.getString(R.string.error_field_required));
                    focusView = this.mBirthdayView;
                    hasError = true;
                }
                if (TextUtils.isEmpty(gender)) {
                    this.mGenderView.setError(this.getString(R.string.error_field_required));
                    focusView = this.mGenderView;
                    hasError = true;
                }
                if (TextUtils.isEmpty(name)) {
                    this.mNameView.setError(this.getString(R.string.error_field_required));
                    focusView = this.mNameView;
                    hasError = true;
                }
                // Ask the user to confirm an implausible birthday unless already confirmed
                if (this.mIsNeedCheckBirthday && !hasError && !HelpUtils.isBirthdayValid(birthday)) {
                    focusView = this.mBirthdayView;
                    // onConfirm and onCancel react to dialog id 1 by reopening the picker or by
                    // skipping this check and retrying.
                    UIUtils.showConfirmBirthdayDialog(this.getActivity());
                    hasError = true;
                }
                // focusView is always set when hasError is true, because every branch that raises
                // the flag also assigns it.
                if (hasError) {
                    focusView.requestFocusFromTouch();
                    focusView.requestFocus();
                }
                else {
                    // The gender text is converted back to its stored value before it reaches the
                    // activity.
                    questionnaireActivity.onMainInfoFilled(name, Gender.getValue(questionnaireActivity, gender), birthday);
                    result = true;
                }
            }
            return result;
        }
    
        @Override
        public void onChoice(final int requestCode, final String text, final int position) {
            switch (requestCode) {
                // Request code 0 fills the gender field. The chosen text is later turned back into its
                // stored value.
                case 0: {
                    this.mGenderView.setError(null);
                    this.mGenderView.setText(text);
                }
                default: {}
            }
        }
    
        public void onDateSet(final DatePicker datePicker, final int year, final int monthOfYear, final int dayOfMonth) {
            // Calendar.getInstance keeps the current time of day in the default zone, and only
            // year, month and day are replaced. Months are zero-based in both DatePicker and
            // Calendar, so (1990, 4, 17) becomes "1990-05-17".
            final Calendar calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth);
            final java.text.DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(WMApp.getApp());
            this.mBirthday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTimeInMillis());
            this.mBirthdayView.setText(dateFormat.format(calendar.getTimeInMillis()));
            this.mBirthdayView.setError(null);
        }
    
        @Override
        public void onConfirm(final int dialogId) {
            switch (dialogId) {
                case 1: {
                    // Id 1 reopens the picker, preset with the current stored birthday.
                    UIUtils.showPickBirthdayDialog(this.getActivity(), this.mBirthday);
                }
                default: {}
            }
        }
    
        @Override
        public void onCancel(final int dialogId) {
            switch (dialogId) {
                case 1: {
                    // Declining to change the birthday turns the plausibility check off for this
                    // fragment, then retries the action for the currently shown page through the
                    // activity.
                    this.mIsNeedCheckBirthday = false;
                    ((QuestionnaireActivity)this.getActivity()).attemptAction();
                }
                default: {}
            }
        }
    }

    /**
     * A fragment which displays the widgets for "Secondary" Information.
     */
    public static class SecondaryInfoFragment extends BaseFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener, InputDialogFragment.InputListener,
            SelectImageDialogFragment.SelectImageDialogListener, PhotoPagerAdapter.Callbacks {

        /**
         * The fragment's container view.
         */
        private View mContainer;

        /**
         * The enclosing container for the profile photos.
         */
        private View mPhotosContainer;

        /**
         * Pager through this user's profile photos.
         */
        ViewPager mPhotoPager;

        /**
         * Current index of the photo pager item.
         */
        int mCurrentItem;

        /**
         * The {@link com.calmedor.android.app.ui.view.PhotoPagerAdapter} associated with the
         * {@link #mPhotoPager}
         */
        private PhotoPagerAdapter mPagerAdapter;

        /**
         * Photos list used to populate the pager adapter
         */
        List<Photo> mPhotos = new ArrayList<Photo>();

        /**
         * Pages indicator for the ViewPager.
         */
        private CirclePageIndicator mPagerIndicator;

        /**
         * Handles editing the current profile photo
         */
        private ImageView mEditPhotoButton;

        /**
         * Shadow of the pager indicator.
         */
        private View mIndicatorShadow;

        /**
         * {@link android.widget.TextView} where the user input about themselves.
         */
        TextView mAboutView;

        /**
         * {@link android.widget.TextView} where the user input their interests.
         */
        TextView mInterestsView;

        /**
         * Created in onCreate and restored from the bundle there. It handles gallery, camera,
         * delete and avatar actions as well as activity results, saves into the fragment's bundle,
         * and is released in onDestroy.
         */
        private ProfilePhotoManager mPhotoManager;

        /**
         * Ensures that photos are the same width/height.
         */
        private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                recomputePhotoMetrics();
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The manager must exist before the first activity result or photo action arrives, so
            // it is created here rather than in onCreateView.
            mPhotoManager = new ProfilePhotoManager();
            mPhotoManager.onRetainInstanceState(savedInstanceState);

            final SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(getContext());
            // No adapter exists yet, so only mPhotos is filled; onCreateView later gives this same
            // list to the adapter.
            updatePhotos(sp);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                @Nullable Bundle savedInstanceState) {
            final View rootView = inflater.inflate(
                    R.layout.fragment_questionnaire_secondary, container, false);

            mContainer = rootView.findViewById(R.id.scroll_view);

            final SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(getContext());

            final String userGender = sp.getString(WMApp.PREF_USER_GENDER, "");

            // Photo pager container
            mPagerAdapter = new PhotoPagerAdapter(this, mPhotos);
            mPagerAdapter.setAddToTheEnd(true);
            mPagerAdapter.setOwnProfile(true);
            // The placeholder picture follows the stored gender value: "male" and "female" select
            // their drawables, and anything else passes 0.
            mPagerAdapter
                    .setGenderImageResId("male".equals(userGender) ? R.drawable.male
                            : "female".equals(userGender) ? R.drawable.female : 0);
            mPhotoPager = (ViewPager) rootView.findViewById(R.id.secondary_photo_pager);
            mPhotoPager.setOffscreenPageLimit(2);
            mPhotoPager.setPageTransformer(true, new DepthPageTransformer());
            mPhotoPager.setAdapter(mPagerAdapter);

            // Photo pager indicator
            mIndicatorShadow = rootView.findViewById(R.id.pager_indicator_shadow);
            mPagerIndicator = (CirclePageIndicator) rootView.findViewById(R.id.pager_indicator);
            // The indicator is bound to the pager and carries the page listener, so the edit
            // button follows the current photo.
            mPagerIndicator.setViewPager(mPhotoPager);
            mPagerIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(final int position) {
                    updatePhotoInfoViews(position);
                }
            });

            // Handles editing the current photo
            mEditPhotoButton = (ImageView)rootView.findViewById(R.id.edit_photo);
            mEditPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The pager position can exceed the photo list; then no dialog opens.
                    int position = mPhotoPager.getCurrentItem();
                    if (position >= 0 && position < mPhotos.size()) {
                        showEditPhotoDialog(mPhotos.get(position), true);
                    }
                }
            });

            // Clicks on the whole container open the input dialog for the text.
            mAboutView = (TextView) rootView.findViewById(R.id.header_about_text);
            rootView.findViewById(R.id.header_about_text_container).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final String headerText;
                            headerText = getString(R.string.prof_header_secondary_about);
                            // Request code 0 marks the about text; onInput on this page maps it
                            // back to mAboutView.
                            InputDialogFragment
                                    .getInstance(0, mAboutView.getText().toString().trim(),
                                            headerText)
                                    .show(getFragmentManager(), "edittest");
                        }
                    });

            mInterestsView = (TextView) rootView.findViewById(R.id.header_interests_text);
            rootView.findViewById(R.id.header_interests_text_container).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Code 3 marks interests. TertiaryInfoFragment uses 1 and 2 for its
                            // inputs, so this code keeps the two pages apart.
                            InputDialogFragment.getInstance(3,
                                    mInterestsView.getText().toString().trim(),
                                    getString(R.string.prof_header_secondary_interests))
                                    .show(getFragmentManager(), "edittest");
                        }
                    });

            // Photos container
            mPhotosContainer = rootView.findViewById(R.id.photos_container);
            // The listener keeps the photos container square on each layout pass; it is removed
            // again in onDestroyView.
            final ViewTreeObserver viewTreeObserver = mPhotosContainer.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(mGlobalLayoutListener);
            }

            if (savedInstanceState != null) {
                mAboutView.setText(savedInstanceState.getString("state_about"));
                mInterestsView.setText(savedInstanceState.getString("state_interests"));
                // The saved pager position is applied in onResume, after the photo list has been
                // refreshed.
                mCurrentItem = savedInstanceState.getInt("current_item");
            } else {
                mAboutView.setText(sp.getString(WMApp.PREF_USER_ABOUT, null));
                mInterestsView.setText(sp.getString(WMApp.PREF_USER_INTERESTS, null));
                // On a first creation with exactly one photo whose url contains
                // "/users/userpict_", the pager starts at the adapter's last page instead of page
                // 0.
                if (mPhotos.size() == 1) {
                    Photo item = mPhotos.get(0);
                    if (item.url != null && item.url.contains("/users/userpict_")) {
                        mCurrentItem = mPagerAdapter.getCount() - 1;
                    }
                }
            }

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            final SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(getContext());
            // Registered only while resumed; changes made while paused are picked up by the
            // updatePhotos call right after.
            sp.registerOnSharedPreferenceChangeListener(this);
            updatePhotos(sp);
            // Applied after the refresh so the position refers to the current photo list.
            mPhotoPager.setCurrentItem(mCurrentItem);
        }

        @Override
        public void onPause() {
            super.onPause();
            final SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(getContext());
            // Unregistering here pairs with the registration in onResume, so the listener is never
            // registered twice.
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSaveInstanceState(Bundle saveInstanceState) {
            super.onSaveInstanceState(saveInstanceState);
            saveInstanceState.putString("state_about", mAboutView.getText().toString());
            saveInstanceState.putString("state_interests", mInterestsView.getText().toString());
            // The live pager position is saved, so it wins over mCurrentItem after recreation.
            saveInstanceState.putInt("current_item", mPhotoPager.getCurrentItem());
            mPhotoManager.onSaveInstanceState(saveInstanceState);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            if (mPhotosContainer != null) {
                final ViewTreeObserver viewTreeObserver =
                        mPhotosContainer.getViewTreeObserver();
                if (viewTreeObserver.isAlive()) {
                    // removeOnGlobalLayoutListener exists only from Jelly Bean on; older versions
                    // use the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        // noinspection deprecation
                        viewTreeObserver.removeGlobalOnLayoutListener(mGlobalLayoutListener);
                    } else {
                        viewTreeObserver.removeOnGlobalLayoutListener(mGlobalLayoutListener);
                    }
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mPhotoManager != null) {
                mPhotoManager.onDestroy();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (mPhotoManager.onActivityResult(this, requestCode, resultCode, data)) {
                // Photo manager did handle the result, eg. a new photo was requested from
                // camera or gallery. Add some special transition.
                getActivity().overridePendingTransition(R.anim.activity_in_transitionable,
                        R.anim.activity_out_transitionable);
            } else if (requestCode == 902
                    && resultCode == Activity.RESULT_OK) {
                if (mPhotos.size() == 1) {
                    Photo item = mPhotos.get(0);
                    if (item.url != null && item.url.contains("/users/userpict_")
                            && mPhotoPager != null) {
                        mCurrentItem = 0;
                        mPhotoPager.setCurrentItem(0);
                    }
                }
            }
        }

        @Override
        protected void applyWindowsInsetInternal(int additionalBottomPadding) {
            super.applyWindowsInsetInternal(additionalBottomPadding);
            // Only the bottom padding is replaced; the other sides keep their layout values.
            if (mContainer != null) {
                mContainer.setPadding(mContainer.getPaddingLeft(), mContainer.getPaddingTop(),
                        mContainer.getPaddingRight(), additionalBottomPadding);
            }
        }

        @Override
        public void onSharedPreferenceChanged(final SharedPreferences preferences,
                final String key) {
            // Preference listeners can be called off the main thread. The call is reposted to the
            // main looper and re-enters this method there, since the views below may only be
            // touched on the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                LogUtils.dt(QuestionnaireActivity.TAG, "Not in MAIN Looper: key = " + key);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onSharedPreferenceChanged(preferences, key);
                    }
                });
            } else if (key.equals(WMApp.PREF_USER_PHOTOS)) {
                // When the photos change, updates the adapter.
                updatePhotos(preferences);
            }
        }

        /**
         * Makes the photos container square, as large as the visible view allows.
         */
        final void recomputePhotoMetrics() {
            final View rootView = getView();
            if (mPhotosContainer == null || rootView == null) {
                return;
            }

            // Example: a root of 1080×1920 with 96 px bottom padding gives 1080×1824, so the
            // container becomes 1080×1080. Layout params are reset only when the size differs,
            // because setLayoutParams starts another layout pass that would call this listener
            // again on every pass.
            final int viewportWidth = rootView.getWidth();
            final int viewportHeight = rootView.getHeight() - rootView.getPaddingBottom();
            final int size = Math.min(viewportWidth, viewportHeight);

            final ViewGroup.LayoutParams layoutParams = mPhotosContainer.getLayoutParams();
            if (layoutParams.width != size || layoutParams.height != size) {
                layoutParams.width = layoutParams.height = size;
                mPhotosContainer.setLayoutParams(layoutParams);
            }
        }

        /**
         * Performs no validation: it commits the trimmed about and interests text and accepts,
         * failing only when detached.
         */
        boolean attemptAction() {
            // Gets the activity, which should be the parent of this fragment.
            final QuestionnaireActivity activity = (QuestionnaireActivity) getActivity();
            if (activity == null) {
                return false;
            }
            activity.onSecondaryInfoFilled(mAboutView.getText().toString().trim(),
                    mInterestsView.getText().toString().trim());
            return true;
        }

        final void showEditPhotoDialog(final Photo photo, final boolean withDelete) {
            // The photo and the delete flag travel as arguments under "extra_photo_id" and
            // "extra_with_delete".
            final SelectImageDialogFragment fragment = new SelectImageDialogFragment();
            final Bundle args = new Bundle();
            args.putParcelable("extra_photo_id", photo);
            args.putBoolean("extra_with_delete", withDelete);
            fragment.setArguments(args);
            // show throws IllegalStateException once the activity has saved its state; the dialog
            // is then dropped.
            try {
                fragment.show(getFragmentManager(), "changePhoto");
            } catch (IllegalStateException e) {
                // Ignore
            }
        }

        final void updatePhotoInfoViews(final int position) {
            try {
                // Example: with 2 photos, position 1 shows the edit button unless that photo's
                // description is "dummy" or "progress", while position 2 makes get throw, and the
                // catch hides both the button and the shadow.
                Photo photo = mPhotos.get(position);
                if (mPhotos.size() - position > 0 && !"dummy".equals(photo.description)
                        && !"progress".equals(photo.description)) {
                    UIUtils.setVisibilityWithAnimation(mEditPhotoButton, true);
                } else {
                    UIUtils.setVisibilityWithAnimation(mEditPhotoButton, false);
                }
                UIUtils.setVisibilityWithAnimation(mIndicatorShadow, true, true);
            } catch (Exception e) {
                UIUtils.setVisibilityWithAnimation(mEditPhotoButton, false);
                UIUtils.setVisibilityWithAnimation(mIndicatorShadow, false, true);
            }
        }

        public void updatePhotos(final SharedPreferences sp) {
            LogUtils.dt(QuestionnaireActivity.TAG, "updatePhotos: sp = " + sp);
            if (sp != null) {
                // mPhotos is cleared and refilled from the stored JSON (an empty string when none
                // is stored), then sorted by Photo's own ordering.
                mPhotos.clear();
                Photo.JSONNER.fromJson(mPhotos, sp.getString(WMApp.PREF_USER_PHOTOS, ""));
                Collections.sort(mPhotos);

                // Before onCreateView both are null, and only the list is refreshed.
                if (mPagerAdapter != null && mPagerIndicator != null) {
                    LogUtils.dt(QuestionnaireActivity.TAG, "updatePhotos: notifyDataSetChanged");

                    // One page or none needs no indicator; INVISIBLE keeps its space in the
                    // layout.
                    if (mPagerAdapter.getCount() <= 1) {
                        mPagerIndicator.setVisibility(View.INVISIBLE);
                    } else {
                        mPagerIndicator.setVisibility(View.VISIBLE);
                    }
                    mPagerAdapter.notifyDataSetChanged();
                    mPagerIndicator.notifyDataSetChanged();
                }

                // Update info on the current item
                if (mPhotoPager != null) {
                    // Recomputes the edit button for the current page, since the photo under it
                    // may have changed.
                    updatePhotoInfoViews(mPhotoPager.getCurrentItem());
                }
            }
        }

        @Override
        public void onInput(int id, String value) {
            // Codes other than 0 and 3 belong to other pages and are ignored here.
            switch (id) {
                case 0:
                    mAboutView.setText(value);
                    break;
                case 3:
                    mInterestsView.setText(value);
                    break;
            }
        }

        @Override
        public void onGallery(Photo photoItem) {
            final Intent photoIntent = mPhotoManager.onGallery(getActivity(), photoItem);
            if (photoIntent != null) {
                // 901 and 900 are this page's codes for gallery and camera. Results return to
                // onActivityResult, which offers them to mPhotoManager first. Nothing is started
                // when the manager returns null.
                startActivityForResult(photoIntent, 901);
            }
        }

        @Override
        public void onCamera(Photo photoItem) {
            final Intent photoIntent = mPhotoManager.onCamera(getActivity(), photoItem);
            if (photoIntent != null) {
                startActivityForResult(photoIntent, 900);
            }
        }

        @Override
        public void onDelete(Photo photoItem) {
            mPhotoManager.onDelete(getActivity(), photoItem);
        }

        @Override
        public void onSetAvatar(Photo photoItem) {
            // When the manager reports success, the pager scrolls with animation to index 0.
            if (mPhotoManager.onSetAvatar(getActivity(), photoItem)) {
                final int firstAvatarIndex = 0;
                mPhotoPager.setCurrentItem(firstAvatarIndex, true);
            }
        }

        @Override
        public void onAddPhotoClick(Photo photoItem) {
            // With exactly one photo whose url contains "/users/userpict_", that photo is marked
            // with isAvatar = 1 and edited instead of the passed item; either way the dialog
            // offers no delete option.
            if (mPhotos.size() == 1) {
                Photo item = mPhotos.get(0);
                if (item.url != null && item.url.contains("/users/userpict_")) {
                    item.isAvatar = 1;
                    photoItem = item;
                }
            }
            showEditPhotoDialog(photoItem, false);
        }
    }

    /**
     * Shows lifestyle answers as localized text. Choice dialogs fill eight of the fields and input
     * dialogs fill job and company, and attemptAction converts the text back to stored values.
     */
    public static class TertiaryInfoFragment extends BaseFragment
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

    		root.findViewById(R.id.layoutPurpose).setOnClickListener(new PurposeChoiceClickListener(this));
    		root.findViewById(R.id.layoutRelationship)
    				.setOnClickListener(new RelationshipChoiceClickListener(this));
    		root.findViewById(R.id.layoutLiving).setOnClickListener(new LivingChoiceClickListener(this));
    		root.findViewById(R.id.layoutKids).setOnClickListener(new KidsChoiceClickListener(this));
    		root.findViewById(R.id.layoutSmoking).setOnClickListener(new SmokingChoiceClickListener(this));
    		root.findViewById(R.id.layoutDrinking).setOnClickListener(new DrinkingChoiceClickListener(this));
    		root.findViewById(R.id.layoutEducation)
    				.setOnClickListener(new EducationChoiceClickListener(this));
    		root.findViewById(R.id.layoutJob).setOnClickListener(new JobInputClickListener(this));
    		root.findViewById(R.id.layoutCompany).setOnClickListener(new CompanyInputClickListener(this));
    		root.findViewById(R.id.layoutSexuality)
    				.setOnClickListener(new SexualityChoiceClickListener(this));

    		// Saved state already holds display text. The preference path converts stored values
    		// with each model's getText, while job and company are free text and need no
    		// conversion.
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
    			// A missing preference gives null, and setText(null) shows an empty field.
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
    		// Display text is saved, matching what onCreateView puts back from the bundle.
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
    		// Code 1 fills job and code 2 fills company; other codes belong to
    		// SecondaryInfoFragment.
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
    			// btnId 0 clears the field, and any other button sets the chosen text. Example:
    			// requestCode 5 with btnId 0 empties the smoking answer.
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

    	boolean attemptAction() {
    		QuestionnaireActivity activity = (QuestionnaireActivity) getActivity();
    		if (activity == null) {
    			return false;
    		}

    		// Each display text goes through its model's getValue before it reaches the activity,
    		// and job and company are trimmed. The page accepts whenever it is attached.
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
}
