/*
 * Keeps the browse list of surf users and the meet state (wanna, match and WC users, liked and
 * disliked photo ids) in a retained fragment, so the state outlives the activity across
 * configuration changes. The host activity must implement Callbacks; every network result is
 * applied to the shared sets first and then reported through it. loadNextSurfUsers pages through
 * users and sends the shown ids so the server can skip them. handleBrowseResponse filters each
 * page and decides when the end is reached. createMeetRequest and createClearSessionRequest send
 * one-off requests whose listeners update the same state. onCreate fills the sets from saved state
 * or from arguments, and onDestroy cancels whatever is still in flight.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.Cache.Entry;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonElement;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfResponse;
import com.calmedor.android.app.model.ProfileUser;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.RequestManager;
import com.calmedor.android.app.network.SeenRequestQueue;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.SurfRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Retained worker {@link Fragment} that loads surf users and sends meet requests.
 */
public class BrowseWorkerFragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        BaseRequest.ResponseListener<SurfResponse> {
    /**
     * These keys serve as both argument keys and saved-state keys; onCreate reads the same names
     * from either bundle.
     */
    public static final String EXTRA_USER_IS_GUEST = "extra_user_is_guest";
    public static final String EXTRA_WANNA_USER_IDS = "extra_wanna_user_ids";
    public static final String EXTRA_MATCH_USER_IDS = "extra_match_user_ids";
    /**
     * The WC map cannot go into a Bundle directly, so it is stored as two parallel integer lists
     * of keys and values.
     */
    public static final String EXTRA_WC_USER_KEYS = "extra_wc_user_keys";
    public static final String EXTRA_WC_USER_VALUES = "extra_wc_user_values";
    private static final String TAG = "BrowseWorkerFragment";
    /**
     * Key for the saved list of browse users; it is only written when the list is non-empty.
     */
    private static final String STATE_BROWSE_USERS = "state_browse_users";

