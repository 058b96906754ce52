/*
 * Lets the user edit search filters (gender, age range, search distance, a geolocation switch and,
 * for signed-in users, expandable lists of profile-parameter values) and saves them to shared
 * preferences. onCreate loads the stored values into fields, snapshots them into mOriginStates,
 * and builds one header view whose sections depend on intent extras. That header is the first item
 * of an ExFilterAdapter, and the expandable Filter groups follow it. The Filter groups hold the
 * same List objects kept in the activity's fields, so checkbox clicks in the adapter update those
 * fields directly. onPause copies widget state back and writes whatever differs from preferences;
 * when the activity is finishing, it compares the original snapshot with the saved values and
 * raises refresh flags for other screens.
 */
package com.calmedor.android.app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.DistanceUnit;
import com.calmedor.android.app.model.MyUser;
import com.calmedor.android.app.model.Parameter;
import com.calmedor.android.app.model.ProfileUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.dialog.SimpleDFragment;
import com.calmedor.android.app.ui.expandablerecycler.ChildViewHolder;
import com.calmedor.android.app.ui.expandablerecycler.ExpandableRecyclerAdapter;
import com.calmedor.android.app.ui.expandablerecycler.Parent;
import com.calmedor.android.app.ui.expandablerecycler.ParentViewHolder;
import com.calmedor.android.app.ui.widget.CheckableFrameLayout;
import com.calmedor.android.app.ui.widget.DividerItemDecoration;
import com.calmedor.android.app.ui.widget.RangeBar;
import com.calmedor.android.app.ui.widget.RevealFrameLayout;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives the reply to the user-profile request sent from onCreate through onResponse and
 * onErrorResponse. The preference-backed fields are the single working copy of the filter: widgets
 * are set from them, and onPause reads the widgets back into them before diffing against
 * preferences.
 */
