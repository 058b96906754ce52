/*
 * Renders one user's profile: a photo pager with a like toggle, a header with name, rating,
 * balance and power state, language and interest labels, about-me rows, and achievement and gift
 * lists. The user comes from saved state or the fragment arguments through initUser. Another
 * user's data is completed by a network request whose onResponse replaces mUser and redraws
 * through updateUserInfoViews, while the own user is reloaded from preferences by updateMyUser and
 * redrawn piece by piece from onSharedPreferenceChanged. mUserRequest, mNeedRefresh and
 * mErrorMessage form the refresh state reported to the host through Callbacks. mTouchedPhotos
 * keeps local like changes so they can be reconciled with server or cached data. Layout sizing
 * runs in a global layout listener, and an optional parallax listener moves the photos and tints
 * an overlay while scrolling.
 */
package com.calmedor.android.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Achievement;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.GiftInfo;
import com.calmedor.android.app.model.MyUser;
import com.calmedor.android.app.model.Parameter;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.model.ProfileUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.screen.photos.PhotosActivity;
import com.calmedor.android.app.screen.photosupload.PhotosUploadActivity;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.adapter.AchievementsAdapter;
import com.calmedor.android.app.ui.adapter.GiftsInfoAdapter;
import com.calmedor.android.app.ui.adapter.HeaderRecyclerAdapter;
import com.calmedor.android.app.ui.adapter.PhotoPagerAdapter;
import com.calmedor.android.app.ui.dialog.AchievementDialog;
import com.calmedor.android.app.ui.dialog.GiftInfoDFragment;
import com.calmedor.android.app.ui.dialog.RatingDialogFragment;
import com.calmedor.android.app.ui.dialog.SelectImageDialogFragment;
import com.calmedor.android.app.ui.dialog.SimpleDFragment;
import com.calmedor.android.app.ui.dialog.WannaPowerDialogFragment;
import com.calmedor.android.app.ui.dialog.WannaPowerGetDialogFragment;
import com.calmedor.android.app.ui.text.FrameSpan;
import com.calmedor.android.app.ui.text.HeightSpan;
import com.calmedor.android.app.ui.view.DepthPageTransformer;
import com.calmedor.android.app.ui.widget.ObservableScrollView;
import com.calmedor.android.app.ui.widget.OnScrollListener;
import com.calmedor.android.app.ui.widget.OverlayFrameLayout;
import com.calmedor.android.app.ui.widget.PageIndicator;
import com.calmedor.android.app.ui.widget.RevealFrameLayout;
import com.calmedor.android.app.ui.widget.SpaceItemDecoration;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.DebugUtils;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.ProfilePhotoManager;
import com.calmedor.android.app.util.UIUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the listener for its own user requests, the achievement, gift and photo adapters, the
 * gift delete popup and the image-source dialog, so all of those calls arrive on this one instance
 * and read the same mUser and pager state.
 */
