/*
 * Builds the navigation drawer: a header of menu rows (profile, app sections, store, ad, login)
 * shown above a grid of featured users that loads page by page from the server. Taps on menu rows
 * go to the host activity through DrawerMenuCallbacks, and its isDrawerMenuOpened also decides
 * which featured photos are marked ready. Shared preferences are the common state: the fragment
 * listens to them while resumed to refresh counters, name, avatar and status, and reads guest mode
 * from them to set the page limit and choose which rows show. Paging runs as a loop:
 * EndlessAdapter asks shouldLoadMore and onLoadMore, one Volley request is in flight at a time,
 * and onResponse appends to FeaturedAdapter until the limit is met or a page adds nothing. Ids of
 * featured users seen while browsing are collected and handed to a background service on pause.
 */
package com.calmedor.android.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.MyUser;
import com.calmedor.android.app.model.NearbyUser;
import com.calmedor.android.app.model.ProfileUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.adapter.EndlessAdapter;
import com.calmedor.android.app.ui.adapter.FeaturedAdapter;
import com.calmedor.android.app.ui.dialog.FeaturedDialogFragment;
import com.calmedor.android.app.ui.image.CropCircleTransformation;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays four roles at once: preference listener, listener for the featured page request, paging
 * callback for EndlessAdapter, and target of FeaturedAdapter's item taps and sightings.
 */
