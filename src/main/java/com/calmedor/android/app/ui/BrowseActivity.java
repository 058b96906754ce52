/*
 * Runs a swipeable card stack of browsed users. Users arrive in pages from the browse API and go
 * into mBrowseList, which a BrowseAdapter shows in a SwipeStackView, while a sliding-up panel
 * holds a ProfileFragment for the top card. Swipes and button taps go through showNextCard,
 * canCalmeDorOut and the click listeners: they ask the profile fragment to act and then move the
 * stack. The fragment reports back through its callbacks, and the activity redraws the meet and
 * chat buttons from the card's fields and the app-wide touched-users cache. Loading follows the
 * adapter's endless-scroll callbacks: onLoadMore keeps at most one browse request, onResponse
 * merges new users, and reloadData resets the list and starts again.
 */
package com.calmedor.android.app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.reflect.TypeToken;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.BrowseUser;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.BrowseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.SeenRequestQueue;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.adapter.BrowseAdapter;
import com.calmedor.android.app.ui.adapter.EndlessAdapter;
import com.calmedor.android.app.ui.dialog.ChoiceDFragment;
import com.calmedor.android.app.ui.dialog.SelectImageDialogFragment;
import com.calmedor.android.app.ui.image.ScalableImageView;
import com.calmedor.android.app.ui.widget.CheckableFAB;
import com.calmedor.android.app.ui.widget.RadarView;
import com.calmedor.android.app.ui.widget.ShadowCoordinatorLayout;
import com.calmedor.android.app.ui.widget.SwipeStackView;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Acts as the listener for the browse request, both profile fragment callback sets, the endless
 * adapter, the complaint choice dialog and the image dialog, so those events arrive here directly
 * instead of through separate listener objects.
 */