public class ProfileFragment extends ProfileDispatcherFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        PopupMenu.OnMenuItemClickListener,
        BaseRequest.ResponseListener<BaseResponse<ProfileUser>>,
        AchievementsAdapter.Callbacks,
        GiftsInfoAdapter.Callbacks,
        PhotoPagerAdapter.Callbacks,
        SelectImageDialogFragment.SelectImageDialogListener {

    static final String TAG = LogUtils.makeLogTag("ProfileFragment");

    private static final boolean DEBUG = false;

    // debug logging is disabled
    private static void LOGD(String message) {
    }

    /**
     * Must be implemented by the hosting activity, since onAttach casts the context to it.
     * onRefreshStateChanged carries whether a request is running, whether a retry is pending and
     * the last error text.
     */
    public interface Callbacks {
        void onRefreshStateChanged(ProfileFragment fragment, boolean isLoading, boolean needRefresh, String errorMessage);

        void onOverlayOpaqueChanged(ProfileFragment fragment, boolean isOpaque);

        void onChatIdChanged(ProfileFragment fragment, int userId, int chatId);

        void onScrollDirectionChanged(ProfileFragment fragment, int scrollDirection);
    }

    /**
     * No-op implementation held before onAttach and after onDetach, so every mCallbacks call can
     * be made without a null check, including from late network responses.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onRefreshStateChanged(ProfileFragment fragment, boolean isLoading, boolean needRefresh, String errorMessage) {
        }

        @Override
        public void onOverlayOpaqueChanged(ProfileFragment fragment, boolean isOpaque) {
        }

        @Override
        public void onChatIdChanged(ProfileFragment fragment, int userId, int chatId) {
        }

        @Override
        public void onScrollDirectionChanged(ProfileFragment fragment, int scrollDirection) {
        }
    };

    /**
     * Read in onCreateView: parallax is set up only when this is true and the layout has no second
     * scroller; with a second scroller it falls back to plain scrolling.
     */
    public static final String ARG_PARALLAX = "arg_parallax";
    /**
     * When true, and parallax is not used, only scroll-direction changes are forwarded to the
     * host; with neither flag no scroll listener is installed.
     */
    public static final String ARG_SCROLLING = "arg_scrolling";

    Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Set in onAttach; selects the default layout, the placement of the inflated info views and
     * extra horizontal padding on them.
     */
    private boolean mHasNavDrawer;
    /**
     * True when the shown user is the signed-in one, decided in initUser; own-user data comes from
     * preferences instead of the user request.
     */
    boolean mIsMyUser;
    boolean mIsAsGuest;

    /**
     * Created with the current mUser in onCreateView; its photos are replaced through updatePhotos
     * whenever the user or the photo preferences change.
     */
    private PhotoPagerAdapter mPagerAdapter;
    private AchievementsAdapter mAchievementsAdapter;
    private GiftsInfoAdapter mGiftsInfoAdapter;
    /**
     * Wraps mGiftsInfoAdapter so updateGiftsCount can append or remove the "more gifts" footer
     * without touching the gift list itself.
     */
    private HeaderRecyclerAdapter mHeaderGiftsInfoAdapter;

    /**
     * Owns the gallery, camera, delete and set-avatar flows; its state is saved and restored with
     * the fragment and its activity results are checked first in onActivityResult.
     */
    private ProfilePhotoManager mPhotoManager;

    /**
     * The user being shown. It is replaced by initUser, updateMyUser and a successful non-own
     * onResponse, so views must be redrawn from it after each replacement.
     */
    ProfileUser mUser;

    private ObservableScrollView mScrollView;
    /**
     * Present only in layouts with a second scroll column; code that touches it or mInfoContainer2
     * checks for null first.
     */
    private ObservableScrollView mScrollView2;
    private OverlayFrameLayout mOverlayView;
    private ViewGroup mScrollContent;
    private ViewGroup mScrollContent2;
    private ViewGroup mInfoContainer;
    private ViewGroup mInfoContainer2;

    private ViewGroup mPhotosContainer;
    /**
     * Side of the square photo area, computed in the global layout listener and used by the
     * parallax listener to work out when the overlay becomes opaque.
     */
    private int mPhotosContainerSize;

    ViewPager mPhotoPager;
    /**
     * Pager page to show; kept in sync by the page listener, restored from saved state or
     * arguments, and applied to the pager in onResume.
     */
    private int mCurrentItem;

    private TextView mLastVisitView;
    private TextView mNameView;

    private TextView mLanguagesView;
    private TextView mBalanceView;
    private TextView mRatingView;
    private TextView mRatingOtherView;

    private TextView mInterestsView;
    private TextView mAboutView;

    private TextView mPurposeView;
    private TextView mRelationshipView;
    private TextView mLivingView;
    private TextView mSexualityView;
    private TextView mKidsView;
    private TextView mSmokingView;
    private TextView mDrinkingView;
    private TextView mEducationView;
    private TextView mJobView;
    private TextView mCompanyView;

    private TextView mWPTextView;
    private View mWPBackView;
    private ImageView mWPImageView;

    private ViewGroup mAchievementsContainer;

    private ViewGroup mGiftsContainer;
    private View mGiftsFooterView;
    private RecyclerView mGiftsRecyclerView;
    private TextView mGiftsCountView;

    private ViewGroup mLangsContainer;
    private ViewGroup mInterestsContainer;
    private ViewGroup mTopInfoContainer;
    private ViewGroup mAboutMeContainer;
    private ViewGroup mAboutContainer;
    private Button mMoreButton;

    private ImageView mEditPhotoButton;
    private View mLikeView;
    private TextView mLikeNumView;

    private int mToolbarHeight;
    private int mToolbarColor;

    private int mMinBottomPadding;
    private int mScrollContentPadding;

    private PageIndicator mPagerIndicator;
    private OnScrollListener mOnParallaxScrollListener;

    /**
     * Shared map from photo id to a local like change, 1 for liked and -1 for unliked, obtained
     * from WMApp and written back through PrefUtils on every pause.
     */
    private LruCache<Integer, Byte> mTouchedPhotos;
    /**
     * The one user request in flight, or null when idle; its cache entry decides in onResponse
     * whether a delivery is cached or fresh.
     */
    private Request<?> mUserRequest;
    /**
     * Tag set on every user request so onDestroy can cancel whatever this fragment queued.
     */
    private final int mRequestTag = hashCode();
    /**
     * Set when a load fails and saved across recreation; onResume and callOnRefreshStateChanged
     * use it to retry with the cache invalidated.
     */
    private boolean mNeedRefresh;
    private String mErrorMessage;

    @Override
    public void onAttach(Context context) {
        // Casts the host to Callbacks; a host that does not implement it fails here with a clearer
        // message instead of at the first callback.
        super.onAttach(context);

        try {
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement fragment callbacks");
        }

        // Only a BaseActivity can report a navigation-drawer item; any other host counts as having
        // no drawer.
        mHasNavDrawer = context instanceof BaseActivity && ((BaseActivity) context).isNavDrawerItem();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained across configuration changes, so fields such as mUser and
        // mUserRequest survive, while views are rebuilt in onCreateView.
        setRetainInstance(true);

        final Context context = getContext();
        final Bundle arguments = getArguments();

        // Saved state is read first because it holds the mUser that may already have been replaced
        // by loaded data, which the original arguments lack.
        if (savedInstanceState != null) {
            LOGD("onCreate: get user from savedInstanceState");
            initUser(context, savedInstanceState);
        } else {
            LOGD("onCreate: get user from arguments");
            initUser(context, arguments);
        }

        mTouchedPhotos = WMApp.getTouchedPhotos();
        LOGD("onCreate: photos states - " + mTouchedPhotos.snapshot());

        mPhotoManager = new ProfilePhotoManager();
        mPhotoManager.onRetainInstanceState(savedInstanceState);

        // A fetch starts here only for another user with a positive id whose data looks
        // incomplete: age still holds the Integer.MIN_VALUE sentinel or there are no photos.
        // Own-user data comes from preferences and onResume instead.
        if (!mIsMyUser && mUser.id > 0 && (mUser.age == Integer.MIN_VALUE || mUser.photos == null || mUser.photos.isEmpty())) {
            RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
            mUserRequest = requestQueue.add(createUserRequest(context));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Resources resources = getResources();
        final FragmentActivity activity = getActivity();
        final Bundle arguments = getArguments();

        final View view;
        // The alternative layout is used only on a wide landscape screen without a drawer; fields
        // such as mScrollView2 and mInfoContainer2 may be null depending on which layout was
        // inflated.
        if (mHasNavDrawer || !resources.getBoolean(R.bool.sw_600_land)) {
            view = inflater.inflate(R.layout.fragment_profile, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_profile_tab_land_wo_menu, container, false);
        }

        // mInsetTop and mInsetBottom come from the base class. Example: at density 2.0 with a 48
        // px bottom inset, mMinBottomPadding is 128 + 48 = 176 px.
        mToolbarHeight = UIUtils.calculateActionBarSize(activity) + mInsetTop;
        mToolbarColor = UIUtils.fetchColor(activity, R.attr.colorPrimary);
        mMinBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                64.0f, resources.getDisplayMetrics()) + mInsetBottom;

        // Cleared because a retained instance can build its view again; setupParallax sets it only
        // when parallax is chosen, and the layout listener tests it for null.
        mOnParallaxScrollListener = null;
        mScrollView = view.findViewById(R.id.scroller);
        mScrollView2 = view.findViewById(R.id.scroller2);

        mInfoContainer = view.findViewById(R.id.info_container);
        mInfoContainer2 = view.findViewById(R.id.info_container2);

        mScrollContent = view.findViewById(R.id.scroll_content);
        // Aliases the second info container; null in a single-column layout, which switches the
        // padding branches in applyWindowsInsetInternal and setScrollContentPadding.
        mScrollContent2 = mInfoContainer2;

        // Needs the scroller and container fields above and runs before the lookups below, so the
        // views it adds to the containers are already in the tree when they are searched.
        prepareInfoViews(inflater);

        mAchievementsContainer = view.findViewById(R.id.container_achievements);
        mGiftsContainer = view.findViewById(R.id.container_gifts);
        mInterestsContainer = view.findViewById(R.id.container_interests);
        mTopInfoContainer = view.findViewById(R.id.container_top_info);
        mLangsContainer = view.findViewById(R.id.container_languages);
        mAboutMeContainer = view.findViewById(R.id.container_about_me);
        mAboutContainer = view.findViewById(R.id.container_about);

        mPhotosContainer = view.findViewById(R.id.photos_container);
        mOverlayView = view.findViewById(R.id.overlay);

        View topInfoView = view.findViewById(R.id.container_name);
        mGiftsCountView = mGiftsContainer.findViewById(R.id.gifts_count);

        mEditPhotoButton = mPhotosContainer.findViewById(R.id.button_change_photo);
        mLikeView = mPhotosContainer.findViewById(R.id.like);
        mLikeNumView = mPhotosContainer.findViewById(R.id.like_text);
        mNameView = topInfoView.findViewById(R.id.text_name);
        mLastVisitView = topInfoView.findViewById(R.id.text_last_visit);
        mRatingOtherView = topInfoView.findViewById(R.id.text_rating_other);
        mRatingView = mTopInfoContainer.findViewById(R.id.text_rating_text);
        mBalanceView = mTopInfoContainer.findViewById(R.id.text_balance_text);
        mWPTextView = mTopInfoContainer.findViewById(R.id.text_wp);
        mWPImageView = mTopInfoContainer.findViewById(R.id.image_wp);
        mWPBackView = mTopInfoContainer.findViewById(R.id.wp_back);
        mLanguagesView = mLangsContainer.findViewById(R.id.text_languages_text);

        mInterestsView = mInterestsContainer.findViewById(R.id.text_interests_text);
        mAboutView = mAboutContainer.findViewById(R.id.text_about);

        mPurposeView = mAboutMeContainer.findViewById(R.id.text_about_me_purpose);
        mRelationshipView = mAboutMeContainer.findViewById(R.id.text_about_me_relationship);
        mLivingView = mAboutMeContainer.findViewById(R.id.text_about_me_living);
        mSexualityView = mAboutMeContainer.findViewById(R.id.text_about_me_sexuality);
        mKidsView = mAboutMeContainer.findViewById(R.id.text_about_me_kids);
        mSmokingView = mAboutMeContainer.findViewById(R.id.text_about_me_smoking);
        mDrinkingView = mAboutMeContainer.findViewById(R.id.text_about_me_drinking);
        mEducationView = mAboutMeContainer.findViewById(R.id.text_about_me_education);
        mJobView = mAboutMeContainer.findViewById(R.id.text_about_me_job);
        mCompanyView = mAboutMeContainer.findViewById(R.id.text_about_me_company);

        // Before Jelly Bean the light font is loaded from assets and set on the three text views
        // directly.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/robotolight.ttf");
            mLastVisitView.setTypeface(typeface);
            mNameView.setTypeface(typeface);
            mLanguagesView.setTypeface(typeface);
        }

        // Built from the current mUser; updateUserInfoViews refreshes its photos once the fragment
        // is resumed.
        mPagerAdapter = new PhotoPagerAdapter(activity, mUser, this);

        mPhotoPager = view.findViewById(R.id.photo_pager);
        mPhotoPager.setOffscreenPageLimit(1);
        mPhotoPager.setPageTransformer(true, new DepthPageTransformer());
        mPhotoPager.setAdapter(mPagerAdapter);

        mPagerIndicator = (PageIndicator) view.findViewById(R.id.indicator);
        mPagerIndicator.setViewPager(mPhotoPager);
        // Keeps mCurrentItem in step with the visible page and refreshes the like and edit
        // controls for that page's photo.
        mPagerIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCurrentItem = position;
                updatePhotoInfoViews(position);
            }
        });

        mAchievementsAdapter = new AchievementsAdapter(this, 0);
        mAchievementsAdapter.setHasStableIds(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setSmoothScrollbarEnabled(true);

        int space = resources.getDimensionPixelOffset(R.dimen.achievement_item_space);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_achievements);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(space).setHorizontalEdgesSpacesEnabled(true));
        recyclerView.setAdapter(mAchievementsAdapter);

        int giftIconSize = resources.getDimensionPixelSize(R.dimen.gift_icon_size);
        mGiftsInfoAdapter = new GiftsInfoAdapter(this, giftIconSize);
        mGiftsInfoAdapter.setHasStableIds(true);

        // The pager indicator and page listener above, and the gift recycler below, all read
        // adapters created in this method, so a rebuilt view never keeps adapters from an earlier
        // view.
        mHeaderGiftsInfoAdapter = new HeaderRecyclerAdapter(mGiftsInfoAdapter);

        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setSmoothScrollbarEnabled(true);

        space = resources.getDimensionPixelOffset(R.dimen.gift_item_space);
        mGiftsRecyclerView = view.findViewById(R.id.recycler_gifts);
        mGiftsRecyclerView.setHasFixedSize(true);
        mGiftsRecyclerView.setLayoutManager(layoutManager);
        mGiftsRecyclerView.addItemDecoration(
                new SpaceItemDecoration(space).setHorizontalEdgesSpacesEnabled(true).setVerticalEdgesSpacesEnabled(true));
        mGiftsRecyclerView.setAdapter(mHeaderGiftsInfoAdapter);

        mMoreButton = view.findViewById(R.id.button_more);
        // Starting visibility only; updateUserInfoAboutMe recomputes it from the hidden about-me
        // values.
        mMoreButton.setVisibility((mIsMyUser || mUser.id <= 1) ? View.GONE : View.VISIBLE);
        mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored unless the fragment is resumed; the tag lookup stops a double
                // tap from stacking two dialogs, and an IllegalStateException from show is
                // swallowed.
                if (!isResumed()) {
                    return;
                }

                FragmentManager fm = getFragmentManager();
                Fragment fragment = fm.findFragmentByTag("fill_info_dialog");
                if (fragment == null) {
                    DialogFragment dialog = SimpleDFragment.getInstance(-1,
                            getString(R.string.profile_fill_info_title),
                            getString(R.string.profile_fill_info_message),
                            getString(R.string.button_ok), null, null);
                    try {
                        dialog.show(fm, "fill_info_dialog");
                    } catch (IllegalStateException e) {
                        // ignore
                    }
                }
            }
        });

        setupClickListeners();

        // Parallax needs the single-column layout; with a second scroller the parallax flag gives
        // plain scrolling, and with neither flag no scroll listener is set.
        boolean isParallax = arguments.getBoolean(ARG_PARALLAX);
        if (isParallax && mScrollView2 == null) {
            setupParallax();
        } else if (isParallax || arguments.getBoolean(ARG_SCROLLING)) {
            setupScrolling();
        }

        // Chooses the first page: saved state wins; otherwise a one-shot extra_photo_id selects
        // that photo's index and is removed from the arguments so a rebuilt view does not jump
        // again; otherwise, for the own user with a single "/userpict_" photo, the last adapter
        // page (getCount() - 1) is selected.
        if (savedInstanceState != null) {
            mCurrentItem = savedInstanceState.getInt("state_current_item");
            mNeedRefresh = savedInstanceState.getBoolean("state_need_refresh");
        } else if (arguments.containsKey("extra_photo_id")) {
            int photoId = arguments.getInt("extra_photo_id");
            arguments.remove("extra_photo_id");

            for (int i = 0; i < mPagerAdapter.getPhotoCount(); i++) {
                Photo photo = mPagerAdapter.getPhoto(i);
                if (photo.id == photoId) {
                    mCurrentItem = i;
                    break;
                }
            }
        } else if (mIsMyUser && mPagerAdapter.getPhotoCount() == 1) {
            Photo photo = mPagerAdapter.getPhoto(0);
            if (photo.url != null && photo.url.contains("/userpict_")) {
                mCurrentItem = mPagerAdapter.getCount() - 1;
            }
        }

        // The listener sizes the photo area after each layout and is removed in onDestroyView.
        ViewTreeObserver viewTreeObserver = mScrollView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(mGlobalLayoutListener);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Context context = getContext();
        final SharedPreferences pref = PrefUtils.getSharedPreferences(context);

        // Registered only while resumed and removed in onPause, so preference changes made while
        // paused reach the views only through the full redraw below.
        pref.registerOnSharedPreferenceChangeListener(this);

        if (mIsMyUser) {
            updateMyUser();
        }

        // Redraws everything from mUser; for the own user it has just been reloaded from
        // preferences.
        updateUserInfoViews();

        // A new request starts only if none is running. The own user reloads when preferences flag
        // it or the last load failed; another user reloads only after a failure and with a
        // positive id. The invalidation is queued before the real request so the cached entry is
        // dropped first. Both flags are cleared whether or not a request was made.
        if (mUserRequest == null) {
            final RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();

            if (mIsMyUser) {
                boolean isUserNeedUpdate = PrefUtils.isUserNeedUpdate(context);
                if (isUserNeedUpdate || mNeedRefresh) {
                    Request<?> request = WMApi.createMyUserRequest(context, mRequestTag, this);
                    requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, request.getCacheKey(), true));
                    mUserRequest = requestQueue.add(request);
                }
            } else {
                if (mNeedRefresh && mUser.id > 0) {
                    Request<?> request = createUserRequest(context);
                    requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, request.getCacheKey(), true));
                    mUserRequest = requestQueue.add(request);
                }
            }

            mNeedRefresh = false;
            mErrorMessage = null;
        }

        // The host hears the current state on every resume, and the pager returns to the
        // remembered page.
        mCallbacks.onRefreshStateChanged(this, mUserRequest != null, mNeedRefresh, mErrorMessage);
        mPhotoPager.setCurrentItem(mCurrentItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        final Context context = getContext();

        final SharedPreferences pref = PrefUtils.getSharedPreferences(context);
        pref.unregisterOnSharedPreferenceChangeListener(this);

        // For the own user, local like changes on the current photos are removed from the shared
        // map; if any were removed, the photo list, which already carries the changed likes, is
        // stored as JSON in preferences.
        if (mIsMyUser) {
            boolean isChanged = false;
            for (Photo photo : mUser.photos) {
                if (mTouchedPhotos.remove(photo.id) != null) {
                    isChanged = true;
                }
            }

            if (isChanged) {
                pref.edit().putString(PrefUtils.PREF_USER_PHOTOS, Photo.JSONNER.toJson(mUser.photos)).apply();
            }
        }

        LOGD("onPause: photos states - " + mTouchedPhotos.snapshot());
        // Runs after the removal above, so the persisted map no longer holds entries for the own
        // user's photos.
        PrefUtils.putTouchedPhotos(context, mTouchedPhotos);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The user, visible page and retry flag saved here are read back in onCreate and
        // onCreateView.
        outState.putParcelable(BaseActivity.EXTRA_USER, mUser);
        outState.putInt("state_current_item", mPhotoPager.getCurrentItem());
        outState.putBoolean("state_need_refresh", mNeedRefresh);

        mPhotoManager.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mScrollView != null) {
            ViewTreeObserver viewTreeObserver = mScrollView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // Before Jelly Bean the removal method has the older name.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    viewTreeObserver.removeGlobalOnLayoutListener(mGlobalLayoutListener);
                } else {
                    viewTreeObserver.removeOnGlobalLayoutListener(mGlobalLayoutListener);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The tracked request is cancelled by reference and anything else tagged with mRequestTag
        // by tag, so late responses are dropped rather than delivered.
        if (mUserRequest != null) {
            mUserRequest.cancel();
            mUserRequest = null;
        }

        if (mPhotoManager != null) {
            mPhotoManager.onDestroy();
        }

        RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
        requestQueue.cancelAll(Integer.valueOf(mRequestTag));

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Swaps in the no-op callbacks so callbacks fired after detach do not reach the old
        // activity.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Photo manager requests (camera 900 and gallery 901 among them) are handled first and end
        // with the slide transition; only other results fall through.
        if (mPhotoManager.onActivityResult(this, requestCode, resultCode, data)) {
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // When the only photo is a "/userpict_" picture, the pager is reset to page 0.
                case 902:
                    if (mPagerAdapter != null) {
                        if (mPagerAdapter.getPhotoCount() == 1) {
                            Photo photo = mPagerAdapter.getPhoto(0);
                            if (photo.url != null && photo.url.contains("/userpict_")) {
                                mCurrentItem = 0;
                            }
                        }
                    }
                    break;

                // Result of the gift screen opened in onSendGiftClick; the user is reloaded with
                // the cache invalidated.
                case 7000:
                    refreshUser(true);
                    break;
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LOGD("UserResponse error: " + error);

        Context context = getContext();

        // The message needs a context, so a detached fragment reports a null message.
        String errorMessage = context != null ? VolleyErrorHelper.getMessage(error, context) : null;
        // If the failed request used the own-user endpoint, preferences are flagged so the next
        // onResume for the own user reloads.
        if (context != null && mUserRequest != null) {
            String url = mUserRequest.getUrl();
            if ("https://api.service.example/v6/user".equals(url)) {
                PrefUtils.setUserNeedUpdate(context, true);
            }
        }

        // After any failure a retry is pending: onResume or callOnRefreshStateChanged will start
        // it.
        mUserRequest = null;
        mNeedRefresh = true;
        mErrorMessage = errorMessage;

        mCallbacks.onRefreshStateChanged(this, false, true, errorMessage);
    }

    @Override
    public void onResponse(BaseResponse<ProfileUser> response) {
        // A null body is reported as a generic server error.
        if (response == null) {
            onErrorResponse(new ServerError());
            return;
        }

        // A response whose result is "error" is turned into a ServerError; the message must hold a
        // numeric status, otherwise the error has no network response.
        if ("error".equalsIgnoreCase(response.result)) {
            NetworkResponse networkResponse;
            try {
                // For an "error" result, the message is read as an HTTP-style status code. An
                // unparseable message reports an error without one.
                int statusCode = Integer.parseInt(response.message);
                networkResponse = new NetworkResponse(statusCode, null, null, true);
            } catch (NumberFormatException e) {
                onErrorResponse(new ServerError((NetworkResponse) null));
                return;
            }

            onErrorResponse(new ServerError(networkResponse));
            return;
        }

        LOGD("UserResponse success: " + response.data);

        Cache.Entry cacheEntry;

        // Only the tracked request has a cache entry; when it is null the delivery is treated as
        // fresh network data.
        if (mUserRequest != null) {
            cacheEntry = mUserRequest.getCacheEntry();
        } else {
            cacheEntry = null;
        }

        // A soft-expired but still valid cache entry makes Volley deliver the cached copy first
        // and then the network copy; the first delivery is ignored so refresh state and touched
        // states are handled only once.
        if (cacheEntry != null && cacheEntry.refreshNeeded() && !cacheEntry.isExpired()) {
            LOGD("UserResponse: response from cache. WAIT");
            return;
        } else {
            LOGD("UserResponse: response from network. DONE");
        }

        if (cacheEntry == null) {
            Context context = getContext();
            if (context != null) {
                // Only a StateResponse carries state, and it is stored only while a context
                // exists.
                if (response instanceof StateResponse) {
                    PrefUtils.putUserState(context, ((StateResponse) response).state);
                }
            }

            // fresh data: drop the local like states of the received photos
            if (response.data != null && response.data.photos != null) {
                LOGD("UserResponse: from network remove photos states");
                for (Photo photo : response.data.photos) {
                    LOGD("UserResponse: removed state for photo id - " + photo.id);
                    mTouchedPhotos.remove(photo.id);
                }
            }
        } else {
            // cached data: re-apply the local like states
            if (response.data != null && response.data.photos != null) {
                LOGD("UserResponse: from cache update photos states");
                for (Photo photo : response.data.photos) {
                    // Example: cached data says isLiked 0 with likeCount 5 and the map holds 1, so
                    // the photo becomes isLiked 1 with likeCount 6; a -1 on a liked photo lowers
                    // the count by one instead.
                    Byte state = mTouchedPhotos.get(photo.id);
                    if (state != null) {
                        LOGD("UserResponse: update state for photo id - " + photo.id + ", isLiked=" + photo.isLiked + ", state=" + state);
                        if (state > 0 && photo.isLiked != 1) {
                            photo.isLiked = 1;
                            photo.likeCount++;
                        } else if (state < 0 && photo.isLiked != 0) {
                            photo.isLiked = 0;
                            photo.likeCount--;
                        }
                    }
                }
            }
        }

        // Refresh state is cleared before the null-data check, so the host stops its loading
        // indicator even when no user came back.
        mUserRequest = null;
        mErrorMessage = null;
        mNeedRefresh = false;

        mCallbacks.onRefreshStateChanged(this, false, false, null);

        final ProfileUser user = response.data;
        if (user == null) {
            return;
        }

        // Own-user data is only written to preferences here; mUser and the views are not touched
        // in this branch, so any redraw has to come from onSharedPreferenceChanged or the next
        // onResume.
        if (user instanceof MyUser) {
            final Context context = getContext();
            if (context != null) {
                PrefUtils.putUser(context, (MyUser) user);
            }
        } else {
            // The host hears about a chat id only when it is positive and differs from the one
            // already held.
            if (user.chatId > 0 && mUser.chatId != user.chatId) {
                mCallbacks.onChatIdChanged(this, user.id, user.chatId);
            }

            mUser = user;
            updateUserInfoViews();
        }
    }

    @Override
    public void onAddPhotoClick(Photo anchor) {
        final FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // When the only photo is a "/userpict_" picture, it is marked as the avatar and used as
        // the anchor instead of the passed photo.
        if (mPagerAdapter.getPhotoCount() == 1) {
            Photo photo = mPagerAdapter.getPhoto(0);
            if (photo.url != null && photo.url.contains("/userpict_")) {
                photo.isAvatar = 1;
                anchor = photo;
            }
        }

        UIUtils.showEditPhotoDialog(activity, anchor, false);
    }

    @Override
    public void onSendGiftClick() {
        final FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Guests get the sign-in prompt; others open the gift screen with request code 7000, which
        // onActivityResult answers with refreshUser(true).
        if (mIsAsGuest) {
            UIUtils.showConfirmAuthDialog(activity);
        } else {
            Intent intent = new Intent(activity, GiftsActivity.class);
            intent.putExtra(BaseActivity.EXTRA_USER, mUser);

            startActivityForResult(intent, 7000);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onUploadPhotoClick() {
        final FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (mIsAsGuest) {
            UIUtils.showConfirmAuthDialog(activity);
        } else {
            startActivity(new Intent(activity, PhotosUploadActivity.class));
        }
    }

    @Override
    public void onPhotoClick(ImageView sharedView, List<Photo> photos, int position) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The tapped image's screen position and size go into the intent along with the photo
        // list, so the photo screen receives the starting bounds.
        int[] screenLocation = new int[2];
        sharedView.getLocationOnScreen(screenLocation);

        int orientation = getResources().getConfiguration().orientation;

        Intent intent = new Intent(activity, PhotosActivity.class);
        intent.putParcelableArrayListExtra("photos", new ArrayList<>(photos))
                .putExtra("position", position)
                .putExtra("orientation", orientation)
                .putExtra("left", screenLocation[0])
                .putExtra("top", screenLocation[1])
                .putExtra("width", sharedView.getWidth())
                .putExtra("height", sharedView.getHeight());

        startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        LogUtils.dt(TAG, "onSharedPreferenceChanged: key = " + key);

        final Context context = getContext();

        // For the own user each key reloads mUser from preferences and then redraws only the
        // section that key affects.
        if (mIsMyUser) {
            if (key.equals(PrefUtils.PREF_USER_AVATAR) || key.equals(PrefUtils.PREF_USER_PHOTOS)) {
                updateMyUser();
                mPagerAdapter.updatePhotos(context, mUser);
                ((View) mPagerIndicator).setVisibility(mPagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
                updatePhotoInfoViews(mPhotoPager.getCurrentItem());
            } else if (key.equals(PrefUtils.PREF_USER_ACHIEVEMENTS)) {
                updateMyUser();
                updateAchievements();
                mAchievementsContainer.setVisibility(mAchievementsAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
            } else if (key.equals(PrefUtils.PREF_USER_LAST_GIFTS)) {
                updateMyUser();
                mGiftsInfoAdapter.replaceAll(mUser.lastGifts);
                updateGiftsCount();
            } else if (key.equals(PrefUtils.PREF_USER_GIFTS_COUNT)) {
                updateMyUser();
                mGiftsContainer.setVisibility(mUser.giftsCount > 0 ? View.VISIBLE : View.GONE);
                updateGiftsCount();
            } else if (key.equals(WMApp.PREF_USER_BALANCE)) {
                updateUserInfoBalance(prefs);
            } else if (key.equals(PrefUtils.PREF_USER_RATING)) {
                updateMyUser();
                updateUserInfoRating(mRatingView);
                updateUserInfoName();
            } else if (key.equals(PrefUtils.PREF_USER_LANGUAGES)) {
                updateMyUser();
                Resources resources = context.getResources();
                updateUserInfoLangs(ContextCompat.getColor(context, R.color.white),
                        ContextCompat.getColor(context, R.color.blue),
                        resources.getDimension(R.dimen.label_stroke_width),
                        resources.getDimension(R.dimen.label_padding),
                        resources.getDimension(R.dimen.margin_tiny), resources.getDimension(R.dimen.label_corner_radius));

            } else if (key.equals(PrefUtils.PREF_USER_INTERESTS)) {
                updateMyUser();
                Resources resources = context.getResources();
                updateUserInfoInterests(ContextCompat.getColor(context, R.color.white),
                        ContextCompat.getColor(context, R.color.blue),
                        resources.getDimension(R.dimen.label_stroke_width),
                        resources.getDimension(R.dimen.label_padding),
                        resources.getDimension(R.dimen.margin_tiny), resources.getDimension(R.dimen.label_corner_radius));
            } else if (key.equals(PrefUtils.PREF_USER_NAME) || key.equals(WMApp.PREF_USER_AGE)) {
                updateMyUser();
                updateUserInfoName();
            } else if (key.equals(PrefUtils.PREF_USER_ABOUT)) {
                updateMyUser();
                updateUserInfoAbout();
            } else if (key.equals(PrefUtils.PREF_WP_TIME_LEFT)) {
                updateMyUser();
                updateUserInfoWannaPower();
            } else if (key.equals(PrefUtils.PREF_USER_PURPOSE) ||
                    key.equals(PrefUtils.PREF_USER_RELATIONSHIP) ||
                    key.equals(PrefUtils.PREF_USER_LIVING) ||
                    key.equals(PrefUtils.PREF_USER_KIDS) ||
                    key.equals(PrefUtils.PREF_USER_SMOKING) ||
                    key.equals(PrefUtils.PREF_USER_DRINKING) ||
                    key.equals(PrefUtils.PREF_USER_EDUCATION) ||
                    key.equals(PrefUtils.PREF_USER_JOB) ||
                    key.equals(PrefUtils.PREF_USER_COMPANY) ||
                    key.equals(PrefUtils.PREF_USER_SEXUALITY)) {
                updateMyUser();
                updateUserInfoAboutMe(prefs);
            }
        } else {
            // For another user only the distance unit and the photo list matter: the first
            // rebuilds the distance and last-visit line, the second reapplies photos.
            if (key.equals(PrefUtils.PREF_DISTANCE_UNIT)) {
                updateUserInfoLastVisit(HelpUtils.parseDate(mUser.lastRequestTime));
            } else if (key.equals(PrefUtils.PREF_USER_PHOTOS)) {
                mPagerAdapter.updatePhotos(context, mUser);
            }
        }
    }

    @Override
    protected void applyWindowsInsetInternal(int top, int bottom) {
        final Context context = getContext();
        if (context != null) {
            // Recomputes the same values as onCreateView for the new insets; without a context
            // only the raw insets are kept.
            mToolbarHeight = UIUtils.calculateActionBarSize(context) + top;
            mMinBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    64.0f, context.getResources().getDisplayMetrics()) + bottom;
        } else {
            mToolbarHeight = top;
            mMinBottomPadding = bottom;
        }

        if (mOverlayView != null) {
            mOverlayView.setShadowTopHeight(mToolbarHeight);
        }

        // Example: with mScrollContentPadding 100 and a bottom inset of 48, the single column gets
        // 148; in two columns the first content gets 48 and the second 148.
        final int paddingValue = mScrollContentPadding + bottom;

        if (mScrollContent2 == null) {
            applyWindowsInsetToView(mScrollContent, paddingValue);
        } else {
            applyWindowsInsetToView(mScrollContent, bottom);
            applyWindowsInsetToView(mScrollContent2, paddingValue);
        }
    }

    @Override
    public void onGallery(Photo selected) {
        // Camera and gallery results come back with 900 and 901 and are handled in
        // onActivityResult by the photo manager.
        Intent intent = mPhotoManager.onGallery(getActivity(), selected);
        if (intent != null) {
            startActivityForResult(intent, 901);
        }
    }

    @Override
    public void onCamera(Photo selected) {
        Intent intent = mPhotoManager.onCamera(getActivity(), selected);
        if (intent != null) {
            startActivityForResult(intent, 900);
        }
    }

    @Override
    public void onDelete(Photo selected) {
        mPhotoManager.onDelete(getActivity(), selected);
    }

    @Override
    public void onSetAvatar(Photo selected) {
        // When the avatar change is accepted the pager scrolls to the first page.
        if (mPhotoManager.onSetAvatar(getActivity(), selected)) {
            mPhotoPager.setCurrentItem(0, true);
        }
    }

    @Override
    public void onAchievementClick(View view, Achievement achievement) {
        final Activity activity = getActivity();
        if (!isFragmentsResumed()) {
            return;
        }

        // The own user opens the achievements screen; for others a single info dialog is shown,
        // guarded by its tag.
        if (mIsMyUser) {
            startActivity(new Intent(activity, AchievementsActivity.class));
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            FragmentManager fm = getFragmentManager();
            Fragment fragment = fm.findFragmentByTag("achievement_info_dialog");
            if (fragment == null) {
                AchievementDialog.getInstance(achievement, true).show(fm, "achievement_info_dialog");
            }
        }
    }

    @Override
    public void onGiftInfoClick(View view, GiftInfo value) {
        final FragmentActivity activity = getActivity();
        if (!isFragmentsResumed()) {
            return;
        }

        // Guests are asked to sign in, the own user sees a gift dialog, and taps on another user's
        // gifts do nothing.
        if (mIsAsGuest) {
            UIUtils.showConfirmAuthDialog(activity);
        } else if (mIsMyUser) {
            FragmentManager fm = getFragmentManager();
            Fragment fragment = fm.findFragmentByTag("gift_info_dialog");
            if (fragment == null) {
                GiftInfoDFragment.getInstance(value).show(fm, "gift_info_dialog");
            }
        }
    }

    @Override
    public void onGiftInfoLongClick(View view, GiftInfo value) {
        final Context context = getContext();
        if (!isFragmentsResumed()) {
            return;
        }

        // Only the own user gets the delete popup; the gift travels in the menu item's intent so
        // onMenuItemClick can tell which gift was chosen.
        if (mIsMyUser) {
            PopupMenu popupMenu = new PopupMenu(context, view);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.delete, popupMenu.getMenu());

            Intent intent = new Intent();
            intent.putExtra("gift", value);
            popupMenu.getMenu().findItem(R.id.action_delete).setIntent(intent);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            final Context context = getContext();
            final Intent intent = item.getIntent();
            final GiftInfo value = intent.getParcelableExtra("gift");
            // The gift is removed from the adapter first, and the service runs operation 17 with
            // its recordId only when that removal succeeded; a delete item is reported handled
            // either way.
            if (context != null && value != null && mGiftsInfoAdapter.removeItem(value)) {
                Intent service = new Intent(context, OperationIntentService.class);
                service.putExtra(OperationIntentService.EXTRA_OPERATION, 17);
                service.putExtra(OperationIntentService.EXTRA_ID, value.recordId);
                context.startService(service);
            }
            return true;
        }
        return false;
    }

    View getScrollableView() {
        return mScrollView;
    }

    boolean isOverlayOpaque() {
        // Opaque when there is no overlay or it is not visible, which the parallax listener causes
        // once the scroll passes the freeze offset.
        return mOverlayView == null || mOverlayView.getVisibility() != View.VISIBLE;
    }

    void setScrollContentPadding(int paddingBottom) {
        // Stored so applyWindowsInsetInternal can add later inset changes to it.
        mScrollContentPadding = paddingBottom;

        final int value = mInsetBottom + paddingBottom;
        // Applied only when the bottom padding differs, to the single content or to the second
        // column. Example: inset 48 and padding 100 give 148.
        if (mScrollContent2 == null) {
            if (mScrollContent.getPaddingBottom() != value) {
                LOGD("setInfoBottomPadding: set scrollContent padding - " + value);
                applyWindowsInsetToView(mScrollContent, value);
            }
        } else {
            if (mScrollContent2.getPaddingBottom() != value) {
                LOGD("setInfoBottomPadding: set scrollContent2 padding - " + value);
                applyWindowsInsetToView(mScrollContent2, value);
            }
        }
    }

    void updateUser(SurfUser user) {
        // Returns early when the same user is passed again, when an empty user (id 0) would be
        // replaced by null, or when both are null.
        if ((mUser != null && (mUser.equals(user) || (mUser.id == 0 && user == null))) || (mUser == null && user == null)) {
            return;
        }

        final Context context = getContext();

        // Any running load belongs to the old user, so it is cancelled and the refresh state
        // cleared before the lists are emptied.
        if (mUserRequest != null) {
            mUserRequest.cancel();
            mUserRequest = null;
        }

        mNeedRefresh = false;
        mErrorMessage = null;

        mCallbacks.onRefreshStateChanged(this, false, false, null);

        if (mPagerAdapter != null) {
            mPagerAdapter.updatePhotos(context, null);
        }

        if (mAchievementsAdapter != null) {
            mAchievementsAdapter.replaceAll(null);
            mAchievementsContainer.setVisibility(View.GONE);
        }

        if (mHeaderGiftsInfoAdapter != null) {
            mHeaderGiftsInfoAdapter.removeFooterView(mGiftsFooterView);
        }

        if (mGiftsInfoAdapter != null) {
            mGiftsInfoAdapter.replaceAll(null);
            mGiftsInfoAdapter.setCallbacks(null);
            mGiftsContainer.setVisibility(View.GONE);
            mGiftsCountView.setText(null);
        }

        // The new user is written into the arguments so a later recreation starts from it. The
        // views are only cleared here, and redrawing is left to updateUserInfo or the next
        // onResume.
        Bundle bundle = getArguments();
        bundle.putParcelable(BaseActivity.EXTRA_USER, user);

        if (context != null) {
            initUser(context, bundle);
        }
    }

    void updateUserInfo() {
        if (getContext() == null) {
            return;
        }

        // Photos are only missing when the user came from a partial source, so a cache-allowed
        // reload is started before the redraw.
        if (mUser.photos == null || mUser.photos.isEmpty()) {
            refreshUser(false);
        }

        updateUserInfoViews();
    }

    void refreshUser(boolean clearCache) {
        // The old request is cancelled even when detached, so no stale response arrives
        // afterwards.
        if (mUserRequest != null) {
            mUserRequest.cancel();
            mUserRequest = null;
        }

        final Context context = getContext();
        if (context == null) {
            return;
        }

        RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();

        if (mIsMyUser) {
            Request<?> request = WMApi.createMyUserRequest(context, mRequestTag, this);
            if (clearCache) {
                requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, request.getCacheKey(), true));
            }
            mUserRequest = requestQueue.add(request);
        } else {
            // Another user without a positive id gets no request, and the host is told nothing is
            // loading.
            if (mUser.id > 0) {
                Request<?> request = createUserRequest(context);
                if (clearCache) {
                    requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, request.getCacheKey(), true));
                }
                mUserRequest = requestQueue.add(request);
            }
        }

        mNeedRefresh = false;
        mErrorMessage = null;

        mCallbacks.onRefreshStateChanged(this, mUserRequest != null, false, null);
    }

    void callOnRefreshStateChanged() {
        // A pending failure is retried with the cache invalidated; otherwise the host just
        // receives the current state.
        if (mNeedRefresh) {
            refreshUser(true);
        } else {
            mCallbacks.onRefreshStateChanged(this, mUserRequest != null, false, null);
        }
    }

    private Request<?> createUserRequest(Context context) {
        TypeToken<StateResponse<ProfileUser>> typeToken = new TypeToken<StateResponse<ProfileUser>>() {};
        // Parsed as a StateResponse so onResponse can store the state; method 1 is Volley's POST,
        // and the tag lets onDestroy cancel it.
        SimpleGsonRequest<BaseResponse<ProfileUser>> request = new SimpleGsonRequest<>(
                typeToken.getType(), 1, "https://api.service.example/v6/user/getUser", this);

        WMApi.addDefaultParams(context, request);
        request.addParam("user_id", Integer.valueOf(mUser.id));
        // is_chat is sent unless the arguments carry extra_no_actions set to true.
        if (isNeedActions()) {
            request.addParam("is_chat", "1");
        }
        request.setTag(mRequestTag);
        return request;
    }

    private boolean isNeedActions() {
        return !getArguments().getBoolean("extra_no_actions", false);
    }

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mScrollView == null) {
                return;
            }

            // Example, single column: height 1000 and bottom padding 176 give sizeMax 824, so a
            // 720 px wide scroller gets a 720 px photo area. Two columns without a drawer: height
            // 800 and padding 48 force the first scroller to 752 wide and the photo area to 752.
            int sizeWidth = mScrollView.getWidth();
            int sizeHeight = mScrollView.getHeight();
            int sizeMax;
            if (mHasNavDrawer || mScrollView2 == null) {
                sizeMax = sizeHeight - Math.max(mScrollContent.getPaddingBottom(), mMinBottomPadding);
            } else {
                sizeMax = sizeHeight - mScrollContent.getPaddingBottom();
                ViewGroup.LayoutParams params = mScrollView.getLayoutParams();
                // Each layout parameter is set only when it differs, because setting it requests
                // another layout, which fires this listener again.
                if (params.width != sizeMax) {
                    params.width = sizeMax;
                    mScrollView.setLayoutParams(params);
                }
                sizeWidth = sizeMax;
            }

            mPhotosContainerSize = Math.min(sizeWidth, sizeMax);

            ViewGroup.LayoutParams params = mPhotosContainer.getLayoutParams();
            if (params.height != mPhotosContainerSize) {
                params.height = mPhotosContainerSize;
                mPhotosContainer.setLayoutParams(params);

                // The parallax transforms depend on the photo size, so they are recomputed at the
                // current scroll position.
                if (mOnParallaxScrollListener != null) {
                    mOnParallaxScrollListener.onScrollChanged(mScrollView.getScrollX(), mScrollView.getScrollY());
                }
            }

            if (mInfoContainer != null) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) mInfoContainer.getLayoutParams();
                if (margins.topMargin != mPhotosContainerSize) {
                    // The info column starts right under the photos because its top margin equals
                    // the photo height.
                    margins.topMargin = mPhotosContainerSize;
                    mInfoContainer.setLayoutParams(margins);
                }
            }

            if (mOverlayView != null) {
                params = mOverlayView.getLayoutParams();
                if (params.height != mPhotosContainerSize) {
                    params.height = mPhotosContainerSize;
                    mOverlayView.setLayoutParams(params);
                }
            }
        }
    };

    private void initUser(@NonNull Context context, @NonNull Bundle arguments) {
        SurfUser user = arguments.getParcelable(BaseActivity.EXTRA_USER);
        LOGD("initUser: user=" + user);

        // A null user is never the own user. The own user's data is read from preferences rather
        // than from the parcel, and any other user is wrapped as a ProfileUser.
        mIsMyUser = user != null && PrefUtils.isMyUser(context, user);
        mIsAsGuest = PrefUtils.isAsGuest(context);

        if (user == null) {
            mUser = new ProfileUser();
        } else {
            if (mIsMyUser) {
                mUser = PrefUtils.getUser(context, new MyUser());
            } else {
                mUser = user instanceof ProfileUser ? (ProfileUser) user : new ProfileUser(user);
            }
        }
    }

    private void updateMyUser() {
        // PrefUtils.getUser fills the MyUser it is given, so a plain ProfileUser is replaced with
        // a fresh MyUser first.
        if (!(mUser instanceof MyUser)) {
            mUser = new MyUser();
        }

        mUser = PrefUtils.getUser(getContext(), (MyUser) mUser);
    }

    private void prepareInfoViews(LayoutInflater inflater) {
        // Parallel to containers: layoutIds[i] is inflated into containers[i].
        int[] layoutIds = {R.layout.include_name, R.layout.include_top_info};
        ViewGroup[] containers;

        if (mInfoContainer2 != null) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float longSide;
            float shortSide;

            if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
                longSide = displayMetrics.heightPixels;
                shortSide = displayMetrics.widthPixels;
            } else {
                longSide = displayMetrics.widthPixels;
                shortSide = displayMetrics.heightPixels;
            }

            // The long side over the short side, independent of orientation; example 1280 x 800
            // gives 1.6.
            float ratio = longSide / shortSide;

            // 3:2 = 1.5 / 1
            // 4:3 = 1.(3) / 1
            // 16:9 = 1.(7) / 1
            // 16:10 = 1.6 / 1

            if (mHasNavDrawer) {
                // With a drawer, a ratio under 1.5, such as 4:3 at 1.33, puts both views into the
                // first container; wider screens put the name into the second.
                if (ratio < 1.5) { // narrower than 3:2
                    containers = new ViewGroup[]{mInfoContainer, mInfoContainer};
                } else {
                    containers = new ViewGroup[]{mInfoContainer2, mInfoContainer};
                }
            } else {
                LinearLayoutCompat.LayoutParams params1 =
                        (LinearLayoutCompat.LayoutParams) mScrollView.getLayoutParams();
                // Without a drawer both scrollers lose their weight; the first one's width is then
                // set by the global layout listener.
                params1.weight = 0.0f;
                mScrollView.setLayoutParams(params1);

                LinearLayoutCompat.LayoutParams params2 =
                        (LinearLayoutCompat.LayoutParams) mScrollView2.getLayoutParams();
                params2.weight = 0.0f;
                mScrollView2.setLayoutParams(params2);

                containers = new ViewGroup[]{mInfoContainer2, mInfoContainer2};
            }
        } else {
            containers = new ViewGroup[]{mInfoContainer, mInfoContainer};
        }

        Resources resources = getResources();
        int horizontalPadding = resources.getDimensionPixelOffset(R.dimen.profile_info_horizontal_padding);

        for (int i = 0; i < layoutIds.length; i++) {
            View view = inflater.inflate(layoutIds[i], containers[i], false);
            // With a drawer the inflated views get extra horizontal padding on both sides.
            if (mHasNavDrawer) {
                view.setPadding(view.getPaddingLeft() + horizontalPadding, view.getPaddingTop(),
                        view.getPaddingRight() + horizontalPadding, view.getPaddingBottom());
            }

            // Index 0 places each inflated view above the container's existing children.
            containers[i].addView(view, 0);
        }
    }

    private void setupClickListeners() {
        mTopInfoContainer.findViewById(R.id.container_balance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FragmentActivity activity = getActivity();
                if (activity != null && isResumed()) {
                    startActivity(new Intent(activity, StoreActivity.class));
                }
            }
        });

        mTopInfoContainer.findViewById(R.id.container_rating).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || !isAdded()) {
                    return;
                }

                showRatingDialog();
            }
        });

        mTopInfoContainer.findViewById(R.id.container_wp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FragmentActivity activity = getActivity();
                if (!isAdded() || activity == null) {
                    return;
                }

                // The power dialog is shown only to a non-guest who has power; everyone else gets
                // the dialog for obtaining it.
                boolean isWP = !mIsAsGuest && PrefUtils.isWannaPowered(activity);

                if (isWP) {
                    showWannaPowerDialog();
                } else {
                    showWannaPowerGetDialog();
                }
            }
        });

        mLikeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onLike comes from the base class; the UI and local state change only when it
                // accepts the like.
                Photo photo = mPagerAdapter.getPhoto(mPhotoPager.getCurrentItem());
                boolean doLike = !((Checkable) mLikeView).isChecked();
                if (photo != null && onLike(photo.id, doLike)) {
                    if (mLikeView instanceof RevealFrameLayout) {
                        ((RevealFrameLayout) mLikeView).setChecked(doLike, true);
                    } else {
                        ((Checkable) mLikeView).setChecked(doLike);
                    }

                    if (doLike) {
                        photo.isLiked = 1;
                        photo.likeCount++;
                        Byte state = mTouchedPhotos.get(photo.id);
                        LOGD("onLikeClick: update state for photo id - " + photo.id + ", isLiked=" + photo.isLiked + ", state=" + state);
                        // Example: another user's photo marked -1 is liked again, so the entry is
                        // removed and the server state counts again; otherwise 1 is recorded. The
                        // own user always gets an entry, which onPause later removes.
                        if (state != null && state < 0 && !mIsMyUser) {
                            mTouchedPhotos.remove(photo.id);
                        } else {
                            mTouchedPhotos.put(photo.id, (byte) 1);
                        }

                        Map<String, Object> params = new HashMap<>();
                        params.put("photoId", photo.id);
                        AnalyticsManager.sendEvent("Event::Profile::LikePhoto", params);
                    } else {
                        photo.isLiked = 0;
                        photo.likeCount--;
                        Byte state = mTouchedPhotos.get(photo.id);
                        LOGD("onLikeClick: update state for photo id - " + photo.id + ", isLiked=" + photo.isLiked + ", state=" + state);
                        // Unliking a photo marked 1 for another user removes the entry; otherwise
                        // -1 is recorded.
                        if (state != null && state > 0 && !mIsMyUser) {
                            mTouchedPhotos.remove(photo.id);
                        } else {
                            mTouchedPhotos.put(photo.id, (byte) -1);
                        }

                        Map<String, Object> params = new HashMap<>();
                        params.put("photoId", photo.id);
                        AnalyticsManager.sendEvent("Event::Profile::UnlikePhoto", params);
                    }

                    // The count label fades out at zero and shows no text.
                    if (photo.likeCount > 0) {
                        UIUtils.fadeIn(mLikeNumView, true, false);
                    } else {
                        UIUtils.fadeOut(mLikeNumView, true, false);
                    }

                    mLikeNumView.setText(photo.likeCount > 0 ? String.valueOf(photo.likeCount) : "");
                }
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || !isAdded()) {
                    return;
                }

                showRatingDialog();
            }
        };

        mRatingView.setOnClickListener(listener);
        mRatingOtherView.setOnClickListener(listener);

        // Opens the profile editor focused on the clicked container; the interests placeholder row
        // maps to the interests container id.
        mOnItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || !isAdded()) {
                    return;
                }

                Intent intent = new Intent(activity, EditProfileActivity.class);

                int focusViewId = view.getId();
                if (focusViewId == R.id.container_interests_about_me) {
                    focusViewId = R.id.container_interests;
                }

                intent.putExtra("extra_focus_view_id", focusViewId);

                LogUtils.dt(TAG, "onClick: focusViewId=" + focusViewId);

                intent.putExtra("extra_focus_about", true);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        };

        mEditPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FragmentActivity activity = getActivity();
                if (activity == null || activity.isFinishing() || !isAdded()) {
                    return;
                }

                if (mPagerAdapter == null || mPhotoPager == null) {
                    return;
                }

                final Photo photo = mPagerAdapter.getPhoto(mPhotoPager.getCurrentItem());
                if (photo == null) {
                    return;
                }

                // The third argument is true only when there is more than one photo and this photo
                // has a positive id.
                UIUtils.showEditPhotoDialog(getActivity(), photo, mPagerAdapter.getPhotoCount() > 1 && photo.id > 0);
            }
        });
    }

    /**
     * Assigned in setupClickListeners and read by the about, language, interest and about-me rows.
     */
    private View.OnClickListener mOnItemClickListener;

    private void setupParallax() {
        if (mOverlayView != null) {
            // Tapping the overlay scrolls back to the top. It starts unclickable and becomes
            // clickable once the scroll passes half the toolbar height.
            mOverlayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isResumed() && mScrollView.getScrollValue() != 0) {
                        mScrollView.scrollToValue(0);
                    }
                }
            });

            mOverlayView.setClickable(false);
        }

        mOnParallaxScrollListener = new OnScrollListener() {
            final int maxShadowBottomHeight = getResources().getDimensionPixelSize(R.dimen.ab_elevation);

            @Override
            public void onScrollChanged(int scrollX, int scrollY) {
                // Example: photos 720 and toolbar 136 give freezeOffset 584. At scrollY 300 the
                // photos get 150 (the integer half of scrollY) through UIUtils.getFloat with
                // bounds 0 and 292; from 584 on the photos are hidden and the overlay is gone.
                int freezeOffset = mPhotosContainerSize - mToolbarHeight;
                boolean isOpaque = scrollY >= freezeOffset;
                boolean isOutScreen = scrollY > mToolbarHeight / 2;

                if (mPhotosContainer != null) {
                    mPhotosContainer.setVisibility(isOpaque ? View.INVISIBLE : View.VISIBLE);
                    ViewCompat.setTranslationY(mPhotosContainer, UIUtils.getFloat(scrollY / 2, 0, freezeOffset / 2f));
                }

                if (mOverlayView != null) {
                    if (!isOpaque) {
                        mOverlayView.setVisibility(View.VISIBLE);
                        mOverlayView.setClickable(isOutScreen);
                        mOverlayView.setShadowTopOffset((int) UIUtils.getFloat(scrollY, 0, freezeOffset));
                        mOverlayView.setShadowBottomHeight(Math.min(scrollY, maxShadowBottomHeight));
                        ViewCompat.setTranslationY(mOverlayView, Math.max(scrollY - freezeOffset, 0));

                        // The raw value rises from 0 at 70% of freezeOffset to 1 at 95%, before
                        // UIUtils.getFloat with bounds 0 and 1. Example at 550 of 584: (0.942 -
                        // 0.7) * 4 = 0.97, alpha about 246 in the toolbar color.
                        float overlayAlpha = UIUtils.getFloat((scrollY / (float) freezeOffset - 0.7f) * 4, 0, 1);
                        int alpha = (int) (255 * overlayAlpha);
                        int overlayColor = Color.argb(alpha, Color.red(mToolbarColor), Color.green(mToolbarColor), Color.blue(mToolbarColor));
                        mOverlayView.setOverlayColor(overlayColor);
                    } else {
                        mOverlayView.setVisibility(View.GONE);
                    }
                }

                // Sent on every scroll event, not only when opacity changes.
                mCallbacks.onOverlayOpaqueChanged(ProfileFragment.this, isOpaque);
            }

            @Override
            public void onDownMotionEvent() {
            }

            @Override
            public void onUpOrCancelMotionEvent() {
            }

            @Override
            public void onScrollDirectionChanged(int scrollDirection) {
                mCallbacks.onScrollDirectionChanged(ProfileFragment.this, scrollDirection);
            }
        };

        mScrollView.setOnScrollListener(mOnParallaxScrollListener);
    }

    private void setupScrolling() {
        // Only direction changes are forwarded, and the same listener is shared by both scrollers.
        OnScrollListener onScrollListener = new OnScrollListener() {
            @Override
            public void onScrollChanged(int scrollX, int scrollY) {
            }

            @Override
            public void onDownMotionEvent() {
            }

            @Override
            public void onUpOrCancelMotionEvent() {
            }

            @Override
            public void onScrollDirectionChanged(int scrollDirection) {
                mCallbacks.onScrollDirectionChanged(ProfileFragment.this, scrollDirection);
            }
        };

        mScrollView.setOnScrollListener(onScrollListener);

        if (mScrollView2 != null) {
            mScrollView2.setOnScrollListener(onScrollListener);
        }
    }

    void showRatingDialog() {
        FragmentManager fm = getFragmentManager();
        // A missing fragment manager or a dialog already shown under the tag skips the call; any
        // exception from show is ignored.
        if (fm == null || fm.findFragmentByTag("rating_dialog") != null) {
            return;
        }

        DialogFragment dialog = RatingDialogFragment.getInstance(mUser.rating, mIsMyUser);
        try {
            dialog.show(fm, "rating_dialog");
        } catch (Exception e) {
            // ignore
        }
    }

    void showWannaPowerDialog() {
        FragmentManager fm = getFragmentManager();
        if (fm == null || fm.findFragmentByTag("wannapower_dialog") != null) {
            return;
        }

        DialogFragment dialog = new WannaPowerDialogFragment();
        try {
            dialog.show(fm, "wannapower_dialog");
        } catch (Exception e) {
            // ignore
        }
    }

    private void showWannaPowerGetDialog() {
        FragmentManager fm = getFragmentManager();
        if (fm == null || fm.findFragmentByTag("wannapower_get_dialog") != null) {
            return;
        }

        DialogFragment dialog = new WannaPowerGetDialogFragment();
        try {
            dialog.show(fm, "wannapower_get_dialog");
        } catch (Exception e) {
            // ignore
        }
    }

    void updatePhotoInfoViews(int position) {
        final Photo photo = mPagerAdapter.getPhoto(position);
        if (photo != null) {
            // Liking is enabled only for a user that is not deleted and has a positive id.
            mLikeView.setEnabled(mUser.isDeleted == 0 && mUser.id > 0);
            ((Checkable) mLikeView).setChecked(photo.isLiked > 0);

            if (photo.likeCount > 0) {
                UIUtils.fadeIn(mLikeNumView, true, false);
            } else {
                UIUtils.fadeOut(mLikeNumView, true, false);
            }

            mLikeNumView.setText(photo.likeCount > 0 ? String.valueOf(photo.likeCount) : "");

            // Pages at or past the photo count, and photos described as "dummy" or "progress", are
            // not real photos, so like and edit fade out. Example: 3 photos at position 3 gives
            // count 0.
            int count = mPagerAdapter.getPhotoCount() - position;
            boolean isRealPhoto = count > 0 && !"dummy".equals(photo.description)
                    && !"progress".equals(photo.description);
            if (isRealPhoto) {
                UIUtils.fadeIn(mLikeView, true, false);
                UIUtils.fadeIn(mEditPhotoButton, true, false);
            } else {
                UIUtils.fadeOut(mLikeView, true, false);
                UIUtils.fadeOut(mEditPhotoButton, true, false);
            }
        } else {
            mLikeView.setEnabled(false);
            UIUtils.fadeOut(mLikeView, true, false);
            UIUtils.fadeOut(mLikeNumView, true, false);
            UIUtils.fadeOut(mEditPhotoButton, true, false);
        }
    }

    void updateUserInfoViews() {
        LOGD("updateUserInfoViews: mUser=" + mUser);
        LOGD("updateUserInfoViews: mIsMyUser=" + mIsMyUser);

        final Activity activity = getActivity();
        // Returns unless the activity is alive and the fragment resumed, so a response that lands
        // while paused is drawn by the next onResume.
        if (activity == null || activity.isFinishing() || !isResumed()) {
            return;
        }

        final SharedPreferences pref = PrefUtils.getSharedPreferences(activity);
        final Resources resources = getResources();

        // The own user sees rating, balance and power in the top block plus the edit button;
        // others see the rating next to the name, online state and last visit.
        if (mIsMyUser) {
            updateUserInfoRating(mRatingView);

            mRatingOtherView.setVisibility(View.GONE);
            mEditPhotoButton.setVisibility(View.VISIBLE);

            mTopInfoContainer.setVisibility(View.VISIBLE);
            updateUserInfoBalance(pref);

            updateUserInfoWannaPower();
        } else {
            updateUserInfoRating(mRatingOtherView);

            mRatingOtherView.setVisibility(View.VISIBLE);
            mEditPhotoButton.setVisibility(View.GONE);
            mTopInfoContainer.setVisibility(View.GONE);

            Date date = HelpUtils.parseDate(mUser.lastRequestTime);
            updateUserInfoOnline(date);
            updateUserInfoLastVisit(date);
        }

        updateUserInfoClickListeners();

        updateUserInfoName();
        updateUserInfoAbout();
        updateUserInfoAboutMe(pref);

        int textColor = ContextCompat.getColor(activity, R.color.white);
        int colorAccent = ContextCompat.getColor(activity, R.color.blue);
        float strokeWidth = resources.getDimension(R.dimen.label_stroke_width);
        float padding = resources.getDimension(R.dimen.label_padding);
        float margin = resources.getDimension(R.dimen.margin_tiny);
        float corner = resources.getDimension(R.dimen.label_corner_radius);

        updateUserInfoLangs(textColor, colorAccent, strokeWidth, padding, margin, corner);
        updateUserInfoInterests(textColor, colorAccent, strokeWidth, padding, margin, corner);

        // Photos are applied after the text sections, and the like controls are refreshed for the
        // current page.
        mPagerAdapter.updatePhotos(activity, mUser);
        ((View) mPagerIndicator).setVisibility(mPagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
        LOGD("updateUserInfoViews: mPagerAdapter count=" + mPagerAdapter.getCount());
        updatePhotoInfoViews(mPhotoPager.getCurrentItem());

        updateAchievements();
        mAchievementsContainer.setVisibility(mAchievementsAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);

        mGiftsInfoAdapter.replaceAll(mUser.lastGifts);
        // Gift callbacks are connected only for the own user, so another user's gift taps reach no
        // handler.
        mGiftsInfoAdapter.setCallbacks(mIsMyUser ? this : null);
        mGiftsContainer.setVisibility(mUser.giftsCount > 0 ? View.VISIBLE : View.GONE);

        updateGiftsCount();
    }

    private void updateUserInfoBalance(SharedPreferences pref) {
        int balance = pref.getInt(WMApp.PREF_USER_BALANCE, 0);
        mBalanceView.setText(String.valueOf(balance));
    }

    private void updateUserInfoOnline(Date date) {
        int onlineDrawableId = mUser.isOnline ? R.drawable.online_sign_big : 0;
        long currentTime = System.currentTimeMillis();

        // Also marked online when the last request time is within 300000 ms (five minutes) of now
        // in either direction.
        if (!mUser.isOnline && date != null && Math.abs(currentTime - date.getTime()) <= 300000) {
            onlineDrawableId = R.drawable.online_sign_big;
        }

        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(mNameView, onlineDrawableId, 0, 0, 0);
    }

    private void updateUserInfoRating(TextView target) {
        // Users without a positive id show no rating.
        if (mUser.id <= 0) {
            target.setVisibility(View.GONE);
            return;
        }

        final Context context = target.getContext();

        final boolean isPopular = mUser.rating >= 90;
        final boolean isWP = mUser.isWP != 0;

        final int textColor;
        final int icon;

        // Example: rating 95 gives yellow text and the popular icon. Another user with power gets
        // yellow and the power icon whatever the rating. Otherwise the text is red with the rating
        // icon, and ratings below 1 read "New".
        if (isPopular || !mIsMyUser && isWP) {
            textColor = ContextCompat.getColor(context, R.color.yellow);
        } else {
            textColor = ContextCompat.getColor(context, R.color.red);
        }

        if (!mIsMyUser && isWP) {
            icon = R.drawable.profile_icon_wannapower;
        } else if (isPopular) {
            icon = R.drawable.profile_icon_popular;
        } else {
            icon = R.drawable.profile_icon_rating;
        }

        target.setVisibility(View.VISIBLE);
        target.setTextColor(textColor);
        String text = mUser.rating >= 1 ? String.valueOf(mUser.rating) : "New";
        target.setText(text);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(target, icon, 0, 0, 0);
    }

    private void updateUserInfoWannaPower() {
        Context context = getContext();
        boolean hasWannaPower = PrefUtils.isWannaPowered(context);

        mWPTextView.setText(hasWannaPower ? R.string.profile_item_wp_on : R.string.profile_item_wp_off);
        mWPTextView.setTextColor(ContextCompat.getColor(context, hasWannaPower ? R.color.yellow : R.color.red));
        mWPBackView.setBackgroundResource(hasWannaPower ? R.drawable.yellow_circle : R.drawable.red_stroke_circle);

        // Without power the icon pulses between full and 0.2 alpha every 600 ms; it is started
        // only when no animation is running, so repeated redraws do not restart it.
        if (!hasWannaPower) {
            if (mWPImageView.getAnimation() == null) {
                Animation animation = new AlphaAnimation(1, 0.2f);
                animation.setDuration(600);
                animation.setInterpolator(new LinearInterpolator());
                animation.setRepeatCount(Animation.INFINITE);
                animation.setRepeatMode(Animation.REVERSE);

                mWPImageView.startAnimation(animation);
            }
        } else {
            mWPImageView.clearAnimation();
        }
    }

    private void updateUserInfoLastVisit(Date date) {
        Context context = getContext();

        String distance = HelpUtils.buildDistanceString(context, mUser.distance);
        if (TextUtils.isEmpty(distance)) {
            distance = null;
        }

        String lastVisit = HelpUtils.buildLastSeenString(context, date, mUser.gender, mUser.isOnline);

        // The line is hidden only when both the distance and the last-visit text are empty.
        if (TextUtils.isEmpty(lastVisit) && TextUtils.isEmpty(distance)) {
            mLastVisitView.setVisibility(View.GONE);
        } else {
            float size = mLastVisitView.getTextSize() * 1.2f;

            mLastVisitView.setVisibility(View.VISIBLE);

            SpannableStringBuilder sb = new SpannableStringBuilder();
            if (!TextUtils.isEmpty(distance)) {
                // The two leading spaces reserve a slot: the first character is later covered by
                // the location icon span.
                sb.append("  ").append(distance);
            }
            if (!TextUtils.isEmpty(lastVisit)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(lastVisit);
            }

            if (!TextUtils.isEmpty(distance)) {
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_location);
                if (drawable != null) {
                    drawable = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(drawable, mLastVisitView.getCurrentTextColor());

                    // The icon is sized to 1.2 times the text size, keeping its aspect ratio.
                    // Example: 20 px text gives 24 px, so a square icon becomes 24 x 24.
                    drawable.setBounds(0, 0, Math.round((float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight() * size), Math.round(size));
                    sb.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }

            mLastVisitView.setText(sb);
        }
    }

    private void updateUserInfoLangs(int textColor, int colorAccent, float strokeWidth, float padding, float margin, float corner) {
        final Set<String> langs = new HashSet<>();
        HelpUtils.parseCollectionString(mUser.langs, ",", langs);

        // Shown when there is more than one language, or for the own user with at least one.
        if (langs.size() > 1 || (mIsMyUser && langs.size() > 0)) {
            String value = "\u00A0\u00A0" + HelpUtils.buildDisplayLangsString(langs, "\u00A0\u00A0" + "," + "\u00A0\u00A0") + "\u00A0\u00A0";
            // Each comma becomes two spaces, so every later label starts one character further
            // right than in value; the loop below accounts for this with its step of length + 2.
            SpannableString spannable = new SpannableString(value.replace(",", "  "));

            // Example: 14 px text with padding 4 and margin 2 gives a 26 px line height for the
            // framed labels.
            final int height = (int) (mLanguagesView.getTextSize() + 2 * (padding + margin));
            spannable.setSpan(new HeightSpan(height), 0, value.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            String lang;
            String[] arr = value.split(",");
            // Example: value "ab,cd" displays as "ab  cd"; the first frame covers 0 to 2, the
            // offset steps to 0 + 2 + 2 = 4, and the second covers 4 to 6.
            for (int i = 0, offset = 0, count; i < arr.length; i++, offset += count + 2) {
                lang = arr[i];
                count = lang.length();
                spannable.setSpan(new FrameSpan(colorAccent, textColor, strokeWidth, padding, margin, corner, offset, offset + count),
                        offset, offset + count, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            mLanguagesView.setText(spannable);
            mLangsContainer.setVisibility(View.VISIBLE);
        } else {
            mLanguagesView.setText(null);
            mLangsContainer.setVisibility(View.GONE);
        }
    }

    private void updateUserInfoInterests(int textColor, int colorAccent, float strokeWidth, float padding, float margin, float corner) {
        int count = 0;
        if (!TextUtils.isEmpty(mUser.interests)) {
            // three or more whitespace characters in a row act as a delimiter
            String interests = mUser.interests.replaceAll("(.)(\\s{3,})(.)", "$1,$3");
            // Splits on punctuation and the listed whitespace characters, but not on a plain
            // space, so "rock music" stays one label.
            String[] arr = interests.split("[.,;\f\n\r\t\\u00A0\\u1680\\u180e\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000]+");

            String value = "";
            for (String item : arr) {
                item = item.trim();
                if (item.length() > 0) {
                    // Every item is padded with two no-break spaces on each side and followed by a
                    // comma; the final comma is dropped below.
                    value += "\u00A0\u00A0" + item + "\u00A0\u00A0,";
                }
            }

            if (value.length() > 0) {
                value = value.substring(0, value.length() - 1);
            }

            SpannableString spannable = new SpannableString(value.replaceAll(",", "  "));

            final int height = (int) (mInterestsView.getTextSize() + 2 * (padding + margin));
            spannable.setSpan(new HeightSpan(height), 0, value.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            String interest;
            String[] array = value.split(",");
            // Same offset stepping as the languages: each comma in value became two spaces in the
            // displayed text.
            for (int i = 0, offset = 0, length; i < array.length; i++, offset += length + 2) {
                interest = array[i];
                length = interest.length();
                spannable.setSpan(new FrameSpan(colorAccent, textColor, strokeWidth, padding, margin, corner, offset, offset + length),
                        offset, offset + length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                count++;
            }

            mInterestsView.setText(spannable);
        } else {
            mInterestsView.setText(null);
        }

        // The container is visible only when at least one framed label was added.
        mInterestsContainer.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void updateUserInfoClickListeners() {
        // For the own user the three containers get a selectable background, padding and the edit
        // listener once; hasOnClickListeners stops this from repeating on every redraw.
        if (mIsMyUser) {
            int margin = getResources().getDimensionPixelSize(R.dimen.margin_small);
            int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);

            int[] attrs = new int[]{R.attr.selectableItemBackground};
            TypedArray a = getActivity().obtainStyledAttributes(attrs);
            if (!ViewCompat.hasOnClickListeners(mAboutContainer)) {
                UIUtils.setBackgroundDrawable(mAboutContainer, a.getDrawable(0));
                mAboutContainer.setPadding(horizontalPadding, margin, horizontalPadding, margin);
                mAboutContainer.setOnClickListener(mOnItemClickListener);
            }
            if (!ViewCompat.hasOnClickListeners(mLangsContainer)) {
                UIUtils.setBackgroundDrawable(mLangsContainer, a.getDrawable(0));
                mLangsContainer.setPadding(horizontalPadding, margin, horizontalPadding, margin);
                mLangsContainer.setOnClickListener(mOnItemClickListener);
            }
            if (!ViewCompat.hasOnClickListeners(mInterestsContainer)) {
                UIUtils.setBackgroundDrawable(mInterestsContainer, a.getDrawable(0));
                mInterestsContainer.setPadding(horizontalPadding, margin, horizontalPadding, margin);
                mInterestsContainer.setOnClickListener(mOnItemClickListener);
            }
            a.recycle();
        } else {
            // For other users, listener, background and clickability are removed, but the padding
            // set above stays.
            if (ViewCompat.hasOnClickListeners(mAboutContainer)) {
                UIUtils.setBackgroundDrawable(mAboutContainer, null);
                mAboutContainer.setOnClickListener(null);
                mAboutContainer.setClickable(false);
            }

            if (ViewCompat.hasOnClickListeners(mLangsContainer)) {
                UIUtils.setBackgroundDrawable(mLangsContainer, null);
                mLangsContainer.setOnClickListener(null);
                mLangsContainer.setClickable(false);
            }

            if (ViewCompat.hasOnClickListeners(mInterestsContainer)) {
                UIUtils.setBackgroundDrawable(mInterestsContainer, null);
                mInterestsContainer.setOnClickListener(null);
                mInterestsContainer.setClickable(false);
            }
        }
    }

    private void updateUserInfoAbout() {
        mAboutView.setText(mUser.about);
        // An empty text shows an invite hint to the own user and an "empty" hint to others; others
        // do not see the container at all when it is empty.
        if (TextUtils.isEmpty(mUser.about)) {
            mAboutView.setHint(mIsMyUser ? R.string.profile_about : R.string.profile_item_empty);
        }

        mAboutContainer.setVisibility(TextUtils.isEmpty(mUser.about) && !mIsMyUser ? View.GONE : View.VISIBLE);
    }

    private void updateUserInfoAboutMe(SharedPreferences pref) {
        final Context context = getContext();

        Parameter parameter = Parameter.getInstance("purpose");
        mPurposeView.setText(parameter.getItem(context, mUser.purpose));

        parameter = Parameter.getInstance("relationship");
        mRelationshipView.setText(parameter.getItem(context, mUser.relationship));

        parameter = Parameter.getInstance("sexuality");
        mSexualityView.setText(parameter.getItem(context, mUser.sexuality));

        parameter = Parameter.getInstance("living");
        mLivingView.setText(parameter.getItem(context, mUser.living));

        parameter = Parameter.getInstance("kids");
        mKidsView.setText(parameter.getItem(context, mUser.kids));

        parameter = Parameter.getInstance("smoking");
        mSmokingView.setText(parameter.getItem(context, mUser.smoking));

        parameter = Parameter.getInstance("drinking");
        mDrinkingView.setText(parameter.getItem(context, mUser.drinking));

        parameter = Parameter.getInstance("education");
        mEducationView.setText(parameter.getItem(context, mUser.education));

        mJobView.setText(mUser.job);
        mCompanyView.setText(mUser.company);

        // views and prefKeys are parallel arrays, so their orders must match.
        TextView[] views = new TextView[]{
                mPurposeView, mRelationshipView, mLivingView, mKidsView,
                mSmokingView, mDrinkingView, mEducationView, mJobView,
                mCompanyView, mSexualityView
        };

        String[] prefKeys = new String[]{
                WMApp.PREF_USER_PURPOSE,
                WMApp.PREF_USER_RELATIONSHIP,
                WMApp.PREF_USER_LIVING,
                WMApp.PREF_USER_KIDS,
                WMApp.PREF_USER_SMOKING,
                WMApp.PREF_USER_DRINKING,
                WMApp.PREF_USER_EDUCATION,
                WMApp.PREF_USER_JOB,
                WMApp.PREF_USER_COMPANY,
                WMApp.PREF_USER_SEXUALITY
        };

        boolean hasValue = false;
        boolean hasHiddenValue = false;

        TypedArray attrs = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});

        for (int i = 0; i < views.length; i++) {
            // The value is read from the app's own stored profile for the same field, not from
            // mUser, and counts as hidden when empty or "none".
            String value = pref.getString(prefKeys[i], "");
            boolean isHiddenServer = TextUtils.isEmpty(value) || value.equals("none");

            boolean isEmpty = TextUtils.isEmpty(views[i].getText());
            // For other users a row is hidden when its text is empty or the viewer's own value is
            // hidden; for the own user empty rows stay visible and become clickable to start
            // editing.
            boolean isHidden = !mIsMyUser && (isEmpty || isHiddenServer);
            boolean isClickable = mIsMyUser && isEmpty;

            hasValue |= !isHidden;
            // Records that another user has a value the viewer cannot see because the viewer's own
            // field is hidden; this is what shows the More button below.
            hasHiddenValue |= !mIsMyUser && !isEmpty && isHiddenServer;

            ViewParent parent = views[i].getParent();
            if (parent instanceof View) {
                View view = (View) parent;
                view.setVisibility(isHidden ? View.GONE : View.VISIBLE);
                UIUtils.setBackgroundDrawable(view, isClickable ? attrs.getDrawable(0) : null);
                view.setOnClickListener(isClickable ? mOnItemClickListener : null);
                view.setClickable(isClickable);
            }
        }

        mMoreButton.setVisibility(!mIsMyUser && mUser.id > 1 && hasHiddenValue ? View.VISIBLE : View.GONE);
        mAboutMeContainer.setVisibility(hasValue ? View.VISIBLE : View.GONE);

        // The own user sees the interests placeholder row only while no interests are set.
        if (mIsMyUser) {
            boolean hasInterests = !TextUtils.isEmpty(mUser.interests);
            View view = mAboutMeContainer.findViewById(R.id.container_interests_about_me);
            view.setVisibility(hasInterests ? View.GONE : View.VISIBLE);
            UIUtils.setBackgroundDrawable(view, hasInterests ? null : attrs.getDrawable(0));
            view.setOnClickListener(hasInterests ? null : mOnItemClickListener);
            view.setClickable(!hasInterests);
        }

        attrs.recycle();
    }

    private void updateAchievements() {
        List<Achievement> list = null;
        // Only the own user shows achievements, and only those with an amount above zero; anyone
        // else clears the list.
        if (mUser instanceof MyUser) {
            MyUser myUser = (MyUser) mUser;
            if (myUser.achievements != null) {
                list = new ArrayList<>();
                for (Achievement achievement : myUser.achievements) {
                    if (achievement.amount > 0) {
                        list.add(achievement);
                    }
                }
            }
        }

        mAchievementsAdapter.replaceAll(list);
    }

    private void updateGiftsCount() {
        // The count text is shown only for the own user with at least one gift.
        mGiftsCountView.setText(mUser.giftsCount > 0 && mIsMyUser ? String.valueOf(mUser.giftsCount) : null);

        int lastCount = 0;
        if (mUser.lastGifts != null) {
            lastCount = mUser.lastGifts.size();
        }

        // Example: 120 gifts with 10 listed gives a footer reading "99+", and 15 with 10 gives
        // "+5". The footer is inflated once and reused; otherwise it is removed.
        if (mIsMyUser && mUser.giftsCount > lastCount) {
            if (mGiftsFooterView == null) {
                mGiftsFooterView = LayoutInflater.from(mGiftsRecyclerView.getContext())
                        .inflate(R.layout.item_gift_info_more, mGiftsRecyclerView, false);
                mGiftsFooterView.setTag(R.id.obj_id, -10L);
                mGiftsFooterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final FragmentActivity activity = getActivity();
                        if (!isFragmentsResumed()) {
                            return;
                        }

                        if (mIsAsGuest) {
                            UIUtils.showConfirmAuthDialog(activity);
                        } else if (mIsMyUser) {
                            startActivity(new Intent(activity, GiftsInfoActivity.class));
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    }
                });
            }

            int count = mUser.giftsCount - lastCount;
            TextView tvCount = mGiftsFooterView.findViewById(R.id.txt_count);
            tvCount.setText(count > 99 ? "99+" : "+" + count);

            mHeaderGiftsInfoAdapter.addFooterView(mGiftsFooterView);
        } else {
            mHeaderGiftsInfoAdapter.removeFooterView(mGiftsFooterView);
        }
    }

    private void updateUserInfoName() {
        final Context context = getContext();

        final int yellow = ContextCompat.getColor(context, R.color.yellow);
        final int gray = UIUtils.fetchColor(context, android.R.attr.textColorSecondary);

        final int nameColor = mUser.rating >= 90 ? yellow : gray;

        // Example: name "Ann" aged 25 gives "Ann, 25" with ", 25" at 70% size; an own user under
        // 18 gets a red age. The developer id prefix shares the name's color and font.
        String age = mUser.age > 0 ? ", " + String.valueOf(mUser.age) : "";
        String prefix = DebugUtils.isDeveloper(context) ? mUser.id + ":" : "";
        String login = mUser.name != null ? mUser.name : "";

        SpannableString ss = new SpannableString(prefix + login + age);
        ss.setSpan(new ForegroundColorSpan(nameColor), 0, prefix.length() + login.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new TypefaceSpan("sans-serif"), 0, prefix.length() + login.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        if (mUser.age > 0) {
            ss.setSpan(new RelativeSizeSpan(0.7f), prefix.length() + login.length(), ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            if (mIsMyUser && mUser.age < 18) {
                ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red)), prefix.length() + login.length(), ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mNameView.getLayoutParams();
        // Vertical centering is on only for the own user, and the rule is cleared for others.
        if (mIsMyUser) {
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        }

        mNameView.setText(ss);
    }
}
