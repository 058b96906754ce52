/*
 * Collects profile answers over two or three pager pages and, on Done, sends only the values that
 * checkValuesForChange reports as changed to the server. mValues is filled through onNameChanged,
 * onMainInfoFilled and onExtendedInfoFilled, and it survives recreation through the saved instance
 * state. The adapter keeps the instantiated pages by position, which lets the activity validate
 * each page and forward every dialog result to the pages. Back with pending changes asks for
 * confirmation, and confirming the discard clears the values and finishes.
 */
package com.calmedor.android.app.screen.questionnaire;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.screen.photosupload.PhotoCallbacks;
import com.calmedor.android.app.screen.photosupload.PhotosUploadActivity;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.dialog.ChoiceDFragment;
import com.calmedor.android.app.ui.dialog.ConfirmDialogFragment;
import com.calmedor.android.app.ui.dialog.InputDialogFragment;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.ProfilePhotoManager;

/**
 * Questionnaire after registration: main info (when asked for with extra_is_main_info_needed),
 * the extended profile and photos. The pages hand their values here; Done saves the changes.
 * Dialog results are passed on to the pages.
 */
public class QuestionnaireActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        ChoiceDFragment.OnChoiceListener, InputDialogFragment.InputListener, PhotoCallbacks {

    private static final int CONFIRM_DISCARD = ConfirmDialogFragment.CONFIRM_DISCARD_CHANGES;
    /**
     * Order is significant: onExtendedInfoFilled writes its i-th argument under KEYS[i + 3]. The
     * first three keys are set by onMainInfoFilled, and 3 plus 12 arguments give 15 keys.
     */
    private static final String[] KEYS = {"name", "gender", "birthday", "purpose", "relationship",
            "sexuality", "living", "kids", "smoking", "drinking", "education", "job", "company",
            "about", "interests"};

    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    /** Values handed over by the pages, under the field names of the server. */
    private final ContentValues mValues = new ContentValues();
    /**
     * Restored from and saved to the activity state alongside mValues, and released in onDestroy.
     */
    private ProfilePhotoManager mPhotoManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaire);
        setupBackNavigation();

        mPhotoManager = new ProfilePhotoManager();
        mPhotoManager.onRetainInstanceState(savedInstanceState);
        // Restores answers given before the activity was recreated; without this they would be
        // lost and Back would see no changes.
        if (savedInstanceState != null && savedInstanceState.getParcelable("state_values") != null) {
            mValues.putAll((ContentValues) savedInstanceState.getParcelable("state_values"));
        }

        // The extra decides whether the main-info page is shown, giving three pages instead of
        // two.
        mAdapter = new PagerAdapter(getSupportFragmentManager(),
                getIntent().getBooleanExtra(EXTRA_IS_MAIN_INFO_NEEDED, false));
        mViewPager = (ViewPager) findViewById(R.id.pager_questionnaire);
        // With at most three pages, a limit of 2 keeps every page alive from any position, so
        // getFragment finds them all for validation and dialog dispatch.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The menu is rebuilt on each page change so onPrepareOptionsMenu can swap Next
                // for Done.
                supportInvalidateOptionsMenu();
                updateTitle();
            }
        });
        updateTitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("state_values", mValues);
        mPhotoManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        mPhotoManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected boolean canShowDialog() {
        return false;
    }

    @Override
    protected boolean canStartActivity() {
        return false;
    }

    private void updateTitle() {
        // Shows the page as one-based against the total, e.g. the second of three pages passes 2
        // and 3.
        setTitle(getString(R.string.screen_questionnaire_title, mViewPager.getCurrentItem() + 1, mAdapter.getCount()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.questionnaire_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isLast = mViewPager.getCurrentItem() == mAdapter.getCount() - 1;
        MenuItem done = menu.findItem(R.id.menu_done);
        if (done != null) done.setVisible(isLast);
        MenuItem next = menu.findItem(R.id.menu_next);
        if (next != null) next.setVisible(!isLast);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_next) {
            // Moves on only when the current page accepts its input; on the last page Next is
            // hidden.
            if (attemptAction()) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            }
            return true;
        } else if (id == R.id.menu_done) {
            // Pages are checked in order, and the first one that fails is brought into view and
            // stops Done.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (!attemptAction(mAdapter.getFragment(i))) {
                    mViewPager.setCurrentItem(i, true);
                    return true;
                }
            }
            // The offline check comes after validation; nothing is saved and the screen stays
            // open.
            if (!HelpUtils.isOnline(this)) {
                Toast.makeText(this, R.string.msg_offline_mode, Toast.LENGTH_SHORT).show();
                return true;
            }
            // The flag is written even when there are no changes to send.
            PrefUtils.getSharedPreferences(this).edit().putBoolean("user_filled_in_questionnaire", true).apply();
            ContentValues oldValues = new ContentValues();
            ContentValues changes = PrefUtils.checkValuesForChange(WMApp.getApp(), mValues, oldValues);
            // Only a non-empty set of changes is sent; oldValues is handed to both calls.
            if (changes.size() > 0) {
                PrefUtils.saveChangesToServer(this, changes, oldValues);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (PrefUtils.checkValuesForChange(WMApp.getApp(), mValues, null).size() > 0) {
            try {
                // Showing a dialog after the state is saved throws IllegalStateException; it is
                // swallowed, so that back press does nothing.
                ConfirmDialogFragment.getInstance(CONFIRM_DISCARD, null, getString(R.string.msg_discard_changes))
                        .show(getSupportFragmentManager(), "confirmDialog");
            } catch (IllegalStateException ignored) {
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Checks the current page; true when it may be left.
     */
    boolean attemptAction() {
        // Used for Next; Done validates all pages through the private overload.
        return attemptAction(mAdapter.getFragment(mViewPager.getCurrentItem()));
    }

    private boolean attemptAction(Fragment page) {
        if (page instanceof MainInfoFragment) {
            return ((MainInfoFragment) page).attemptAction();
        } else if (page instanceof ExtendedInfoFragment) {
            return ((ExtendedInfoFragment) page).attemptAction();
        }
        // The photo page, or a position whose fragment is not instantiated (null), always passes.
        return true;
    }

    void onNameChanged(String name) {
        mValues.put("name", name);
    }

    void onMainInfoFilled(String name, String gender, String birthday) {
        mValues.put("name", name);
        mValues.put("gender", gender);
        mValues.put("birthday", birthday);
    }

    void onExtendedInfoFilled(String purpose, String relationship, String sexuality, String living,
                              String kids, String smoking, String drinking, String education,
                              String job, String company, String about, String interests) {
        String[] values = {purpose, relationship, sexuality, living, kids, smoking, drinking, education,
                job, company, about, interests};
        for (int i = 0; i < values.length; i++) {
            // Null answers are skipped so a value given earlier stays; for example, purpose at
            // index 0 is stored under KEYS[3], "purpose".
            if (values[i] != null) {
                mValues.put(KEYS[i + 3], values[i]);
            }
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The date is passed to each instantiated page that listens, so the pages must tell among
        // themselves whether it is theirs; the same applies to the other dialog callbacks below.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Fragment page = mAdapter.getFragment(i);
            if (page instanceof DatePickerDialog.OnDateSetListener) {
                ((DatePickerDialog.OnDateSetListener) page).onDateSet(datePicker, year, month, day);
            }
        }
    }

    @Override
    public void onChoice(int type, String text, String value) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Fragment page = mAdapter.getFragment(i);
            if (page instanceof ChoiceDFragment.OnChoiceListener) {
                ((ChoiceDFragment.OnChoiceListener) page).onChoice(type, text, value);
            }
        }
    }

    @Override
    public void onInput(int type, String text) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Fragment page = mAdapter.getFragment(i);
            if (page instanceof InputDialogFragment.InputListener) {
                ((InputDialogFragment.InputListener) page).onInput(type, text);
            }
        }
    }

    @Override
    public void onConfirm(int requestCode) {
        // The discard confirmation is handled here alone; its answers are dropped so nothing is
        // saved, and it is not forwarded to the pages.
        if (requestCode == CONFIRM_DISCARD) {
            mValues.clear();
            finish();
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Fragment page = mAdapter.getFragment(i);
            if (page instanceof ConfirmDialogFragment.ConfirmDialogListener) {
                ((ConfirmDialogFragment.ConfirmDialogListener) page).onConfirm(requestCode);
            }
        }
        // Other request codes reach both the pages and the base activity.
        super.onConfirm(requestCode);
    }

    @Override
    public void onCancel(int requestCode) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Fragment page = mAdapter.getFragment(i);
            if (page instanceof ConfirmDialogFragment.ConfirmDialogListener) {
                ((ConfirmDialogFragment.ConfirmDialogListener) page).onCancel(requestCode);
            }
        }
    }

    @Override
    public void onAddClick(Photo photo) {
        // The photo argument is not used; adding always opens the upload screen.
        startActivity(new Intent(this, PhotosUploadActivity.class));
    }

    @Override
    public void onDeleteClick(Photo photo) {
        if (photo != null) {
            mPhotoManager.onDelete(this, photo);
        }
    }

    private static class PagerAdapter extends FragmentPagerAdapter {
        private final boolean mIsMainInfoNeeded;
        /**
         * Fragments by position, filled in instantiateItem because FragmentPagerAdapter reuses
         * fragments restored by the FragmentManager without calling getItem.
         */
        private final SparseArray<Fragment> mFragments = new SparseArray<>();

        PagerAdapter(FragmentManager fm, boolean isMainInfoNeeded) {
            super(fm);
            mIsMainInfoNeeded = isMainInfoNeeded;
        }

        @Override
        public Fragment getItem(int position) {
            // Without main info the positions shift by one: position 0 gives the extended-info
            // page and position 1 the photo page.
            switch (mIsMainInfoNeeded ? position : position + 1) {
                case 0:
                    return new MainInfoFragment();
                case 1:
                    return new ExtendedInfoFragment();
                default:
                    return new PhotoInfoFragment();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mFragments.remove(position);
        }

        @Override
        public int getCount() {
            return mIsMainInfoNeeded ? 3 : 2;
        }

        Fragment getFragment(int position) {
            // Null for a position that has not been instantiated yet or has been destroyed.
            return mFragments.get(position);
        }
    }
}