public class FilterActivity extends BaseActivity
        implements BaseRequest.ResponseListener<BaseResponse<ProfileUser>> {

    /**
     * Also passed as the tag of the profile request built in onCreate.
     */
    private static final String TAG = "FilterActivity";

    /**
     * Boolean extras read from the launching intent, all defaulting to false, so a bare intent
     * shows only the gender toggles. Each extra that is true makes onCreate append its section to
     * the header. EXTRA_SHOW_EXPANDED also decides whether the parameter lists are loaded and
     * compared, and its groups are added only for users who are not guests.
     */
    public static final String EXTRA_SHOW_DISTANCE = "extra_show_distance";
    public static final String EXTRA_SHOW_AGE = "extra_show_age";
    public static final String EXTRA_SHOW_GEOLOCATION = "extra_show_geolocation";
    public static final String EXTRA_SHOW_EXPANDED = "extra_show_expanded";

    /**
     * The distance seek bar runs from 0 to MAX_DISTANCE, and values below MIN_DISTANCE are shown
     * and saved as MIN_DISTANCE. The top position MAX_DISTANCE is written to preferences as
     * POST_MAX_DISTANCE and mapped back when read. So 100 on the bar and 150 in storage both mean
     * the top setting.
     */
    private static final int MIN_DISTANCE = 2;
    private static final int MAX_DISTANCE = 100;
    private static final int POST_MAX_DISTANCE = 150;
    /**
     * The age range bar has one tick per year from MIN_AGE to MAX_AGE (18..50, 33 ticks) and shows
     * the top tick as "50+". When saving, an age equal to MAX_AGE is stored as POST_MAX_AGE. When
     * the bar is positioned, stored ages above MAX_AGE are clamped back to MAX_AGE.
     */
    private static final int MIN_AGE = 18;
    private static final int MAX_AGE = 50;
    private static final int POST_MAX_AGE = 100;

    /**
     * Selected value codes for each profile parameter. They are filled from comma-separated
     * preference strings only when the extended section is requested, and otherwise stay empty.
     * createFilters hands these same instances to the Filter groups, and the adapter adds and
     * removes codes in them, so they always hold the on-screen selection.
     */
    private final List<String> mPurpose = new ArrayList<>();
    private final List<String> mRelationship = new ArrayList<>();
    private final List<String> mLiving = new ArrayList<>();
    private final List<String> mKids = new ArrayList<>();
    private final List<String> mSmoking = new ArrayList<>();
    private final List<String> mDrinking = new ArrayList<>();
    private final List<String> mEducation = new ArrayList<>();
    private final List<String> mSexuality = new ArrayList<>();
    private CheckableFrameLayout mCheckableMale;
    private CheckableFrameLayout mCheckableFemale;
    private TextView mSearchDistance;
    private SeekBar mSeekBarDistance;
    private ViewGroup mLocationGroup;
    private SwitchCompat mSwitchLocation;
    private TextView mShowAge;
    private RangeBar mRangeBarAge;
    /**
     * Working copy of the basic filter. It is filled by readValuesFromPreferences, overwritten
     * from the widgets in onPause, and overwritten from mOriginStates when finishing. mDistance
     * uses the seek-bar scale (100 for the top setting), not the stored 150.
     */
    private boolean mMale;
    private boolean mFemale;
    private int mDistance;
    private int mAgeMin;
    private int mAgeMax;
    /**
     * Filter values as they were when the screen was first created, keyed by the PrefUtils names,
     * with genders as 1/0 and lists joined by commas. It survives recreation through
     * onSaveInstanceState. So the finishing comparison in onPause looks back to the first opening,
     * not to values an earlier pause already saved.
     */
    private Bundle mOriginStates;
    private TextView mTextMale;
    private TextView mTextFemale;
    /**
     * True when every profile parameter checked in onStart has a real value. Before a group may
     * expand, FilterViewHolder clicks consult it through OnFilterClickListener.
     */
    private boolean mIsProfileFilledIn;
    /**
     * Pending user-profile request, or null. It is cleared when the request answers or fails, and
     * cancelled in onDestroy and in onPause when finishing. onResponse reads its cache entry to
     * decide whether to save the reply.
     */
    private Request<?> mMyUserRequest;

    /**
     * Order matters: fields are loaded before the snapshot and before any widget is set from them.
     * The optional sections are appended to the header in the order age, distance, location,
     * extended list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        setupBackNavigation();

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with the RecyclerView only for layout parameters, not attached. The adapter
        // shows this single view as its first item through HeaderViewHolder, and the optional
        // sections below are added into it.
        ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.header_filter, recyclerView, false);

        // Must run before the snapshot and before any widget is positioned, since both read the
        // fields it fills.
        readValuesFromPreferences();
        // The snapshot is taken only on first creation. After recreation the fields come from
        // preferences that an earlier onPause may already have overwritten. So the saved bundle is
        // used instead, keeping the original baseline.
        if (savedInstanceState == null) {
            mOriginStates = new Bundle();
            mOriginStates.putInt(PrefUtils.PREF_FILTER_AGE_MIN, mAgeMin);
            mOriginStates.putInt(PrefUtils.PREF_FILTER_AGE_MAX, mAgeMax);
            mOriginStates.putInt(PrefUtils.PREF_FILTER_RADIUS, mDistance);
            mOriginStates.putInt(PrefUtils.PREF_FILTER_MALE, mMale ? 1 : 0);
            mOriginStates.putInt(PrefUtils.PREF_FILTER_FEMALE, mFemale ? 1 : 0);
            mOriginStates.putString(PrefUtils.PREF_FILTER_PURPOSE, HelpUtils.buildCollectionString(mPurpose, ","));
            mOriginStates.putString(PrefUtils.PREF_FILTER_SEXUALITY, HelpUtils.buildCollectionString(mSexuality, ","));
            mOriginStates.putString(PrefUtils.PREF_FILTER_LIVING, HelpUtils.buildCollectionString(mLiving, ","));
            mOriginStates.putString(PrefUtils.PREF_FILTER_RELATIONSHIP, HelpUtils.buildCollectionString(mRelationship, ","));
            mOriginStates.putString(PrefUtils.PREF_FILTER_DRINKING, HelpUtils.buildCollectionString(mDrinking, ","));
            mOriginStates.putString(PrefUtils.PREF_FILTER_SMOKING, HelpUtils.buildCollectionString(mSmoking, ","));
            mOriginStates.putString(PrefUtils.PREF_FILTER_KIDS, HelpUtils.buildCollectionString(mKids, ","));
            mOriginStates.putString(PrefUtils.PREF_FILTER_EDUCATION, HelpUtils.buildCollectionString(mEducation, ","));
        } else {
            mOriginStates = savedInstanceState.getBundle("state_origin_states");
        }
        // The profile is refreshed only for signed-in users whose stored profile is flagged as
        // needing an update. An InvalidateCacheRequest for the profile request's cache key is
        // queued just before the request itself. The queued request is kept so onResponse can
        // inspect its cache entry and later callbacks can cancel it.
        boolean needUpdate = PrefUtils.isUserNeedUpdate(this);
        boolean asGuest = PrefUtils.isAsGuest(this);
        if (!asGuest && needUpdate) {
            BaseRequest request = WMApi.createMyUserRequest(this, TAG, this);
            RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
            requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, request.getCacheKey(), true));
            mMyUserRequest = requestQueue.add(request);
        }

        // Below Jelly Bean the gender heading gets the face loaded from fonts/robotolight.ttf in
        // the app's assets; newer versions keep the typeface from the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/robotolight.ttf");
            TextView textView = headerView.findViewById(R.id.text_gender);
            textView.setTypeface(typeface);
        }
        mCheckableMale = headerView.findViewById(R.id.checkable_male);
        mCheckableFemale = headerView.findViewById(R.id.checkable_female);
        mTextMale = headerView.findViewById(R.id.text_male);
        mTextFemale = headerView.findViewById(R.id.text_female);

        // Keeps at least one gender selected: unchecking male while female is also off turns
        // female back on, using the RevealFrameLayout overload when available. The male label is
        // then coloured blue when checked and light gray when not.
        mCheckableMale.setOnCheckedChangeListener(new CheckableFrameLayout.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableFrameLayout view, boolean isChecked) {
                if (!isChecked && !mCheckableFemale.isChecked()) {
                    if (mCheckableFemale instanceof RevealFrameLayout) {
                        ((RevealFrameLayout) mCheckableFemale).setChecked(true, true);
                    } else {
                        mCheckableFemale.setChecked(true);
                    }
                }
                Context c = mTextMale.getContext();
                int blue = ContextCompat.getColor(c, R.color.blue);
                int lightGray = ContextCompat.getColor(c, R.color.light_gray);
                mTextMale.setTextColor(isChecked ? blue : lightGray);
            }
        });
        // Mirror of the male listener: turning female off while male is off re-checks male, and
        // the female label turns red or light gray.
        mCheckableFemale.setOnCheckedChangeListener(new CheckableFrameLayout.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableFrameLayout view, boolean isChecked) {
                if (!isChecked && !mCheckableMale.isChecked()) {
                    if (mCheckableMale instanceof RevealFrameLayout) {
                        ((RevealFrameLayout) mCheckableMale).setChecked(true, true);
                    } else {
                        mCheckableMale.setChecked(true);
                    }
                }
                Context c = mTextFemale.getContext();
                int red = ContextCompat.getColor(c, R.color.red);
                int lightGray = ContextCompat.getColor(c, R.color.light_gray);
                mTextFemale.setTextColor(isChecked ? red : lightGray);
            }
        });
        // Clicks flip the checked state themselves, using the two-argument setChecked when the
        // view is a RevealFrameLayout. The change listeners above then apply the
        // at-least-one-gender rule and the label colours.
        mCheckableMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newState = !((Checkable)v).isChecked();
                if (v instanceof RevealFrameLayout) {
                    ((RevealFrameLayout)v).setChecked(newState, true);
                } else {
                    ((Checkable)v).setChecked(newState);
                }
            }
        });
        mCheckableFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newState = !((Checkable)v).isChecked();
                if (v instanceof RevealFrameLayout) {
                    ((RevealFrameLayout)v).setChecked(newState, true);
                } else {
                    ((Checkable)v).setChecked(newState);
                }
            }
        });
        // Applied after the listeners are set, so any change notification these calls produce goes
        // through them.
        mCheckableMale.setChecked(mMale);
        mCheckableFemale.setChecked(mFemale);

        Intent intent = getIntent();
        // Age section, inflated from its own layout and appended to the header.
        if (intent.getBooleanExtra(EXTRA_SHOW_AGE, false)) {
            View includeAge = inflater.inflate(R.layout.include_filter_age, headerView, false);
            headerView.addView(includeAge);
            mShowAge = includeAge.findViewById(R.id.text_show_age);
            mRangeBarAge = includeAge.findViewById(R.id.rangebar_age);
            // The range bar reports tick indices, so 18 is added to get ages: indices 7 and 32
            // read as 25 and 50, and the upper age is printed as "50+". The plural word for years
            // follows the upper age. If WMApp's plural resources throw anything, the activity's
            // own resources supply the same plural.
            mRangeBarAge.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
                    int right = rightThumbIndex + MIN_AGE;
                    if (right >= MAX_AGE) {
                        right = MAX_AGE;
                    }
                    String years;
                    try {
                        years = WMApp.getPluralResources().getQuantityString(R.plurals.year, right);
                    } catch (Throwable t) {
                        years = getResources().getQuantityString(R.plurals.year, right);
                    }
                    String s;
                    int left = leftThumbIndex + MIN_AGE;
                    // Both ages are wrapped in bold HTML with two fixed colours and substituted
                    // into settings_show_age_section, which Html.fromHtml renders in the label.
                    String volume1 = "<b><font color='#17BCE2'>" + String.valueOf(left) + "</font></b>";
                    String volume2;
                    if (right == MAX_AGE) {
                        volume2 = "<b><font color='#FF3246'>" + String.valueOf(MAX_AGE) + "+</font></b>";
                    } else {
                        volume2 = "<b><font color='#FF3246'>" + String.valueOf(right) + "</font></b>";
                    }
                    s = getString(R.string.settings_show_age_section, volume1, volume2, years);
                    mShowAge.setText(Html.fromHtml(s));
                }
            });
            // 33 ticks give indices 0..32, one per age from 18 to 50.
            mRangeBarAge.setTickCount(MAX_AGE - MIN_AGE + 1);
            // Stored ages are converted to indices: anything above 50 (such as the stored 100 for
            // "50+") becomes index 32, and anything below 18 becomes 0. Example: min 25 and max
            // 100 give indices 7 and 32.
            int left = mAgeMin > MAX_AGE ? MAX_AGE : mAgeMin;
            left -= MIN_AGE;
            int right = mAgeMax > MAX_AGE ? MAX_AGE : mAgeMax;
            right -= MIN_AGE;
            mRangeBarAge.setThumbIndices(left < 0 ? 0 : left, right < 0 ? 0 : right);
        }

        // Distance section. Progress is clamped here only for display; readValuesFromViews reads
        // the raw progress, and findChangedValues clamps it again.
        if (intent.getBooleanExtra(EXTRA_SHOW_DISTANCE, false)) {
            View includeDistance = inflater.inflate(R.layout.include_filter_distance, headerView, false);
            headerView.addView(includeDistance);
            mSearchDistance = includeDistance.findViewById(R.id.text_search_distance);
            mSeekBarDistance = includeDistance.findViewById(R.id.seekbar_distance);
            mSeekBarDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // The displayed value is clamped to 2..100. For the "kilometer" unit, which is
                    // also the default when none is stored, it is multiplied by 1.5 and rounded:
                    // progress 40 shows 60, and progress 100 shows "150+". Any other unit shows
                    // the progress itself, with "+" added at 100.
                    if (progress < MIN_DISTANCE) {
                        progress = MIN_DISTANCE;
                    }
                    if (progress >= MAX_DISTANCE) {
                        progress = MAX_DISTANCE;
                    }
                    SharedPreferences pref = PrefUtils.getSharedPreferences(FilterActivity.this);
                    String distanceUnit = pref.getString(WMApp.PREF_USER_DISTANCE_UNIT, "kilometer");
                    int right = progress;
                    if ("kilometer".equalsIgnoreCase(distanceUnit)) {
                        right = Math.round(progress * 1.5f);
                    }

                    String volume1 = progress == MAX_DISTANCE
                            ? "<b><font color='#17BCE2'>" + String.valueOf(right) + "+</font></b>"
                            : "<b><font color='#17BCE2'>" + String.valueOf(right) + "</font></b>";
                    // The unit word comes from DistanceUnit for the displayed number, not for the
                    // raw progress.
                    String measurement = DistanceUnit.getQuantityString(distanceUnit, right);
                    String s = getString(R.string.settings_search_distance_section, volume1, measurement);
                    mSearchDistance.setText(Html.fromHtml(s));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Only the range is set here. onStart sets the progress through updateLocationViews,
            // which also enables or disables the bar.
            mSeekBarDistance.setMax(MAX_DISTANCE);
        }

        // Location section, visible only while geolocation is off. Flipping the switch writes the
        // setting through setGeolocationEnabled. When that preference change is reported to
        // onSharedPreferenceChanged, updateLocationViews hides or shows this group.
        if (intent.getBooleanExtra(EXTRA_SHOW_GEOLOCATION, false)) {
            mLocationGroup = (ViewGroup) inflater.inflate(R.layout.include_filter_location, headerView, false);
            mSwitchLocation = mLocationGroup.findViewById(R.id.switch_location);
            mSwitchLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LogUtils.dt(TAG, "onCheckedChanged: setGeolocationEnabled " + isChecked);
                    setGeolocationEnabled(isChecked);
                }
            });
            TextView useLocation = mLocationGroup.findViewById(R.id.text_use_location);
            useLocation.setText(getString(R.string.allow_location_title, getString(R.string.app_name)));
            headerView.addView(mLocationGroup);
        }

        // The first parent is a bare SimpleParent with no children. getParentViewType maps
        // position 0 to the header type, so this item stands for headerView.
        List<SimpleParent> simpleParents = new ArrayList<>();
        simpleParents.add(new SimpleParent());

        // Guests never get the parameter groups, even when the extra is set. The extended layout
        // is attached to the header (attachToRoot true), and one Filter group per parameter
        // follows the header.
        if (!asGuest && intent.getBooleanExtra(EXTRA_SHOW_EXPANDED, false)) {
            inflater.inflate(R.layout.include_filter_extended, headerView, true);

            simpleParents.addAll(createFilters());
        }

        // Gate for expanding a parameter group: it allows the click when the profile is filled in.
        // Otherwise it refuses the click and shows a SimpleDFragment with id 2 offering to edit
        // the profile, which onPositiveClicked handles. The tag lookup stops repeated taps from
        // stacking a second dialog, and any exception from show is swallowed, so the tap then does
        // nothing.
        final ExFilterAdapter adapter = new ExFilterAdapter(simpleParents, headerView, new OnFilterClickListener() {
            @Override
            public boolean isClickable(FilterViewHolder holder) {
                if (mIsProfileFilledIn) {
                    return true;
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager != null) {
                    String dialogTag = "fill_params_dialog";
                    if (fragmentManager.findFragmentByTag(dialogTag) == null) {
                        int id = 2;
                        String okBtnText = getString(R.string.profile_edit_action);
                        String noBtnText = getString(R.string.button_later);
                        DialogFragment fragment = SimpleDFragment.getInstance(id, null,
                                getString(R.string.filter_extended_fill_profile), okBtnText, noBtnText, null);
                        try {
                            fragment.show(getSupportFragmentManager(), dialogTag);
                        } catch (Exception ignored) {
                        }
                    }
                }
                return false;
            }
        });
        // When a group expands, every other parent position, header included, is told to collapse,
        // leaving only the tapped group open.
        adapter.setExpandCollapseListener(new ExpandableRecyclerAdapter.ExpandCollapseListener() {
            @Override
            public void onParentExpanded(int parentPosition) {
                LogUtils.dt(TAG, "onParentExpanded: parentPosition=" + parentPosition);
                for (int i = 0; i < adapter.getParentList().size(); i++) {
                    if (i != parentPosition) {
                        adapter.collapseParent(i);
                    }
                }
            }

            @Override
            public void onParentCollapsed(int parentPosition) {

            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * If neither the GPS nor the network provider is enabled, the geolocation setting is switched
     * off; a SecurityException while checking counts as disabled. The views are then synced to the
     * setting, and this is also what first positions the distance bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean networkEnabled = false;
        boolean gpsEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (SecurityException ignored) {
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException ignored) {
        }
        if (!gpsEnabled && !networkEnabled) {
            setGeolocationEnabled(false);
        }
        updateLocationViews(isGeolocationEnabled());

        // Recomputed on every start, so returning from EditProfileParamsActivity can unlock the
        // groups. The profile counts as filled in only if all eight parameter preferences are
        // non-empty and not "none"; a missing key reads as "none". The loop stops at the first
        // gap.
        SharedPreferences pref = PrefUtils.getSharedPreferences(this);
        String[] prefs = new String[]{
                PrefUtils.PREF_USER_PURPOSE,
                PrefUtils.PREF_USER_RELATIONSHIP,
                PrefUtils.PREF_USER_SEXUALITY,
                PrefUtils.PREF_USER_LIVING,
                PrefUtils.PREF_USER_KIDS,
                PrefUtils.PREF_USER_SMOKING,
                PrefUtils.PREF_USER_DRINKING,
                PrefUtils.PREF_USER_EDUCATION
        };
        mIsProfileFilledIn = true;
        for (String prefName : prefs) {
            String value = pref.getString(prefName, "none");
            if (TextUtils.isEmpty(value) || "none".equals(value)) {
                mIsProfileFilledIn = false;
                break;
            }
        }
    }

    /**
     * Saves the edited filter on every pause. findChangedValues returns the widget values that
     * differ from preferences and fills previousValues with the stored values they replace. Only
     * the returned set is written.
     */
    @Override
    protected void onPause() {
        super.onPause();
        readValuesFromViews();
        ContentValues previousValues = new ContentValues();
        ContentValues newValues = findChangedValues(previousValues);
        if (newValues.size() > 0) {
            PrefUtils.saveValuesToPreferences(this, newValues);
        }
        // When the screen is closing for good, the fields are reset to the original snapshot and
        // compared with preferences, which now hold the saved edits. Here the returned set holds
        // the original values and previousValues the current ones, as the log lines label them.
        // Any difference sets is_need_update in five preference files and queues a cache
        // invalidation for the profile request's key. The reset also overwrites the lists shared
        // with the adapter; it happens only while finishing.
        if (isFinishing()) {
            readValuesFromSavedState(mOriginStates);
            previousValues.clear();
            ContentValues oldValues = findChangedValues(previousValues);
            if (oldValues.size() > 0) {
                LogUtils.dt(TAG, "onPause changes found, origin=" + oldValues);
                LogUtils.dt(TAG, "onPause changes found, new=" + previousValues);

                SharedPreferences browse = getSharedPreferences("browse",
                        MODE_PRIVATE);
                browse.edit().putBoolean("is_need_update", true).apply();

                SharedPreferences nearby = getSharedPreferences("nearby",
                        MODE_PRIVATE);
                nearby.edit().putBoolean("is_need_update", true).apply();

                SharedPreferences top = getSharedPreferences("top",
                        MODE_PRIVATE);
                top.edit().putBoolean("is_need_update", true).apply();

                SharedPreferences requests = getSharedPreferences("requests",
                        MODE_PRIVATE);
                requests.edit().putBoolean("is_need_update", true).apply();

                SharedPreferences visitors = getSharedPreferences("visitors",
                        MODE_PRIVATE);
                visitors.edit().putBoolean("is_need_update", true).apply();

                RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
                requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null,
                        WMApi.createMyUserRequest(this, null, null).getCacheKey(), true));
            }

            // A profile request still running is cancelled, so Volley does not deliver its reply
            // after the screen is gone.
            if (mMyUserRequest != null) {
                mMyUserRequest.cancel();
                mMyUserRequest = null;
            }
        }
    }

    /**
     * Carries the original snapshot into the recreated instance, where onCreate restores it
     * instead of taking a new one.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("state_origin_states", mOriginStates);
    }

    /**
     * Cancels a still-pending profile request. onPause does this only when finishing, so this
     * covers destruction without finishing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMyUserRequest != null) {
            mMyUserRequest.cancel();
            mMyUserRequest = null;
        }
    }

    /**
     * Set right after super.finish, so the slide-out transition applies to every way the screen
     * closes.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * The top inset becomes the toolbar's top padding, keeping its bottom padding, and the bottom
     * inset becomes the list's bottom padding. The list's top margin becomes action-bar height
     * plus top inset; a 56 action bar and a 24 inset give 80. It is rewritten only when it
     * differs, so repeated inset callbacks do not request another layout.
     */
    @Override
    protected void applyWindowsInset(int top, int bottom) {
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            int paddingTop = top;
            int paddingBottom = toolbar.getPaddingBottom();
            applyWindowsInsetToView(toolbar, paddingTop, paddingBottom);
        }

        View view = findViewById(R.id.recycler);
        if (view != null) {
            int paddingTop = view.getPaddingTop();
            int paddingBottom = bottom;
            applyWindowsInsetToView(view, paddingTop, paddingBottom);

            int actionBarSize = UIUtils.calculateActionBarSize(this);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (lp.topMargin != (actionBarSize + top)) {
                lp.topMargin = actionBarSize + top;
                view.setLayoutParams(lp);
            }
        }
    }

    /**
     * Reacts only to the geolocation key. This is how a switch change made through
     * setGeolocationEnabled reaches the distance bar and the location group.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if (getGeolocationPrefKey().equals(key)) {
            updateLocationViews(sharedPreferences.getBoolean(key, false));
        }
    }

    /**
     * Drops the reference so onPause and onDestroy do not cancel a request that has already ended.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        mMyUserRequest = null;
    }

    /**
     * Saves the reply only while the request is still tracked and its getCacheEntry() is null. The
     * response is cast to StateResponse for the account state, and its data to MyUser, before both
     * are written to preferences. The reference is cleared in every case.
     */
    @Override
    public void onResponse(BaseResponse<ProfileUser> response) {
        if (mMyUserRequest != null) {
            boolean isNeedUpdate = mMyUserRequest.getCacheEntry() == null;
            if (isNeedUpdate) {
                PrefUtils.putUserState(this, ((StateResponse) response).state);
                PrefUtils.putUser(this, (MyUser) response.data);
            }
        }
        mMyUserRequest = null;
    }

    /**
     * Id 2 is the fill-profile dialog raised by the group gate, and its positive button opens
     * EditProfileParamsActivity with a slide transition. Every other id goes to BaseActivity.
     */
    @Override
    public void onPositiveClicked(int id) {
        if (id != 2) {
            super.onPositiveClicked(id);
        } else {
            startActivity(new Intent(this, EditProfileParamsActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * With geolocation on, the location prompt is hidden and the bar is enabled at mDistance, with
     * 150 read as 100. With it off, the prompt is shown with its switch unchecked, and the bar is
     * pinned at 100 and disabled, so the next onPause stores the top radius 150. setChecked(false)
     * notifies the switch listener only if the switch was checked.
     */
    private void updateLocationViews(boolean checked){
        if (checked) {
            if (mLocationGroup != null) {
                mLocationGroup.setVisibility(View.GONE);
            }
            if (mSeekBarDistance != null) {
                mSeekBarDistance.setEnabled(true);
                int progress = mDistance == POST_MAX_DISTANCE ? MAX_DISTANCE : mDistance;
                mSeekBarDistance.setProgress(progress);
            }
        } else {
            if (mLocationGroup != null) {
                mSwitchLocation.setChecked(false);
                mLocationGroup.setVisibility(View.VISIBLE);
            }
            if (mSeekBarDistance != null) {
                mSeekBarDistance.setProgress(MAX_DISTANCE);
                mSeekBarDistance.setEnabled(false);
            }
        }
    }

    /**
     * Defaults when keys are missing: both genders on, radius 150 (read as 100), ages 18 to 30.
     * The parameter lists are cleared and refilled only with the extended section. Otherwise they
     * stay empty, and findChangedValues skips them too.
     */
    private void readValuesFromPreferences() {
        final SharedPreferences pref = PrefUtils.getSharedPreferences(FilterActivity.this);
        mMale = pref.getInt(PrefUtils.PREF_FILTER_MALE, 1) != 0;
        mFemale = pref.getInt(PrefUtils.PREF_FILTER_FEMALE, 1) != 0;
        mDistance = pref.getInt(PrefUtils.PREF_FILTER_RADIUS, POST_MAX_DISTANCE);
        // If distance is max, then set it 100
        mDistance = mDistance == POST_MAX_DISTANCE ? MAX_DISTANCE : mDistance;
        LogUtils.dt(TAG, "readValuesFromPreferences: mDistance=" + mDistance);
        mAgeMin = pref.getInt(PrefUtils.PREF_FILTER_AGE_MIN, MIN_AGE);
        mAgeMax = pref.getInt(PrefUtils.PREF_FILTER_AGE_MAX, 30);
        boolean showExtended = getIntent()
                .getBooleanExtra(EXTRA_SHOW_EXPANDED, false);
        if (showExtended) {
            mPurpose.clear();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_PURPOSE, ""),
                    ",", mPurpose);
            mRelationship.clear();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_RELATIONSHIP, ""),
                    ",", mRelationship);
            mLiving.clear();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_LIVING, ""),
                    ",", mLiving);
            mKids.clear();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_KIDS, ""),
                    ",", mKids);
            mSmoking.clear();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_SMOKING, ""),
                    ",", mSmoking);
            mDrinking.clear();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_DRINKING, ""),
                    ",", mDrinking);
            mEducation.clear();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_EDUCATION, ""),
                    ",", mEducation);
            mSexuality.clear();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_SEXUALITY, ""),
                    ",", mSexuality);
        }
    }

    /**
     * Same defaults and distance mapping as readValuesFromPreferences, but read from the snapshot
     * bundle. The list strings are read without a default, since onCreate stores all eight list
     * keys in the snapshot.
     */
    private void readValuesFromSavedState(Bundle states) {
        mMale = states.getInt(PrefUtils.PREF_FILTER_MALE, 1) != 0;
        mFemale = states.getInt(PrefUtils.PREF_FILTER_FEMALE, 1) != 0;
        mDistance = states.getInt(PrefUtils.PREF_FILTER_RADIUS, POST_MAX_DISTANCE);
        // If distance is max, then set it 100
        mDistance = mDistance == POST_MAX_DISTANCE ? MAX_DISTANCE : mDistance;
        LogUtils.dt(TAG, "readValuesFromSavedState: mDistance=" + mDistance);
        mAgeMin = states.getInt(PrefUtils.PREF_FILTER_AGE_MIN, MIN_AGE);
        mAgeMax = states.getInt(PrefUtils.PREF_FILTER_AGE_MAX, 30);
        boolean showExtended = getIntent()
                .getBooleanExtra(EXTRA_SHOW_EXPANDED, false);
        if (showExtended) {
            mPurpose.clear();
            HelpUtils.parseCollectionString(states.getString(PrefUtils.PREF_FILTER_PURPOSE),
                    ",", mPurpose);
            mRelationship.clear();
            HelpUtils.parseCollectionString(states.getString(PrefUtils.PREF_FILTER_RELATIONSHIP),
                    ",", mRelationship);
            mLiving.clear();
            HelpUtils.parseCollectionString(states.getString(PrefUtils.PREF_FILTER_LIVING),
                    ",", mLiving);
            mKids.clear();
            HelpUtils.parseCollectionString(states.getString(PrefUtils.PREF_FILTER_KIDS),
                    ",", mKids);
            mSmoking.clear();
            HelpUtils.parseCollectionString(states.getString(PrefUtils.PREF_FILTER_SMOKING),
                    ",", mSmoking);
            mDrinking.clear();
            HelpUtils.parseCollectionString(states.getString(PrefUtils.PREF_FILTER_DRINKING),
                    ",", mDrinking);
            mEducation.clear();
            HelpUtils.parseCollectionString(states.getString(PrefUtils.PREF_FILTER_EDUCATION),
                    ",", mEducation);
            mSexuality.clear();
            HelpUtils.parseCollectionString(states.getString(PrefUtils.PREF_FILTER_SEXUALITY),
                    ",", mSexuality);
        }
    }

    /**
     * Copies widget state into the fields. Distance and age are read only when their sections
     * exist, so absent sections keep the values read from preferences. Age indices get 18 added,
     * so index 32 gives 50.
     */
    private void readValuesFromViews() {
        mMale = mCheckableMale.isChecked();
        mFemale = mCheckableFemale.isChecked();
        if (mSeekBarDistance != null) {
            mDistance = mSeekBarDistance.getProgress();
            LogUtils.dt(TAG, "readValuesFromViews: mDistance=" + mDistance);
        }
        if (mRangeBarAge != null) {
            mAgeMin = mRangeBarAge.getLeftIndex() + MIN_AGE;
            mAgeMax = mRangeBarAge.getRightIndex() + MIN_AGE;
        }
    }

    /**
     * Builds the set of values that differ from preferences, keyed by the names passed to
     * PrefUtils.saveValuesToPreferences, and records in oldValues the stored values they replace.
     * A null oldValues is replaced by a local one, so the caller then gets nothing back in it.
     */
    private ContentValues findChangedValues(ContentValues oldValues) {
        SharedPreferences pref = PrefUtils.getSharedPreferences(this);
        ContentValues newValues = new ContentValues();
        oldValues = (oldValues != null) ? oldValues : new ContentValues();
        // Genders are stored as 1/0, so a field that equals "stored value is 0" differs from
        // storage. With only two states, the old value recorded is the inverse of the new one.
        if (mMale == (pref.getInt(PrefUtils.PREF_FILTER_MALE, 1) == 0)) {
            newValues.put("wanna_male", mMale ? 1 : 0);
            oldValues.put("wanna_male", mMale ? 0 : 1);
        }
        if (mFemale == (pref.getInt(PrefUtils.PREF_FILTER_FEMALE, 1) == 0)) {
            newValues.put("wanna_female", mFemale ? 1 : 0);
            oldValues.put("wanna_female", mFemale ? 0 : 1);
        }
        // Distance is compared only when its bar exists. The bar value is raised to at least 2,
        // and 100 becomes 150, before it is compared with the stored radius (default 150).
        // Example: progress 100 gives 150, which equals a missing key, so nothing is written;
        // progress 0 gives 2.
        if (mSeekBarDistance != null) {
            final int oldRadius = pref.getInt(PrefUtils.PREF_FILTER_RADIUS, POST_MAX_DISTANCE);
            int distance = mDistance > MIN_DISTANCE ? mDistance : MIN_DISTANCE;
            distance = distance == MAX_DISTANCE ? POST_MAX_DISTANCE : distance;
            if (distance != oldRadius) {
                newValues.put("wanna_distance", distance);
                oldValues.put("wanna_distance", pref.getInt(PrefUtils.PREF_FILTER_RADIUS, 0));
            }
        }
        // An age equal to 50 becomes 100 before it is compared with the stored values, whose
        // defaults are 18 and 30. Example: a 25..50 range is compared as 25 and 100.
        if (mRangeBarAge != null) {
            int left = mAgeMin == MAX_AGE ? POST_MAX_AGE : mAgeMin;
            int right = mAgeMax == MAX_AGE ? POST_MAX_AGE : mAgeMax;
            if (left != pref.getInt(PrefUtils.PREF_FILTER_AGE_MIN, 18)) {
                newValues.put("wanna_age_min", left);
                oldValues.put("wanna_age_min", pref.getInt(PrefUtils.PREF_FILTER_AGE_MIN, 0));
            }
            if (right != pref.getInt(PrefUtils.PREF_FILTER_AGE_MAX, 30)) {
                newValues.put("wanna_age_max", right);
                oldValues.put("wanna_age_max", pref.getInt(PrefUtils.PREF_FILTER_AGE_MAX, 0));
            }
        }
        // Each list is compared with its stored comma string as a set: containsAll in both
        // directions ignores order and duplicates, so [a, b] and [b, a] count as equal. On a
        // difference the whole joined list is recorded, not the added or removed codes. target is
        // cleared and reused between parameters.
        if (getIntent().getBooleanExtra(FilterActivity.EXTRA_SHOW_EXPANDED, false)) {
            List<String> target = new ArrayList<>();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_EDUCATION, ""),
                    ",", target);
            if (!target.containsAll(mEducation) ||
                    !mEducation.containsAll(target)) {
                newValues.put("filter_education",
                        HelpUtils.buildCollectionString(mEducation, ","));
                oldValues.put("filter_education",
                        HelpUtils.buildCollectionString(target, ","));
            }
            target.clear();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_PURPOSE, ""),
                    ",", target);
            if (!target.containsAll(mPurpose) ||
                    !mPurpose.containsAll(target)) {
                newValues.put("filter_purpose",
                        HelpUtils.buildCollectionString(mPurpose, ","));
                oldValues.put("filter_purpose",
                        HelpUtils.buildCollectionString(target, ","));
            }
            target.clear();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_SEXUALITY, ""),
                    ",", target);
            if (!target.containsAll(mSexuality) ||
                    !mSexuality.containsAll(target)) {
                newValues.put("filter_sexuality",
                        HelpUtils.buildCollectionString(mSexuality, ","));
                oldValues.put("filter_sexuality",
                        HelpUtils.buildCollectionString(target, ","));
            }
            target.clear();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_DRINKING, ""),
                    ",", target);
            if (!target.containsAll(mDrinking) ||
                    !mDrinking.containsAll(target)) {
                newValues.put("filter_drinking",
                        HelpUtils.buildCollectionString(mDrinking, ","));
                oldValues.put("filter_drinking",
                        HelpUtils.buildCollectionString(target, ","));
            }
            target.clear();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_SMOKING, ""),
                    ",", target);
            if (!target.containsAll(mSmoking) ||
                    !mSmoking.containsAll(target)) {
                newValues.put("filter_smoking",
                        HelpUtils.buildCollectionString(mSmoking, ","));
                oldValues.put("filter_smoking",
                        HelpUtils.buildCollectionString(target, ","));
            }
            target.clear();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_KIDS, ""),
                    ",", target);
            if (!target.containsAll(mKids) ||
                    !mKids.containsAll(target)) {
                newValues.put("filter_kids",
                        HelpUtils.buildCollectionString(mKids, ","));
                oldValues.put("filter_kids",
                        HelpUtils.buildCollectionString(target, ","));
            }
            target.clear();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_LIVING, ""),
                    ",", target);
            if (!target.containsAll(mLiving) ||
                    !mLiving.containsAll(target)) {
                newValues.put("filter_living",
                        HelpUtils.buildCollectionString(mLiving, ","));
                oldValues.put("filter_living",
                        HelpUtils.buildCollectionString(target, ","));
            }
            target.clear();
            HelpUtils.parseCollectionString(pref.getString(PrefUtils.PREF_FILTER_RELATIONSHIP, ""),
                    ",", target);
            if (!target.containsAll(mRelationship) ||
                    !mRelationship.containsAll(target)) {
                newValues.put("filter_relationship",
                        HelpUtils.buildCollectionString(mRelationship, ","));
                oldValues.put("filter_relationship",
                        HelpUtils.buildCollectionString(target, ","));
            }
        }

        LogUtils.dt(TAG, "findChangedValues: old_values=" + oldValues);
        LogUtils.dt(TAG, "findChangedValues: new_values=" + newValues);

        return newValues;
    }

    /**
     * This order is the display order of the groups below the header, and each group receives the
     * activity's list by reference.
     */
    private List<Filter> createFilters() {
        List<Filter> filters = new ArrayList<>();
        filters.add(createFilter("purpose", R.string.profile_item_purpose, mPurpose));
        filters.add(createFilter("relationship", R.string.profile_item_relationship, mRelationship));
        filters.add(createFilter("sexuality", R.string.profile_item_sexuality, mSexuality));
        filters.add(createFilter("living", R.string.profile_item_living, mLiving));
        filters.add(createFilter("kids", R.string.profile_item_kids, mKids));
        filters.add(createFilter("smoking", R.string.profile_item_smoking, mSmoking));
        filters.add(createFilter("drinking", R.string.profile_item_drinking, mDrinking));
        filters.add(createFilter("education", R.string.profile_item_education, mEducation));
        return filters;
    }

    /**
     * Builds one group from the Parameter definition, skipping any value equal to "none" in any
     * letter case. The group and each of its values carry param.getName(), the key ExFilterAdapter
     * uses to find a value's group.
     */
    private Filter createFilter(String name, int resName, List<String> checkedNames) {
        List<Filter.Value> values = new ArrayList<>();
        Parameter param = Parameter.getInstance(name);
        for (String value : param.getValues()) {
            if ("none".equalsIgnoreCase(value)) {
                continue;
            }
            values.add(new Filter.Value(param.getName(), value, param.getStringResId(value)));
        }
        return new Filter(param.getName(), resName, values, checkedNames);
    }

    /**
     * An expandable parameter group. Its children are the selectable Values, mCheckedNames is the
     * shared selection list, and mNameResId is its title. Groups always start collapsed.
     */
    public static class Filter extends SimpleParent {

        public final String mParamName;
        private final List<Value> mValues;
        private final int mNameResId;
        private final List<String> mCheckedNames;

        Filter(String name, int nameResId, List<Value> values, List<String> checkedNames) {
            mParamName = name;
            mNameResId = nameResId;
            mValues = values;
            mCheckedNames = checkedNames;
        }

        @Override
        public List<Value> getChildList() {
            return mValues;
        }

        @Override
        public boolean isInitiallyExpanded() {
            return false;
        }

        /**
         * One selectable option: the owning parameter's name, the code kept in selection lists,
         * and a string resource for its label. A resource of 0 makes the row blank.
         */
        private static class Value {
            private final String mParamName;
            private final String mValue;
            private final int mNameResId;

            Value(String name, String value, int nameResId) {
                mParamName = name;
                mValue = value;
                mNameResId = nameResId;
            }
        }
    }

    /**
     * Parent type of the adapter, used bare for the header item and extended by Filter. It has no
     * children and never starts expanded, so the header row cannot expand.
     */
    private static class SimpleParent implements Parent<Filter.Value> {

        @Override
        public List<Filter.Value> getChildList() {
            return Collections.emptyList();
        }

        @Override
        public boolean isInitiallyExpanded() {
            return false;
        }
    }

    /**
     * Wraps the shared header view. Row clicks are removed and expansion toggling is disabled, and
     * the expand and collapse hooks do nothing.
     */
    private static class HeaderViewHolder extends ParentViewHolder {

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(null);
            itemView.setClickable(false);
        }

        @Override
        public boolean shouldItemViewClickToggleExpansion() {
            return false;
        }

        @Override
        protected void collapseView() {

        }

        @Override
        protected void expandView() {

        }
    }

    /**
     * Row for a parameter group: a title, a summary of the selected labels, and an arrow image.
     */
    private static class FilterViewHolder extends ParentViewHolder<Filter, Filter.Value> {

        private final TextView mNameView;
        private final TextView mSelectedView;
        private final ImageView mExpandView;
        private final OnFilterClickListener mListener;

        FilterViewHolder(View itemView, OnFilterClickListener listener) {
            super(itemView);
            mNameView = itemView.findViewById(R.id.text);
            mSelectedView = itemView.findViewById(R.id.text2);
            mExpandView = itemView.findViewById(R.id.image);
            mListener = listener;
        }

        /**
         * A null listener always allows the toggle; otherwise the activity's gate decides. A
         * refused click neither expands nor collapses the group.
         */
        @Override
        public void onClick(View view) {
            if (mListener == null || mListener.isClickable(this)) {
                super.onClick(view);
            }
        }

        /**
         * Sets the arrow's final angle without animation: 180 degrees when expanded, 0 when
         * collapsed.
         */
        @Override
        public void setExpanded(boolean expanded) {
            super.setExpanded(expanded);
            ViewCompat.setRotation(mExpandView, expanded ? 180f : 0f);
        }

        /**
         * On Honeycomb and later the arrow animates for 200 ms around its centre, keeping the last
         * frame. It turns from 180 to 0 on expand and from -180 to 0 on collapse.
         */
        @Override
        public void onExpansionToggled(boolean expanded) {
            super.onExpansionToggled(expanded);
            RotateAnimation rotateAnimation;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (expanded) { // rotate counterclockwise
                    rotateAnimation = new RotateAnimation(180,
                            0,
                            RotateAnimation.RELATIVE_TO_SELF,
                            0.5f,
                            RotateAnimation.RELATIVE_TO_SELF,
                            0.5f);
                } else { // rotate clockwise
                    rotateAnimation = new RotateAnimation(-180,
                            0,
                            RotateAnimation.RELATIVE_TO_SELF,
                            0.5f,
                            RotateAnimation.RELATIVE_TO_SELF,
                            0.5f);
                }

                rotateAnimation.setDuration(200);
                rotateAnimation.setFillAfter(true);
                mExpandView.startAnimation(rotateAnimation);
            }
        }
    }

    /**
     * Row for one value, with a label and a checkbox. Both the row and the checkbox use this
     * holder as their click listener.
     */
    private static class ValueViewHolder extends ChildViewHolder<Filter.Value>
            implements View.OnClickListener {

        private final TextView mNameView;
        private final CheckBox mCheckBox;
        private final OnValueClickListener mListener;

        ValueViewHolder(View itemView, OnValueClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(this);
            mNameView = itemView.findViewById(R.id.text);
            mCheckBox = itemView.findViewById(R.id.checkbox);
            mCheckBox.setOnClickListener(this);
            mListener = listener;
        }

        /**
         * A tap on the row toggles the checkbox here. A tap on the checkbox has already been
         * toggled by the widget, and toggling again would undo it. Either way the listener
         * receives the new checked state.
         */
        @Override
        public void onClick(View view) {
            if (view != mCheckBox) {
                mCheckBox.toggle();
            }
            if (mListener != null) {
                mListener.onValueClick(this, mCheckBox.isChecked());
            }
        }
    }

    /**
     * Adapter for the header plus the parameter groups. It also handles value clicks, editing each
     * group's shared selection list, and finds groups by parameter name in mFilterMap.
     */
    private static class ExFilterAdapter extends ExpandableRecyclerAdapter<SimpleParent, Filter.Value,
            ParentViewHolder, ValueViewHolder> implements OnValueClickListener {

        /**
         * Position 0 uses HEADER_VIEW_TYPE and every other parent uses PARENT_VIEW_TYPE.
         * isParentViewType must report both, or parent rows would be taken for child rows.
         */
        private static final int HEADER_VIEW_TYPE = 3;
        private static final int PARENT_VIEW_TYPE = 4;
        private final OnFilterClickListener mListener;
        private final View mHeader;
        private final Map<String, Filter> mFilterMap;

        ExFilterAdapter(@NonNull List<SimpleParent> items, @NonNull View header,
                        OnFilterClickListener listener) {
            super(items);
            mListener = listener;
            mHeader = header;
            mFilterMap = new HashMap<>();
            // Only Filter parents are indexed, since the bare header SimpleParent has no name. A
            // repeated parameter name would replace the earlier entry.
            for (SimpleParent parent: items) {
                if (parent instanceof Filter) {
                    Filter filter = (Filter) parent;
                    mFilterMap.put(filter.mParamName, filter);
                }
            }
        }

        @NonNull
        @Override
        public ParentViewHolder onCreateParentViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The header type wraps the one header view built in onCreate instead of inflating a
            // layout.
            if (viewType == HEADER_VIEW_TYPE) {
                return new HeaderViewHolder(mHeader);
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_filter_parameter, parent, false);
            return new FilterViewHolder(view, mListener);
        }

        @NonNull
        @Override
        public ValueViewHolder onCreateChildViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_filter_value, parent, false);
            return new ValueViewHolder(view, this);
        }

        /**
         * Header rows need no binding. For a group, the summary lists the labels of the selected
         * codes in selection order, joined with ", ", and skips codes without a labelled value. An
         * empty selection shows the empty-placeholder string. Example: selection [b, a] shows b's
         * label, a comma, then a's label.
         */
        @Override
        public void onBindParentViewHolder(@NonNull ParentViewHolder parentViewHolder,
                                           int parentPosition, @NonNull SimpleParent parent) {
            if (parentViewHolder instanceof FilterViewHolder) {
                FilterViewHolder holder = (FilterViewHolder) parentViewHolder;
                Context context = holder.itemView.getContext();
                Filter filter = (Filter) parent;
                holder.mNameView.setText(filter.mNameResId);
                if (filter.mCheckedNames.size() == 0) {
                    holder.mSelectedView.setText(R.string.filter_extended_item_empty);
                } else {
                    StringBuilder s = new StringBuilder();
                    for (int i = 0, size = filter.mCheckedNames.size(); i < size; i++) {
                        for (Filter.Value value: filter.mValues) {
                            if (value.mNameResId == 0) {
                                continue;
                            }
                            if (value.mValue.equals(filter.mCheckedNames.get(i))) {
                                s.append(context.getString(value.mNameResId));
                                if (i < size - 1) {
                                    s.append(", ");
                                }
                                break;
                            }
                        }
                    }
                    holder.mSelectedView.setText(s);
                }
            }
        }

        /**
         * A value with a label shows it, with the checkbox checked when the group's selection
         * contains its code. A value without a label is blanked and its checkbox hidden, so it
         * cannot be toggled.
         */
        @Override
        public void onBindChildViewHolder(@NonNull ValueViewHolder holder,
                                          int parentPosition, int childPosition,
                                          @NonNull Filter.Value value) {
            if (value.mNameResId != 0) {
                final Filter filter = mFilterMap.get(value.mParamName);
                holder.mNameView.setText(value.mNameResId);
                holder.mCheckBox.setChecked(filter.mCheckedNames.contains(value.mValue));
                holder.mCheckBox.setVisibility(View.VISIBLE);
            } else {
                holder.mNameView.setText(null);
                holder.mCheckBox.setVisibility(View.GONE);
            }
        }

        @Override
        protected void parentExpandedFromViewHolder(int flatParentPosition) {
            super.parentExpandedFromViewHolder(flatParentPosition);
        }

        /**
         * Edits the group's shared selection, which is the activity's field list, then refreshes
         * the group row so its summary updates. A value coded "none" clears the whole selection
         * and uses notifyParentChanged. Otherwise the code is appended when checked and its first
         * occurrence removed when unchecked. If the parent position is NO_POSITION, no refresh is
         * made.
         */
        @Override
        public void onValueClick(ValueViewHolder holder, boolean isChecked) {
            Filter.Value value = holder.getChild();
            Filter filter = mFilterMap.get(value.mParamName);
            int parentAdapterPosition = holder.getParentAdapterPosition();
            if (value.mValue.equals("none")) { // reset all
                filter.mCheckedNames.clear();
                if (parentAdapterPosition != RecyclerView.NO_POSITION) {
                    notifyParentChanged(parentAdapterPosition);
                }
            } else {
                if (isChecked) {
                    filter.mCheckedNames.add(value.mValue);
                } else {
                    filter.mCheckedNames.remove(value.mValue);
                }
                if (parentAdapterPosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(parentAdapterPosition);
                }
            }
        }

        /**
         * Position 0 is always the header, because onCreate puts the bare SimpleParent first.
         */
        @Override
        public int getParentViewType(int parentPosition) {
            if (parentPosition == 0) {
                return HEADER_VIEW_TYPE;
            }
            return PARENT_VIEW_TYPE;
        }

        @Override
        public boolean isParentViewType(int viewType) {
            return viewType == PARENT_VIEW_TYPE || viewType == HEADER_VIEW_TYPE;
        }
    }

    /**
     * Implemented by ExFilterAdapter. ValueViewHolder reports each value toggle through it, with
     * the new checked state.
     */
    private interface OnValueClickListener {
        void onValueClick(ValueViewHolder holder, boolean isChecked);
    }

    /**
     * FilterViewHolder asks this before toggling expansion, and a false return blocks the toggle.
     */
    private interface OnFilterClickListener {
        boolean isClickable(FilterViewHolder holder);
    }
}
