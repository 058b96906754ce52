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

/**
 * Hosts a questionnaire pager of two or three pages. Pages report their values back through the
 * on*Filled and onNameChanged methods, and the activity relays dialog callbacks to every live
 * page.
 */
public class QuestionnaireActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        ChoiceDialogFragment.ChoiceListener, ConfirmDialogFragment.ConfirmDialogListener,
        InputDialogFragment.InputListener, SelectImageDialogFragment.SelectImageDialogListener {

    static final String TAG = LogUtils.makeLogTag("QuestionnaireActivity");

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

    private static final String STATE_PHOTO = "state_photo";

    private ViewPager mViewPager;
    private QuestionnaireActivity.ViewPagerAdapter mViewPagerAdapter;

    /**
     * Working copies of the profile fields. checkForChanges compares them with stored preferences,
     * so every edit must land here to count as unsaved.
     */
    private String mName, mBirthday, mGender, mAbout, mInterests, mPurpose, mRelationship, mLiving, mJob, mCompany,
            mSexuality, mKids, mSmoking, mDrinking, mEducation;

    /**
     * Controls the page count (3 when true, 2 when false) and whether page 1 takes part in the
     * options menu.
     */
    boolean mIsMainInfoFilled = false;

    int mInsetBottom = 0;

    /**
     * Holds the photo while a storage permission request is pending. It is saved in the instance
     * state so it survives recreation.
     */
    private Photo mHandledPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.dt(TAG, "Lifecycle. onCreate");

        // The orientation lock is requested before super.onCreate, so it is in place before the
        // window is set up.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_questionnaire);

        mViewPagerAdapter = new ViewPagerAdapter(this, getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager_questionnaire);
        // With a limit of 2, every page stays attached from any position (current ± 2 covers
        // 0..2). The loops over getFragment rely on this to reach all pages.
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
                // Rebuild the menu so Next and Done swap on the last page.
                supportInvalidateOptionsMenu();
                // Titles are 1-based: page index 0 shows as position 1.
                changeTitle(position + 1);
            }

            @SuppressWarnings("EmptyMethod")
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A recreated activity restores the edited values from the bundle. A fresh start loads
        // them from preferences.
        updateUserInfoValues(savedInstanceState);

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

        // The photo is stored only when present. On restore a missing key reads back as null,
        // meaning no camera action is pending.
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
     * Validates the current page only. It returns true when no page is attached or the page type
     * is unknown, so Next still advances.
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

            // Page 0 never shows Done. With 3 pages Done appears on index 2 only; with 2 pages, on
            // index 1.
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
                if (attemptAction()) {
                    // Advance only when the current page accepts its input.
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                }
                return true;

            case R.id.menu_done:
                // lets validate all pages
                for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
                    Fragment fragment = mViewPagerAdapter.getFragment(i);

                    if (fragment != null) {
                        if (fragment instanceof MainInfoFragment) {
                            ((MainInfoFragment) fragment).attemptAction();
                        } else if (fragment instanceof SecondaryInfoFragment) {
                            ((SecondaryInfoFragment) fragment).attemptAction();
                        } else if (fragment instanceof TertiaryInfoFragment) {
                            ((TertiaryInfoFragment) fragment).attemptAction();
                        }
                    }
                }

                if (HelpUtils.isOnline(this)) {
                    // The flag is set whenever Done succeeds online, even if nothing changed.
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putBoolean("user_filled_in_questionnaire", true).apply();

                    // coreValues is passed to the change check and then to the save call together
                    // with its result.
                    ContentValues coreValues = new ContentValues();
                    ContentValues values = checkForChanges(coreValues);

                    if (values.size() > 0) {
                        LogUtils.dt(TAG, "Save changes to server: " + values);

                        PrefUtils.saveChangesToServer(this, values, coreValues);
                    }

                    // Leaves through the same path as Back, which runs the change check again.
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

        // A non-empty result means unsaved edits. Request code 2 identifies the discard
        // confirmation in onConfirm.
        if (checkForChanges(null).size() > 0) {
            // request code 2: discard unsaved changes
            final ConfirmDialogFragment dialog = ConfirmDialogFragment.getInstance(2, null,
                    getString(R.string.msg_discard_changes));

            // show() throws IllegalStateException after the state is saved. The exception is
            // swallowed and that Back press does nothing.
            try {
                dialog.show(getSupportFragmentManager(), "confirmDialog");
            } catch (IllegalStateException ignored) {
            }
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // request code 2: permission asked before using the camera
            case 2:
                // This code 2 arrives on the permission channel and is separate from the confirm
                // dialog's code 2. grantResults are not read; the pending photo is forwarded and
                // then cleared.
                performOnCamera(mHandledPhoto);
                mHandledPhoto = null;
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void applySystemWindowsInset(int left, int bottom) {
        // Stored so the inset can be handed to each page.
        mInsetBottom = bottom;

        View view = findViewById(R.id.lin_question_sign);
        if (view != null) {
            // Only the left inset is applied; the view keeps its current bottom padding.
            applyInset(view, left, view.getPaddingBottom());
        }

        if (mViewPagerAdapter != null) {
            for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
                Fragment fragment = mViewPagerAdapter.getFragment(i);

                // instanceof is false for null, so pages that are not attached are skipped.
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).applyWindowsInset(mInsetBottom);
                }
            }
        }
    }

    @Override
    public void onChoice(int requestCode, String value, int which) {
        // Every attached page that implements the listener receives each choice, so each page must
        // filter by requestCode.
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            Fragment fragment = mViewPagerAdapter.getFragment(i);
            if (fragment != null && fragment instanceof ChoiceDialogFragment.ChoiceListener) {
                ((ChoiceDialogFragment.ChoiceListener) fragment).onChoice(requestCode, value, which);
            }
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Dates always go to page 0, the only page built as MainInfoFragment.
        Fragment fragment = mViewPagerAdapter.getFragment(0);
        if (fragment != null && fragment instanceof MainInfoFragment) {
            ((MainInfoFragment) fragment).onDateSet(datePicker, year, month, day);
        }
    }

    @Override
    public void onConfirm(int requestCode) {
        // Reloading from preferences discards the edits. onBackPressed then finds no changes and
        // closes without asking again.
        if (requestCode == 2) {
            updateUserInfoValues(null);
            onBackPressed();
        } else {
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
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            Fragment fragment = mViewPagerAdapter.getFragment(i);
            if (fragment != null && fragment instanceof ConfirmDialogFragment.ConfirmDialogListener) {
                ((ConfirmDialogFragment.ConfirmDialogListener) fragment).onCancel(requestCode);
            }
        }
    }

    @Override
    public void onInput(int requestCode, String value) {
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            Fragment fragment = mViewPagerAdapter.getFragment(i);
            if (fragment != null && fragment instanceof InputDialogFragment.InputListener) {
                ((InputDialogFragment.InputListener) fragment).onInput(requestCode, value);
            }
        }
    }

    @Override
    public void onGallery(Photo photo) {
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            Fragment fragment = mViewPagerAdapter.getFragment(i);
            if (fragment != null && fragment instanceof SelectImageDialogFragment.SelectImageDialogListener) {
                ((SelectImageDialogFragment.SelectImageDialogListener) fragment).onGallery(photo);
            }
        }
    }

    @Override
    public void onCamera(Photo photo) {
        // When a permission request was started, the photo waits for onRequestPermissionsResult.
        // Otherwise the camera action runs at once.
        boolean isPermissionsRequested = requestExternalStoragePermission(true);

        if (isPermissionsRequested) {
            mHandledPhoto = photo;
        } else {
            performOnCamera(photo);
        }
    }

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

    final void changeTitle(int position) {
        // The total shown depends on the intent extra, not on mIsMainInfoFilled. A page position
        // may therefore be shown against a total that differs from the adapter's count.
        if (getIntent().getBooleanExtra("extra_is_main_info_needed", false)) {
            setTitle(getString(R.string.screen_questionnaire_title, position, 3));
        } else {
            setTitle(getString(R.string.screen_questionnaire_title, position, 2));
        }
    }

    private void updateUserInfoValues(Bundle savedInstanceState) {
        // A null bundle also serves as "reset to stored values". Preferences default to "", while
        // bundle reads can return null.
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

            mHandledPhoto = savedInstanceState.getParcelable(STATE_PHOTO);
        }
    }

    /**
     * Puts the current values under their field names. A null values argument is used for the
     * plain check; callers treat a non-empty result as changes to save or discard.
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

    void onMainInfoFilled(String name, String gender, String birthday) {
        mName = name;
        mGender = gender;
        mBirthday = birthday;

        // Set to true without checking the arguments. The notify below lets the third page appear.
        mIsMainInfoFilled = true;

        mViewPagerAdapter.notifyDataSetChanged();
    }

    void onNameChanged(String name) {
        mName = name;

        // Clearing the name drops the count back to 2 and removes the third page.
        mIsMainInfoFilled = !TextUtils.isEmpty(mName) && !TextUtils.isEmpty(mGender)
                && !TextUtils.isEmpty(mBirthday);

        // Existing pages keep their positions, and only the count changes. Options-menu
        // participation is decided only when getItem creates a page.
        mViewPagerAdapter.notifyDataSetChanged();
    }

    void onSecondaryInfoFilled(String about, String interests) {
        mAbout = about;
        mInterests = interests;
    }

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

    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private final int[] sTitleTexts = new int[]{
                R.string.screen_questionnaire_main_info,
                R.string.screen_questionnaire_secondary_info,
                R.string.screen_questionnaire_tertiary_info
        };
        /**
         * Keyed by position and held weakly. getFragment returns null for pages that were never
         * instantiated, were destroyed, or were collected.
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
            // super may return a fragment restored by the FragmentManager without calling getItem.
            // Registering here covers both cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragments.put(position, new WeakReference<>(fragment));
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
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
                // Not reached while getCount is at most 3.
                default:
                    fragment = new MainInfoFragment();
            }

            // Page 2 always has a menu. Page 1 has one only when it was created after main info
            // was filled.
            fragment.setHasOptionsMenu(position == 2 || (position == 1 && mIsMainInfoFilled));
            return fragment;
        }

        @Override
        public int getCount() {
            // sTitleTexts.length must match the number of cases in getItem.
            return mIsMainInfoFilled ? sTitleTexts.length : 2;
        }

        Fragment getFragment(int position) {
            WeakReference<Fragment> wr = mFragments.get(position);
            return wr == null ? null : wr.get();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position stays within 0..2, which is the range of sTitleTexts.
            return getString(sTitleTexts[position]);
        }

    }
}