    /**
     * Non-null while a clear-session request runs; createClearSessionRequest checks it so only one
     * runs at a time.
     */
    Request<?> mInFlightClearSessionRequest;
    /**
     * Non-null while a surf page is loading, or while the placeholder request stands in for one;
     * isSurfLoading reports exactly this.
     */
    private Request<?> mInFlightSurfRequest;
    private Location mLocation;
    /**
     * Every user already delivered, in order; loadNextSurfUsers sends it as the shown-users string
     * and handleBrowseResponse removes these users from new pages.
     */
    private final List<SurfUser> mBrowseUsers = new ArrayList<>();
    private final Set<Integer> mMatchUsers = new HashSet<>();
    private final Set<Integer> mWannaUsers = new HashSet<>();
    /**
     * Union of the photo ids found in the "browse", "nearby" and "top" preference files; rebuilt
     * by initLikedPhotos whenever one of those id lists changes.
     */
    private final Set<Integer> mLikedPhotos = new HashSet<>();
    private final Set<Integer> mDislikedPhotos = new HashSet<>();
    /**
     * Integer-to-integer map saved as parallel key and value lists; it is cleared together with
     * the wanna and match sets.
     */
    private final HashMap<Integer, Integer> mWCUsers = new HashMap<>();
    /**
     * Tracks pending meet requests by user id so they can be cancelled as a group;
     * handleMeetResponse drops the entry when a reply arrives.
     */
    private final RequestManager<Integer> mMeetManager = new RequestManager<>();
    /**
     * Once true, loadNextSurfUsers does nothing until reloadBrowseUsers or
     * createClearSessionRequest sets it back to false.
     */
    private boolean mIsEndReached = false;
    private boolean mIsNotInFlag = false;
    /**
     * Counts consecutive pages that held no new users after filtering; the third one in a row ends
     * paging.
     */
    private int mCountNoNewUsersResponse = 0;
    /**
     * No-op callbacks used while detached, so responses that arrive between onDetach and onAttach
     * can be delivered without a null check.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onMeetResponse(boolean isCalmeDor, boolean isSuccess, int userId,
                                   boolean isChat, int chatId, VolleyError error) {
        }

        @Override
        public void onBrowseResponse(SurfResponse response, boolean fromCache, VolleyError error) {
        }

        @Override
        public void onNeedInvalidate() {
        }

        @Override
        public void onDataSetChanged() {
        }
    };

    // The {@link Callbacks} interface that all activities must
    // implement to react on callbacks.
    interface Callbacks {
        void onMeetResponse(boolean isCalmeDor, boolean isSuccess, int userId,
                            boolean isChat, int chatId, VolleyError error);

        void onBrowseResponse(SurfResponse response, boolean fromCache, VolleyError error);

        void onNeedInvalidate();

        void onDataSetChanged();
    }

    Callbacks mCallbacks = sDummyCallbacks;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is cast unchecked below, so a host that does not implement Callbacks fails here
        // at attach time.
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) context;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // Load liked and disliked photo ids
        initLikedPhotos(getActivity());
        // Retrieve saved browse users list
        if (savedInstanceState != null) {
            // Restore saved surf users
            ArrayList<SurfUser> surfUsers = savedInstanceState.getParcelableArrayList(STATE_BROWSE_USERS);
            // onAttach has already run, so this notifies the real host that the restored list is
            // available.
            if (surfUsers != null) {
                mBrowseUsers.addAll(surfUsers);
                mCallbacks.onDataSetChanged();
            }
            // Restore wanna users ids list
            ArrayList<Integer> wannaUserIds = savedInstanceState.getIntegerArrayList(EXTRA_WANNA_USER_IDS);
            if (wannaUserIds != null) {
                mWannaUsers.addAll(wannaUserIds);
            }
            // Restore match users ids list
            ArrayList<Integer> matchUserIds = savedInstanceState.getIntegerArrayList(EXTRA_MATCH_USER_IDS);
            if (matchUserIds != null) {
                mMatchUsers.addAll(matchUserIds);
            }
            // Restore wc users from two lists contains key-values pairs
            ArrayList<Integer> wcUserKeys = savedInstanceState.getIntegerArrayList(EXTRA_WC_USER_KEYS);
            ArrayList<Integer> wcUserValues = savedInstanceState.getIntegerArrayList(EXTRA_WC_USER_VALUES);
            // The pairs are restored only when both lists exist and have equal sizes; otherwise
            // the map stays empty and no entry is misaligned.
            if (wcUserKeys != null && wcUserValues != null && wcUserKeys.size() == wcUserValues.size()) {
                for (int i = 0; i < wcUserKeys.size(); ++i) {
                    mWCUsers.put(wcUserKeys.get(i), wcUserValues.get(i));
                }
            }
        } else {
            // With no saved state, the initial wanna, match and WC sets come from the fragment
            // arguments using the same keys.
            Bundle args = getArguments();
            if (args != null) {
                ArrayList<Integer> wannaUserIds = args.getIntegerArrayList(EXTRA_WANNA_USER_IDS);
                if (wannaUserIds != null) {
                    mWannaUsers.addAll(wannaUserIds);
                }
                ArrayList<Integer> matchUserIds = args.getIntegerArrayList(EXTRA_MATCH_USER_IDS);
                if (matchUserIds != null) {
                    mMatchUsers.addAll(matchUserIds);
                }
                ArrayList<Integer> wcUserKeys = args.getIntegerArrayList(EXTRA_WC_USER_KEYS);
                ArrayList<Integer> wcUserValues = args.getIntegerArrayList(EXTRA_WC_USER_VALUES);
                if (wcUserKeys != null && wcUserValues != null && wcUserKeys.size() == wcUserValues.size()) {
                    for (int i = 0; i < wcUserKeys.size(); ++i) {
                        mWCUsers.put(wcUserKeys.get(i), wcUserValues.get(i));
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening to all three files lets changes to photo likes made on other screens reach
        // mLikedPhotos; the listeners are only active between onResume and onPause.
        getActivity().getSharedPreferences("browse", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
        getActivity().getSharedPreferences("nearby", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
        getActivity().getSharedPreferences("top", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getSharedPreferences("browse", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
        getActivity().getSharedPreferences("nearby", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
        getActivity().getSharedPreferences("top", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {
        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Empty collections are skipped, so restore sees null for their keys and leaves the
        // matching set empty.
        if (mBrowseUsers.size() > 0) {
            outState.putParcelableArrayList(STATE_BROWSE_USERS,
                    (ArrayList<? extends Parcelable>) mBrowseUsers);
        }
        if (mWannaUsers.size() > 0) {
            outState.putIntegerArrayList(EXTRA_WANNA_USER_IDS,
                    new ArrayList<>(mWannaUsers));
        }
        if (mMatchUsers.size() > 0) {
            outState.putIntegerArrayList(EXTRA_MATCH_USER_IDS,
                    new ArrayList<>(mMatchUsers));
        }
        if (mWCUsers.size() > 0) {
            // keySet and values of the same unmodified HashMap iterate in matching order, which
            // keeps each key at the same index as its value.
            outState.putIntegerArrayList(EXTRA_WC_USER_KEYS,
                    new ArrayList<>(mWCUsers.keySet()));
            outState.putIntegerArrayList(EXTRA_WC_USER_VALUES,
                    new ArrayList<>(mWCUsers.values()));
        }
    }

    @Override
    public void onDestroy() {
        // Cancelled requests deliver no reply, so all cleanup has to happen here.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WMApp.getApp());
        if (mInFlightSurfRequest != null) {
            mInFlightSurfRequest.cancel();
            mInFlightSurfRequest = null;
        }
        if (mInFlightClearSessionRequest != null) {
            mInFlightClearSessionRequest.cancel();
            mInFlightClearSessionRequest = null;
            // If the clear-session request is cancelled before it replies, the wait flag is reset
            // so that later loadNextSurfUsers calls do not keep creating placeholder requests.
            preferences.edit().putBoolean(WMApp.PREF_IS_WAIT_UPDATE, false).apply();
        }
        // Pending meet requests are cancelled as well, so their listeners will not touch this
        // fragment after it is destroyed.
        mMeetManager.cancelAll();
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.dt(TAG, "Surf Response error: " + error);
        // Clearing the in-flight request lets the next loadNextSurfUsers call retry.
        mInFlightSurfRequest = null;
        mCallbacks.onBrowseResponse(null, false, error);
    }

    @Override
    public void onResponse(SurfResponse response) {
        // A null body, an "error" result and a normal result each go down their own path; the
        // first two both end in onErrorResponse.
        if (response == null) {
            onErrorResponse(new ServerError());
        } else if ("error".equalsIgnoreCase(response.result)) {
            NetworkResponse cause = null;
            try {
                // A numeric message becomes the status code of the error cause; for example, a
                // message of "17" yields a NetworkResponse with status 17.
                final int errorId = Integer.parseInt(response.message);
                cause = new NetworkResponse(errorId, null, null, true);
            } catch (NumberFormatException e) {
                LogUtils.et(TAG, "Can't take error id from response. " + e.toString());
            } finally {
                // The finally block reports the error whether or not parsing worked; a non-numeric
                // message leaves cause null.
                onErrorResponse(new ServerError(cause));
            }
        } else {
            LogUtils.dt(TAG, "Surf Response success: " + response);
            handleBrowseResponse(response);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
        // Listeners can fire after the fragment is removed, and getActivity would then be null, so
        // such calls are ignored.
        if (isAdded()) {
            // Preference callbacks can arrive on another thread, and the photo sets are read on
            // the main thread, so the call re-posts itself to the main looper, where isAdded is
            // checked again.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                LogUtils.dt(TAG, "Not in MAIN Looper: key = " + key);
                // Need post in main Looper!
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onSharedPreferenceChanged(preferences, key);
                    }
                });
            } else {
                final Context context = getActivity();
                // Only the two photo id lists matter here; changes to any other key in the three
                // files are ignored.
                if ("liked_photo_ids".equals(key) || "disliked_photo_ids".equals(key)) {
                    initLikedPhotos(context);
                }
            }
        }
    }

    /**
     * Rebuilds both photo sets from scratch by merging the liked and disliked id lists of the
     * three preference files; a null context leaves the sets untouched.
     */
    private void initLikedPhotos(Context context) {
        if (context != null) {
            // Clearing first means an id removed from every file also disappears from the set.
            mLikedPhotos.clear();
            mDislikedPhotos.clear();

            final SharedPreferences browsePreferences = context.getSharedPreferences("browse", Context.MODE_PRIVATE);
            HelpUtils.parseIds(browsePreferences.getString("liked_photo_ids", null), mLikedPhotos);
            HelpUtils.parseIds(browsePreferences.getString("disliked_photo_ids", null), mDislikedPhotos);
            final SharedPreferences nearbyPreferences = context.getSharedPreferences("nearby", Context.MODE_PRIVATE);
            HelpUtils.parseIds(nearbyPreferences.getString("liked_photo_ids", null), mLikedPhotos);
            HelpUtils.parseIds(nearbyPreferences.getString("disliked_photo_ids", null), mDislikedPhotos);
            final SharedPreferences topPreferences = context.getSharedPreferences("top", Context.MODE_PRIVATE);
            HelpUtils.parseIds(topPreferences.getString("liked_photo_ids", null), mLikedPhotos);
            HelpUtils.parseIds(topPreferences.getString("disliked_photo_ids", null), mDislikedPhotos);
        }
    }