public class BrowseActivity extends BaseActivity implements
        BaseRequest.ResponseListener<BaseResponse<List<BrowseUser>>>,
        ProfileDispatcherFragment.Callbacks,
        ProfileFragment.Callbacks,
        EndlessAdapter.EndlessScrollCallback,
        ChoiceDFragment.OnChoiceListener,
        SelectImageDialogFragment.SelectImageDialogListener {

    private static final String TAG = LogUtils.makeLogTag("BrowseActivity");
    /**
     * A compile-time false, so LOGD never writes anything; the message strings passed to it are
     * still built by the callers.
     */
    private static final boolean DEBUG = false;

    /**
     * Used both as the saved-state Bundle key and as a key in the "browse" preferences file, where
     * onPause writes it and onResponse reads it back once.
     */
    private static final String PREF_TOP_POSITION = "pref_top_position";
    /**
     * Page size for each browse request. The offset is always 0, because users already in
     * mBrowseList are excluded through the not-in parameter instead.
     */
    private static final int LIMIT = 10;
    /**
     * Prefetch threshold: shouldLoadMore returns true once this many cards or fewer remain after
     * the current position.
     */
    private static final int GAP = 5;

    // UI
    private ViewGroup mFABsContainer;

    /**
     * Holds both the radar progress view and the empty message; it is set as the stack's empty
     * view, and updateEmptyView switches between its children.
     */
    private ViewGroup mEmptyViewGroup;
    private View mProgressView;
    private View mEmptyView;
    private Button mBrowseAgainBtn;

    private View mActionContainer;
    private ShadowCoordinatorLayout mShadow;

    private ScalableImageView mSkipView;

    private ScalableImageView mMeetView;
    private CheckableFAB mFABMeet;

    private FloatingActionButton mFABSkip;

    private View mChatView;
    private FloatingActionButton mFABChat;

    private View mGiftView;
    private FloatingActionButton mFABGift;

    /**
     * Shown only when the UI is visible and mIsWP is true; see showHideUI.
     */
    private View mWPView;

    private View mTopPane;
    private SwipeStackView mStackView;
    private View mBackView;

    private Toolbar mProfileToolbar;
    private SlidingUpPanelLayout mUpPanel;
    private ProfileFragment mProfileFragment;

    private View mButterBar;

    // Variables
    private boolean mIsWP;
    /**
     * Controls whether the chat buttons may appear at all. It is false for guests, and otherwise
     * true when the user is not a novice or the flavor is premium. onResume recomputes it.
     */
    private boolean mIsNeedWC;
    private boolean mIsAsGuest;
    /**
     * Starts as true so the butter bar stays hidden until a browse response carries the message
     * email_not_verified.
     */
    private boolean mIsEmailVerified = true;

    /**
     * Set when a response has no data, or when two responses in a row add no new users. While it
     * is set, onLoadMore does nothing; reloadData and makeClearSessionRequest clear it.
     */
    private boolean mIsEndReached;
    /**
     * Set when a response message is "has_not_in"; updateEmptyView shows the browse-again button
     * only while this is set and no request is pending.
     */
    private boolean mIsNotInFlag;
    /**
     * Read by every onLoadMore call and reset only by the next reloadData, so after
     * reloadData(true) every page request is preceded by a cache invalidation for its key.
     */
    private boolean mIsCacheNeedInvalidate;
    /**
     * Counts consecutive responses that added no new users; any response with new users resets it
     * to 0.
     */
    private int mCountNoNewUsersResponse;

    /**
     * Adapter index of the top card, kept in step by onTopChanged; also saved to the Bundle and to
     * preferences.
     */
    private int mTopPosition;
    /**
     * Number of cards swiped out in either direction since onStart, reported as an analytics event
     * in onStop.
     */
    private int mDepth;

    /**
     * The user on the top card, or the one last tapped in the stack; null when the top item is not
     * a BrowseUser. All button handlers read it.
     */
    private BrowseUser mCurrentUser;
    /**
     * 4dp converted to pixels in onCreate; used as the panel shadow height until the panel is
     * almost fully expanded.
     */
    private int mPanelShadowHeight;

    /**
     * Location sent with browse requests; it is read again only in onCreate and reloadData, so
     * pages loaded in between share one location.
     */
    private Location mLocation;
    /**
     * The single browse request in flight. Non-null means busy, which blocks onLoadMore and makes
     * the empty view show progress. It may also hold a placeholder that is never queued.
     */
    private Request<?> mRequest;

    /**
     * The same list instance is handed to BrowseAdapter, so every change to it must be followed by
     * onBrowseListChanged to notify the adapter.
     */
    private final ArrayList<BrowseUser> mBrowseList = new ArrayList<>();
    private BaseAdapter mBrowseAdapter;

    /**
     * Used only to pick a back-swipe direction when the previous card cannot decide it.
     */
    private Random mRandom;

    /**
     * The two listeners that updateCalmeDorActions swaps onto mMeetView and mFABMeet depending on
     * whether the current user already has a chat or touched state.
     */
    private OnClickListener mOnCalmeDorClickListener;
    private OnClickListener mOnOpenChatClickListener;

    private int mToolbarColor;
    /**
     * Last bottom window inset; it is put back on the FAB container when a snackbar is dismissed.
     */
    private int mInsetBottom;

    /**
     * Pending session-clear request. While it is non-null, onLoadMore queues only a placeholder
     * and the empty view shows progress.
     */
    private Request<?> mClearSessionRequest;
    private Snackbar mSnackbar;
    /**
     * Copies of the profile fragment's refresh state; onCreateOptionsMenu reads them to decide
     * whether the refresh action is always shown.
     */
    private boolean mIsRefreshing;
    private boolean mIsNeedRefresh;
    /**
     * Photo held while a storage permission request is pending; it is saved across recreation and
     * consumed by the result for request code 2.
     */
    private Photo mHandledPhoto;

    // Logger
    private AppEventsLogger mLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browse);

        // Restores the top position, a pending photo and the loaded users, so that a recreated
        // activity shows the same cards without reloading.
        if (savedInstanceState != null) {
            mHandledPhoto = savedInstanceState.getParcelable("state_photo");

            mTopPosition = savedInstanceState.getInt(PREF_TOP_POSITION, 0);

            ArrayList<BrowseUser> browseUsers = savedInstanceState.getParcelableArrayList("state_users");
            if (browseUsers != null) {
                mBrowseList.addAll(browseUsers);
            }
        }
        LOGD("onCreate: top position = " + mTopPosition + ", browse list size = " + mBrowseList.size());

        SharedPreferences pref = PrefUtils.getSharedPreferences(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        mToolbarColor = UIUtils.fetchColor(this, R.attr.colorPrimary);
        mIsAsGuest = PrefUtils.isAsGuest(this);
        // Any stored time-left string other than "0" counts as having WP; guests never do.
        mIsWP = !mIsAsGuest && !pref.getString(WMApp.PREF_USER_WP_TIME_LEFT, "0").equals("0");
        mIsNeedWC = !mIsAsGuest && (!PrefUtils.isUserNovice(this) || FlavorHelper.isPremium());
        mLocation = getLocation();
        mRandom = new Random();
        // For example, at a display density of 2.0 this gives 8 px.
        mPanelShadowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);

        // Create logger
        mLogger = AppEventsLogger.newLogger(this);

        mUpPanel = (SlidingUpPanelLayout) findViewById(R.id.main_content);
        mButterBar = findViewById(R.id.butter_bar);
        mEmptyViewGroup = (ViewGroup) findViewById(android.R.id.empty);

        // Setup top pane
        mTopPane = mUpPanel.findViewById(R.id.top_pane);
        mActionContainer = mTopPane.findViewById(R.id.action_container);
        mStackView = (SwipeStackView) mTopPane.findViewById(R.id.stack_view);

        mBackView = mTopPane.findViewById(R.id.btn_browse_back);
        mChatView = mTopPane.findViewById(R.id.btn_browse_chat);

        mSkipView = (ScalableImageView) mTopPane.findViewById(R.id.btn_browse_skip);
        mMeetView = (ScalableImageView) mTopPane.findViewById(R.id.btn_browse_meet);
        mWPView = mTopPane.findViewById(R.id.label_wp);
        mGiftView = mTopPane.findViewById(R.id.btn_browse_gift);

        // Setup bottom pane
        View bottomPane = mUpPanel.findViewById(R.id.bottom_pane);
        mFABsContainer = (ViewGroup) bottomPane.findViewById(R.id.fabs_container);
        mFABMeet = (CheckableFAB) mFABsContainer.findViewById(R.id.fab_wm);
        mFABSkip = (FloatingActionButton) mFABsContainer.findViewById(R.id.fab_skip);
        mFABChat = (FloatingActionButton) mFABsContainer.findViewById(R.id.fab_wc);
        mFABGift = (FloatingActionButton) mFABsContainer.findViewById(R.id.fab_gift);
        mProfileToolbar = (Toolbar) bottomPane.findViewById(R.id.toolbar);

        // Only on pre-Lollipop devices is the bottom pane treated as a ShadowCoordinatorLayout; on
        // newer devices mShadow stays null, and onOverlayOpaqueChanged checks for that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mShadow = (ShadowCoordinatorLayout) bottomPane;
        }

        mUpPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Keeps the shadow while the panel slides, and drops it once the offset reaches
                // 0.995, so that a fully expanded panel has no shadow line.
                mUpPanel.setShadowHeight(slideOffset < 0.995f ? mPanelShadowHeight : 0);
            }

            @Override
            public void onPanelExpanded(View panel) {
                mUpPanel.setShadowHeight(0);
            }

            @Override
            public void onPanelCollapsed(View panel) {
                // Collapsing is what makes a tutorial possible again, because canShowTutorial
                // requires the panel to be COLLAPSED.
                showTutorialIfNeeded();
            }

            @Override
            public void onPanelAnchored(View panel) {
            }

            @Override
            public void onPanelHidden(View panel) {
            }
        });

        // Creating the ProfileFragment
        final FragmentManager fragMan = getSupportFragmentManager();
        // After recreation the fragment manager already holds the profile fragment, so a new one
        // is created and added only when none is found.
        Fragment frag = fragMan.findFragmentById(R.id.profile_pane);
        if (frag == null) {
            frag = new ProfileFragment();
            Bundle args = new Bundle();
            args.putBoolean("arg_parallax", true);
            frag.setArguments(args);
            fragMan.beginTransaction().add(R.id.profile_pane, frag).commit();
        }
        mProfileFragment = (ProfileFragment) frag;

        // Create wanna meet click listener
        mOnCalmeDorClickListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                final BrowseUser user = mCurrentUser;
                if (!isFinishing() && user != null) {
                    // Acts as a toggle: it sends a meet request when the user is neither in the
                    // touched cache nor has isWanted above 0, and a cancel otherwise. The local
                    // isWanted flag changes only if the fragment accepts the action.
                    boolean isWanted = WMApp.getTouchedUsers().get(user.id) == null && user.isWanted <= 0;
                    if (mProfileFragment.onCalmeDor(user, isWanted)) {
                        user.isWanted = (byte) (isWanted ? 1 : 0);

                        Map<String, Object> event = new HashMap<>();
                        event.put("motion", "click");

                        AnalyticsManager.sendEvent("Event::Browse::CalmeDor" + (isWanted ? "" : "[Cancel]"), event);

                        if (isWanted && !FlavorHelper.isX()) {
                            mLogger.logEvent("CalmeDor_Request");
                        }

                        // A tap on the panel FAB first collapses the panel and moves the stack 200
                        // ms later; a tap on the card button moves the stack at once.
                        if (v == mFABMeet) {
                            mUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            mStackView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showNextCard(false);
                                    } catch (Exception ignore) {
                                    }
                                }
                            }, 200);
                        } else {
                            showNextCard(false);
                        }
                    }
                }
            }
        };

        // Create open chat click listener
        mOnOpenChatClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                final BrowseUser user = mCurrentUser;
                if (!isFinishing() && user != null) {
                    Chat chat = new Chat();
                    // Prefers the chat id on the card and otherwise falls back to the id stored
                    // for this user in the touched-users cache.
                    chat.id = user.chatId > 0 ? user.chatId : WMApp.getTouchedUsers().get(user.id);
                    chat.friendId = user.id;
                    chat.friendAvatar = user.avatarSmall;
                    chat.friendAvatarMedium = user.avatar;
                    chat.friendName = user.name;

                    onChat(chat);
                }
            }
        };

        mMeetView.setOnClickListener(mOnCalmeDorClickListener);
        mFABMeet.setOnClickListener(mOnCalmeDorClickListener);

        // Create skip click listener
        OnClickListener onSkipClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    if (!FlavorHelper.isX()) {
                        mLogger.logEvent("Browse_Skip");
                    }

                    // Mirrors the meet listener: the panel FAB collapses the panel and skips 200
                    // ms later, while the card button skips at once.
                    if (v == mFABSkip) {
                        mUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        mStackView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showNextCard(true);
                                } catch (Exception ignore) {
                                }
                            }
                        }, 200);
                    } else {
                        showNextCard(true);
                    }
                }
            }
        };

        mSkipView.setOnClickListener(onSkipClickListener);
        mFABSkip.setOnClickListener(onSkipClickListener);

        // Create show wanna chat tutorial click listener
        OnClickListener onShowWCTutorialClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showWannaChatTutorial(BrowseActivity.this, mCurrentUser);
            }
        };

        mChatView.setOnClickListener(onShowWCTutorialClickListener);
        mFABChat.setOnClickListener(onShowWCTutorialClickListener);

        // Create gift click listener
        OnClickListener onGiftClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the gift shop only while fragments are resumed. Guests get the sign-in
                // prompt instead, and a RESULT_OK from request 7000 refreshes the profile.
                if (isFragmentsResumed()) {
                    if (mIsAsGuest) {
                        UIUtils.showConfirmAuthDialog(BrowseActivity.this);
                    } else {
                        // start gift activity
                        Intent giftIntent = new Intent(BrowseActivity.this, GiftsActivity.class);
                        giftIntent.putExtra(BaseActivity.EXTRA_USER, mCurrentUser);
                        startActivityForResult(giftIntent, 7000);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                        Map<String, Object> event = new HashMap<>();
                        event.put("place", "browse");

                        AnalyticsManager.sendEvent("Tap::Gift::Shop", event);
                    }
                }
            }
        };

        mGiftView.setOnClickListener(onGiftClickListener);
        mFABGift.setOnClickListener(onGiftClickListener);

        mBackView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    AnalyticsManager.sendEvent("Tap::Browse::Back");

                    // Picks the animation side from the card the stack will return to: an
                    // untouched previous user comes back from the skip side (-offset), and a
                    // touched one from the meet side (+offset).
                    int position = mTopPosition - 1;
                    int direction = 0;
                    if (position >= 0 && position < mBrowseList.size()) {
                        int offset = ViewCompat.getLayoutDirection(mStackView) == ViewCompat.LAYOUT_DIRECTION_RTL ? -1 : 1;
                        BrowseUser user = mBrowseList.get(position);
                        boolean isNotTouched = WMApp.getTouchedUsers().get(user.id) == null
                                && user.isWanted == 0 && user.chatId <= 0;
                        direction = (isNotTouched ? -offset : offset);
                    }
                    if (direction == 0) {
                        // Reached when the previous index is outside the list; nextInt(2) - 1
                        // yields -1 or 0.
                        direction = mRandom.nextInt(2) - 1;
                    }

                    LOGD("OnBackClick: direction=" + direction);
                    mStackView.showPrevious(direction);
                }
            }
        });

        // Setup the ProfileFragment additional controls
        setupProfileToolbar();

        // Setup the empty view group
        setupEmptyViewGroup();

        // Setup stack adapter and listeners
        setupStackView();

        // Add global layout listener
        ViewTreeObserver treeObserver = mUpPanel.getViewTreeObserver();
        // The global layout listener sizes the stack padding and action margin after each layout;
        // onDestroy removes it.
        if (treeObserver.isAlive()) {
            treeObserver.addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reset depth
        mDepth = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputes the guest, WP and chat flags so that changes made in other screens while this
        // one was paused take effect.
        SharedPreferences pref = PrefUtils.getSharedPreferences(this);
        mIsAsGuest = PrefUtils.isAsGuest(this);
        mIsWP = !mIsAsGuest && !pref.getString(WMApp.PREF_USER_WP_TIME_LEFT, "0").equals("0");
        mIsNeedWC = !mIsAsGuest && (!PrefUtils.isUserNovice(this) || FlavorHelper.isPremium());
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Initialize the scrollable view of the profile fragment
        mUpPanel.setScrollableView(mProfileFragment.getScrollableView());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (!isLocationExplained()) {
            showExplainLocationDialog(false);
            setOneDialogShown(true);
        }

        // Check if user has updated the profile
        if (getPreferences(MODE_PRIVATE).getBoolean("is_need_update", false)) {
            getPreferences(MODE_PRIVATE).edit().remove("is_need_update").apply();

            reloadData(true);
        } else if (PrefUtils.isWaitForUpdate(this) || mClearSessionRequest != null || !isLocationExplained()) {
            reloadData(false);
        }

        updateEmptyView();
        checkShowButterBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        LOGD("onPause: top position = " + mTopPosition);
        // Stores the top position so that the next fresh cached response in onResponse can put the
        // stack back at this card.
        getPreferences(MODE_PRIVATE).edit()
                .putInt(PREF_TOP_POSITION, mTopPosition)
                .apply();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The gender preference defaults to "guest", so the depth event name always has a suffix.
        String gender = PrefUtils.getSharedPreferences(this).getString(PrefUtils.PREF_USER_GENDER, "guest");

        Map<String, Object> event = new HashMap<>();
        event.put("depth", mDepth);

        AnalyticsManager.sendEvent("Event::Browse::Depth::" + gender, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The user list is saved only when it is non-empty; onCreate checks for a null list.
        outState.putInt(PREF_TOP_POSITION, mTopPosition);

        if (mHandledPhoto != null) {
            outState.putParcelable("state_photo", mHandledPhoto);
        }

        if (!mBrowseList.isEmpty()) {
            outState.putParcelableArrayList("state_users", mBrowseList);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels both own requests. cancelAll with mRequestTag also drops the queued seen
        // requests and page requests that carry the same tag.
        if (mRequest != null) {
            mRequest.cancel();
        }
        if (mClearSessionRequest != null) {
            mClearSessionRequest.cancel();
        }
        // Cancel requests of WMApi
        WMApi.getInstance().getRequestQueue().cancelAll(mRequestTag);

        // Remove global layout listener
        if (mUpPanel != null) {
            ViewTreeObserver treeObserver = mUpPanel.getViewTreeObserver();
            if (treeObserver.isAlive()) {
                // Removing the listener needs the deprecated method name before Jelly Bean.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    treeObserver.removeGlobalOnLayoutListener(mGlobalLayoutListener);
                } else {
                    treeObserver.removeOnGlobalLayoutListener(mGlobalLayoutListener);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 7000 is the gift shop started from this screen. 9300 returns a Chat, whose id is
        // recorded in the touched cache and on the current card if it is the same friend.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 7000:
                    mProfileFragment.refreshUser(true);
                    break;
                case 9300:
                    if (data != null) {
                        Chat chat = data.getParcelableExtra(EXTRA_CHAT);
                        if (chat != null) {
                            WMApp.getTouchedUsers().put(chat.friendId, chat.id);
                            if (mCurrentUser != null && mCurrentUser.id == chat.friendId) {
                                mCurrentUser.chatId = chat.id;
                            }
                        }
                        // Redraws the buttons even when the Chat extra is missing, because the
                        // touched cache may still have changed.
                        updateCalmeDorActions(mCurrentUser);
                        updateWannaChatActions(mCurrentUser);
                    }
                    break;
            }
        }

        // Always call superclass
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.filter_menu, menu);
        getMenuInflater().inflate(R.menu.help_menu, menu);

        // Tint the menu from the toolbar
        int color = UIUtils.fetchColor(getActionBarToolbar().getContext(), R.attr.colorControlNormal);
        UIUtils.tintMenuItemIcon(color, menu.findItem(R.id.action_filter));
        UIUtils.tintMenuItemIcon(color, menu.findItem(R.id.action_help));

        mProfileToolbar.getMenu().clear();
        mProfileToolbar.inflateMenu(R.menu.profile_menu);

        // The refresh action is pinned as always shown while the profile is refreshing or needs a
        // refresh, and hidden in the overflow otherwise; onRefreshStateChanged invalidates the
        // menu when that choice flips.
        MenuItem item = mProfileToolbar.getMenu()
                .findItem(R.id.action_refresh)
                .setShowAsActionFlags(mIsNeedRefresh || mIsRefreshing
                        ? MenuItem.SHOW_AS_ACTION_ALWAYS
                        : MenuItem.SHOW_AS_ACTION_NEVER);

        color = UIUtils.fetchColor(mProfileToolbar.getContext(), R.attr.colorControlNormal);
        UIUtils.tintMenuItemIcon(color, item);

        // Rebuilding the menu loses the spinning state of the action, so it is set again while a
        // refresh is running.
        if (mIsRefreshing) {
            UIUtils.setRefreshActionButtonState(item, true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_help:
                // Help opens the tutorial only while the meet button is visible, meaning cards are
                // on screen.
                if (!isFinishing() && mMeetView.getVisibility() == View.VISIBLE) {
                    TutorialActivity.resetTutorialProgress(this);
                    startActivity(new Intent(this, CalmeDorTutorialActivity.class));
                }
                break;
            case R.id.action_filter:
                if (!isFinishing()) {
                    startFilterActivity();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open tutorial, then collapses an expanded or dragging panel, and
        // only then leaves the screen.
        if (!closeTutorialIfNeeded()) {
            if (mUpPanel != null &&
                    (mUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                            || mUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING)) {
                mUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Request code 2 resumes the camera flow with the held photo whatever the grant result
            // was, and then clears the photo so it is used once.
            case 2:
                if (mProfileFragment != null) {
                    mProfileFragment.onCamera(mHandledPhoto);
                }
                mHandledPhoto = null;
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public SharedPreferences getPreferences(int mode) {
        // Routes every getPreferences call, including those in this class, to one shared
        // preferences file named "browse", whatever the calling activity is.
        return getSharedPreferences("browse", mode);
    }

    @Override
    protected void onReceiveBroadcast(Context context, Intent intent) {
        super.onReceiveBroadcast(context, intent);

        if (OperationIntentService.ACTION_USER_UPDATE.equals(intent.getAction())) {
            // Only updates that are not profile data trigger a reload. The cache is invalidated
            // only when the update succeeded.
            boolean succeed = intent.getBooleanExtra(OperationIntentService.EXTRA_RESULT, false);
            boolean isProfileData = intent.getBooleanExtra(OperationIntentService.EXTRA_IS_PROFILE_DATA, false);
            if (!isProfileData) {
                // reset need update flag
                getPreferences(MODE_PRIVATE).edit().putBoolean("is_need_update", false).apply();
                // reload all data
                reloadData(succeed);
            }
        }
    }

    @Override
    protected void onFirstLocationObtained(Location location, long duration) {
        super.onFirstLocationObtained(location, duration);

        // Only a quick first fix triggers a reload: for example, a location obtained after 1200 ms
        // reloads with cache invalidation, and one after 5000 ms changes nothing.
        if (duration < 3000) {
            reloadData(true);
        }
    }

    @Override
    protected void applyWindowsInset(int insetTop, int insetBottom) {
        mInsetBottom = insetBottom;

        final View actionBar = getActionBarToolbar();
        applyWindowsInsetToView(actionBar, insetTop, actionBar.getPaddingBottom());
        applyWindowsInsetToView(mProfileToolbar, insetTop, mProfileToolbar.getPaddingBottom());
        applyWindowsInsetToView(mActionContainer, mActionContainer.getPaddingTop(), insetBottom);
        applyWindowsInsetToView(mEmptyViewGroup, mEmptyViewGroup.getPaddingTop(), insetBottom);
        applyWindowsInsetToView(mButterBar, mButterBar.getPaddingTop(), insetBottom);
        applyWindowsInsetToView(mFABsContainer, mFABsContainer.getPaddingTop(), insetBottom);

        final int actionBarHeight = UIUtils.calculateActionBarSize(this);

        // The empty view and the stack both start below the action bar plus the status inset, for
        // example 56 + 24 = 80 px. They are updated only when the margin differs, to avoid extra
        // layout passes.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mEmptyView.getLayoutParams();
        if (lp.topMargin != (actionBarHeight + insetTop)) {
            lp.topMargin = actionBarHeight + insetTop;
            mEmptyView.setLayoutParams(lp);
        }

        lp = (ViewGroup.MarginLayoutParams) mStackView.getLayoutParams();
        if (lp.topMargin != (actionBarHeight + insetTop)) {
            lp.topMargin = actionBarHeight + insetTop;
            mStackView.setLayoutParams(lp);
        }

        if (mProfileFragment != null) {
            mProfileFragment.applyWindowsInset(insetTop, insetBottom);
        }
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return 0;
    }

    @Override
    protected boolean canShowDialog() {
        // Dialogs wait until location use has been explained, the meet tutorial has been seen and
        // no tutorial is due.
        return super.canShowDialog() && isLocationExplained() && CalmeDorTutorialActivity.isSeen(this)
                && !super.canShowTutorial();
    }

    @Override
    protected boolean canPrepareTutorial() {
        return super.canPrepareTutorial() && CalmeDorTutorialActivity.isSeen(this);
    }

    @Override
    public void onLoadMore() {
        if (!mIsEndReached && mRequest == null) {
            if (PrefUtils.isWaitForUpdate(this) || mClearSessionRequest != null || !isLocationExplained()) {
                LOGD("Try to load next: should wait when user has updated or session cleared");
                mRequest = new SimpleGsonRequest<BaseResponse<List<BrowseUser>>>(null, 0, null, null);
            } else {
                BaseRequest<BaseResponse<List<BrowseUser>>> request = new BrowseRequest(this);
                // Sets the page's cache soft TTL to 10 and tags it, so onDestroy can cancel it
                // through cancelAll.
                request.setCacheSoftTtl(10);
                request.setTag(mRequestTag);

                WMApi.addDefaultParams(this, request);
                WMApi.addFilterParams(this, request);
                WMApi.addExFilterParams(this, request);
                WMApi.addLocationParams(this, request, mLocation);
                WMApi.addLimitOffsetParams(request, LIMIT, 0);
                // Lists the users already loaded, so the server leaves them out of the page; this
                // replaces offset paging.
                WMApi.addNotInParam(request, HelpUtils.buildShownUsersString(mBrowseList));
                RequestQueue queue =
                        WMApi.getInstance().getRequestQueue();
                if (mIsCacheNeedInvalidate) {
                    // Queued ahead of the page request so that the cached entry for the same key
                    // is invalidated before the page is looked up.
                    queue.add(new InvalidateCacheRequest(queue.getCache(), null, request.getCacheKey(), true));
                }
                mRequest = queue.add(request);
            }
        } else {
            LOGD("Try to load next: mIsEndReached = " + mIsEndReached + ", mRequest = " + mRequest);
        }
    }

    @Override
    public boolean shouldLoadMore(int position) {
        // For example, with 20 cards, position 14 gives 20 - 1 - 14 = 5, which is within GAP and
        // loads more; position 13 gives 6, which does not.
        return mBrowseAdapter != null && (mBrowseAdapter.getCount() - 1 - position) <= GAP;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LOGD("onErrorResponse: browse Response error: " + error);

        // A 401 is handled by the base class. Any other error shows a toast, and then the busy
        // slot is cleared so a later scroll can try again.
        if (!handle401ErrorResponse(error)) {
            Toast.makeText(this, VolleyErrorHelper.getMessage(error, this), Toast.LENGTH_SHORT).show();
        }

        // Forget the request
        mRequest = null;

        updateEmptyView();
    }

    @Override
    public void onResponse(BaseResponse<List<BrowseUser>> response) {
        // A null body is treated as a server error, so the error path clears mRequest.
        if (response == null) {
            onErrorResponse(new ServerError());
        } else if ("error".equalsIgnoreCase(response.result)) {
            NetworkResponse networkResponse = null;
            try {
                // Reads the message as an HTTP status code when it is numeric. Otherwise the
                // ServerError carries no network response.
                int code = Integer.parseInt(response.message);
                networkResponse = new NetworkResponse(code, null, null, true);
            } catch (NumberFormatException ignore) {
            } finally {
                onErrorResponse(new ServerError(networkResponse));
            }
        } else {
            LOGD("onResponse: browse Response success: message = " + response.message + ", data = " + response.data);

            Cache.Entry entry = mRequest != null ? mRequest.getCacheEntry() : null;
            // The user state is stored only when the request had no cache entry, meaning the data
            // came from the network.
            if (mRequest != null && entry == null && response instanceof StateResponse) {
                StateResponse stateResponse = (StateResponse) response;
                PrefUtils.putUserState(this, stateResponse.state);
            }

            // A cache entry that needs refresh but has not expired means this is an intermediate
            // cached delivery, with the network result still to come. In that case mRequest stays
            // set and nothing is merged until that later delivery.
            if (entry == null || !entry.refreshNeeded() || entry.isExpired()) {
                LOGD("onResponse: response from network. DONE");
                mRequest = null;

                // Update user location
                if (mLocation != null) {
                    updateUserLocation(mLocation);
                }

                if ("has_not_in".equals(response.message)) {
                    mIsNotInFlag = true;
                }

                // An empty page marks the end outright; a page of only known users does so only on
                // the second such response in a row.
                if (response.data == null || response.data.size() == 0) {
                    mIsEndReached = true;
                }

                mIsEmailVerified = !"email_not_verified".equalsIgnoreCase(response.message);

                int dataSize = 0;
                if (response.data != null) {
                    // Drops users already in the list (by equals). Then any user whose touched
                    // state is 0 or more is removed, so people already acted on do not reappear.
                    response.data.removeAll(mBrowseList);

                    Integer userState;
                    Iterator<BrowseUser> iterator = response.data.iterator();
                    LruCache<Integer, Integer> touchedUsers = WMApp.getTouchedUsers();
                    while (iterator.hasNext()) {
                        BrowseUser user = iterator.next();
                        userState = touchedUsers.get(user.id);
                        if (userState != null && userState >= 0) {
                            iterator.remove();
                        }
                    }

                    dataSize = response.data.size();
                    LOGD("onResponse: count of new users: " + dataSize);
                }

                if (dataSize == 0) {
                    mCountNoNewUsersResponse++;
                    // Two consecutive responses without new users end paging. For example, counts
                    // of 1 then 2 set mIsEndReached, while a page with users in between resets the
                    // count to 0.
                    if (mCountNoNewUsersResponse == 2) {
                        mIsEndReached = true;
                    }
                } else {
                    mCountNoNewUsersResponse = 0;

                    // Has new users, so preload thumbs
                    for (BrowseUser user : response.data) {
                        // Warms the image cache with 20x20 low-priority fetches of each small
                        // avatar; an empty avatar string is passed as null.
                        Picasso.with(this)
                                .load(TextUtils.isEmpty(user.avatarSmall) ? null : user.avatarSmall)
                                .priority(Picasso.Priority.LOW)
                                .resize(20, 20)
                                .fetch();
                    }
                }

                // Add users
                ListManagerUtils.addAll(mBrowseList, response.data);

                // Runs after the new users are merged into the shared list, so the empty view and
                // the adapter see the grown list.
                onBrowseListChanged();

                // True only when the request carried a cache entry that does not yet need refresh;
                // only this case restores the saved top position and chains another load.
                boolean isCacheMiss = entry != null && !entry.refreshNeeded();

                // Set top position
                int position = mStackView.getTopPostion();

                if (isCacheMiss && getPreferences(MODE_PRIVATE).contains(PREF_TOP_POSITION)) {
                    // Actual data
                    int top = getPreferences(MODE_PRIVATE).getInt(PREF_TOP_POSITION, -1);
                    LOGD("onBrowseResponse: restore saved top position = " + top);
                    // The saved position is applied once, and only when it differs from the
                    // current top and lies inside the merged list; its key is then removed so
                    // later responses do not jump back.
                    if (position != top && top < mBrowseList.size()) {
                        getPreferences(MODE_PRIVATE).edit().remove(PREF_TOP_POSITION).apply();
                        mStackView.setTopPosition(top);
                    }
                } else {
                    // First data
                    mTopPosition = position;
                    LOGD("onBrowseResponse: top position = " + mTopPosition);
                }

                // Check if butter bar should be shown
                checkShowButterBar();

                // Chains another page right after such a cached response, so fresh network data
                // follows without waiting for a scroll.
                if (isCacheMiss && !mIsEndReached) {
                    onLoadMore();
                }
            } else {
                LOGD("onResponse: response from cache. WAIT");
            }
        }
    }

    @Override
    public void onCalmeDorResponse(boolean isWanted, int userId, boolean isSucceeded) {
        LOGD("onCalmeDorResponse: is success -" + isSucceeded);

        if (!isSucceeded) {
            LOGD("onCalmeDorResponse: try restore isWanted flag for user id - " + userId);
            // try to find user and restore is wanted flag
            if (mTopPosition >= 0 && mTopPosition < mBrowseList.size()) {
                boolean isRestored = false;
                // check previous users
                for (int i = mTopPosition; i >= 0; i--) {
                    BrowseUser user = mBrowseList.get(i);
                    if (user.id == userId) {
                        isRestored = true;
                        // The inverse of the requested value: a failed meet (true) restores 0, and
                        // a failed cancel restores 1.
                        user.isWanted = (byte) (isWanted ? 0 : 1);
                        break;
                    }
                }
                // check next users
                if (!isRestored) {
                    for (int i = mTopPosition + 1; i < mBrowseList.size(); i++) {
                        BrowseUser user = mBrowseList.get(i);
                        if (user.id == userId) {
                            isRestored = true;
                            user.isWanted = (byte) (isWanted ? 0 : 1);
                            break;
                        }
                    }
                }
                LOGD("onCalmeDorResponse: isWanted restored - " + isRestored);
            }
        }

        // Buttons are redrawn only if the response concerns the card still on top.
        if (mCurrentUser != null && mCurrentUser.id == userId) {
            updateCalmeDorActions(mCurrentUser);
            updateWannaChatActions(mCurrentUser);
        }
    }

    @Override
    public void onChatIdChanged(ProfileFragment fragment, int userId, int chatId) {
        LOGD("onChatIdChanged: chatId=" + chatId);

        // Only positive user and chat ids are recorded in the touched cache; the current card's
        // buttons change only if it is the same user.
        if (chatId > 0 && userId > 0) {
            WMApp.getTouchedUsers().put(userId, chatId);

            if (mCurrentUser != null && mCurrentUser.id == userId) {
                mCurrentUser.chatId = chatId;

                updateWannaChatActions(mCurrentUser);
            }
        }
    }

    @Override
    public void onScrollDirectionChanged(ProfileFragment fragment, int direction) {}

    @Override
    public void onOverlayOpaqueChanged(ProfileFragment fragment, boolean opaque) {
        Toolbar toolbar = mProfileToolbar;
        if (toolbar != null) {
            // An opaque overlay gives the profile toolbar the primary color and makes it
            // clickable; otherwise it is transparent and lets touches through.
            toolbar.setBackgroundColor(opaque ? mToolbarColor : Color.TRANSPARENT);
            toolbar.setClickable(opaque);
        }

        // mShadow exists only before Lollipop, so elsewhere this step is skipped.
        if (mShadow != null) {
            mShadow.setShadowVisible(opaque, false);
        }
    }

    @Override
    public void onRefreshStateChanged(ProfileFragment fragment, boolean isRefreshing, boolean isNeedRefresh, String message) {
        // wasShown and shouldShown track whether the refresh action is pinned to the toolbar. The
        // menu is rebuilt only when that flips; otherwise the existing item's spinner is updated
        // in place.
        boolean wasShown = mIsRefreshing || mIsNeedRefresh;
        boolean shouldShown = isRefreshing || isNeedRefresh;

        mIsRefreshing = isRefreshing;
        mIsNeedRefresh = isNeedRefresh;

        LOGD("onRefreshStateChanged: mIsRefreshing=" + mIsRefreshing + ", mIsNeedRefresh=" + mIsNeedRefresh);

        if (shouldShown != wasShown) {
            LOGD("onRefreshStateChanged: menu item shown changed, invalidate options menu");
            supportInvalidateOptionsMenu();
        } else if (wasShown) {
            LOGD("onRefreshStateChanged: menu item shown, update refresh state to " + isRefreshing);

            Menu menu = mProfileToolbar.getMenu();
            MenuItem item = menu != null ? menu.findItem(R.id.action_refresh) : null;

            LOGD("onRefreshStateChanged: refresh action menu item - " + item);

            UIUtils.setRefreshActionButtonState(item, isRefreshing);
        }

        // A refresh that is needed shows an indefinite snackbar on the profile view with a retry
        // action; once it is no longer needed, any current snackbar is dismissed.
        if (mIsNeedRefresh) {
            View view = mProfileFragment != null ? mProfileFragment.getView() : null;
            if (view != null) {
                mSnackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        LOGD("Snackbar.onDismissed: event=" + event);
                        try {
                            // Removes its own callback on dismissal and clears mSnackbar only if
                            // it still refers to this snackbar, since a newer one may already have
                            // replaced it.
                            snackbar.removeCallback(this);
                        } catch (Exception ignored) {
                        }
                        if (mSnackbar == snackbar) {
                            mSnackbar = null;
                        }
                        if (mFABsContainer != null) {
                            // The FAB container loses its bottom inset while the snackbar is shown
                            // and gets the stored inset back on dismissal, so the buttons sit
                            // directly above the snackbar.
                            applyWindowsInsetToView(mFABsContainer, mFABsContainer.getPaddingTop(), mInsetBottom);
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        if (mFABsContainer != null) {
                            applyWindowsInsetToView(mFABsContainer, mFABsContainer.getPaddingTop(), 0);
                        }
                    }
                });
                mSnackbar.setAction(R.string.button_retry, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mProfileFragment.refreshUser(true);

                        Menu menu = mProfileToolbar.getMenu();
                        MenuItem item = menu != null ? menu.findItem(R.id.action_refresh) : null;
                        UIUtils.setRefreshActionButtonState(item, true);
                    }
                });

                // apply window insets
                View v = mSnackbar.getView();
                // Pads the snackbar by the bottom inset so its content stays clear of the
                // navigation bar.
                applyWindowsInsetToView(v, v.getPaddingTop(), mInsetBottom);

                // show snackbar
                mSnackbar.show();
            }
        } else if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
    }

    @Override
    public void onChoice(int requestCode, String selectedKey, String selectedValue) {
        // Request code 9 is the complaint reason chooser; the report event is logged only if the
        // fragment accepts the reason.
        if (requestCode == 9 && mCurrentUser != null) {
            if (mProfileFragment.onChooseComplaintReason(mCurrentUser.id, selectedValue)) {
                Map<String, Object> event = new HashMap<>();
                event.put("reason", selectedValue);

                AnalyticsManager.sendEvent("Event::Browse::Report", event);
            }
        }
    }

    @Override
    public void onGallery(Photo photo) {
        mProfileFragment.onGallery(photo);
    }

    @Override
    public void onCamera(Photo photo) {
        // When the permission call returns true, the photo is held for the permission result with
        // code 2; otherwise the camera flow goes ahead at once.
        if (requestExternalStoragePermission(true)) {
            mHandledPhoto = photo;
        } else {
            mProfileFragment.onCamera(photo);
        }
    }

    @Override
    public void onDelete(Photo photo) {
        mProfileFragment.onDelete(photo);
    }

    @Override
    public void onSetAvatar(Photo photo) {
        mProfileFragment.onSetAvatar(photo);
    }

    @Override
    protected boolean canShowTutorial() {
        // A tutorial may show only when the base rules allow it, the meet tutorial has been seen,
        // no butter bar is visible, the panel is collapsed and cards are on screen.
        return super.canShowTutorial()
                && CalmeDorTutorialActivity.isSeen(this)
                && (mButterBar == null || mButterBar.getVisibility() != View.VISIBLE)
                && mUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED
                && mMeetView.getVisibility() == View.VISIBLE;
    }

    /**
     * Resets paging to a fresh first page. The pending browse request is cancelled, the list and
     * flags are cleared, and a new load is started; the flag decides whether every following page
     * invalidates its cache first.
     */
    public void reloadData(boolean isCacheNeedInvalidate) {
        mIsCacheNeedInvalidate = isCacheNeedInvalidate;

        mTopPosition = 0;
        mLocation = getLocation();
        mIsEndReached = false;
        mIsNotInFlag = false;

        // Cancelling and clearing the old request first is what lets onLoadMore start a new one,
        // since it refuses while mRequest is set.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }

        mBrowseList.clear();
        onLoadMore(); // will make the request after clear all data
        // Runs after onLoadMore so that updateEmptyView sees the new request and shows progress
        // instead of the empty message.
        onBrowseListChanged();
    }

    private void onBrowseListChanged() {
        updateEmptyView();

        if (mBrowseAdapter != null) {
            mBrowseAdapter.notifyDataSetChanged();
        }
    }

    private void showNextCard(boolean skip) {
        // Meet sends the card toward +1 in LTR layouts, and skip toward the opposite side; RTL
        // mirrors both.
        int offset = ViewCompat.getLayoutDirection(mStackView) == ViewCompat.LAYOUT_DIRECTION_RTL ? -1 : 1;
        int direction = skip ? -offset : offset;
        mStackView.showNext(direction);
    }

    private void setupStackView() {
        mBrowseAdapter = new BrowseAdapter(this, mBrowseList, this);
        mStackView.setAdapter(mBrowseAdapter);
        // Applies the top position restored in onCreate before the first layout.
        mStackView.setTopPosition(mTopPosition);
        mStackView.setEmptyView(mEmptyViewGroup);

        // initialize listeners
        mStackView.setOnTopChangeListener(new SwipeStackView.OnTopChangeListener() {
            @SuppressWarnings("SuspiciousMethodCalls")
            @Override
            public void onTopChanged(AdapterView<?> parent, View topView, int position, long id) {
                LOGD("onTopChanged: mTopPosition=" + mTopPosition + ", position=" + position + ", id=" + id);

                Object item = null;
                Adapter adapter = parent.getAdapter();
                // Bounds-checks the position, since the stack may report -1 or an index past the
                // data; both lead to a null current user.
                if (adapter != null && position >= 0 && position < adapter.getCount()) {
                    item = adapter.getItem(position);
                }

                if (item instanceof BrowseUser) {
                    LOGD("onTopChanged: update current user - " + item);
                    mCurrentUser = (BrowseUser) item;
                } else {
                    LOGD("onTopChanged: item is not a user");
                    mCurrentUser = null;

                    // Collapse sliding panel
                    mUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                    // A negative top position means the stack has run past its data, so the list
                    // is cleared and the empty view takes over.
                    if (position < 0) {
                        mBrowseList.clear();
                        onBrowseListChanged();
                    }
                }

                updateCalmeDorActions(mCurrentUser);
                updateWannaChatActions(mCurrentUser);
                updateProfileFragment(mCurrentUser, false);

                // The profile panel can be dragged only while a real user is on top; the button
                // scales reset after each swipe.
                mUpPanel.setEnabled(mCurrentUser != null);
                mMeetView.setImageScale(1);
                mSkipView.setImageScale(1);

                mTopPosition = position;
                if (position > 0) {
                    UIUtils.fadeIn(mBackView, true, false);

                    // Handle back button tutorial
                    prepareTutorialIfNeeded(4, mBackView);
                } else {
                    UIUtils.fadeOut(mBackView, true, false);
                }

                // Gift buttons show only for user ids above 1; the same test applies to the chat
                // buttons.
                if (mCurrentUser != null && mCurrentUser.id > 1) {
                    UIUtils.fadeIn(mGiftView, true, false);

                    // Handle gift tutorial
                    prepareTutorialIfNeeded(32, mGiftView);
                } else {
                    UIUtils.fadeOut(mGiftView, true, false);
                }

                showTutorialIfNeeded();
            }

            @Override
            public void onTopLeftOut(AdapterView<?> parent, int position, long id) {
                LOGD("onTopLeftOut: position=" + position + ", id=" + id);

                // A left swipe reports the user as seen, unless the viewer is a guest or the id is
                // not positive; right swipes do not.
                if (!mIsAsGuest && id > 0) {
                    SeenRequestQueue.getInstance(BrowseActivity.this)
                            .sendSeenRequest(BrowseActivity.this, (int) id, mRequestTag);
                }

                mDepth++;
            }

            @Override
            public void onTopRightOut(AdapterView<?> parent, int position, long id) {
                LOGD("onTopRightOut: position=" + position + ", id=" + id);
                mDepth++;
            }
        });

        mStackView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LOGD("OnStackItemClick:");
                AnalyticsManager.sendEvent("Tap::Browse::Avatar");

                Object user = parent.getAdapter().getItem(position);
                if (user instanceof BrowseUser) {
                    LOGD("OnStackItemClick: update current user - " + user);
                    mCurrentUser = (BrowseUser) user;

                    // Expand sliding panel
                    mUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                } else {
                    LOGD("OnStackItemClick: item is not a user");
                    mCurrentUser = null;
                }

                mUpPanel.setEnabled(mCurrentUser != null);
                updateCalmeDorActions(mCurrentUser);
                updateWannaChatActions(mCurrentUser);
                updateProfileFragment(mCurrentUser, mCurrentUser != null);

                if (mCurrentUser != null && !mIsAsGuest) {
                    showNativeAdIfNeeded();
                }
            }
        });

        mStackView.setOnScrollListener(new SwipeStackView.OnScrollListener() {
            // Scroll feedback state is cached per dragged card: the overlay and meet/skip image
            // views are looked up again only when a different card starts moving.
            final float elevation = getResources().getDimension(R.dimen.browse_card_elevation);
            View motionView, overlayView, meetImageView, skipImageView;

            int scrollState;
            boolean isSkipMotion = false;

            private void updateViews(View view) {
                if (view != motionView) {
                    motionView = view;
                    if (view != null) {
                        overlayView = view.findViewById(R.id.overlay);
                        meetImageView = view.findViewById(R.id.iv_meet);
                        skipImageView = view.findViewById(R.id.iv_skip);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(View view, int scrollState) {
                this.scrollState = scrollState;
                if (mStackView != null && view != null) {
                    BrowseUser user = mCurrentUser;
                    int id = user != null ? user.id : -1;
                    int chatId = user != null ? user.chatId : -1;
                    Integer userState = WMApp.getTouchedUsers().get(id);

                    // Decided once per scroll state change: a user with a touched state of 0 or
                    // more always shows skip feedback, and otherwise skip feedback shows only if a
                    // chat already exists.
                    isSkipMotion = userState == null || userState < 0 ? chatId > 0 : true;
                }
            }

            @Override
            public void onScroll(View view, float relativeScroll, int scrollDirection) {
                if (mStackView != null && view != null) {
                    if (view != motionView) {
                        updateViews(view);
                    }

                    boolean isRTL = ViewCompat.getLayoutDirection(mStackView) == ViewCompat.LAYOUT_DIRECTION_RTL;
                    if (isRTL) {
                        // Flips the sign under RTL, so positive scroll always means the meet side
                        // in the checks below.
                        relativeScroll *= -1;
                    }

                    // Overlays appear only once the drag passes a fifth of the stack's
                    // start-setting offset, which keeps small jitters from flashing them.
                    float maxAbsScroll = (float) mStackView.getStartSettingOffset() / 5;
                    float absScroll = Math.abs(relativeScroll);

                    // The stack's scroll states 3, 4 and 1 are named here as meet motion, skip
                    // motion and click motion; in meet motion all card overlays are hidden.
                    boolean isMeetMotion = (scrollState == 3);
                    boolean isSkipMotionState = (scrollState == 4);
                    boolean isClickMotion = scrollState == 1;

                    if (overlayView != null) {
                        if (isMeetMotion || absScroll < maxAbsScroll) {
                            overlayView.setVisibility(View.GONE);
                        } else {
                            overlayView.setVisibility(View.VISIBLE);
                            ViewCompat.setAlpha(overlayView, UIUtils.getFloat(absScroll, 0, 0.9f));
                        }
                    }

                    // Card elevation grows with the drag: at absScroll 0.5 it is 1.5 times the
                    // resting elevation.
                    if (view instanceof CardView) {
                        ((CardView) view).setCardElevation(elevation * (1 + absScroll));
                    }

                    if (meetImageView != null && skipImageView != null) {
                        if (isMeetMotion || absScroll < maxAbsScroll) {
                            meetImageView.setVisibility(View.GONE);
                            skipImageView.setVisibility(View.GONE);
                        } else if (relativeScroll <= 0 || isSkipMotion) {
                            meetImageView.setVisibility(View.GONE);
                            skipImageView.setVisibility(View.VISIBLE);
                            ViewCompat.setAlpha(skipImageView, UIUtils.getFloat(absScroll, 0, 1));
                        } else {
                            meetImageView.setVisibility(View.VISIBLE);
                            skipImageView.setVisibility(View.GONE);
                            ViewCompat.setAlpha(meetImageView, UIUtils.getFloat(absScroll, 0, 1));
                        }
                    }

                    // The action buttons scale up only during click or skip motion, starting from
                    // 1 + absScroll and passed through UIUtils.getFloat with the bounds 1 and 1.2.
                    if (mMeetView != null && mSkipView != null && (isClickMotion || isSkipMotionState)) {
                        float animateScale = UIUtils.getFloat(1 + absScroll, 1, 1.2f);
                        if (relativeScroll <= 0 || isSkipMotion) {
                            mSkipView.setImageScale(animateScale);
                        } else {
                            mMeetView.setImageScale(animateScale);
                        }
                    }
                } else {
                    // A null view resets the tracked card, so the next drag looks up its views
                    // again.
                    updateViews(null);
                }
            }
        });

        mStackView.setOnOutCallback(new SwipeStackView.OnOutCallback() {
            @Override
            public boolean canLeftOut(AdapterView<?> parent, int position, long id) {
                boolean isRTL = ViewCompat.getLayoutDirection(mStackView) == ViewCompat.LAYOUT_DIRECTION_RTL;
                // In LTR a left swipe is always allowed; in RTL the left swipe is the meet gesture
                // and must pass canCalmeDorOut.
                return !isRTL || canCalmeDorOut();
            }

            @Override
            public boolean canRightOut(AdapterView<?> parent, int position, long id) {
                boolean isRTL = ViewCompat.getLayoutDirection(mStackView) == ViewCompat.LAYOUT_DIRECTION_RTL;
                // Mirrors canLeftOut: in RTL a right swipe is always allowed, and in LTR it is the
                // meet gesture and must pass canCalmeDorOut.
                return isRTL || canCalmeDorOut();
            }
        });
    }

    /**
     * Decides whether a meet-side swipe may remove the card, sending the meet request as a side
     * effect. Already touched users, users with a chat and users with any isWanted value pass at
     * once. Otherwise the swipe succeeds only if the fragment accepts a new meet, and then the
     * card is marked wanted.
     */
    private boolean canCalmeDorOut() {
        BrowseUser user = mCurrentUser;
        if (user != null) {
            Integer userState = WMApp.getTouchedUsers().get(user.id);
            if (userState != null || user.chatId > 0 || user.isWanted != 0) {
                return true;
            }
            if (mProfileFragment.onCalmeDor(user, true)) {
                user.isWanted = 1;

                Map<String, Object> event = new HashMap<>();
                event.put("motion", "swipe");

                AnalyticsManager.sendEvent("Event::Browse::CalmeDor", event);

                return true;
            }
        }
        return false;
    }

    private void setupEmptyViewGroup() {
        LayoutInflater inflater = getLayoutInflater();

        // The progress view is added to the empty group before the empty message; updateEmptyView
        // shows exactly one of them while the list is empty.
        mProgressView = inflater.inflate(R.layout.empty_radar_progress, mEmptyViewGroup, false);

        // The heart-beat progress is sized to 80dp in pixels.
        final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                getResources().getDisplayMetrics());
        mEmptyViewGroup.addView(mProgressView);
        UIUtils.setupHeartBeatProgress(mProgressView, size);
        ProgressBar progressBar = (ProgressBar) mProgressView.findViewById(R.id.progress);
        progressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    ((RadarView) mProgressView).startSingleRipple();
                }
            }
        });

        mEmptyView = inflater.inflate(R.layout.empty_action_two, mEmptyViewGroup, false);
        mEmptyViewGroup.addView(mEmptyView);

        ImageView drawableView = (ImageView) mEmptyView.findViewById(R.id.image);
        drawableView.setImageResource(R.drawable.ic_browse_filled);

        Button filterBtn = (Button) mEmptyView.findViewById(R.id.btn_action);
        filterBtn.setText(R.string.filter_title);
        filterBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    startFilterActivity();
                }
            }
        });

        mBrowseAgainBtn = (Button) mEmptyView.findViewById(R.id.btn_action_two);
        mBrowseAgainBtn.setText(R.string.surf_button_browse_again);
        mBrowseAgainBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    AnalyticsManager.sendEvent("Tap::Browse::BrowseAgain");

                    // Browse-again first clears the server session and then refreshes the empty
                    // view, which now shows progress because mClearSessionRequest is set; offline,
                    // only a toast appears.
                    if (HelpUtils.isOnline(v.getContext())) {
                        // Clear session history
                        makeClearSessionRequest();

                        // Refresh the empty view and the stack
                        onBrowseListChanged();
                    } else {
                        Toast.makeText(v.getContext(), R.string.dialog_no_connection_message,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        final String text = getString(R.string.surf_no_data_text);
        // Everything from the first blank line to the end is styled as secondary text at 14dp. If
        // no blank line exists, or the text starts with one, start is not above 0 and the text is
        // shown unstyled.
        final int start = text.indexOf("\n\n");
        final int end = text.length();

        SpannableString spannable = new SpannableString(text);
        if (start > 0 && end > start) {
            int textColor = UIUtils.fetchColor(this, android.R.attr.textColorSecondary);
            spannable.setSpan(new ForegroundColorSpan(textColor), start, end, 0);
            spannable.setSpan(new AbsoluteSizeSpan(14, true), start, end, 0);
        }
        ((TextView) mEmptyView.findViewById(R.id.empty_text)).setText(spannable);
    }

    private void setupProfileToolbar() {
        Context context = mProfileToolbar.getContext();
        VectorDrawableCompat navIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_close, context.getTheme());
        if (navIcon != null) {
            Drawable icon = DrawableCompat.wrap(navIcon);
            // mutate gives this drawable its own state, so the tint does not reach other users of
            // the same icon.
            icon.mutate();
            DrawableCompat.setTint(icon, UIUtils.fetchColor(context, R.attr.colorControlNormal));
            mProfileToolbar.setNavigationIcon(icon);
        } else {
            mProfileToolbar.setNavigationIcon(R.drawable.ic_close_blue);
        }

        mProfileToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        mProfileToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;

                switch (item.getItemId()) {
                    case R.id.action_refresh:
                        if (!isFinishing()) {
                            mProfileFragment.refreshUser(true);
                            UIUtils.setRefreshActionButtonState(item, true);
                        }
                        break;
                    case R.id.action_report:
                        if (PrefUtils.isAsGuest(BrowseActivity.this)) {
                            UIUtils.showConfirmAuthDialog(BrowseActivity.this);
                        } else {
                            UIUtils.showComplaintDialog(BrowseActivity.this);
                        }
                        break;
                    default:
                        result = false;
                }

                return result;
            }
        });
    }

    /**
     * Skipped while finishing. A null user clears the profile, and loadUserInfo also asks the
     * fragment to fetch full details, which only happens on a tap.
     */
    private void updateProfileFragment(BrowseUser user, boolean loadUserInfo) {
        LOGD("updateProfileFragment: updateInfo=" + loadUserInfo + ", new user=" + user);

        if (!isFinishing()) {
            mProfileFragment.updateUser(user);

            if (loadUserInfo) {
                mProfileFragment.updateUserInfo();
            }
        }
    }

    /**
     * While the list is empty, either progress (a request pending) or the empty message is shown,
     * and the browsing UI is hidden; otherwise the toolbar and UI are shown. Returns whether the
     * empty case applied.
     */
    private boolean updateEmptyView() {
        boolean handledEmpty = false;
        LOGD("updateEmptyView: list size=" + mBrowseList.size());
        if (mEmptyView != null && mProgressView != null && mBrowseList.size() == 0) {
            // The unqueued placeholder also counts as pending here, so a deferred load shows
            // progress rather than the empty message.
            boolean hasRequest = mRequest != null || mClearSessionRequest != null;
            LOGD("updateEmptyView: hasRequest=" + hasRequest);

            mEmptyView.setVisibility(hasRequest ? View.GONE : View.VISIBLE);
            mProgressView.setVisibility(hasRequest ? View.VISIBLE : View.GONE);
            mBrowseAgainBtn.setVisibility(!hasRequest && mIsNotInFlag ? View.VISIBLE : View.GONE);

            // The toolbar is hidden only during a pending load before the meet tutorial has been
            // seen.
            if (hasRequest && !CalmeDorTutorialActivity.isSeen(this)) {
                showHideToolbar(false);
            } else {
                showHideToolbar(true);
            }

            showHideUI(false);

            handledEmpty = true;
        } else {
            showHideToolbar(true);
            showHideUI(true);
        }
        return handledEmpty;
    }

    private void updateWannaChatActions(BrowseUser user) {
        int id = -1;
        int chatId = -1;
        if (user != null) {
            id = user.id;
            chatId = user.chatId;
        }

        Integer touchedState = WMApp.getTouchedUsers().get(id);
        // The chat buttons need the feature flag, a user id above 1, no existing chat and no
        // touched state of 0 or more; a null user uses id -1 and fails.
        boolean isNeedWC = mIsNeedWC && id > 1 && chatId <= 0 && (touchedState == null || touchedState < 0);

        if (isNeedWC) {
            if (mFABChat.getVisibility() != View.VISIBLE) {
                mFABChat.setVisibility(View.VISIBLE);
            }
            UIUtils.fadeIn(mChatView, true, false);

            // Handle wanna chat tutorial
            prepareTutorialIfNeeded(16, mChatView);
        } else {
            // The FAB is made invisible rather than gone, so its slot in the FAB row stays in
            // place.
            mFABChat.setVisibility(View.INVISIBLE);
            UIUtils.fadeOut(mChatView, true, false);
        }
    }

    /**
     * Chooses what the meet buttons do. Users with a chat or a touched state of 0 or more get the
     * open-chat icon and listener; others get the checkable meet icon, checked when isWanted is
     * nonzero or any touched state exists.
     */
    private void updateCalmeDorActions(BrowseUser user) {
        int id = -1;
        int chatId = -1;
        byte isWantedFlag = 0;
        if (user != null) {
            id = user.id;
            chatId = user.chatId;
            isWantedFlag = user.isWanted;
        }

        Integer state = WMApp.getTouchedUsers().get(id);
        boolean isNeedWM = !(chatId > 0 || (state != null && state >= 0));

        if (isNeedWM) {
            LOGD("updateCalmeDorActions: userId=" + id + ", state=" + state + ", isWanted=" + isWantedFlag);

            boolean checked = isWantedFlag != 0 || state != null;
            UIUtils.updateImageResource(mMeetView, R.drawable.wm_checkable);
            UIUtils.updateImageResource(mFABMeet, R.drawable.wm_profile_checkable);
            mMeetView.setOnClickListener(mOnCalmeDorClickListener);
            mFABMeet.setOnClickListener(mOnCalmeDorClickListener);
            mMeetView.setChecked(checked);
            mFABMeet.setChecked(checked);
        } else {
            UIUtils.updateImageResource(mMeetView, R.drawable.browse_chat);
            UIUtils.updateImageResource(mFABMeet, R.drawable.browse_chat);
            mMeetView.setOnClickListener(mOnOpenChatClickListener);
            mFABMeet.setOnClickListener(mOnOpenChatClickListener);
            // reset checked state
            mMeetView.setChecked(false);
            mFABMeet.setChecked(false);
        }
    }

    private void showHideToolbar(final boolean show) {
        final Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            ViewPropertyAnimator animator = toolbar.animate();

            // Cancels any running toolbar animation before starting the next, so a show and a hide
            // cannot run together.
            animator.cancel();

            if (show) {
                toolbar.setVisibility(View.VISIBLE);
                // setListener(null) keeps the hide listener from a previous animation from making
                // the toolbar invisible when this show animation ends.
                if (toolbar.getTranslationY() != 0 || toolbar.getAlpha() != 1.f) {
                    animator.translationY(0).setListener(null).alpha(1).start();
                }
            } else {
                // Slides the toolbar up by its own height while fading to 0.4, and makes it
                // invisible only at the end of the animation.
                animator.translationY(-UIUtils.calculateActionBarSize(this)).alpha(0.4f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                Toolbar tb = getActionBarToolbar();
                                if (tb != null) {
                                    tb.setVisibility(View.INVISIBLE);
                                }
                            }
                        }).start();
            }
        }
    }

    /**
     * Hiding collapses and disables the panel, clears the profile and hides every card action.
     * Showing restores them, launches the meet tutorial once if unseen, and prepares the tutorial
     * steps for each visible button.
     */
    private void showHideUI(boolean show) {
        try {
            // handle sliding up panel changes
            mUpPanel.setEnabled(show);
            if (!show) {
                // Collapse sliding panel
                mUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

            // Show or hide the skip button
            mSkipView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

            // Show or hide the wanna meet button
            mMeetView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

            // Show WP label only when user has WP
            mWPView.setVisibility(show && mIsWP ? View.VISIBLE : View.GONE);

            if (!show) {
                // Clear the profile
                updateProfileFragment(null, false);

                mBackView.setVisibility(View.INVISIBLE);
                mChatView.setVisibility(View.INVISIBLE);
                mGiftView.setVisibility(View.INVISIBLE);

                // Hide tutorial
                hideTutorialIfNeeded();
            } else {
                if (!CalmeDorTutorialActivity.isSeen(this) && canStartActivity()) {
                    startActivity(new Intent(this, CalmeDorTutorialActivity.class));
                }

                // Handle skip tutorial
                prepareTutorialIfNeeded(2, mSkipView);

                if (mTopPosition > 0) {
                    UIUtils.fadeIn(mBackView, true, false);

                    // Handle back button tutorial
                    prepareTutorialIfNeeded(4, mBackView);
                } else {
                    UIUtils.fadeOut(mBackView, true, false);
                }

                // Handle filter tutorial
                prepareTutorialIfNeeded(8, getActionBarToolbar(), R.id.action_filter);

                int id = -1;
                if (mCurrentUser != null) {
                    id = mCurrentUser.id;
                }

                if (id > 1) {
                    UIUtils.fadeIn(mGiftView, true, false);

                    // Handle gift tutorial
                    prepareTutorialIfNeeded(32, mGiftView);
                } else {
                    UIUtils.fadeOut(mGiftView, true, false);
                }

                Integer state = WMApp.getTouchedUsers().get(id);
                // The id test runs first and only passes for a real user, which is why
                // mCurrentUser can be read here.
                boolean isNeedWC = mIsNeedWC && id > 1 && mCurrentUser.chatId <= 0 && (state == null || state < 0);
                if (isNeedWC) {
                    UIUtils.fadeIn(mChatView, true, false);

                    // Handle wanna chat tutorial
                    prepareTutorialIfNeeded(16, mChatView);
                } else {
                    UIUtils.fadeOut(mChatView, true, false);
                }

                // Show tutorial
                showTutorialIfNeeded();
            }
        } catch (Exception ignore) {}
    }

    /**
     * Shows the confirm-email bar only for email logins whose email is unverified and due a
     * reminder, and otherwise slides it away. Shown or not, it decides whether a tutorial may
     * appear, since canShowTutorial requires the bar to be hidden.
     */
    private void checkShowButterBar() {
        if (mButterBar != null) {
            SharedPreferences pref = PrefUtils.getSharedPreferences(this);

            boolean isEmailLogin = "email".equals(pref.getString(WMApp.PREF_USER_SOCIAL_TYPE, ""));
            boolean shouldShownConfirmEmail = PrefUtils.shouldShowConfirmEmail(this);
            boolean isShouldShowButterBar = !mIsEmailVerified && shouldShownConfirmEmail;
            int butterBarHeight = mButterBar.getHeight();

            if (isShouldShowButterBar && isEmailLogin) {
                boolean isShouldShownResendEmail = PrefUtils.shouldShowResendEmail(this);
                String buttonText = isShouldShownResendEmail
                        ? getString(R.string.confirm_email_resend)
                        : getString(R.string.auth_with_email);

                // A hidden bar starts one bar height below its place, so the animation to 0 slides
                // it up into view.
                if (mButterBar.getVisibility() != View.VISIBLE) {
                    // Initial position
                    ViewCompat.setTranslationY(mButterBar, butterBarHeight);
                }

                Object tag = mButterBar.getTag();
                // The tag records which button variant was last built; when it matches, only the
                // text is updated, and otherwise the bar is built again with the right listener.
                boolean isButterBarViewInflated = tag != null && ((Boolean) tag == isShouldShownResendEmail);

                if (isButterBarViewInflated) {
                    Button button = (Button) mButterBar.findViewById(R.id.butter_bar_button);
                    button.setText(buttonText);
                    button.setVisibility(TextUtils.isEmpty(buttonText) ? View.GONE : View.VISIBLE);
                } else {
                    // The resend variant starts the service operation 4 and marks the email as
                    // handled locally; the other variant records the reminder time and opens a
                    // mail app.
                    OnClickListener primaryListener = isShouldShownResendEmail ? new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isFinishing()) {
                                Context ctx = view.getContext();
                                if (!HelpUtils.isOnline(ctx)) {
                                    Toast.makeText(ctx, R.string.dialog_no_connection_message,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Intent intent = new Intent(ctx, OperationIntentService.class);
                                    intent.putExtra(OperationIntentService.EXTRA_OPERATION, 4);
                                    startService(intent);

                                    PrefUtils.getSharedPreferences(ctx)
                                            .edit()
                                            .putLong("last_show_remind_confirm_email", SystemClock.elapsedRealtime())
                                            .apply();
                                    // Setting mIsEmailVerified and calling checkShowButterBar
                                    // again slides the bar away at once.
                                    mIsEmailVerified = true;
                                    checkShowButterBar();
                                }
                            }
                        }
                    } : new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isFinishing()) {
                                Context ctx = view.getContext();
                                PrefUtils.getSharedPreferences(ctx)
                                        .edit()
                                        .putLong("last_show_remind_confirm_email", SystemClock.elapsedRealtime())
                                        .apply();
                                checkShowButterBar();
                                HelpUtils.openMailApp(ctx);
                            }
                        }
                    };
                    String message = getString(R.string.confirm_email_message2);

                    UIUtils.setUpButterBar(mButterBar, message, buttonText,
                            R.drawable.ic_content_mail, primaryListener, new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!isFinishing()) {
                                        PrefUtils.getSharedPreferences(view.getContext())
                                                .edit()
                                                .putLong("last_show_remind_confirm_email", SystemClock.elapsedRealtime())
                                                .apply();
                                        mIsEmailVerified = true;
                                        checkShowButterBar();
                                    }
                                }
                            });
                }
                // Stored after building, so that the next call can reuse the views for this
                // variant.
                mButterBar.setTag(isShouldShownResendEmail);

                // The bar is made visible when the slide starts, and any tutorial is hidden so the
                // two do not overlap.
                ViewCompat.animate(mButterBar).translationY(0).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mButterBar != null) {
                            mButterBar.setVisibility(View.VISIBLE);
                        }
                    }
                });

                hideTutorialIfNeeded();
            } else {
                if (mButterBar.getVisibility() == View.VISIBLE) {
                    ViewCompat.animate(mButterBar).translationY(butterBarHeight).withEndAction(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (mButterBar != null) {
                                        mButterBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                }

                // Whether or not the bar was visible, a possible tutorial is offered again.
                showTutorialIfNeeded();
            }
        }
    }

    private void startFilterActivity() {
        // Opens the filter screen with its age, distance, geolocation and expanded sections
        // enabled.
        Intent filterIntent = new Intent(this, FilterActivity.class);
        filterIntent.putExtra("extra_show_age", true);
        filterIntent.putExtra("extra_show_distance", true);
        filterIntent.putExtra("extra_show_geolocation", true);
        filterIntent.putExtra("extra_show_expanded", true);
        startActivity(filterIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Does nothing while a clear is already pending. The request is not cached, and its success
     * and failure both end in reloadData(true), so browsing always resumes with a fresh first
     * page.
     */
    private void makeClearSessionRequest() {
        if (mClearSessionRequest == null) {
            final String clearHistoryUrl = "https://api.browse-host.example/v6/surf/browse?clear_history";
            LOGD("Clear session url=" + clearHistoryUrl);

            BaseRequest<BaseResponse<com.google.gson.JsonElement>> request =
                    new SimpleGsonRequest<>(new TypeToken<BaseResponse<com.google.gson.JsonElement>>() {}.getType(), 1,
                            "https://api.browse-host.example/v6/surf/browse",
                            new BaseRequest.ResponseListener<BaseResponse<com.google.gson.JsonElement>>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LOGD("Clear session request Failed: " + error);

                            // The slot is cleared before reloadData, because onLoadMore would
                            // otherwise queue only a placeholder.
                            mClearSessionRequest = null;
                            // Restart the request after session cleared
                            reloadData(true);
                        }

                        @Override
                        public void onResponse(BaseResponse<com.google.gson.JsonElement> response) {
                            LOGD("Clear session request Successful");

                            mClearSessionRequest = null;
                            // Restart the request after session cleared
                            reloadData(true);
                        }
                    });
            request.addParam("clear_history", "1");
            // Caching is turned off, so every clear reaches the server; the tag lets onDestroy
            // cancel it.
            request.setShouldCache(false);
            request.setTag(mRequestTag);

            WMApi.addDefaultParams(this, request);

            // Clear seen cache
            SeenRequestQueue.getInstance(this).clearSeenCache();

            // Reset reachable end flag
            mIsEndReached = false;

            // Queued after the seen cache is cleared and the end flag reset, so the reload that
            // follows can page again from the start.
            mClearSessionRequest = WMApi.getInstance().getRequestQueue().add(request);
        }
    }

    /**
     * Runs after each layout. It keeps the stack's bottom padding at its top padding plus the
     * action container height, lifts the action row on tall cards, and pads the profile content by
     * the meet FAB height.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    final int actionHeight = mActionContainer.getHeight();

                    ViewGroup.MarginLayoutParams lp;
                    int paddingTop = mStackView.getPaddingTop();
                    // Padding is set only when it differs, since setting it inside a layout
                    // callback would otherwise cause endless layouts.
                    if (mStackView.getPaddingBottom() != paddingTop + actionHeight) {
                        LOGD("onGlobalLayout: update stack padding");
                        mStackView
                                .setPadding(mStackView.getPaddingLeft(), paddingTop,
                                        mStackView.getPaddingRight(),
                                        paddingTop + actionHeight);
                    }

                    // Get first view
                    View firstView = mStackView.getChildAt(0);
                    if (firstView != null) {
                        int cardWidth = firstView.getWidth();
                        int cardHeight = firstView.getHeight();

                        // Margin = (HEIGHT - padding * 2 - actionHeight - cardHeight) / 4;
                        int bottomMargin = (mStackView.getHeight() - paddingTop * 2 - actionHeight - cardHeight);

                        // Applies only to portrait cards with more than 4 px of free space. For
                        // example, a stack 1000 px high with 40 px padding, a 120 px action row
                        // and a 600 px card leaves 200 px, and the margin becomes 200 / 4 = 50 px.
                        if (cardHeight > cardWidth && bottomMargin > 4) {
                            lp = (ViewGroup.MarginLayoutParams) mActionContainer.getLayoutParams();
                            bottomMargin /= 4;
                            // Changes smaller than 3 px are ignored, which keeps small rounding
                            // differences from starting another layout.
                            if (Math.abs(lp.bottomMargin - bottomMargin) > 2) {
                                LOGD("onGlobalLayout: update action bottom margin");
                                lp.bottomMargin = bottomMargin;
                                mActionContainer.setLayoutParams(lp);
                            }
                        }
                    }

                    if (mProfileFragment != null) {
                        mProfileFragment.setScrollContentPadding(mFABMeet.getHeight());
                    }
                }
            };

    /**
     * Writes debug logs only when DEBUG is true, which it never is in the shown code.
     */
    private static void LOGD(String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }
}
