/*
 * Hosts an editor for eight profile parameters: purpose, relationship, sexuality, living, kids,
 * smoking, drinking and education. Each one is held twice, as a stored value string and as display
 * text in a TextView. onCreate loads the values from shared preferences or saved state, inflates
 * the content, binds the views and fills them through Parameter lookups. A tap on a row opens a
 * ChoiceDFragment, and onChoice writes the picked value back using the dialog's request code. Done
 * and back both run checkForChanges against the stored values: done sends any changes through
 * PrefUtils, while back asks to discard them first.
 */
package com.calmedor.android.app.ui;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Parameter;
import com.calmedor.android.app.ui.dialog.ChoiceDFragment;
import com.calmedor.android.app.ui.dialog.ConfirmDialogFragment;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

public class EditProfileParamsActivity
        extends BaseActivity
        implements ChoiceDFragment.OnChoiceListener {

    /**
     * Scrolling container that receives the content layout from getContentLayoutRes. It is null
     * until onCreate looks it up, which is why applyWindowsInset checks it before use.
     */
    protected NestedScrollView mScroller;

    /**
     * Raw stored values, not display text. They are filled from preferences with "" as the
     * default, or from the saved-state Bundle, where a missing key gives null. onChoice overwrites
     * them one at a time.
     */
    private String mPurpose;
    private String mRelationship;
    private String mSexuality;
    private String mLiving;
    private String mKids;
    private String mSmoking;
    private String mDrinking;
    private String mEducation;

    /**
     * Display views for the values above. initViews binds them after the content layout is
     * inflated, and updateViews or onChoice sets their text.
     */
    private TextView mPurposeView;
    private TextView mRelationshipView;
    private TextView mSexualityView;
    private TextView mLivingView;
    private TextView mKidsView;
    private TextView mSmokingView;
    private TextView mDrinkingView;
    private TextView mEducationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);

        setupBackNavigation();

        // A fresh start loads the last stored values. A restore reuses the saved fields, so picks
        // made but not yet saved survive a rotation.
        if (savedInstanceState == null) {
            readValuesFromPreferences();
        } else {
            readValuesFromSavedState(savedInstanceState);
        }

        // The content must be inflated into the scroller before initViews, because the TextViews
        // and row containers only exist after this inflation.
        mScroller = (NestedScrollView) findViewById(R.id.scroller);
        getLayoutInflater().inflate(getContentLayoutRes(), mScroller, true);

        initViews();
        initClickListeners();
        // Runs last because it needs both the bound views and the loaded values.
        updateViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Preference keys double as Bundle keys, so readValuesFromSavedState reads back exactly
        // what is written here.
        outState.putString(PrefUtils.PREF_USER_PURPOSE, mPurpose);
        outState.putString(PrefUtils.PREF_USER_RELATIONSHIP, mRelationship);
        outState.putString(PrefUtils.PREF_USER_SEXUALITY, mSexuality);
        outState.putString(PrefUtils.PREF_USER_LIVING, mLiving);
        outState.putString(PrefUtils.PREF_USER_KIDS, mKids);
        outState.putString(PrefUtils.PREF_USER_SMOKING, mSmoking);
        outState.putString(PrefUtils.PREF_USER_DRINKING, mDrinking);
        outState.putString(PrefUtils.PREF_USER_EDUCATION, mEducation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.done_menu, menu);

        // tint the done item icon
        MenuItem editDone = menu.findItem(R.id.action_done);
        // The colour is resolved from the toolbar's context, not the activity's, so the done icon
        // follows the toolbar theme's colorControlNormal.
        int color = UIUtils.fetchColor(getActionBarToolbar().getContext(), R.attr.colorControlNormal);
        UIUtils.tintMenuItemIcon(color, editDone);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        @SuppressWarnings("ResourceType")
        int menuId = item.getItemId();

        switch (menuId) {

            case R.id.action_done:

                // Once finish() has run, any later tap on done does nothing. This keeps a repeated
                // tap from sending the same changes twice.
                if (!isFinishing()) {
                    // The same values object goes to checkForChanges and then to
                    // saveChangesToServer along with the changes it returns. Here it is non-null,
                    // whereas onBackPressed passes null.
                    ContentValues values = new ContentValues();
                    ContentValues changes = checkForChanges(values);

                    // The server call is made only when at least one parameter differs from what
                    // is stored. The activity closes either way.
                    if (changes.size() > 0) {
                        PrefUtils.saveChangesToServer(this, changes, values);
                    }

                    finish();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only the size of the result matters here, so no details object is supplied.
        ContentValues changes = checkForChanges(null);

        if (changes.size() > 0) {
            // Request code 2 is what onConfirm checks to reload stored values and close. The same
            // number is a choice code in onChoice, but the two arrive through different callbacks.
            DialogFragment dialogFragment = ConfirmDialogFragment.getInstance(
                    2, null, getString(R.string.edit_profile_question_undo_changes)
            );
            // show() throws IllegalStateException once the activity state has been saved. In that
            // case the dialog is silently skipped and the activity stays open.
            try {
                dialogFragment.show(getSupportFragmentManager(), "confirm_dialog");
            } catch (IllegalStateException ignore) {
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Applied after every finish, whether from done, from a confirmed discard or from the
        // default back handling, so the screen always slides out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void applyWindowsInset(int inset, int bottomInset) {
        // The toolbar gets the top inset as new padding and keeps its current bottom padding.
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            applyWindowsInsetToView(toolbar, inset, toolbar.getPaddingBottom());
        }

        if (mScroller != null) {
            // The scroller keeps its top padding and takes the bottom inset as bottom padding.
            applyWindowsInsetToView(mScroller, mScroller.getPaddingTop(), bottomInset);

            int actionBarSize = UIUtils.calculateActionBarSize(this);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mScroller.getLayoutParams();
            // The scroller sits below the toolbar, so its top margin is the action bar height plus
            // the top inset. For example, 56 and 24 give 80. Layout params are only reassigned
            // when the margin actually changes, which avoids needless relayouts on repeated inset
            // calls.
            int topMargin = actionBarSize + inset;
            if (params.topMargin != topMargin) {
                params.topMargin = topMargin;
                mScroller.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onConfirm(int requestCode) {
        // Confirmations with other request codes fall through to the base activity.
        if (requestCode != 2) {
            super.onConfirm(requestCode);
        } else {
            // Restores the stored values and redraws before closing, so the discarded picks are
            // dropped from the fields.
            readValuesFromPreferences();
            updateViews();

            finish();
        }
    }

    @Override
    public void onChoice(int requestCode, String text, String value) {
        // Request codes match those given in initClickListeners: 1 purpose, 2 relationship, 3
        // living, 4 kids, 5 smoking, 6 drinking, 7 education, 8 sexuality. Any other code is
        // ignored.
        switch (requestCode) {

            case 1:
                mPurpose = value;
                // The value "none" is still stored, but the field is cleared instead of showing
                // the label. This pattern repeats in every case below.
                mPurposeView.setText("none".equals(value) ? null : text);
                break;

            case 2:
                mRelationship = value;
                mRelationshipView.setText("none".equals(value) ? null : text);
                break;

            case 3:
                mLiving = value;
                mLivingView.setText("none".equals(value) ? null : text);
                break;

            case 4:
                mKids = value;
                mKidsView.setText("none".equals(value) ? null : text);
                break;

            case 5:
                mSmoking = value;
                mSmokingView.setText("none".equals(value) ? null : text);
                break;

            case 6:
                mDrinking = value;
                mDrinkingView.setText("none".equals(value) ? null : text);
                break;

            case 7:
                mEducation = value;
                mEducationView.setText("none".equals(value) ? null : text);
                break;

            case 8:
                mSexuality = value;
                mSexualityView.setText("none".equals(value) ? null : text);
                break;

        }
    }

    /**
     * Every missing key reads as "", so all eight fields are non-null after this call.
     */
    protected void readValuesFromPreferences() {
        SharedPreferences prefs = PrefUtils.getSharedPreferences(this);
        mPurpose = prefs.getString(PrefUtils.PREF_USER_PURPOSE, "");
        mRelationship = prefs.getString(PrefUtils.PREF_USER_RELATIONSHIP, "");
        mSexuality = prefs.getString(PrefUtils.PREF_USER_SEXUALITY, "");
        mLiving = prefs.getString(PrefUtils.PREF_USER_LIVING, "");
        mKids = prefs.getString(PrefUtils.PREF_USER_KIDS, "");
        mSmoking = prefs.getString(PrefUtils.PREF_USER_SMOKING, "");
        mDrinking = prefs.getString(PrefUtils.PREF_USER_DRINKING, "");
        mEducation = prefs.getString(PrefUtils.PREF_USER_EDUCATION, "");
    }

    /**
     * Keys absent from the Bundle come back as null, unlike readValuesFromPreferences, which
     * defaults to "".
     */
    protected void readValuesFromSavedState(Bundle savedState) {
        mPurpose = savedState.getString(PrefUtils.PREF_USER_PURPOSE);
        mRelationship = savedState.getString(PrefUtils.PREF_USER_RELATIONSHIP);
        mSexuality = savedState.getString(PrefUtils.PREF_USER_SEXUALITY);
        mLiving = savedState.getString(PrefUtils.PREF_USER_LIVING);
        mKids = savedState.getString(PrefUtils.PREF_USER_KIDS);
        mSmoking = savedState.getString(PrefUtils.PREF_USER_SMOKING);
        mDrinking = savedState.getString(PrefUtils.PREF_USER_DRINKING);
        mEducation = savedState.getString(PrefUtils.PREF_USER_EDUCATION);
    }

    protected void initViews() {
        mPurposeView = (TextView) findViewById(R.id.text_about_me_purpose);
        mRelationshipView = (TextView) findViewById(R.id.text_about_me_relationship);
        mSexualityView = (TextView) findViewById(R.id.text_about_me_sexuality);
        mLivingView = (TextView) findViewById(R.id.text_about_me_living);
        mKidsView = (TextView) findViewById(R.id.text_about_me_kids);
        mSmokingView = (TextView) findViewById(R.id.text_about_me_smoking);
        mDrinkingView = (TextView) findViewById(R.id.text_about_me_drinking);
        mEducationView = (TextView) findViewById(R.id.text_about_me_education);
    }

    /**
     * All eight rows follow one pattern. Each builds its dialog from the Parameter looked up by
     * the same key used in updateViews and checkForChanges, and tags it with a distinct request
     * code for onChoice.
     */
    protected void initClickListeners() {
        findViewById(R.id.container_purpose)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No dialog is shown unless fragments are resumed, so a tap after state
                        // saving does nothing instead of hitting a failing fragment transaction.
                        if (isFragmentsResumed()) {
                            Parameter parameter = Parameter.getInstance("purpose");
                            // Labels come from getItems and the stored values from getValues. The
                            // chosen label and value are both passed to onChoice.
                            ChoiceDFragment.getInstance(
                                    1,
                                    getString(R.string.profile_item_purpose),
                                    parameter.getItems(EditProfileParamsActivity.this),
                                    parameter.getValues()
                            ).show(getSupportFragmentManager(), "purpose_choice_dialog");
                        }
                    }
                });

        findViewById(R.id.container_relationship)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFragmentsResumed()) {
                            Parameter parameter = Parameter.getInstance("relationship");
                            ChoiceDFragment.getInstance(
                                    2,
                                    getString(R.string.profile_item_relationship),
                                    parameter.getItems(EditProfileParamsActivity.this),
                                    parameter.getValues()
                            ).show(getSupportFragmentManager(), "relationship_choice_dialog");
                        }
                    }
                });

        findViewById(R.id.container_sexuality)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFragmentsResumed()) {
                            Parameter parameter = Parameter.getInstance("sexuality");
                            // Sexuality uses request code 8, even though its row comes third here.
                            ChoiceDFragment.getInstance(
                                    8,
                                    getString(R.string.profile_item_sexuality),
                                    parameter.getItems(EditProfileParamsActivity.this),
                                    parameter.getValues()
                            ).show(getSupportFragmentManager(), "sexuality_choice_dialog");
                        }
                    }
                });

        findViewById(R.id.container_living)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFragmentsResumed()) {
                            Parameter parameter = Parameter.getInstance("living");
                            // Request code 3 must match the living case in onChoice.
                            ChoiceDFragment.getInstance(
                                    3,
                                    getString(R.string.profile_item_living),
                                    parameter.getItems(EditProfileParamsActivity.this),
                                    parameter.getValues()
                            ).show(getSupportFragmentManager(), "living_choice_dialog");
                        }
                    }
                });

        findViewById(R.id.container_kids)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFragmentsResumed()) {
                            Parameter parameter = Parameter.getInstance("kids");
                            // Request code 4 must match the kids case in onChoice.
                            ChoiceDFragment.getInstance(
                                    4,
                                    getString(R.string.profile_item_kids),
                                    parameter.getItems(EditProfileParamsActivity.this),
                                    parameter.getValues()
                            ).show(getSupportFragmentManager(), "kids_choice_dialog");
                        }
                    }
                });

        findViewById(R.id.container_smoking)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFragmentsResumed()) {
                            Parameter parameter = Parameter.getInstance("smoking");
                            // Request code 5 must match the smoking case in onChoice.
                            ChoiceDFragment.getInstance(
                                    5,
                                    getString(R.string.profile_item_smoking),
                                    parameter.getItems(EditProfileParamsActivity.this),
                                    parameter.getValues()
                            ).show(getSupportFragmentManager(), "smoking_choice_dialog");
                        }
                    }
                });

        findViewById(R.id.container_drinking)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFragmentsResumed()) {
                            Parameter parameter = Parameter.getInstance("drinking");
                            // Request code 6 must match the drinking case in onChoice.
                            ChoiceDFragment.getInstance(
                                    6,
                                    getString(R.string.profile_item_drinking),
                                    parameter.getItems(EditProfileParamsActivity.this),
                                    parameter.getValues()
                            ).show(getSupportFragmentManager(), "drinking_choice_dialog");
                        }
                    }
                });

        findViewById(R.id.container_education)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFragmentsResumed()) {
                            Parameter parameter = Parameter.getInstance("education");
                            // Request code 7 must match the education case in onChoice.
                            ChoiceDFragment.getInstance(
                                    7,
                                    getString(R.string.profile_item_education),
                                    parameter.getItems(EditProfileParamsActivity.this),
                                    parameter.getValues()
                            ).show(getSupportFragmentManager(), "education_choice_dialog");
                        }
                    }
                });
    }

    /**
     * Turns each stored value into display text through its Parameter. It needs initViews to have
     * run first, or the view fields are still null.
     */
    protected void updateViews() {
        Parameter purpose = Parameter.getInstance("purpose");
        mPurposeView.setText(purpose.getItem(this, mPurpose));

        Parameter relationship = Parameter.getInstance("relationship");
        mRelationshipView.setText(relationship.getItem(this, mRelationship));

        Parameter sexuality = Parameter.getInstance("sexuality");
        mSexualityView.setText(sexuality.getItem(this, mSexuality));

        Parameter living = Parameter.getInstance("living");
        mLivingView.setText(living.getItem(this, mLiving));

        Parameter kids = Parameter.getInstance("kids");
        mKidsView.setText(kids.getItem(this, mKids));

        Parameter smoking = Parameter.getInstance("smoking");
        mSmokingView.setText(smoking.getItem(this, mSmoking));

        Parameter drinking = Parameter.getInstance("drinking");
        mDrinkingView.setText(drinking.getItem(this, mDrinking));

        Parameter education = Parameter.getInstance("education");
        mEducationView.setText(education.getItem(this, mEducation));
    }

    /**
     * Gathers all eight current values under their parameter keys. PrefUtils.checkValuesForChange
     * then compares them with what is stored and returns the changes; an empty result means
     * nothing changed. The details argument is passed through as given and may be null.
     */
    protected ContentValues checkForChanges(ContentValues details) {
        ContentValues changes = new ContentValues();
        changes.put("purpose", mPurpose);
        changes.put("relationship", mRelationship);
        changes.put("sexuality", mSexuality);
        changes.put("living", mLiving);
        changes.put("kids", mKids);
        changes.put("smoking", mSmoking);
        changes.put("drinking", mDrinking);
        changes.put("education", mEducation);

        return PrefUtils.checkValuesForChange(this, changes, details);
    }

    @LayoutRes
    protected int getContentLayoutRes() {
        return R.layout.layout_edit_profile_params;
    }
}
