/*
 * Gives every app screen a shared lifecycle. onCreate starts the billing helper and push.
 * onPostCreate wires the drawer, swipe refresh and insets listener once the subclass layout
 * exists. onStart registers the broadcast receivers that onStop removes. onPostResume takes at
 * most one automatic step per resume: a forced re-login first, then a screen to start, then a
 * dialog. Subclasses adjust behaviour through overridable hooks such as getSelfNavDrawerItem,
 * getBroadcastActions, requestDataRefresh and the billing callbacks, most of which do nothing
 * here. Session state lives in PrefUtils shared preferences; a 401, a logout or an account
 * deletion rewrites it and restarts the task at EnterActivityNew.
 */
package com.calmedor.android.app.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.UpDownSwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.screen.photosupload.PhotosUploadActivity;
import com.calmedor.android.app.screen.questionnaire.QuestionnaireActivity;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.service.RegistrationIntentService;
import com.calmedor.android.app.ui.dialog.BadPhotoDialogFragment;
import com.calmedor.android.app.ui.dialog.ConfirmDialogFragment;
import com.calmedor.android.app.ui.dialog.FirstCalmeDorDialogFragment;
import com.calmedor.android.app.ui.dialog.GeolocationDialogFragment;
import com.calmedor.android.app.ui.dialog.MatchDialogFragment;
import com.calmedor.android.app.ui.dialog.OneButtonDialogFragment;
import com.calmedor.android.app.ui.dialog.SaleDialogFragment;
import com.calmedor.android.app.ui.dialog.SimpleDFragment;
import com.calmedor.android.app.ui.widget.MultiSwipeRefreshLayout;
import com.calmedor.android.app.ui.widget.OverlayFrameLayout;
import com.calmedor.android.app.util.AppRateUtil;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.IABUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.PushHelper;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * Base of the app screens: toolbar, navigation drawer, swipe refresh, window insets, broadcasts,
 * billing helper, server session (401, log out), location saving and the automatic dialogs and
 * screens shown after resume.
 */