public class DrawerMenuFragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        BaseRequest.ResponseListener<BaseResponse<List<NearbyUser>>>,
        EndlessAdapter.EndlessScrollCallback, FeaturedAdapter.Callbacks {
    static final String TAG = LogUtils.makeLogTag("DrawerMenuFragment");
    /**
     * Constant switch; while false, every LOGD call and the string building guarded by it is
     * skipped.
     */
    private static final boolean DEBUG = false;

    private RecyclerView mRecyclerView;
    private ViewGroup mMainMenu;

    FeaturedAdapter mFeaturedAdapter;
    private EndlessAdapter mEndlessAdapter;
    /**
     * Backing list shared with FeaturedAdapter, which appends to it; its size against mLimit
     * decides whether paging continues.
     */
    private final List<NearbyUser> mFeaturedUsers = new ArrayList<>();
    /**
     * Ids of featured users seen or opened since the last pause; a set, so repeated sightings of
     * one user count once.
     */
    final Set<Integer> mSeenTopUsers = new HashSet<>();

    private View mProfileMenu;
    private ImageView mAvatarView;
    private ImageView mStatusView;
    private TextView mNameView;
    private View mNearbyMenu;
    private View mBrowseMenu;
    private View mMessagesMenu;
    private View mRequestsMenu;
    private View mVisitorsMenu;
    private View mNotificationsMenu;
    private View mRatingsMenu;
    private View mStoreMenu;
    private View mSettingsMenu;
    private View mLoginMenu;

    /**
     * Native ad row; hidden in onCreateView when no ad is available.
     */
    private View mAdMenu;

    /**
     * Timer that hides the store sale counter when the sale ends; replaced on each new sale and
     * cancelled in onDestroyView.
     */
    private CountDownTimer mTimer;

    /**
     * Location taken from the host BaseActivity, sent with each featured request and passed back
     * to the activity after each response.
     */
    Location mLocation;

    /**
     * Featured page request in flight, or null; while it is non-null onLoadMore issues nothing.
     */
    private Request<?> mRequest;
    /**
     * One tag for this instance's Volley requests and Picasso loads, so each group can be
     * cancelled in a single call.
     */
    private Object mRequestTag;

    /**
     * mCurrentAge, mCurrentAvatar and mCurrentName hold what the header last drew; the update
     * methods rebind views only when preferences differ from them.
     */
    private int mCurrentAge;
    private String mCurrentAvatar;
    private String mCurrentName;
    boolean mIsAsGuest;

    /**
     * Number of featured items received so far, sent as the paging offset; refreshFeaturedIfNeeded
     * resets it to zero.
     */
    private int mOffset;
    /**
     * Cap on featured items, 15 for guests and 14 otherwise; recomputed each time guest state is
     * reread.
     */
    private int mLimit;
    private boolean mIsFeatured;
    /**
     * Set the first time the scroll-depth promo check runs, so the check happens at most once for
     * this retained instance.
     */
    boolean mIsFeaturedPromoChecked;

    DrawerMenuCallbacks mCallbacks;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        try {
            mCallbacks = (DrawerMenuCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement DrawerMenuCallbacks.");
        }

        if (activity instanceof BaseActivity) {
            mLocation = ((BaseActivity) activity).getLocation();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so the featured list, seen ids, offset and
        // in-flight request persist; onCreate is not repeated but onCreateView is.
        setRetainInstance(true);

        final Context context = getContext();
        mIsAsGuest = PrefUtils.isAsGuest(context);
        // Example: a guest gets 15 - 0 = 15 featured slots, a signed-in user 15 - 1 = 14.
        mLimit = 15 - (mIsAsGuest ? 0 : 1);
        // Boxed to an Integer and used as the tag for every request and image load this fragment
        // starts.
        mRequestTag = hashCode();

        boolean cleanCache = PrefUtils.isUserNeedUpdate(context);

        RequestQueue queue = WMApi.getInstance().getRequestQueue();

        // Refresh user profile
        if (cleanCache) {
            // This request is built only to read its cache key and is never queued; the
            // InvalidateCacheRequest then targets that entry so the next profile fetch does not
            // get the old copy.
            Request request = WMApi.createMyUserRequest(context, null, null);
            String cacheKey = request.getCacheKey();
            queue.add(new InvalidateCacheRequest(queue.getCache(), null, cacheKey, true));
        }

        // Guests have no profile to fetch; signed-in users refetch when either the app-wide flag
        // or the stored flag asks for it.
        if (!mIsAsGuest && (WMApp.isUserNeedUpdate() || cleanCache)) {
            BaseRequest.ResponseListener<BaseResponse<ProfileUser>> callback =
                    new BaseRequest.ResponseListener<BaseResponse<ProfileUser>>() {
                @Override
                public void onResponse(BaseResponse<ProfileUser> response) {
                    // A null body or null data is routed to onErrorResponse, so the stored flag is
                    // set and a later onCreate retries.
                    if (response != null && response.data != null) {
                        // The response may arrive after detach, when getContext returns null and
                        // nothing can be stored.
                        Context context = getContext();
                        if (context != null) {
                            PrefUtils.putUser(context, (MyUser) response.data);
                        }
                    } else {
                        onErrorResponse(new ServerError());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Context context = getContext();
                    if (context != null) {
                        // Marks the profile as stale so the next onCreate clears the cache and
                        // fetches it again.
                        PrefUtils.setUserNeedUpdate(context, true);
                    }
                }
            };

            // Tagged with mRequestTag so onDestroy cancels it along with the featured requests.
            Request request = WMApi.createMyUserRequest(context, mRequestTag, callback);
            queue.add(request);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        final View rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.menu_recycler_view);

        // XMAS
        long timeNow = System.currentTimeMillis();
        // Seasonal background window: on 25 December of year Y the start is 20 December Y 00:00
        // and the end 10 January Y+1 23:59:59, so it shows; on 5 January Y+1 the start becomes 20
        // December Y+1, now is before it, and the background is not set.
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), Calendar.DECEMBER, 20, 0, 0, 0);
        long timeStart = calendar.getTimeInMillis();

        if (timeNow > timeStart) {
            calendar.set(calendar.get(Calendar.YEAR) + 1, Calendar.JANUARY, 10, 23, 59, 59);
            long timeEnd = calendar.getTimeInMillis();
            if (timeNow < timeEnd) mRecyclerView.setBackgroundResource(R.drawable.xmas_menu_back);
        }

        // Inflate a custom header
        mMainMenu = (ViewGroup) inflater.inflate(R.layout.header_main_menu, null);
        mProfileMenu = mMainMenu.findViewById(R.id.menu_profile);
        mNearbyMenu = mMainMenu.findViewById(R.id.menu_nearby);
        mBrowseMenu = mMainMenu.findViewById(R.id.menu_browse);
        mMessagesMenu = mMainMenu.findViewById(R.id.menu_messages);
        mRequestsMenu = mMainMenu.findViewById(R.id.menu_requests);
        mVisitorsMenu = mMainMenu.findViewById(R.id.menu_visitors);
        mNotificationsMenu = mMainMenu.findViewById(R.id.menu_notifications);
        mRatingsMenu = mMainMenu.findViewById(R.id.menu_ratings);
        mStoreMenu = mMainMenu.findViewById(R.id.menu_store);
        mSettingsMenu = mMainMenu.findViewById(R.id.menu_settings);
        mLoginMenu = mMainMenu.findViewById(R.id.menu_login);
        mAdMenu = mMainMenu.findViewById(R.id.menu_ad);

        mAvatarView = (ImageView) mProfileMenu.findViewById(R.id.avatar);
        mStatusView = (ImageView) mProfileMenu.findViewById(R.id.image_status);
        // The name view is looked up in the whole header, not inside the profile row.
        mNameView = (TextView) mMainMenu.findViewById(R.id.name);

        ((ImageView) mBrowseMenu.findViewById(R.id.iv_menu_icon)).setImageResource(R.drawable.ic_browse_2);
        ((ImageView) mNearbyMenu.findViewById(R.id.iv_menu_icon)).setImageResource(R.drawable.ic_nearby_2);
        ((ImageView) mMessagesMenu.findViewById(R.id.iv_menu_icon)).setImageResource(R.drawable.ic_messages_2);
        ((ImageView) mRequestsMenu.findViewById(R.id.iv_menu_icon)).setImageResource(R.drawable.ic_requests_2);
        ((ImageView) mVisitorsMenu.findViewById(R.id.iv_menu_icon)).setImageResource(R.drawable.ic_visitors_2);
        ((ImageView) mNotificationsMenu.findViewById(R.id.iv_menu_icon)).setImageResource(R.drawable.ic_notifications_2);
        ((ImageView) mRatingsMenu.findViewById(R.id.iv_menu_icon)).setImageResource(R.drawable.ic_ratings_2);
        ((ImageView) mLoginMenu.findViewById(R.id.iv_menu_icon)).setImageResource(R.drawable.ic_login_2);

        ((TextView) mBrowseMenu.findViewById(R.id.tv_menu_title)).setText(R.string.main_menu_surf);
        ((TextView) mMessagesMenu.findViewById(R.id.tv_menu_title)).setText(R.string.main_menu_messages);
        ((TextView) mRequestsMenu.findViewById(R.id.tv_menu_title)).setText(R.string.main_menu_requests);
        ((TextView) mNearbyMenu.findViewById(R.id.tv_menu_title)).setText(R.string.main_menu_nearby);
        ((TextView) mVisitorsMenu.findViewById(R.id.tv_menu_title)).setText(R.string.main_menu_visitors);
        ((TextView) mNotificationsMenu.findViewById(R.id.tv_menu_title)).setText(R.string.main_menu_notifications);
        ((TextView) mRatingsMenu.findViewById(R.id.tv_menu_title)).setText(R.string.main_menu_ratings);
        ((TextView) mLoginMenu.findViewById(R.id.tv_menu_title)).setText(R.string.main_menu_login);

        TextView title = (TextView) mMainMenu.findViewById(R.id.tv_title);
        Drawable drawable = VectorDrawableCompat.create(context.getResources(),
                R.drawable.ic_star_featured, context.getTheme());
        if (drawable != null) {
            // 18dp converted to pixels for the star icon; at density 2.0 this is 36 px.
            int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context
                    .getResources().getDisplayMetrics());
            // Mutated so setting bounds on this copy does not change other users of the same
            // drawable.
            drawable = drawable.mutate();
            drawable.setBounds(0, 0, iconSize, iconSize);
            // Set as the start drawable, so it moves to the right side in right-to-left layouts.
            TextViewCompat.setCompoundDrawablesRelative(title, drawable, null, null, null);
        }

        if (FlavorHelper.isAdAvailable(context, 0)) {
            // The "new" badge stays until the row is first tapped; the flag lives in persistent
            // preferences so it survives across sessions.
            boolean adShown = PrefUtils.getPersistentPreferences(getContext()).getBoolean(
                    "pref_native_ad_shown_menu", false);
            TextView adCounter = (TextView) mAdMenu.findViewById(R.id.tv_menu_counter);
            adCounter.setText("new");
            if (adShown) {
                adCounter.setVisibility(View.GONE);
            } else {
                adCounter.setVisibility(View.VISIBLE);
            }

            mAdMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps while not resumed are ignored, since showing a dialog then can fail.
                    if (!isResumed()) return;

                    TextView counter = (TextView) v.findViewById(R.id.tv_menu_counter);
                    counter.setVisibility(View.GONE);

                    Context context = v.getContext();
                    // The badge is marked as seen on the tap itself, even if no ad turns out to be
                    // available.
                    PrefUtils.getPersistentPreferences(context).edit()
                            .putBoolean("pref_native_ad_shown_menu", true).apply();
                    // Availability is checked again at tap time with argument 1; the row can be
                    // visible while no ad can be shown, which leads to the toast.
                    if (FlavorHelper.isAdAvailable(getContext(), 1)) {
                        AnalyticsManager.sendEvent("Tap::Menu::NativeAd");

                        FragmentManager fm = getFragmentManager();
                        // A dialog already present under this tag blocks a second one, so double
                        // taps open only one.
                        if (fm.findFragmentByTag("menuNativeAdDialog") == null) {
                            DialogFragment dialog = FlavorHelper.getAdDialogFragment(1);
                            if (dialog != null) {
                                // show throws IllegalStateException once state is saved; the tap
                                // is then dropped.
                                try {
                                    dialog.show(fm, "menuNativeAdDialog");
                                } catch (IllegalStateException ignored) {
                                }
                            }
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.fan_no_available_ads, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            mAdMenu.setVisibility(View.GONE);
        }

        mStoreMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (isResumed() && activity != null) {
                    View counter = v.findViewById(R.id.tv_menu_counter);
                    // A visible counter means a sale is running (see onReceiveLocalBroadcast);
                    // tapping it logs the sales event and sets the stored sale dialog time to
                    // Long.MAX_VALUE, the largest long.
                    if (counter.getVisibility() == View.VISIBLE) {
                        AnalyticsManager.sendEvent("Tap::Menu::Sales");
                        PrefUtils.getSharedPreferences(activity).edit()
                                .putLong(PrefUtils.PREF_TIME_SHOW_SALE_DIALOG, Long.MAX_VALUE).apply();
                    } else {
                        AnalyticsManager.sendEvent("Tap::Menu::Store");
                    }
                    Intent storeIntent = new Intent(activity, StoreActivity.class);
                    startActivity(storeIntent);
                    // Slide animation for the new screen; the same pair is used when opening a
                    // profile.
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });

        // Every row wired to this listener must carry an Integer under R.id.position, set below;
        // unboxing a missing tag would throw.
        View.OnClickListener menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDrawerMenuItem((Integer) v.getTag(R.id.position));
            }
        };

        // Initial visibility by guest state; onResume repeats it through updateMenuItems, which
        // also sets alpha and counters.
        if (mIsAsGuest) {
            mSettingsMenu.setVisibility(View.GONE);
            mStoreMenu.setVisibility(View.GONE);
            mLoginMenu.setVisibility(View.VISIBLE);
        } else {
            mSettingsMenu.setVisibility(View.VISIBLE);
            mStoreMenu.setVisibility(View.VISIBLE);
            mLoginMenu.setVisibility(View.GONE);
        }

        // Tags map rows to DrawerMenuCallbacks positions; the store and ad rows use their own
        // listeners and have no position.
        mProfileMenu.setTag(R.id.position, DrawerMenuCallbacks.POSITION_PROFILE);
        mBrowseMenu.setTag(R.id.position, DrawerMenuCallbacks.POSITION_BROWSE);
        mNearbyMenu.setTag(R.id.position, DrawerMenuCallbacks.POSITION_NEARBY);
        mMessagesMenu.setTag(R.id.position, DrawerMenuCallbacks.POSITION_MESSAGES);
        mRequestsMenu.setTag(R.id.position, DrawerMenuCallbacks.POSITION_REQUESTS);
        mVisitorsMenu.setTag(R.id.position, DrawerMenuCallbacks.POSITION_VISITORS);
        mNotificationsMenu.setTag(R.id.position, DrawerMenuCallbacks.POSITION_NOTIFICATIONS);
        mRatingsMenu.setTag(R.id.position, DrawerMenuCallbacks.POSITION_RATINGS);
        mSettingsMenu.setTag(R.id.position, DrawerMenuCallbacks.POSITION_SETTINGS);
        mLoginMenu.setTag(R.id.position, DrawerMenuCallbacks.POSITION_LOGIN);

        mProfileMenu.setOnClickListener(menuClickListener);
        mBrowseMenu.setOnClickListener(menuClickListener);
        mNearbyMenu.setOnClickListener(menuClickListener);
        mMessagesMenu.setOnClickListener(menuClickListener);
        mRequestsMenu.setOnClickListener(menuClickListener);
        mVisitorsMenu.setOnClickListener(menuClickListener);
        mNotificationsMenu.setOnClickListener(menuClickListener);
        mRatingsMenu.setOnClickListener(menuClickListener);
        mSettingsMenu.setOnClickListener(menuClickListener);
        mLoginMenu.setOnClickListener(menuClickListener);

        // The adapter shares mFeaturedUsers, so items it adds are counted by shouldLoadMore; 3 is
        // the same number passed as the grid span count below.
        mFeaturedAdapter = new FeaturedAdapter(mFeaturedUsers, mMainMenu, this, 3, mRequestTag);
        // Wraps the featured adapter with a progress row and asks this fragment through
        // shouldLoadMore and onLoadMore when to fetch the next page.
        mEndlessAdapter = new EndlessAdapter(mFeaturedAdapter, this) {
            @Override
            public ProgressViewHolder onCreateProgressViewHolder(ViewGroup parent) {
                Context context = parent.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.item_nearby_progress, parent, false);
                UIUtils.setupHeartBeatProgress(view, context.getResources()
                        .getDimensionPixelSize(R.dimen.progress_item_size));
                return new ProgressViewHolder(view);
            }
        };
        mEndlessAdapter.setHasStableIds(true);
        mEndlessAdapter.setGap(0);

        setupRecyclerView(3);

        // Clearing the cached header values forces the next updateProfileHeader to draw into the
        // new views even if preferences are unchanged.
        mCurrentAge = 0;
        mCurrentAvatar = null;
        mCurrentName = null;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Context context = getContext();
        SharedPreferences prefs = PrefUtils.getSharedPreferences(context);
        // Registered only while resumed (undone in onPause); changes made while paused are picked
        // up by the full refresh below.
        prefs.registerOnSharedPreferenceChangeListener(this);

        mIsAsGuest = PrefUtils.isAsGuest(context);
        mLimit = 15 - (mIsAsGuest ? 0 : 1);
        // Any stored value above zero counts as featured.
        mIsFeatured = prefs.getInt(PrefUtils.PREF_USER_IS_FEATURED, 0) > 0;
        mFeaturedAdapter.setHasAction(!mIsAsGuest);
        mFeaturedAdapter.setFeatured(mIsFeatured);

        updateProfileHeader();
        updateMenuItems();

        // A separate "top" preference file holds the flag that asks for a featured reload;
        // updateFeaturedCollection clears it.
        SharedPreferences topPrefs = context.getSharedPreferences("top", Context.MODE_PRIVATE);
        boolean needUpdate = topPrefs.getBoolean("is_need_update", false);
        if (needUpdate) updateFeaturedCollection(context);

        if (!mIsAsGuest) {
            // Display or update the sale counter
            View counter = mStoreMenu.findViewById(R.id.tv_menu_counter);
            // INVISIBLE is the state this code gives the counter when no sale is shown; a
            // synthetic config-updated intent reuses onReceiveLocalBroadcast to start the counter
            // if a sale is active.
            if (counter.getVisibility() == View.INVISIBLE) {
                Intent updateIntent = new Intent(WMApp.ACTION_CONFIG_UPDATED);
                onReceiveLocalBroadcast(context, updateIntent);
            } else if (Config.sSale == null || SystemClock.elapsedRealtime() >= Config.sSale.endTime) {
                counter.setVisibility(View.INVISIBLE);
            }

            if (!mIsFeatured) {
                // Every 20th counted tap opens the featured dialog: a tap_count of 40 gives 40 %
                // 20 == 0, so the count is removed and the dialog shown; 0 never triggers.
                int tapCount = prefs.getInt("tap_count", 0);

                if (tapCount > 0 && tapCount % 20 == 0) {
                    prefs.edit().remove("tap_count").apply();
                    showFeaturedDialog();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Context context = getContext();
        PrefUtils.getSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);

        // Guests never add ids, so for them the set stays empty; the size check avoids starting
        // the service with nothing to send.
        if (!mIsAsGuest && mSeenTopUsers.size() > 0) {
            // Send seen featured to server
            Intent operationIntent = new Intent(context, OperationIntentService.class);
            operationIntent.putExtra(OperationIntentService.EXTRA_OPERATION, 16);
            // The set is copied into an ArrayList because the extra needs one, then cleared so the
            // same ids are not sent twice.
            operationIntent.putIntegerArrayListExtra(OperationIntentService.EXTRA_IDS,
                    new ArrayList<>(mSeenTopUsers));
            context.startService(operationIntent);
            mSeenTopUsers.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Picasso.with(getContext()).cancelTag(mRequestTag);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        RequestQueue queue = WMApi.getInstance().getRequestQueue();
        queue.cancelAll(mRequestTag);
    }

    @Override
    public void onDetach() {
        // Clicks and scroll checks made after detach see null and do nothing.
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(WMApp.PREF_USER_NEW_CHATS_COUNT)) {
            int count = sharedPreferences.getInt(key, 0);
            updateCounterView(mMessagesMenu, count);
        } else if (key.equals(WMApp.PREF_USER_REQUESTS_COUNT)) {
            int count = sharedPreferences.getInt(key, 0);
            updateCounterView(mRequestsMenu, count);
        } else if (key.equals(WMApp.PREF_USER_NEW_VISITORS_COUNT)) {
            int count = sharedPreferences.getInt(key, 0);
            updateCounterView(mVisitorsMenu, count);
        } else if (key.equals(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT)) {
            int count = sharedPreferences.getInt(key, 0);
            updateCounterView(mNotificationsMenu, count);
        } else if (key.equals(PrefUtils.PREF_USER_IS_FEATURED)) {
            mIsFeatured = sharedPreferences.getInt(key, 0) > 0;
            mFeaturedAdapter.setFeatured(mIsFeatured);
        } else if (key.equals(PrefUtils.PREF_USER_NAME) || key.equals(PrefUtils.PREF_USER_AGE)) {
            updateNameView(sharedPreferences);
        } else if (key.equals(PrefUtils.PREF_USER_AVATAR) || key.equals(PrefUtils.PREF_USER_LOCAL_AVATAR_MEDIUM)) {
            // Avatar changes can arrive while detached, so a null context skips the redraw.
            Context context = getContext();
            if (context != null) {
                updateAvatarView(context);
            }
        } else if (key.equals(PrefUtils.PREF_WP_TIME_LEFT) || key.equals(WMApp.PREF_USER_BAD_PHOTO)) {
            updateStatusView(getContext());
        } else if (key.equals(PrefUtils.PREF_USER_SOCIAL_TYPE)) {
            mIsAsGuest = PrefUtils.isAsGuest(getContext());
            mLimit = 15 - (mIsAsGuest ? 0 : 1);
            mFeaturedAdapter.setHasAction(!mIsAsGuest);
            updateProfileHeader();
            updateMenuItems();
        }
    }

    @Override
    public void showFeaturedDialog() {
        Context context = getContext();
        if (context == null || !isResumed()) return;

        FragmentManager fm = getFragmentManager();
        // A missing manager or an existing dialog under this tag makes the call a no-op, so
        // repeated triggers show one dialog.
        if (fm == null || fm.findFragmentByTag("featured_dialog") != null) return;

        int trafficEntered = -1;
        if (mIsFeatured) {
            trafficEntered = PrefUtils.getSharedPreferences(context).getInt(PrefUtils.PREF_USER_FEATURED_VIEWS, 0);
            AnalyticsManager.sendEvent("Tap::Featured::Statistics");
        } else {
            AnalyticsManager.sendEvent("Tap::Featured::AddMeHere");
        }

        // show throws IllegalStateException after state is saved; the dialog is then skipped.
        try {
            FeaturedDialogFragment dialog = FeaturedDialogFragment.getInstance(trafficEntered);
            dialog.show(fm, "featured_dialog");
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void showUser(@NonNull NearbyUser user) {
        if (!mIsAsGuest && user.isInTop == 1) mSeenTopUsers.add(user.id);

        Activity activity = getActivity();
        if (!isResumed() | activity == null) return;

        Intent intent = new Intent(activity, ProfileActivity.class);
        // For the own user the full stored user is passed instead of the list entry.
        if (PrefUtils.isMyUser(activity, user)) {
            intent.putExtra(ProfileActivity.EXTRA_USER, PrefUtils.getUser(activity, null));
        } else {
            intent.putExtra(ProfileActivity.EXTRA_USER, user);
        }
        startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onSee(View item) {
        Object id = item.getTag(R.id.obj_id);
        if (DEBUG) LOGD("onSeen: tag=" + id);
        if (!mIsAsGuest && id instanceof Integer && (Integer) id > 0) {
            mSeenTopUsers.add((Integer) id);
        }
    }

    @Override
    public boolean shouldLoadMore(int position) {
        return mFeaturedUsers.size() < mLimit;
    }

    @Override
    public void onLoadMore() {
        Context context = getContext();
        if (mRequest == null && context != null) {
            BaseRequest request = new SimpleGsonRequest<>(
                    new TypeToken<StateResponse<List<NearbyUser>>>() {
                    }.getType(), 1,
                    "https://api.datingservice.example/v6/surf/topline", this
            );
            request.setCacheSoftTtl(10);
            request.setTag(mRequestTag);

            WMApi.addDefaultParams(context, request);
            WMApi.addFilterParams(context, request);
            WMApi.addExFilterParams(context, request);
            WMApi.addLocationParams(context, request, mLocation);
            // Sends mLimit as the page size and mOffset as the start, so each call asks for the
            // items after those already received.
            WMApi.addLimitOffsetParams(request, mLimit, mOffset);

            RequestQueue queue = WMApi.getInstance().getRequestQueue();
            // Kept in mRequest both to block overlapping loads and to read its cache entry in
            // onResponse.
            mRequest = queue.add(request);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (DEBUG) {
            LOGD("onErrorResponse: featured Response error: " + error);
        }
        mRequest = null;

        if (mEndlessAdapter != null) {
            mEndlessAdapter.setEndReached(true);
        }
    }

    @Override
    public void onResponse(BaseResponse<List<NearbyUser>> response) {
        if (response == null) {
            onErrorResponse(new ServerError());
            return;
        } else if ("error".equalsIgnoreCase(response.result)) {
            NetworkResponse networkResponse = null;
            try {
                int errorCode = Integer.parseInt(response.message);
                networkResponse = new NetworkResponse(errorCode, null, null, true);
            } catch (NumberFormatException ignored) {
            } finally {
                onErrorResponse(new ServerError(networkResponse));
            }
            return;
        }

        Cache.Entry cacheEntry = null;

        if (mRequest != null) {
            cacheEntry = mRequest.getCacheEntry();

            // Save state response to preferences when the request has no cache entry
            Context context = getContext();
            if (context != null && cacheEntry == null && response instanceof StateResponse) {
                StateResponse stateResponse = (StateResponse) response;
                PrefUtils.putUserState(context, stateResponse.state);
            }
        }

        // A cached entry due for refresh but not expired is treated as an early delivery: the
        // method returns without adding items and keeps mRequest set.
        if (cacheEntry != null && cacheEntry.refreshNeeded() && !cacheEntry.isExpired()) {
            if (DEBUG) LOGD("onResponse: response from cache. WAIT");
            return;
        }

        if (DEBUG) LOGD("onResponse: response from network. DONE");

        mRequest = null;
        if (response.data != null) {
            if (DEBUG) {
                LOGD("onResponse: featured Response size: " + response.data.size());
            }
            // The offset grows by the number received, not the number added, so the next page
            // starts after everything already sent.
            mOffset += response.data.size();

            int added = mFeaturedAdapter != null
                    ? mFeaturedAdapter.addItems(response.data, mLimit) : 0;
            // Example: with mLimit 14, a page that brings the list to 14 ends paging; a page of
            // which nothing is added also ends it, so repeated empty pages cannot loop.
            if (added == 0 || mFeaturedUsers.size() >= mLimit) {
                if (DEBUG) {
                    LOGD("onResponse: featured full ");
                }
                if (mEndlessAdapter != null) {
                    mEndlessAdapter.setEndReached(true);
                }
            }
        } else {
            if (DEBUG) {
                LOGD("onResponse: featured Response null");
            }
            if (mEndlessAdapter != null) {
                mEndlessAdapter.setEndReached(true);
            }
        }

        // The location used for the request is handed back to a BaseActivity host after every
        // response that reaches this point.
        FragmentActivity activity = getActivity();
        if (mLocation != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).updateUserLocation(mLocation);
        }
    }

    /**
     * Unchecks every positioned row except login, then checks the one for position; login and
     * unknown positions leave all unchecked. Each row must implement Checkable for the casts.
     */
    public void setItemChecked(int position) {
        ((Checkable) mProfileMenu).setChecked(false);
        ((Checkable) mNearbyMenu).setChecked(false);
        ((Checkable) mBrowseMenu).setChecked(false);
        ((Checkable) mMessagesMenu).setChecked(false);
        ((Checkable) mRequestsMenu).setChecked(false);
        ((Checkable) mVisitorsMenu).setChecked(false);
        ((Checkable) mNotificationsMenu).setChecked(false);
        ((Checkable) mRatingsMenu).setChecked(false);
        ((Checkable) mSettingsMenu).setChecked(false);
        switch (position) {
            case DrawerMenuCallbacks.POSITION_PROFILE:
                ((Checkable) mProfileMenu).setChecked(true);
                break;
            case DrawerMenuCallbacks.POSITION_BROWSE:
                ((Checkable) mBrowseMenu).setChecked(true);
                break;
            case DrawerMenuCallbacks.POSITION_NEARBY:
                ((Checkable) mNearbyMenu).setChecked(true);
                break;
            case DrawerMenuCallbacks.POSITION_MESSAGES:
                ((Checkable) mMessagesMenu).setChecked(true);
                break;
            case DrawerMenuCallbacks.POSITION_REQUESTS:
                ((Checkable) mRequestsMenu).setChecked(true);
                break;
            case DrawerMenuCallbacks.POSITION_VISITORS:
                ((Checkable) mVisitorsMenu).setChecked(true);
                break;
            case DrawerMenuCallbacks.POSITION_NOTIFICATIONS:
                ((Checkable) mNotificationsMenu).setChecked(true);
                break;
            case DrawerMenuCallbacks.POSITION_RATINGS:
                ((Checkable) mRatingsMenu).setChecked(true);
                break;
            case DrawerMenuCallbacks.POSITION_SETTINGS:
                ((Checkable) mSettingsMenu).setChecked(true);
                break;
        }
    }

    /**
     * Nudges the list so the scroll listener re-evaluates which featured items are ready.
     */
    public void onDrawerClosed() {
        // The one-pixel scroll fires onScrolled, which re-evaluates photo readiness with the
        // drawer's current open state.
        if (mRecyclerView != null) mRecyclerView.scrollBy(0, -1);
    }

    @NonNull
    public Collection<String> getLocalBroadcastActions() {
        Collection<String> actions = new ArrayList<>();
        actions.add(WMApp.ACTION_CONFIG_UPDATED);
        return actions;
    }

    /**
     * Shows the sale counter when a config update reports a sale that ends more than 3000 ms from
     * now and the counter is not already visible.
     */
    public void onReceiveLocalBroadcast(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (WMApp.ACTION_CONFIG_UPDATED.equals(action) && mStoreMenu != null &&
                mStoreMenu.findViewById(R.id.tv_menu_counter).getVisibility() != View.VISIBLE &&
                Config.sSale != null && SystemClock.elapsedRealtime()
                < (Config.sSale.endTime - 3000L)) {
            mStoreMenu.findViewById(R.id.tv_menu_counter).setVisibility(View.VISIBLE);
            if (mTimer != null) mTimer.cancel();
            // Positive here, since the check above needs more than 3000 ms left; e.g. a sale
            // ending 60000 ms from now gives a 60 s timer.
            final long millisInFuture = Config.sSale.endTime - SystemClock.elapsedRealtime();
            // The tick interval equals the whole duration, so the timer is used only for onFinish,
            // which hides the counter when the sale ends.
            mTimer = new CountDownTimer(millisInFuture, millisInFuture) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // no op
                }

                @Override
                public void onFinish() {
                    // The view may have been dropped by the time the timer fires.
                    if (mStoreMenu != null) {
                        mStoreMenu.findViewById(R.id.tv_menu_counter).setVisibility(View.INVISIBLE);
                    }
                }
            }.start();
        }
    }

    /**
     * Refreshes the location from a BaseActivity context, clears the reload flag and restarts the
     * featured list from offset zero.
     */
    public void updateFeaturedCollection(Context context) {
        if (context instanceof BaseActivity) {
            mLocation = ((BaseActivity) context).getLocation();
        }

        // Reset need update flag
        context.getSharedPreferences("top", Context.MODE_PRIVATE).edit()
                .putBoolean("is_need_update", false).apply();

        refreshFeaturedIfNeeded();
    }

    /**
     * Calls the {@link DrawerMenuCallbacks#onDrawerMenuItemSelected(int)} with the respective
     * drawer item being selected.
     */
    void selectDrawerMenuItem(int position) {
        // Null after onDetach, so late taps are dropped.
        if (mCallbacks != null) mCallbacks.onDrawerMenuItemSelected(position);
    }

    /**
     * Sets up the featured grid: span sizes and indexes, a scroll listener for photo readiness and
     * the promo, column spacing, then the endless adapter.
     */
    private void setupRecyclerView(final int spanCount) {
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The progress item and the featured header fill the whole row, and every other item
                // takes one span.
                if (mEndlessAdapter != null &&
                        mEndlessAdapter.getItemViewType(position) == EndlessAdapter.PROGRESS_ITEM_TYPE) {
                    return spanCount;
                } else if (mFeaturedAdapter != null && mFeaturedAdapter.getItemViewType(position) == FeaturedAdapter.HEADER_ITEM_TYPE) {
                    return spanCount;
                }
                return 1;
            }

            @Override
            public int getSpanIndex(int position, int spanCount) {
                if (mEndlessAdapter != null &&
                        mEndlessAdapter.getItemViewType(position) == EndlessAdapter.PROGRESS_ITEM_TYPE) {
                    return 0;
                } else if (mFeaturedAdapter != null) {
                    switch (mFeaturedAdapter.getItemViewType(position)) {
                        case 0:
                        case 1:
                            return 0;
                        case 2:
                            return (position - 1) % spanCount;
                    }
                }
                // Other types fall back to the default span index computation.
                return super.getSpanIndex(position, spanCount);
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The cast holds because GridLayoutManager extends LinearLayoutManager.
                final LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                int firstCompleteVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                int lastCompleteVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();

                if (firstVisiblePosition != RecyclerView.NO_POSITION &&
                        lastVisiblePosition != RecyclerView.NO_POSITION) {
                    // A photo is marked ready only while the drawer is open and the item is fully
                    // visible; partly visible items are marked not ready.
                    for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                        if (holder instanceof FeaturedAdapter.FeaturedHolder) {
                            ((FeaturedAdapter.FeaturedHolder) holder).photo.setReady(
                                    mCallbacks != null && mCallbacks.isDrawerMenuOpened() &&
                                            i >= firstCompleteVisiblePosition &&
                                            i <= lastCompleteVisiblePosition
                            );
                        }
                    }
                }

                // Runs once after the user scrolls deep enough: with 3 spans, the last fully
                // visible position must reach 15.
                if (!mIsAsGuest && !mIsFeaturedPromoChecked &&
                        lastCompleteVisiblePosition >= spanCount * 5) {
                    // Set before the preference check, so a promo already seen is not looked up
                    // again on later scrolls.
                    mIsFeaturedPromoChecked = true;
                    SharedPreferences wmPrefs = recyclerView.getContext().getSharedPreferences(
                            "version_info", Context.MODE_PRIVATE);
                    if (!wmPrefs.getBoolean("seen_featured_promo", false)) {
                        if (!mIsFeatured) {
                            // Any exception from the dialog is swallowed so scrolling is not
                            // interrupted.
                            try {
                                showFeaturedDialog();
                            } catch (Exception ignored) {
                            }
                        }
                        // Stored even for featured users who got no dialog, so the promo is never
                        // shown later.
                        wmPrefs.edit().putBoolean("seen_featured_promo", true).apply();
                    }
                }
            }
        });
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Half of 8dp, cast to int before dividing: at density 2.0 that is 16 / 2 = 8 px, at
            // 1.5 it is 12 / 2 = 6 px.
            final int halfOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    8, getResources().getDisplayMetrics()) / 2;

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                // While an adapter update is pending the adapter position can be unknown, so the
                // layout position is tried; if both are unknown the item gets no offset.
                if (position == RecyclerView.NO_POSITION) {
                    position = parent.getChildLayoutPosition(view);
                    if (position == RecyclerView.NO_POSITION) {
                        outRect.set(0, 0, 0, 0);
                        return;
                    }
                }
                // Column by position: with 3 spans, position 3 gets a right gap of 2 * halfOffset,
                // position 4 a left gap, position 5 halfOffset on each side; position 0 keeps no
                // offset.
                switch (position % spanCount) {
                    case 0:
                        if (position > 0) outRect.set(0, 0, halfOffset * 2, 0);
                        break;
                    case 1:
                        if (position > 0) outRect.set(halfOffset * 2, 0, 0, 0);
                        break;
                    default:
                        if (position > 0) outRect.set(halfOffset, 0, halfOffset, 0);
                }
            }
        });
        // The adapter is set last, after layout manager, listeners and decoration are in place.
        mRecyclerView.setAdapter(mEndlessAdapter);
    }

    /**
     * Redraws the profile header and the menu items from the stored user.
     */
    public void updateCollection() {
        // Skips before onCreateView has built the header or while detached.
        if (mMainMenu != null && getContext() != null) {
            mIsAsGuest = PrefUtils.isAsGuest(getContext());
            mLimit = 15 - (mIsAsGuest ? 0 : 1);
            mFeaturedAdapter.setHasAction(!mIsAsGuest);
            updateProfileHeader();
            updateMenuItems();
        }
    }

    /**
     * Signed-in users see full-opacity rows with live counters; guests see settings and store
     * hidden, login shown, rows dimmed to 0.6 alpha and counters cleared. Dimmed rows keep their
     * click listener.
     */
    private void updateMenuItems() {
        if (!mIsAsGuest) {
            mSettingsMenu.setVisibility(View.VISIBLE);
            mStoreMenu.setVisibility(View.VISIBLE);
            mLoginMenu.setVisibility(View.GONE);

            mMessagesMenu.setAlpha(1f);
            mRequestsMenu.setAlpha(1f);
            mProfileMenu.setAlpha(1f);
            mVisitorsMenu.setAlpha(1f);
            mNotificationsMenu.setAlpha(1f);
            mRatingsMenu.setAlpha(1f);

            SharedPreferences prefs = PrefUtils.getSharedPreferences(getContext());
            updateCounterView(mMessagesMenu, prefs.getInt(WMApp.PREF_USER_NEW_CHATS_COUNT, 0));
            updateCounterView(mRequestsMenu, prefs.getInt(WMApp.PREF_USER_REQUESTS_COUNT, 0));
            updateCounterView(mVisitorsMenu, prefs.getInt(WMApp.PREF_USER_NEW_VISITORS_COUNT, 0));
            updateCounterView(mNotificationsMenu, prefs.getInt(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT, 0));
        } else {
            mSettingsMenu.setVisibility(View.GONE);
            mStoreMenu.setVisibility(View.GONE);
            mLoginMenu.setVisibility(View.VISIBLE);

            mMessagesMenu.setAlpha(0.6f);
            mRequestsMenu.setAlpha(0.6f);
            mProfileMenu.setAlpha(0.6f);
            mVisitorsMenu.setAlpha(0.6f);
            mNotificationsMenu.setAlpha(0.6f);
            mRatingsMenu.setAlpha(0.6f);

            updateCounterView(mMessagesMenu, 0);
            updateCounterView(mRequestsMenu, 0);
            updateCounterView(mVisitorsMenu, 0);
            updateCounterView(mNotificationsMenu, 0);
        }
    }

    /**
     * Guests get a placeholder avatar cropped to a circle and a fixed name; signed-in users go
     * through three helpers, each of which skips values that did not change.
     */
    private void updateProfileHeader() {
        Context context = getContext();
        if (context == null) return;

        if (mIsAsGuest) {
            Picasso.with(context).load(R.drawable.guest_userpict)
                    .resizeDimen(R.dimen.base_avatar_size, R.dimen.base_avatar_size)
                    .transform(new CropCircleTransformation(Gravity.CENTER))
                    .into(mAvatarView);
            mNameView.setText(R.string.profile_name_guest);
            mNameView.setVisibility(View.VISIBLE);
            mStatusView.setVisibility(View.GONE);
        } else {
            SharedPreferences prefs = PrefUtils.getSharedPreferences(context);
            updateAvatarView(context);
            updateNameView(prefs);
            updateStatusView(context);
        }
    }

    /**
     * Rebinds only when the stored medium avatar string differs from the cached one; after
     * onCreateView the cache is null, so even an empty string triggers a draw. The image itself
     * comes from UIUtils.setMyProfileAvatar.
     */
    private void updateAvatarView(@NonNull Context context) {
        String prefSmallAvatar = PrefUtils.getSharedPreferences(context)
                .getString(WMApp.PREF_USER_AVATAR_MEDIUM, "");
        if (!prefSmallAvatar.equals(mCurrentAvatar)) {
            int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.menu_avatar_size);
            UIUtils.setMyProfileAvatar(mAvatarView, avatarSize);
            mCurrentAvatar = prefSmallAvatar;
        }
    }

    /**
     * Example: name "Sam" with age 30 shows "Sam, 30"; an empty name hides the view, though its
     * text is still set.
     */
    private void updateNameView(SharedPreferences prefs) {
        String prefName = prefs.getString(WMApp.PREF_USER_NAME, "");
        int prefAge = prefs.getInt(WMApp.PREF_USER_AGE, 0);
        if (!prefName.equals(mCurrentName) || mCurrentAge != prefAge) {
            mNameView.setVisibility(TextUtils.isEmpty(prefName) ? View.GONE : View.VISIBLE);
            mNameView.setText(prefName + ", " + prefAge);
            mCurrentName = prefName;
            mCurrentAge = prefAge;
        }
    }

    /**
     * The powered status wins over a bad photo; its branch clears the color filter because the
     * same view may still carry the red tint from the other branch.
     */
    private void updateStatusView(Context context) {
        boolean hasWP = PrefUtils.isWannaPowered(context);
        SharedPreferences prefs = PrefUtils.getSharedPreferences(context);
        boolean hasBadPhoto = prefs.getBoolean(WMApp.PREF_USER_BAD_PHOTO, false);

        if (hasWP || hasBadPhoto) {
            mStatusView.setVisibility(View.VISIBLE);
            if (hasWP) {
                mStatusView.setBackgroundResource(R.drawable.yellow_circle);
                mStatusView.setImageResource(R.drawable.wannapower_icon_s);
                mStatusView.clearColorFilter();
            } else {
                mStatusView.setBackgroundResource(R.drawable.white_circle);
                mStatusView.setImageResource(R.drawable.ic_confirm_info);
                mStatusView.setColorFilter(ContextCompat.getColor(context, R.color.red));
            }
        } else {
            mStatusView.setVisibility(View.GONE);
        }
    }

    /**
     * Example: 7 shows "7", 150 shows "99+", and 0 or below hides the counter.
     */
    private void updateCounterView(View layout, int counter) {
        TextView counterView = (TextView) layout.findViewById(R.id.tv_menu_counter);
        if (counter > 0) {
            counterView.setText(counter > 99 ? "99+" : String.valueOf(counter));
            counterView.setVisibility(View.VISIBLE);
        } else {
            counterView.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts paging: the old request is cancelled and cleared first, otherwise onLoadMore would
     * skip; then entries that are not featured are evicted, the first page is requested and paging
     * is reopened.
     */
    private void refreshFeaturedIfNeeded() {
        mOffset = 0;
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }

        if (mFeaturedAdapter != null) {
            mFeaturedAdapter.evictNotFeatured();
            onLoadMore();

            if (mEndlessAdapter != null) {
                mEndlessAdapter.setEndReached(false);
            }
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface DrawerMenuCallbacks {
        int POSITION_PROFILE = -1;
        int POSITION_BROWSE = 0;
        int POSITION_NEARBY = 1;
        int POSITION_MESSAGES = 2;
        int POSITION_REQUESTS = 3;
        int POSITION_VISITORS = 4;
        int POSITION_NOTIFICATIONS = 5;
        int POSITION_RATINGS = 6;
        int POSITION_SETTINGS = 7;
        int POSITION_LOGIN = 8;

        void onDrawerMenuItemSelected(int position);

        /**
         * Read on every grid scroll to decide whether featured photos are ready.
         */
        boolean isDrawerMenuOpened();
    }

    /**
     * Logs only while DEBUG is true; call sites also check it so their strings are not built.
     */
    private static void LOGD(final String message) {
        if (DEBUG) Log.d(TAG, message);
    }
}