    /**
     * These getters return the live collections, not copies, so callers see and make changes in
     * the fragment's own state.
     */
    List<SurfUser> getBrowseUsers() {
        return mBrowseUsers;
    }

    Set<Integer> getWannaUsers() {
        return mWannaUsers;
    }

    Set<Integer> getMatchUsers() {
        return mMatchUsers;
    }

    HashMap<Integer, Integer> getWCUsers() {
        return mWCUsers;
    }

    RequestManager<Integer> getMeetManager() {
        return mMeetManager;
    }

    boolean isSurfLoading() {
        return mInFlightSurfRequest != null;
    }

    boolean hasNotInFlag() {
        return mIsNotInFlag;
    }

    /**
     * Requests the next page unless the end is reached or a request is already in flight. It
     * returns true only when it installs the placeholder; a real network request leaves the result
     * false.
     */
    boolean loadNextSurfUsers(boolean invalidateCache) {
        boolean isRequested = false;
        if (!mIsEndReached) {
            final SharedPreferences tabPreferences = PreferenceManager.getDefaultSharedPreferences(WMApp.getApp());
            final boolean isWaitForUpdate = tabPreferences.getBoolean(WMApp.PREF_IS_WAIT_UPDATE, false);
            LogUtils.dt(TAG, "Try to load next: mInFlightSurfRequest = " + mInFlightSurfRequest
                    + ", mIsWaitForUpdate = " + isWaitForUpdate + ", mIsUserAsGuest = " + isGuest());
            if (mInFlightSurfRequest == null) {
                if (isWaitForUpdate) { // Setup stub request
                    isRequested = true;
                    // While a clear-session update is pending, this placeholder is never added to
                    // the queue. It only marks a load as in flight, which blocks further loads
                    // until something clears it.
                    mInFlightSurfRequest = new SimpleGsonRequest<>(null, 0, null, null);
                } else {
                    final SurfRequest request = new SurfRequest(this);
                    request.setCacheSoftTtl(10);
                    // The shown-users string is built from every user already loaded, so each page
                    // request carries the full list of ids the client already has.
                    WMApi.addSurfParams(WMApp.getApp(), request, 10, 0,
                            HelpUtils.buildShownUsersString(mBrowseUsers), mLocation);
                    // Invalidate the cached response when requested
                    LogUtils.dt(TAG, "Is need invalidate: getCacheKey = " + request.getCacheKey());
                    LogUtils.dt(TAG, "Is need invalidate: mIsInvalidate = " + invalidateCache);
                    final RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
                    // The invalidation request is queued before the surf request, so the cached
                    // entry under the same cache key is invalidated before the surf request looks
                    // up the cache.
                    if (invalidateCache) {
                        requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null,
                                request.getCacheKey(), true));
                    }
                    // The queue returns the request itself, so storing it allows onDestroy and
                    // reloadBrowseUsers to cancel it.
                    mInFlightSurfRequest = requestQueue.add(request);
                }
            }
        }
        return isRequested;
    }

    /**
     * Resets paging and starts over from the first page. When clearUsers is true, the meet state
     * is wiped as well and the cache is invalidated, because the same flag is passed as
     * invalidateCache.
     */
    void reloadBrowseUsers(boolean clearUsers) {
        mIsEndReached = false;
        mIsNotInFlag = false;
        if (mInFlightSurfRequest != null) {
            mInFlightSurfRequest.cancel();
            mInFlightSurfRequest = null;
        }
        // The browse list is always emptied, so the next page is requested with an empty
        // shown-users string.
        mBrowseUsers.clear();
        if (clearUsers) {
            mWannaUsers.clear();
            mMatchUsers.clear();
            mWCUsers.clear();
            mMeetManager.cancelAll();
        }
        loadNextSurfUsers(clearUsers);
    }

    /**
     * Sends one meet or cancel request for a user and records it in mMeetManager under that user
     * id. The reply flows through createMeetResponseListener into handleMeetResponse.
     */
    void createMeetRequest(Context context, boolean isCalmeDor, int userId) {
        AnalyticsManager.sendEventYandex(isCalmeDor ? "Event::Browse::CalmeDor"
                : "Event::Browse::CalmeDor[Cancel]", null);

        final String url = isCalmeDor ? "https://api2.app-backend.example/v4/surf/calmedor"
                : "https://api2.app-backend.example/v4/surf/cancelMeet";
        LogUtils.dt(TAG, "createMeetRequest: url = " + url);
        final Request<StateResponse<JsonElement>> meetRequest = new SimpleGsonRequest<StateResponse<JsonElement>>(
                new TypeToken<StateResponse<JsonElement>>() {
                }.getType(), 1, url,
                createMeetResponseListener(isCalmeDor, userId));

        // Meet requests change state on the server, so their replies must not be served from the
        // cache.
        meetRequest.setShouldCache(false);

        WMApi.addMeetParams(context, (BaseRequest) meetRequest, userId);
        // Add the request to the RequestQueue.
        final RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
        final Request<StateResponse<JsonElement>> request = requestQueue.add(meetRequest);
        // A second request for the same user id is stored under that same key.
        mMeetManager.put(userId, request); // Associate request with user id
    }

    /**
     * Reads the guest flag from the arguments; with no arguments it counts as not a guest. It is
     * only used in the load log line.
     */
    private boolean isGuest() {
        return getArguments() != null && getArguments().getBoolean(EXTRA_USER_IS_GUEST, false);
    }

    /**
     * Builds a listener that captures the action and user id, so each reply is applied to the user
     * it was sent for.
     */
    private BaseRequest.ResponseListener<StateResponse<JsonElement>> createMeetResponseListener(
            final boolean isCalmeDor, final int userId) {
        return new BaseRequest.ResponseListener<StateResponse<JsonElement>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.dt(TAG, "Meet Response error: " + error);
                handleMeetResponse(isCalmeDor, userId, false, false, 0, error);
            }

            @Override
            public void onResponse(StateResponse<JsonElement> response) {
                // The checks mirror the surf onResponse: a null body or an "error" result becomes
                // a ServerError, with a numeric message used as its status code.
                if (response == null) {
                    onErrorResponse(new ServerError());
                } else if ("error".equalsIgnoreCase(response.result)) {
                    NetworkResponse cause = null;
                    try {
                        final int errorId = Integer.parseInt(response.message);
                        cause = new NetworkResponse(errorId, null, null, true);
                    } catch (NumberFormatException e) {
                        LogUtils.et(TAG, "Can't take error id from response. " + e.toString());
                    } finally {
                        onErrorResponse(new ServerError(cause));
                    }
                } else {
                    LogUtils.dt(TAG, "Meet Response success: " + response);
                    // The user state is saved from every successful meet reply before the chat
                    // result is checked.
                    PrefUtils.putUserState(getContext(), response.state);
                    // A "chat" result carries the new chat id in the message
                    boolean isChat = "chat".equalsIgnoreCase(response.result);
                    int chatId = 0;
                    if (isChat) {
                        try {
                            // If the chat id cannot be parsed, it stays 0 and the reply still
                            // counts as a chat.
                            chatId = Integer.parseInt(response.message);
                        } catch (NumberFormatException e) {
                            LogUtils.et(TAG, "Can't take chat id from response. " + e.toString());
                        }
                    }
                    handleMeetResponse(isCalmeDor, userId, true, isChat, chatId, null);
                }
            }
        };
    }

    /**
     * Applies a meet reply to the shared sets, then forwards it to the host; it is reached both on
     * success and on failure.
     */
    final void handleMeetResponse(boolean isCalmeDor, int userId, boolean isSuccess,
                                  boolean isChat, int chatId, VolleyError error) {
        // Removing the entry first means a later createMeetRequest for the same user starts fresh.
        mMeetManager.remove(userId);
        // Apply the new wanna state on success, revert it on failure
        if (!isSuccess) {
            // For example, a failed CalmeDor for user 7 removes 7 from mWannaUsers, while a failed
            // cancel for user 7 adds it back.
            if (isCalmeDor) {
                mWannaUsers.remove(userId);
            } else {
                mWannaUsers.add(userId);
            }
        } else {
            if (isCalmeDor) {
                mWannaUsers.add(userId);
            } else {
                mWannaUsers.remove(userId);
            }
        }
        // A chat result moves the user from the wanna set to the match set and raises the stored
        // new-chat count, for example from 2 to 3.
        if (isChat) {
            mWannaUsers.remove(userId);
            mMatchUsers.add(userId);
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WMApp.getApp());
            final int newChatCount = preferences.getInt(WMApp.PREF_USER_NEW_CHATS_COUNT, 0);
            preferences.edit().putInt(WMApp.PREF_USER_NEW_CHATS_COUNT, newChatCount + 1).apply();
        }
        mCallbacks.onMeetResponse(isCalmeDor, isSuccess, userId, isChat, chatId, error);
    }

    /**
     * Applies a surf page: it filters out users already shown or matched, applies local photo
     * likes, updates the end-of-list state and passes the page to the host.
     */
    private void handleBrowseResponse(SurfResponse response) {
        Entry entry = null;
        // Checking cache meta
        if (mInFlightSurfRequest != null) {
            // A cache entry is only present when this reply was served from or checked against the
            // cache; the user state is saved only in that case.
            entry = mInFlightSurfRequest.getCacheEntry();
            if (entry != null) {
                LogUtils.dt(TAG, "handleBrowseResponse: update state=" + response.state);
                PrefUtils.putUserState(getContext(), response.state);
            }
        }

        LogUtils.dt(TAG, "Check cache entry: cache = " + entry);
        // With Volley's soft TTL, a cached entry that needs refresh is first delivered as an early
        // reply while the network reply is still on its way.
        if (entry != null) {
            LogUtils.dt(TAG, "Check cache entry: refreshNeeded = " + entry.refreshNeeded());
            LogUtils.dt(TAG, "Check cache entry: isExpired = " + entry.isExpired());
        }
        // If cache exists and refresh needed - waiting new network response
        if (entry == null || !entry.refreshNeeded() || entry.isExpired()) {
            // This branch runs when there is no cache entry, the entry is fresh, or it has fully
            // expired; a soft-expired entry falls through without doing anything and waits for the
            // network reply.
            mInFlightSurfRequest = null;
            boolean isCache = false;
            int size = 0;
            // mIsNotInFlag is only ever set here; once true, it stays true until
            // reloadBrowseUsers.
            if (response.isNotInFlag) {
                mIsNotInFlag = true;
            }
            // An empty or missing page ends paging at once, without waiting for the three-in-a-row
            // rule.
            if (response.data == null || response.data.size() == 0) {
                mIsEndReached = true;
            }
            // removeAll uses SurfUser equality, so users already in mBrowseUsers are dropped
            // before the match filter runs.
            if (response.data != null) {
                // Remove already shown users
                response.data.removeAll(mBrowseUsers);
                // Remove matched user
                for (Iterator<SurfUser> iterator = response.data.iterator(); iterator.hasNext(); ) {
                    final SurfUser surfUser = iterator.next();
                    // Seek in matched list
                    boolean isRemoved = false;
                    // Any user whose id is in mMatchUsers is removed through the iterator, which
                    // is required while looping over the same list.
                    for (Integer matchUserId : mMatchUsers) {
                        if (matchUserId == surfUser.id) {
                            iterator.remove();
                            isRemoved = true;
                            break;
                        }
                    }
                    // Apply locally stored likes and dislikes to the photos
                    // Only profile users carry photos.
                    final List<Photo> photos = surfUser instanceof ProfileUser ? ((ProfileUser) surfUser).photos : null;
                    // Removed users are skipped. For example, a photo in mLikedPhotos with isLiked
                    // 0 and likeCount 4 becomes isLiked 1 and likeCount 5; a disliked photo with
                    // isLiked 1 goes the other way.
                    if (!isRemoved && photos != null) {
                        for (Photo photo : photos) {
                            if (mLikedPhotos.contains(photo.id) && photo.isLiked == 0) {
                                photo.isLiked = 1;
                                photo.likeCount++;
                            } else if (mDislikedPhotos.contains(photo.id) && photo.isLiked == 1) {
                                photo.isLiked = 0;
                                photo.likeCount--;
                            }
                        }
                    }
                }
                // size counts only the users left after filtering, so a page made up entirely of
                // duplicates counts as empty.
                size = response.data.size();
                LogUtils.dt(TAG, "Count of new returned users: " + size);
            }
            // Update end reached criterion
            if (size == 0) {
                // Sizes of 0, 0, 5 reset the counter to 0; sizes of 0, 0, 0 reach 3 and end
                // paging.
                mCountNoNewUsersResponse++;
                // If three times in a row no new users returned => it's end!
                if (mCountNoNewUsersResponse == 3) {
                    mIsEndReached = true;
                }
            } else {
                mCountNoNewUsersResponse = 0;
            }
            // Update caching criterion
            if (entry != null && !entry.isExpired()) {
                // A cache hit is reported when the entry has not expired; an expired entry is
                // treated as a network reply.
                isCache = true; // This is cache hits
            }
            // Clear matches and wanna meet users lists for force refresh
            if (!isCache && mBrowseUsers.size() == 0) {
                // When a network reply arrives for an empty browse list, the server's fresh data
                // replaces the old wanna, match and WC sets.
                mWannaUsers.clear();
                mMatchUsers.clear();
                mWCUsers.clear();
            }
            // The host gets the filtered page, and the list itself is left for the host to update.
            mCallbacks.onBrowseResponse(response, isCache, null);
            // A cache hit that needs no refresh: load the next page right away
            if (entry != null && !entry.refreshNeeded() && !mIsEndReached) {
                // A fresh cache hit triggers no further network reply, so the next page is
                // requested here to keep paging going.
                loadNextSurfUsers(false);
            }
        }
    }

    /**
     * Starts the clear-history request, invalidates the browse cache and the seen cache, and
     * raises the wait flag so that loads pause until the session is cleared. It does nothing while
     * such a request is already in flight.
     */
    @SuppressWarnings("unchecked")
    void createClearSessionRequest() {
        if (mInFlightClearSessionRequest == null) {
            // Build the response listener for the clear session request
            final BaseRequest.ResponseListener<StateResponse<JsonElement>> responseListener =
                    new BaseRequest.ResponseListener<StateResponse<JsonElement>>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogUtils.dt(TAG, "Clear Response error: " + error);
                            // Errors only clear the in-flight field; the wait flag set below stays
                            // true.
                            mInFlightClearSessionRequest = null;
                        }

                        @Override
                        public void onResponse(StateResponse<JsonElement> response) {
                            if (response != null) {
                                if ("error".equalsIgnoreCase(response.result)) {
                                    NetworkResponse cause = null;
                                    try {
                                        final int errorId = Integer.parseInt(response.message);
                                        cause = new NetworkResponse(errorId, null, null, true);
                                    } catch (NumberFormatException e) {
                                        LogUtils.et(TAG, "Can't take error id from response. " + e.toString());
                                    } finally {
                                        // A server-side error is passed to onErrorResponse, which
                                        // clears the in-flight field just like a network error.
                                        onErrorResponse(new ServerError(cause));
                                    }
                                } else {
                                    LogUtils.dt(TAG, "Clear Response success: " + response);
                                    PrefUtils.putUserState(getContext(), response.state);
                                    // A successful reply also leaves the wait flag unchanged here,
                                    // and only clears the in-flight field.
                                    mInFlightClearSessionRequest = null;
                                }
                            } else {
                                onErrorResponse(new ServerError());
                            }
                        }
                    };
            final String url = "https://api2.app-backend.example/v4/surf/browse";
            LogUtils.dt(TAG, "createClearSessionRequest: url = " + url + "?clear_history");
            final Request<StateResponse<JsonElement>> request = new SimpleGsonRequest<StateResponse<JsonElement>>(
                    new TypeToken<StateResponse<JsonElement>>() {
                    }.getType(), 1, url, responseListener);

            request.setShouldCache(false);

            // Default params are added first, and clear_history is then sent as an extra param on
            // the browse endpoint.
            WMApi.addDefaultParams(WMApp.getApp(), (BaseRequest) request);
            ((BaseRequest) request).addParam("clear_history", "1");

            final RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
            // The browse URL is also used as the cache key to invalidate, so the next surf load
            // cannot be served the pre-clear page.
            requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, url, true));
            mInFlightClearSessionRequest = requestQueue.add(request);
            // The seen cache is cleared together with the server history, so previously seen users
            // can appear again.
            SeenRequestQueue.getInstance(WMApp.getApp()).clearSeenCache();

            // Mark that browse results are waiting for an update
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WMApp.getApp());
            // commit writes the flag synchronously, so a loadNextSurfUsers call right after this
            // sees it and installs the placeholder.
            preferences.edit().putBoolean(WMApp.PREF_IS_WAIT_UPDATE, true)
                    .commit();
            // Unlocking endless scroll for download new users
            mIsEndReached = false;
        }
    }

    /**
     * The location is used in the next surf request's params; a null location is passed through as
     * it is.
     */
    void setLocation(Location location) {
        mLocation = location;
    }
}