public abstract class BaseActivity extends TutorialActivity implements
        DrawerMenuFragment.DrawerMenuCallbacks, ConfirmDialogFragment.ConfirmDialogListener,
        SimpleDFragment.Callbacks, OneButtonDialogFragment.Callbacks,
        MatchDialogFragment.MatchDialogListener, MultiSwipeRefreshLayout.CanChildScrollCallback,
        FirstCalmeDorDialogFragment.FirstCalmeDorDialogListener, PushHelper.PushHelperCallback {

    private static final String TAG = LogUtils.makeLogTag("BaseActivity");

    public static final String EXTRA_USER = "extra_user";
    public static final String EXTRA_CHAT = "extra_chat";
    public static final String EXTRA_TEXT_TYPE = "extra_text_type";
    public static final String EXTRA_TEXT_VALUE = "extra_text_value";
    /**
     * Set by openNavDrawerItem. Only screens started with it keep the drawer, may start the
     * automatic screens, and finish themselves when another drawer item opens.
     */
    public static final String EXTRA_IS_NAVDRAWER_ITEM = "extra_is_navdrawer_item";
    /**
     * onCreate copies this flag into preferences, where startActivityIfNeeded consumes it once.
     */
    public static final String EXTRA_IS_QUESTIONNAIRE_NEEDED = "extra_is_questionnaire_needed";
    /**
     * Passed unchanged to QuestionnaireActivity when the questionnaire is started.
     */
    public static final String EXTRA_IS_MAIN_INFO_NEEDED = "extra_is_main_info_needed";

    /** Text types of EditProfileItemActivity, the same codes as EditProfileFragment.onInputText. */
    public static final int TYPE_ABOUT = 0;
    public static final int TYPE_JOB = 1;
    public static final int TYPE_COMPANY = 2;
    public static final int TYPE_INTERESTS = 3;
    public static final int TYPE_CITY = 4;

    /**
     * The default of getSelfNavDrawerItem. A screen returning it gets its drawer locked closed,
     * even if it was started from the drawer.
     */
    protected static final int NAVDRAWER_ITEM_INVALID = -2;

    /**
     * Request code for the storage permission, used by both request paths below.
     */
    private static final int PERMISSIONS_REQUEST_STORAGE = 2;
    /**
     * Gives the drawer time to close before the next screen starts.
     */
    private static final long NAVDRAWER_LAUNCH_DELAY = 250;
    /**
     * 86,400,000 ms. DAY_MILLIS / 24 is the one-hour gap used for the profile ad.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Location.distanceTo returns metres, so moves under 500 m are not sent.
     */
    private static final float MIN_LOCATION_DISTANCE = 500;

    /**
     * Static, so it is shared by all screens. It is set by the first 401 handled and cleared by
     * each new onCreate, so only one login screen is launched per burst of 401s.
     */
    private static boolean sIsReLoginStarted;

    /**
     * Volley tag for requests from this instance, based on its identity hash.
     */
    protected final int mRequestTag = hashCode();

    OpenIabHelper mHelper;
    /**
     * At most one verification runs: startVerifyTask throws while this is non-null, and onDestroy
     * cancels and clears it.
     */
    IABUtils.VerifyPurchaseTask mVerifyTask;
    /**
     * Billing listeners are created once per activity and given this instance.
     */
    final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new InventoryQueryFinishedListener(this);
    final IABUtils.OnVerifyMultiFinishedListener mVerifyMultiFinishedListener = new VerifyMultiFinishedListener(this);
    final IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new ConsumeMultiFinishedListener(this);

    /**
     * Left null both when the layout has no drawer and when setupNavDrawer rejects this screen, so
     * every drawer method treats both cases as "no drawer".
     */
    DrawerLayout mDrawerLayout;
    DrawerMenuFragment mDrawerMenuFragment;
    private Toolbar mActionBarToolbar;
    private UpDownSwipeRefreshLayout mSwipeRefreshLayout;

    int mInsetTop;
    int mInsetBottom;

    /**
     * Non-null while a location save is queued. updateUserLocation and updateLastSentLocation skip
     * their work while it is set, and onDestroy cancels it.
     */
    Request<?> mInFlightLocationSaveRequest;
    /**
     * A copy of the last location handed to the server, used for the 500 m distance check.
     */
    Location mLastSentLocation;

    /**
     * True between onResumeFragments and onPause, so fragment transactions can be checked against
     * it.
     */
    private boolean mIsFragmentsResumed;
    /**
     * Cleared on each onPostResume and set once an automatic dialog is shown, which limits them to
     * one per resume.
     */
    private boolean mIsOneDialogShown;

    private final UpdateBroadcastReceiver mUpdateReceiver = new UpdateBroadcastReceiver(this);
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveBroadcast(context, intent);
        }
    };
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveLocalBroadcast(context, intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new screen clears the static re-login guard, so a later 401 can open the login
        // screen again.
        sIsReLoginStarted = false;

        // Only on first creation, so a recreated screen does not set the flag again after
        // startActivityIfNeeded consumed it.
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_IS_QUESTIONNAIRE_NEEDED, false)) {
            PrefUtils.getSharedPreferences(this).edit()
                    .putBoolean(WMApp.PREF_IS_QUESTIONNAIRE_NEEDED, true).apply();
        }

        // Billing: pending purchases are looked up and verified on every screen.
        mHelper = new OpenIabHelper(this, new OpenIabHelper.Options.Builder()
                .addStoreKeys(FlavorHelper.getStoreKeys()).build());
        // Setup failures are caught so the screen still opens without billing.
        try {
            mHelper.startSetup(new IabSetupFinishedListener(this));
        } catch (Exception e) {
            LogUtils.et(TAG, "Billing setup failed.", e);
        }

        // Guests get no push registration.
        if (!PrefUtils.isAsGuest(this)) {
            PushHelper.getInstance(this).onStart(this, this);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The toolbar is found and installed as the action bar as soon as a layout is set, so
        // subclasses can use the action bar in their own onCreate.
        getActionBarToolbar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Done in onPostCreate because subclasses set their layout in onCreate; before that the
        // drawer and refresh views do not exist.
        setupNavDrawer();
        trySetupSwipeRefresh();

        // The insets listener goes on the drawer when there is one, otherwise on main_content. The
        // API check is needed because setOnApplyWindowInsetsListener does not exist on older
        // releases.
        View root = mDrawerLayout != null ? mDrawerLayout : findViewById(R.id.main_content);
        if (root != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setOnApplyWindowInsetsListener(new WindowInsetsListener(this));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The three base actions are always registered; subclasses add theirs through
        // getBroadcastActions, and onReceiveBroadcast sorts them out.
        IntentFilter filter = new IntentFilter();
        filter.addAction(OperationIntentService.ACTION_USER_UPDATE);
        filter.addAction(OperationIntentService.ACTION_APP_VERSION_NEED_UPDATE);
        filter.addAction(OperationIntentService.ACTION_RESEND_EMAIL);
        for (String action : getBroadcastActions()) {
            filter.addAction(action);
        }
        registerReceiver(mBroadcastReceiver, filter);

        IntentFilter localFilter = new IntentFilter();
        for (String action : getLocalBroadcastActions()) {
            localFilter.addAction(action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, localFilter);

        // Both checks run on every start but throttle themselves through stored times.
        checkAppVersionIfNeeded(this);
        checkAdsIdIfNeeded(this);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        mIsFragmentsResumed = true;
        // The menu fragment may not have its view yet, for example on the first resume after
        // setupNavDrawer.
        if (mDrawerMenuFragment != null && mDrawerMenuFragment.getView() != null) {
            mDrawerMenuFragment.setItemChecked(getSelfNavDrawerItem());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The order is re-login, then an automatic screen, then a dialog; each return stops the
        // later steps for this resume.
        mIsOneDialogShown = false;
        if (PrefUtils.getSharedPreferences(this).getBoolean(WMApp.PREF_IS_USER_NEED_RE_LOGIN, false)) {
            // A null error skips the 401 test and forces the logout path; that method also removes
            // the flag, so this does not repeat.
            handle401ErrorResponse(null);
            return;
        }
        // Only drawer screens start automatic screens; a started screen prevents any dialog on
        // this resume.
        if (canStartActivity() && startActivityIfNeeded()) {
            return;
        }
        if (canShowDialog()) {
            showDialogIfNeeded();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WMApp.getApp().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        mIsFragmentsResumed = false;
        WMApp.getApp().clearCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which is ignored here.
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Billing work and the pending location request are cancelled before the activity is
        // destroyed; a dispose failure is ignored.
        if (mVerifyTask != null) {
            mVerifyTask.cancel(true);
            mVerifyTask = null;
        }
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (Exception ignored) {
            }
            mHelper = null;
        }
        if (mInFlightLocationSaveRequest != null) {
            mInFlightLocationSaveRequest.cancel();
            mInFlightLocationSaveRequest = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only then leaves the screen.
        if (isNavDrawerOpen()) {
            closeNavDrawer();
        } else {
            super.onBackPressed();
        }
    }

    // ---------------------------------------------------------------- toolbar and drawer

    protected Toolbar getActionBarToolbar() {
        // The lookup is cached once the toolbar is found; with no toolbar in the layout it returns
        // null and tries again on the next call.
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    /**
     * Shows the Up arrow, which acts as Back.
     */
    protected void setupBackNavigation() {
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            TypedValue value = new TypedValue();
            // If the theme does not resolve homeAsUpIndicator, the toolbar keeps its current icon.
            if (getTheme().resolveAttribute(R.attr.homeAsUpIndicator, value, true)) {
                toolbar.setNavigationIcon(value.resourceId);
            }
            toolbar.setNavigationOnClickListener(new BackPressClickListener(this));
        }
    }

    public boolean isNavDrawerItem() {
        return getIntent() != null && getIntent().getBooleanExtra(EXTRA_IS_NAVDRAWER_ITEM, false);
    }

    protected boolean hasNavDrawer() {
        return mDrawerLayout != null;
    }

    /**
     * The drawer position of this screen, NAVDRAWER_ITEM_INVALID for screens outside the drawer.
     */
    protected int getSelfNavDrawerItem() {
        return NAVDRAWER_ITEM_INVALID;
    }

    private void setupNavDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout == null) {
            return;
        }
        // Both the intent flag and a real drawer position are required. Otherwise the drawer is
        // locked closed and mDrawerLayout is cleared.
        if (!isNavDrawerItem() || getSelfNavDrawerItem() == NAVDRAWER_ITEM_INVALID) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerLayout = null;
            return;
        }
        mDrawerLayout.addDrawerListener(new NavDrawerListener(this));

        FragmentManager fm = getSupportFragmentManager();
        // A menu fragment restored after recreation is reused, so no second copy is added.
        // executePendingTransactions makes a new one attach at once.
        Fragment fragment = fm.findFragmentById(R.id.base_activity_fragment_container_id);
        if (fragment instanceof DrawerMenuFragment) {
            mDrawerMenuFragment = (DrawerMenuFragment) fragment;
        } else {
            mDrawerMenuFragment = new DrawerMenuFragment();
            fm.beginTransaction().replace(R.id.base_activity_fragment_container_id, mDrawerMenuFragment).commit();
            fm.executePendingTransactions();
        }

        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            // In drawer screens the navigation button opens the drawer instead of acting as Up.
            toolbar.setNavigationIcon(R.drawable.ic_nav_drawer);
            toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
        }
    }

    protected void onNavigationClick() {
        if (mDrawerLayout != null) {
            if (isNavDrawerOpen()) {
                closeNavDrawer();
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        } else if (!isFinishing()) {
            onBackPressed();
        }
    }

    protected boolean isNavDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    protected void closeNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    protected void onNavDrawerSlide(float offset) {
    }

    protected void onNavDrawerStateChanged(boolean isOpen, boolean isAnimating) {
        if (isOpen) {
            // Opening the drawer always brings a hidden toolbar back.
            showToolbar(true);
        }
    }

    @Override
    public boolean isDrawerMenuOpened() {
        return isNavDrawerOpen();
    }

    @Override
    public void onDrawerMenuItemSelected(int position) {
        // Choosing the current screen only closes the drawer.
        if (position == getSelfNavDrawerItem()) {
            closeNavDrawer();
            return;
        }
        if (mDrawerMenuFragment != null) {
            mDrawerMenuFragment.setItemChecked(position);
        }
        // The new screen starts once the drawer has had time to close.
        if (mHandler != null) {
            // The inherited handler delays the launch by 250 ms; without a handler the screen
            // opens at once, while the drawer is still closing.
            mHandler.postDelayed(new OpenNavDrawerItemRunnable(this, position), NAVDRAWER_LAUNCH_DELAY);
        } else {
            openNavDrawerItem(position);
        }
        closeNavDrawer();
    }

    void openNavDrawerItem(int position) {
        // The delayed runnable may fire after the screen began finishing.
        if (isFinishing()) {
            return;
        }
        Class<?> target;
        switch (position) {
            // Each known position maps to a screen class. Login leaves through startEnterActivity;
            // an unknown position does nothing.
            case DrawerMenuFragment.DrawerMenuCallbacks.POSITION_PROFILE:
                target = ProfileActivity.class;
                break;
            case DrawerMenuFragment.DrawerMenuCallbacks.POSITION_BROWSE:
                target = BrowseActivity.class;
                break;
            case DrawerMenuFragment.DrawerMenuCallbacks.POSITION_NEARBY:
                target = NearbyActivity.class;
                break;
            case DrawerMenuFragment.DrawerMenuCallbacks.POSITION_MESSAGES:
                target = MessagesActivity.class;
                break;
            case DrawerMenuFragment.DrawerMenuCallbacks.POSITION_REQUESTS:
                target = RequestsActivity.class;
                break;
            case DrawerMenuFragment.DrawerMenuCallbacks.POSITION_VISITORS:
                target = VisitorsActivity.class;
                break;
            case DrawerMenuFragment.DrawerMenuCallbacks.POSITION_NOTIFICATIONS:
                target = NotificationsActivity.class;
                break;
            case DrawerMenuFragment.DrawerMenuCallbacks.POSITION_RATINGS:
                target = RatingsActivity.class;
                break;
            case DrawerMenuFragment.DrawerMenuCallbacks.POSITION_SETTINGS:
                target = SettingsActivity.class;
                break;
            case DrawerMenuFragment.DrawerMenuCallbacks.POSITION_LOGIN:
                startEnterActivity();
                return;
            default:
                return;
        }
        Intent intent = new Intent(this, target);
        intent.putExtra(EXTRA_IS_NAVDRAWER_ITEM, true);
        if (position == DrawerMenuFragment.DrawerMenuCallbacks.POSITION_PROFILE) {
            intent.putExtra(EXTRA_USER, PrefUtils.getUser(this, null));
        }
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // A drawer screen replaces itself, so the back stack holds one drawer screen at a time.
        if (isNavDrawerItem()) {
            finish();
        }
    }

    // ---------------------------------------------------------------- scrolling

    protected int getItemsThreshold() {
        return 1;
    }

    protected void onMainContentScrolled(int currentY, int deltaY) {
        // The two extreme deltas act as signals: Integer.MIN_VALUE or being at the top shows the
        // toolbar, Integer.MAX_VALUE hides it, and other deltas change nothing.
        if (deltaY == Integer.MIN_VALUE || currentY == 0) {
            showToolbar(true);
        } else if (deltaY == Integer.MAX_VALUE) {
            showToolbar(false);
        }
    }

    protected void onMainContentScrolled(int scrollOffset, View parallaxView, OverlayFrameLayout overlayView) {
        if (parallaxView != null) {
            // Half-speed parallax: a scroll of 100 px moves the view 50 px.
            parallaxView.setTranslationY(scrollOffset / 2f);
        }
        if (overlayView != null) {
            overlayView.setShadowVisible(scrollOffset > 0, true);
        }
    }

    protected void onScrollDirectionChanged(int scrollDirection) {
        // A direction of zero or less shows the toolbar; a positive one hides it.
        showToolbar(scrollDirection <= 0);
    }

    private void showToolbar(boolean show) {
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            // Moving it up by its own bottom takes the whole toolbar off screen, including top
            // padding added for insets.
            toolbar.animate().translationY(show ? 0 : -toolbar.getBottom()).setDuration(200);
        }
    }

    // ---------------------------------------------------------------- swipe refresh

    private void trySetupSwipeRefresh() {
        View view = findViewById(R.id.swipe_refresh_layout);
        // The instanceof test also covers layouts without this view, where findViewById returns
        // null.
        if (!(view instanceof UpDownSwipeRefreshLayout)) {
            return;
        }
        mSwipeRefreshLayout = (UpDownSwipeRefreshLayout) view;
        mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2,
                R.color.refresh_progress_3, R.color.refresh_progress_4);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshListener(this));
        // Both scroll callbacks return false here; subclasses override them to report their
        // scrollable children.
        if (mSwipeRefreshLayout instanceof MultiSwipeRefreshLayout) {
            ((MultiSwipeRefreshLayout) mSwipeRefreshLayout).setCanChildScrollCallback(this);
        }
    }

    protected void requestDataRefresh() {
    }

    protected void onRefreshingStateChanged(boolean refreshing) {
        // Subclasses call this to show or hide the spinner; without a refresh layout it does
        // nothing.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        return false;
    }

    @Override
    public boolean canSwipeRefreshChildScrollDown() {
        return false;
    }

    // ---------------------------------------------------------------- insets

    /**
     * Called by the root view's insets listener with the top and bottom system insets.
     */
    protected void applySystemWindowsInset(int top, int bottom) {
        // The tutorial overlay is adjusted first, then the screen's own views through the
        // overridable applyWindowsInset.
        applyWindowsInsetOnTutorial(top, bottom);
        applyWindowsInset(top, bottom);
    }

    protected void applyWindowsInset(int top, int bottom) {
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            // The toolbar takes the status-bar inset as top padding and keeps its own bottom
            // padding.
            applyWindowsInsetToView(toolbar, top, toolbar.getPaddingBottom());
        }
    }

    /**
     * Sets the top and bottom padding of the view, keeping its side padding.
     */
    protected final void applyWindowsInsetToView(View view, int top, int bottom) {
        if (view != null) {
            view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), bottom);
        }
    }

    // ---------------------------------------------------------------- fragments, broadcasts

    public boolean isFragmentsResumed() {
        return mIsFragmentsResumed;
    }

    /**
     * Turns the intent's extras and data into fragment arguments.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        // Never returns null. The data URI is stored under "_uri" first, so an extra with that key
        // would replace it.
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }
        Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            arguments.putAll(extras);
        }
        return arguments;
    }

    protected Collection<String> getBroadcastActions() {
        return Collections.emptyList();
    }

    protected void onReceiveBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the three base actions go to mUpdateReceiver; subclasses that override this must
        // call super to keep that handling.
        if (OperationIntentService.ACTION_USER_UPDATE.equals(action)
                || OperationIntentService.ACTION_APP_VERSION_NEED_UPDATE.equals(action)
                || OperationIntentService.ACTION_RESEND_EMAIL.equals(action)) {
            mUpdateReceiver.onReceive(context, intent);
        }
    }

    protected Collection<String> getLocalBroadcastActions() {
        // A mutable list, so subclasses can add their actions to what super returns.
        Collection<String> actions = new ArrayList<>();
        actions.add(WMApp.ACTION_CONFIG_UPDATED);
        return actions;
    }

    protected void onReceiveLocalBroadcast(Context context, Intent intent) {
        // Local broadcasts, such as the config update, reach the drawer menu only on drawer
        // screens.
        if (mDrawerMenuFragment != null) {
            mDrawerMenuFragment.onReceiveLocalBroadcast(context, intent);
        }
    }

    // ---------------------------------------------------------------- automatic dialogs and screens

    /**
     * Whether this screen may show the automatic dialogs; at most one is shown per resume.
     */
    protected boolean canShowDialog() {
        // Guests never see the automatic dialogs.
        return !mIsOneDialogShown && !isFinishing() && !PrefUtils.isAsGuest(this);
    }

    protected boolean canStartActivity() {
        return isNavDrawerItem() && !isFinishing();
    }

    protected void setOneDialogShown(boolean isShown) {
        mIsOneDialogShown = isShown;
    }

    private boolean startActivityIfNeeded() {
        SharedPreferences prefs = PrefUtils.getSharedPreferences(this);
        // The flag is removed before the questionnaire starts, so it opens once.
        if (prefs.getBoolean(WMApp.PREF_IS_QUESTIONNAIRE_NEEDED, false)) {
            prefs.edit().remove(WMApp.PREF_IS_QUESTIONNAIRE_NEEDED).apply();
            Intent intent = new Intent(this, QuestionnaireActivity.class);
            intent.putExtra(EXTRA_IS_MAIN_INFO_NEEDED, getIntent().getBooleanExtra(EXTRA_IS_MAIN_INFO_NEEDED, false));
            startActivity(intent);
            return true;
        }
        if (PrefUtils.isAsGuest(this)) {
            return false;
        }
        // ConfirmInfoActivity starts on every resume of a drawer screen while this flag is set.
        if (prefs.getBoolean(WMApp.PREF_USER_CONFIRM_PROFILE, false)) {
            startActivity(new Intent(this, ConfirmInfoActivity.class));
            return true;
        }
        String avatar = prefs.getString(WMApp.PREF_USER_AVATAR, null);
        long last = prefs.getLong(PrefUtils.PREF_TIME_LAST_SHOW_ADD_PHOTO_SUGGEST, 0);
        long now = SystemClock.elapsedRealtime();
        // The suggestion shows when the avatar URL contains "/userpict_" and the last time is
        // unset, later than now (elapsedRealtime restarts at boot) or over a day ago. For example,
        // last = 1,000 and now = 90,000,000 gives a gap of 89,999,000 > 86,400,000.
        if (avatar != null && avatar.contains("/userpict_") && (last == 0 || last > now || now - last > DAY_MILLIS)) {
            startActivity(new Intent(this, PhotosUploadActivity.class));
            return true;
        }
        return false;
    }

    private void showDialogIfNeeded() {
        FragmentManager fm = getSupportFragmentManager();
        SharedPreferences prefs = PrefUtils.getSharedPreferences(this);
        DialogFragment dialog = null;
        String tag = null;
        // Only the first matching dialog is chosen: bad photo, then sale, then the rate prompt.
        if (prefs.getBoolean(WMApp.PREF_USER_BAD_PHOTO, false)
                && !prefs.getBoolean(PrefUtils.PREF_USER_SEEN_BAD_PHOTO_DIALOG, false)) {
            dialog = new BadPhotoDialogFragment();
            tag = "bad_photo_dialog";
        } else if (Config.sSale != null && SystemClock.elapsedRealtime() < Config.sSale.endTime
                && prefs.getLong(PrefUtils.PREF_TIME_SHOW_SALE_DIALOG, 0) < Config.sSale.endTime) {
            dialog = new SaleDialogFragment();
            tag = "sale_dialog";
        } else if (prefs.getBoolean(WMApp.PREF_USER_SHOW_RATE_POPUP, false)) {
            // The rate flag is cleared before showing, so the prompt is offered once even if
            // show() then fails.
            prefs.edit().putBoolean(WMApp.PREF_USER_SHOW_RATE_POPUP, false).apply();
            dialog = new com.calmedor.android.app.ui.dialog.RateAppDialogFragment();
            tag = "rateAppDialog";
        }
        if (dialog != null) {
            // The tag check avoids a second copy when a restored dialog already exists. show()
            // after the state was saved throws IllegalStateException; that is ignored and the
            // shown flag stays false.
            if (fm.findFragmentByTag(tag) == null) {
                try {
                    dialog.show(fm, tag);
                    mIsOneDialogShown = true;
                } catch (IllegalStateException ignored) {
                }
            }
        } else {
            // With no dialog chosen, AppRateUtil applies its own rules.
            AppRateUtil.showRateDialogIfNeeded(this);
        }
    }

    void showGeolocationDialogIfNeeded() {
        if (!isGeolocationEnabled() && canShowDialog()) {
            // Counts as this resume's one dialog, so no other automatic dialog follows it.
            showExplainLocationDialog(isLocationRequested());
            mIsOneDialogShown = true;
        }
    }

    protected void showNativeAdIfNeeded() {
        SharedPreferences prefs = PrefUtils.getPersistentPreferences(this);
        long last = prefs.getLong(PrefUtils.PREF_TIME_LAST_SHOW_PROFILE_ADS, 0);
        long now = SystemClock.elapsedRealtime();
        // Skips when the last ad was under an hour ago. A stored time later than now, as after a
        // reboot, does not block.
        if (last != 0 && last <= now && now - last < DAY_MILLIS / 24) {
            return;
        }
        if (FlavorHelper.isAdAvailable(this, 4)) {
            Intent intent = FlavorHelper.getShowAdIntent(this, 4);
            if (intent != null) {
                // The time is stored only when an ad intent exists, so a missing ad does not start
                // the hour.
                prefs.edit().putLong(PrefUtils.PREF_TIME_LAST_SHOW_PROFILE_ADS, now).apply();
                startActivity(intent);
            }
        }
    }

    // ---------------------------------------------------------------- location

    @Override
    protected DialogFragment createExplainLocationDialog(boolean isLocationRequestedPersisted) {
        return GeolocationDialogFragment.getInstance(isLocationRequestedPersisted);
    }

    @Override
    protected void onCurrentLocationChanged(Location currentLocation) {
    }

    @Override
    protected void onFirstLocationObtained(Location location, long locationObtainedTime) {
    }

    /**
     * Sends the location to the server unless it is close to the last one sent.
     */
    public void updateUserLocation(Location location) {
        // Skipped when there is no location, a save is still queued, or the user is a guest.
        if (location == null || mInFlightLocationSaveRequest != null || PrefUtils.isAsGuest(this)) {
            return;
        }
        // For example, a location 300 m from the last one sent is dropped; one 600 m away is sent.
        if (mLastSentLocation != null && mLastSentLocation.distanceTo(location) < MIN_LOCATION_DISTANCE) {
            return;
        }
        SimpleGsonRequest<BaseResponse<JsonElement>> request = new SimpleGsonRequest<>(
                new TypeToken<BaseResponse<JsonElement>>() {}.getType(), Request.Method.POST,
                "https://api.service.example/v6/user/location", new LocationSaveResponseListener(this));
        request.addParam("lat", location.getLatitude());
        request.addParam("lng", location.getLongitude());
        request.setShouldCache(false);
        request.setTag(mRequestTag);
        WMApi.addDefaultParams(this, request);
        // The last location is recorded when the request is queued, not when the server answers.
        mLastSentLocation = new Location(location);
        // RequestQueue.add returns the same request, which is kept so it can be cancelled in
        // onDestroy.
        mInFlightLocationSaveRequest = WMApi.getInstance().getRequestQueue().add(request);
    }

    /**
     * Records a location the server already got with another request.
     */
    public void updateLastSentLocation(Location location) {
        // Ignored while a save is queued, so it does not overwrite the location of that request.
        if (location != null && mInFlightLocationSaveRequest == null) {
            mLastSentLocation = new Location(location);
        }
    }

    // ---------------------------------------------------------------- permissions

    /**
     * Asks for the storage permission. Returns true when a request was started; the answer comes
     * to onRequestPermissionsResult with request code 2.
     */
    protected boolean requestExternalStoragePermission(boolean explain) {
        // Returns false with no request when the permission is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // When an explanation is asked for and useful, a dialog is shown instead; its button leads
        // to onButtonClicked, which sends the request. If the dialog cannot be shown, the code
        // falls through to a direct request.
        if (explain && ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                OneButtonDialogFragment.getInstance(OneButtonDialogFragment.Type.EXTERNAL_STORAGE,
                        getString(R.string.permission_storage_explain), getString(R.string.button_ok))
                        .show(getSupportFragmentManager(), "storage_permission_dialog");
                return true;
            } catch (IllegalStateException ignored) {
            }
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSIONS_REQUEST_STORAGE);
        return true;
    }

    @Override
    public void onButtonClicked(int type) {
        if (type == OneButtonDialogFragment.Type.EXTERNAL_STORAGE) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_STORAGE);
        }
    }

    @Override
    public void onDialogCancel(int type) {
    }

    // ---------------------------------------------------------------- dialog callbacks

    @Override
    public void onConfirm(int requestCode) {
        if (requestCode == ConfirmDialogFragment.CONFIRM_EMAIL) {
            resendEmail();
        } else if (requestCode == ConfirmDialogFragment.CONFIRM_AUTHORIZATION) {
            startEnterActivity();
        }
    }

    @Override
    public void onCancel(int requestCode) {
    }

    @Override
    public void onPositiveClicked(int id) {
    }

    @Override
    public void onNegativeClicked(int id) {
        // For dialog id 0, the negative button opens a mail app and the neutral button resends the
        // confirmation email.
        if (id == 0) {
            HelpUtils.openMailApp(this);
        }
    }

    @Override
    public void onNeutralClicked(int id) {
        if (id == 0) {
            resendEmail();
        }
    }

    private void resendEmail() {
        // Without a connection only a toast is shown and no time is stored.
        if (!HelpUtils.isOnline(this)) {
            Toast.makeText(this, R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
            return;
        }
        // The reminder time is stored before the service starts, on the elapsedRealtime clock.
        PrefUtils.getSharedPreferences(this).edit()
                .putLong(WMApp.PREF_LAST_SHOW_REMIND_CONFIRM_EMAIL, SystemClock.elapsedRealtime()).apply();
        Intent intent = new Intent(getApplicationContext(), OperationIntentService.class);
        intent.putExtra(OperationIntentService.EXTRA_OPERATION, OperationIntentService.Operation.RESEND_EMAIL);
        startService(intent);
    }

    /**
     * Opens the chat in the messenger.
     */
    @Override
    public void onChat(Chat chat) {
        if (chat == null || isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, MessagesActivity.class);
        intent.putExtra(EXTRA_CHAT, chat);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    // ---------------------------------------------------------------- push

    /**
     * Turns on the push notifications, asked for after the first interest sent.
     */
    @Override
    public void onAllowPush() {
        ContentValues values = new ContentValues();
        // Both push flags are saved locally first, then sent to the server without feedback to the
        // user.
        values.put("is_push", 1);
        values.put("is_push_calmedor", 1);
        PrefUtils.saveValuesToPreferences(this, values);
        Intent intent = new Intent(getApplicationContext(), OperationIntentService.class);
        intent.putExtra(OperationIntentService.EXTRA_OPERATION, OperationIntentService.Operation.USER_UPDATE_QUIETLY);
        intent.putExtra(OperationIntentService.EXTRA_VALUES, values);
        startService(intent);
    }

    @Override
    public void onCancelPush() {
    }

    @Override
    public void onPushRegister(String service) {
        String stored = PrefUtils.getSharedPreferences(this).getString(PrefUtils.PREF_USER_TOKEN_PUSH, "");
        String current = PushHelper.getInstance(this).getRegistrationId(this);
        // Registration runs again when the push id is empty or differs from the token stored after
        // the last registration.
        if (TextUtils.isEmpty(current) || !current.equals(stored)) {
            try {
                startService(new Intent(this, RegistrationIntentService.class));
            } catch (Exception e) {
                LogUtils.et(TAG, "Can't start push registration.", e);
            }
        }
    }

    @Override
    public void onPushResolvableError(String service, int statusCode) {
        LogUtils.dt(TAG, "Push service " + service + " needs user action: " + statusCode);
    }

    @Override
    public void onPushUnregister(String service) {
    }

    // ---------------------------------------------------------------- session

    /**
     * Ends the session on an HTTP 401 and returns to the login screen. Returns false for any other
     * error. A null error forces the re-login (flag set elsewhere).
     */
    public boolean handle401ErrorResponse(VolleyError error) {
        // A null error or an auth error leads to logout; any other error returns false so the
        // caller handles it.
        if (error != null && !VolleyErrorHelper.isAuthProblem(error)) {
            return false;
        }
        SharedPreferences prefs = PrefUtils.getSharedPreferences(getApplicationContext());
        // The social SDK logout uses the old type, read before it is overwritten below.
        FlavorHelper.logoutSocial(prefs.getString(WMApp.PREF_USER_SOCIAL_TYPE, ""));
        // Guest credentials replace the session, and removing the re-login flag keeps onPostResume
        // from looping back here.
        prefs.edit()
                .putString(WMApp.PREF_USER_SOCIAL_TYPE, "guest")
                .putString(WMApp.PREF_USER_ID_SOCIAL, "0")
                .putString(WMApp.PREF_USER_TOKEN_SOCIAL, "0")
                .remove(WMApp.PREF_IS_USER_NEED_RE_LOGIN)
                .apply();
        // Only the first 401 across all screens shows the toast and opens the login screen; the
        // flag is cleared by the next onCreate.
        if (!sIsReLoginStarted) {
            sIsReLoginStarted = true;
            Toast.makeText(this, R.string.error_invalid_token_re_login, Toast.LENGTH_LONG).show();
            startEnterActivity();
        }
        return true;
    }

    private void startEnterActivity() {
        Intent intent = new Intent(this, EnterActivityNew.class);
        intent.putExtra(EnterActivityNew.EXTRA_IS_AUTH_REQUIRED, true);
        // NEW_TASK with CLEAR_TASK removes every screen of the task before the login screen
        // starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void onLogout() {
        performUserExit(false);
    }

    /**
     * Logs out or deletes the account on the server, signs out of the social SDK, clears the
     * local data and returns to the login screen.
     */
    public void performUserExit(boolean isDelete) {
        SharedPreferences prefs = PrefUtils.getSharedPreferences(this);
        // The credentials must be read before the preferences are cleared below, because the
        // service receives them as values.
        String authType = prefs.getString(WMApp.PREF_USER_SOCIAL_TYPE, "");

        ContentValues values = new ContentValues();
        values.put("auth_type", authType);
        values.put("auth_id", prefs.getString(WMApp.PREF_USER_ID_SOCIAL, ""));
        values.put("auth_token", prefs.getString(WMApp.PREF_USER_TOKEN_SOCIAL, ""));
        Intent service = new Intent(getApplicationContext(), OperationIntentService.class);
        service.putExtra(OperationIntentService.EXTRA_OPERATION, isDelete
                ? OperationIntentService.Operation.USER_DELETE : OperationIntentService.Operation.USER_LOGOUT);
        service.putExtra(OperationIntentService.EXTRA_VALUES, values);
        startService(service);

        try {
            // A social logout failure is logged and the local exit goes on.
            FlavorHelper.logoutSocial(authType);
        } catch (Exception e) {
            LogUtils.et(TAG, "Social logout failed.", e);
        }

        // commit() writes synchronously, so the login screen starts on cleared preferences; only
        // the first-launch flag is kept, as false.
        prefs.edit().clear().putBoolean(WMApp.PREF_IS_FIRST_LAUNCH, false).commit();
        // The per-screen preference files are cleared too.
        for (String name : new String[]{WMApp.PREFERENCE_NAME_BROWSE, WMApp.PREFERENCE_NAME_TOP,
                WMApp.PREFERENCE_NAME_NEARBY, WMApp.PREFERENCE_NAME_REQUESTS, WMApp.PREFERENCE_NAME_VISITORS}) {
            getSharedPreferences(name, MODE_PRIVATE).edit().clear().apply();
        }
        try {
            // All messenger data is deleted; a failure is ignored.
            getContentResolver().delete(MessengerContract.BASE_CONTENT_URI, null, null);
        } catch (Exception ignored) {
        }

        Intent intent = new Intent(this, EnterActivityNew.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Starts the app version check at most once a day.
     */
    public static void checkAppVersionIfNeeded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WMApp.PREFERENCE_NAME_VERSION, MODE_PRIVATE);
        long now = SystemClock.elapsedRealtime();
        long last = prefs.getLong(WMApp.PREF_LAST_CHECK, 0);
        long next = prefs.getLong(WMApp.PREF_NEXT_CHECK, 0);
        // Runs when no check was stored, when the stored time is later than now (after a reboot),
        // or once now reaches the stored next-check time.
        if (last == 0 || last > now || now >= next) {
            startOperation(context, OperationIntentService.Operation.VERSION_CHECK, "version check");
        }
    }

    /**
     * Starts the advertising id check at most once a day, as the version check.
     */
    public static void checkAdsIdIfNeeded(Context context) {
        long last = PrefUtils.getPersistentPreferences(context).getLong(PrefUtils.PREF_TIME_LAST_CHECK_ADS_ID, 0);
        // Uses wall-clock time. With no stored time, last is 0 and the check always runs.
        if (System.currentTimeMillis() - last >= DateUtils.DAY_IN_MILLIS) {
            startOperation(context, OperationIntentService.Operation.ADS_ID_CHECK, "advertising id check");
        }
    }

    private static void startOperation(Context context, int operation, String name) {
        Intent intent = new Intent(context, OperationIntentService.class);
        intent.putExtra(OperationIntentService.EXTRA_OPERATION, operation);
        try {
            // startService can throw, for example IllegalStateException when the app may not start
            // services from the background; the error is only logged.
            context.startService(intent);
        } catch (Exception e) {
            LogUtils.et(TAG, "Can't start the " + name + ".", e);
        }
    }

    // ---------------------------------------------------------------- billing

    public String getAppStoreName() {
        // Null before onCreate set up the helper and after onDestroy disposed of it.
        return mHelper != null ? mHelper.getConnectedAppstoreName() : null;
    }

    protected List<String> getMoreItemSkus() {
        return null;
    }

    protected List<String> getMoreSubsSkus() {
        return null;
    }

    protected void onIabSetupFinished(IabResult result) {
    }

    protected void onQueryInventoryFinished(IabResult result, Inventory inventory) {
    }

    protected void onVerifyMultiFinished(List<Purchase> verifiedPurchases, List<Purchase> failedPurchases) {
    }

    protected void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
    }

    /**
     * Verifies the purchase on the server. Throws IllegalStateException while another
     * verification runs.
     */
    protected void verifyPurchaseAsync(Purchase purchase, IABUtils.OnVerifyFinishedListener listener) {
        // A single purchase goes to the single-result listener, wrapped in a one-element array.
        startVerifyTask(new IABUtils.VerifyPurchaseTask(listener, null), new Purchase[]{purchase});
    }

    protected void verifyPurchaseAsync(List<Purchase> purchases, IABUtils.OnVerifyMultiFinishedListener listener) {
        // A list goes to the multi-result listener.
        startVerifyTask(new IABUtils.VerifyPurchaseTask(null, listener), purchases.toArray(new Purchase[purchases.size()]));
    }

    private void startVerifyTask(IABUtils.VerifyPurchaseTask task, Purchase[] purchases) {
        // Calls are not queued: until mVerifyTask is set back to null, every further call throws.
        if (mVerifyTask != null) {
            throw new IllegalStateException("Purchase verification is in progress.");
        }
        mVerifyTask = task;
        task.execute(purchases);
    }
}
