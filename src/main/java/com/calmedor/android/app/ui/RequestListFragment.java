/*
 * Shows a paged grid of incoming or outgoing requests, picked by the ARG_IS_OUTGOING_REQUESTS
 * argument, and lets the user accept, reject, send or cancel interest in them. RequestsAdapter
 * loads pages of mLimit users through the shared Volley queue and appends them to mRequests, the
 * same list object the fragment owns. It records each page's cache key in mCacheKeys so later
 * accept or reject calls can invalidate that page. For closed incoming lists, calculateOpenedCount
 * moves opened users to the front and the adapter puts a header row after them. The empty view,
 * swipe spinner and butter bar are all driven by mRequests, mOpenedCount and whether
 * mAdapter.mRequest is pending.
 */
package com.calmedor.android.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.UpDownSwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.RequestUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.RequestManager;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.dialog.AcceptRequestDialogFragment;
import com.calmedor.android.app.ui.dialog.RejectRequestDialogFragment;
import com.calmedor.android.app.ui.dialog.WannaPowerDialogFragment;
import com.calmedor.android.app.ui.widget.DividerItemDecoration;
import com.calmedor.android.app.ui.widget.EmptyRecyclerView;
import com.calmedor.android.app.ui.widget.MultiSwipeRefreshLayout;
import com.calmedor.android.app.ui.widget.SpaceItemDecoration;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.AppRateUtil;
import com.calmedor.android.app.util.ErrorPopupManager;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PowerHelper;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import com.android.volley.ServerError;
import com.android.volley.Cache.Entry;
import com.android.volley.NetworkResponse;
import com.calmedor.android.app.network.ProgressImageLoader;
import com.calmedor.android.app.ui.text.CenteredImageSpan;
import com.calmedor.android.app.util.DebugUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fragment is its own swipe listener and child-scroll callback, and both are registered in
 * onCreateView and cleared in onDestroyView; the error popup is built with this fragment as its
 * callbacks object.
 */
public class RequestListFragment extends BaseFragment implements
        UpDownSwipeRefreshLayout.OnRefreshListener, MultiSwipeRefreshLayout.CanChildScrollCallback,
        ErrorPopupManager.ErrorPopupManagerCallbacks {

    private static final String TAG = "RequestListFragment";

    /**
     * Request codes that onActivityResult matches: handled incoming requests are removed and the
     * list refreshed, while handled outgoing ones are merged back without a refresh.
     */
    static final int REQUESTS_DETAIL_ACTIVITY_REQUEST = 3000;
    static final int OUTGOING_REQUESTS_DETAIL_ACTIVITY_REQUEST = 3001;

    /**
     * Bundle key for the saved request list, which is written only when the list has at least one
     * user.
     */
    public static final String STATE_USERS = "state_users";

    /**
     * Argument flag read by isOutgoingRequests; missing arguments or a missing key both mean the
     * incoming list.
     */
    public static final String ARG_IS_OUTGOING_REQUESTS = "arg_is_outgoing_requests";

    /*package*/ RequestsAdapter mAdapter;
    /*package*/ ErrorPopupManager mErrorPopupManager;
    /*package*/ EmptyRecyclerView mRecyclerView;
    /*package*/ UpDownSwipeRefreshLayout mSwipeRefreshLayout;
    /*package*/ View mButterBar;
    /*package*/ SparseArray<String> mCacheKeys = new SparseArray<>();

    /*package*/ boolean mIsOutgoingRequests = false;
    /*package*/ boolean mIsRequestsOpened = false;
    /*package*/ int mOpenedCount = 0;
    /**
     * Last measured butter bar height, updated by recomputeRecyclerViewPadding; values of 0 or 1
     * count as unknown, so checkShowButterBar then reads the view's own height.
     */
    private int mButterBarHeight = 0;

    /*package*/ boolean mIsWaitVerify = false;

    /**
     * Holds both the progress layout and the empty-message layout, and updateEmptyView shows only
     * one of them at a time.
     */
    private ViewGroup mEmptyView;

    /**
     * Shared by reference with RequestsAdapter as its mItems, so the adapter's clears and appends
     * change this list directly.
     */
    final ArrayList<RequestUser> mRequests = new ArrayList<>();
    /**
     * In-flight accept, reject and interest requests, keyed by user id; an entry is removed when
     * its response or error arrives, and onDetach cancels any that remain.
     */
    final RequestManager<Integer> mMeetManager = new RequestManager<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The instance is retained, so onAttach runs again for each new host activity, and the
        // opened state is read again here rather than once in onCreate.
        mIsOutgoingRequests = isOutgoingRequests();
        // Outgoing lists are never gated, so they count as opened; an incoming list is open only
        // while the host activity reports more than zero time left.
        if (mIsOutgoingRequests) {
            mIsRequestsOpened = true;
        } else if (context instanceof RequestListActivity) {
            RequestListActivity activity = (RequestListActivity) context;
            mIsRequestsOpened = activity.getTimeLeft() > 0;
            // Verification may finish while no activity is attached, and then onVerifyFinished
            // never ran; catching it here refreshes the list that the adapter held back.
            if (mIsWaitVerify && !activity.isWaitVerify()) {
                onVerifyFinished();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained object keeps mRequests across configuration changes, and onCreate is not
        // called again for it; the Bundle below is used only when a new instance is created.
        setRetainInstance(true);

        // A restored list makes the adapter built in onCreateView skip its first load, because it
        // loads only when the list is empty; mAdapter is normally still null at this point.
        if (savedInstanceState != null) {
            ArrayList<RequestUser> requests = savedInstanceState.getParcelableArrayList(STATE_USERS);
            if (requests != null) {
                mRequests.addAll(requests);
                calculateOpenedCount();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDetach() {
        // Cancelling the page load also sets mAdapter.mRequest to null, so the next adapter or
        // loadNext call can start a new load.
        if (mAdapter != null) {
            mAdapter.cancelRequest();
        }
        mMeetManager.cancelAll();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_requests, container, false);
        mEmptyView = (ViewGroup) root.findViewById(android.R.id.empty);
        mRecyclerView = (EmptyRecyclerView) root.findViewById(R.id.requests_list);

        inflater.inflate(R.layout.emptyview_progress, mEmptyView, true);
        inflater.inflate(R.layout.emptyview_simple, mEmptyView, true);

        // A new adapter is built each time the view is created, over the same mRequests, and it
        // starts a page load only when that list is empty. A retained or restored list is
        // therefore shown without being fetched again.
        mAdapter = new RequestsAdapter(this, mRequests);
        // Stable ids come from getItemId: user rows use the user id, and the header and progress
        // rows use fixed negative ids.
        mAdapter.setHasStableIds(true);

        // Both init methods rely on the views looked up above, and the recycler's SpanSizeLookup
        // reads mAdapter, so the adapter has to exist before they run.
        initEmptyView();
        initRecyclerView();

        mErrorPopupManager = new ErrorPopupManager(this);
        mErrorPopupManager.init(getActivity(), root);

        mSwipeRefreshLayout = (UpDownSwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.refresh_progress_1, R.color.refresh_progress_2,
                R.color.refresh_progress_3, R.color.refresh_progress_4);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        if (mSwipeRefreshLayout instanceof MultiSwipeRefreshLayout) {
            ((MultiSwipeRefreshLayout) mSwipeRefreshLayout).setCanChildScrollCallback(this);
        }

        mButterBar = root.findViewById(R.id.butter_bar);

        // Each layout pass re-measures the butter bar through recomputeRecyclerViewPadding, so its
        // real height is known before the bar is animated.
        ViewTreeObserver vto = mSwipeRefreshLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(mGlobalLayoutListener);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        mErrorPopupManager.recycle();

        // The listener and callback point back at this retained fragment, which outlives its
        // views, so they are unhooked here before the views go.
        mSwipeRefreshLayout.setOnRefreshListener(null);
        if (mSwipeRefreshLayout instanceof MultiSwipeRefreshLayout) {
            ((MultiSwipeRefreshLayout) mSwipeRefreshLayout).setCanChildScrollCallback(null);
        }

        ViewTreeObserver vto = mSwipeRefreshLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            // removeOnGlobalLayoutListener exists only from API 16; earlier releases only have the
            // older removeGlobalOnLayoutListener name for the same removal.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                vto.removeGlobalOnLayoutListener(mGlobalLayoutListener);
            } else {
                vto.removeOnGlobalLayoutListener(mGlobalLayoutListener);
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.dt(TAG, "onResume");

        final FragmentActivity activity = getActivity();
        // A flag in the private request_list file asks for a reload that also invalidates cached
        // pages; it is cleared before the reload, so it acts only once.
        final SharedPreferences localPreferences = activity.getSharedPreferences("request_list", Context.MODE_PRIVATE);
        if (localPreferences.getBoolean("is_need_update", false)) {
            localPreferences.edit().putBoolean("is_need_update", false).apply();
            reloadRequestList(true);
        } else if (PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(WMApp.PREF_IS_WAIT_UPDATE, false)) {
            // Otherwise a pending app update triggers a plain reload, and while that preference is
            // set loadNext stores an unqueued placeholder instead of calling the server.
            reloadRequestList(false);
        }

        // Runs on every resume so the empty view matches the current list, whether or not a reload
        // started above.
        final boolean isEmpty = updateEmptyView();

        // A non-null mAdapter.mRequest means a page load is pending. With no rows, the empty view
        // already shows progress, so swiping is turned off; with rows, the refresh spinner shows
        // the load instead.
        if (mAdapter.mRequest != null) {
            if (isEmpty) {
                // Loading. Disable swipe.
                mSwipeRefreshLayout.setEnabled(false);
            } else if (!mSwipeRefreshLayout.isRefreshing()) {
                // Pull to refresh.
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }

        checkShowButterBar(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The spinner is stopped on pause, and onResume turns it on again if the load is still
        // pending.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUESTS_DETAIL_ACTIVITY_REQUEST: {
                LogUtils.dt(TAG, "REQUESTS_DETAIL_ACTIVITY_REQUEST: result=" + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<RequestUser> handledUsers =
                            data.getParcelableArrayListExtra("extra_handled_requests");
                    if (handledUsers != null) {
                        // removeAll matches users with RequestUser.equals, so every handled user
                        // is dropped. The opened count and empty view are then recomputed before
                        // onRefresh reloads from the server.
                        mRequests.removeAll(handledUsers);
                        calculateOpenedCount();

                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        updateEmptyView();

                        onRefresh();
                    }
                }
            }
            break;
            case OUTGOING_REQUESTS_DETAIL_ACTIVITY_REQUEST: {
                LogUtils.dt(TAG, "OUTGOING_REQUESTS_DETAIL_ACTIVITY_REQUEST: result=" + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<RequestUser> handledUsers =
                            data.getParcelableArrayListExtra("extra_handled_requests");
                    if (handledUsers != null) {
                        // Outgoing results are merged into the list through ListManagerUtils, and
                        // no server refresh follows, unlike the incoming branch.
                        ListManagerUtils.replaceAllSavingLocation(mRequests, handledUsers);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty list is not saved, so a recreated fragment finds no STATE_USERS and its new
        // adapter loads from the first page.
        if (mRequests.size() > 0) {
            outState.putParcelableArrayList(STATE_USERS, mRequests);
        }
    }

    @Override
    public void onRetryClick(View v) {
        final RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
        // Each failed request is re-queued after its cache entry is dropped. mAdapter.mRequest
        // ends up holding the last page load, which is what updateEmptyView and onResume check
        // for a load in flight.
        final Iterator<?> errorRequests = mErrorPopupManager.iterator();
        while (errorRequests.hasNext()) {
            // Re-add the request.
            final Request request = (Request) errorRequests.next();
            if (request != null) {
                requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, request.getCacheKey(), true));
                requestQueue.add(request);
                // Only a request whose cache key matches a page load recorded in mCacheKeys
                // becomes mAdapter.mRequest; retried accept, reject and interest calls are queued
                // without it.
                if (isPageRequest(request)) {
                    mAdapter.mRequest = request;
                }
            }
        }
        mErrorPopupManager.removeAll();

        // Once the popups are cleared, the same rule as in onResume applies: an empty list shows
        // the empty view's progress with swiping off, otherwise the spinner runs.
        if (updateEmptyView()) {
            // Loading. Disable swipe.
            mSwipeRefreshLayout.setEnabled(false);
        } else if (!mSwipeRefreshLayout.isRefreshing()) {
            // Pull to refresh.
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * Compares the key against every page key stored by loadNext; a linear scan is needed because
     * mCacheKeys is indexed by page number, not by key, and TextUtils.equals also accepts null
     * keys.
     */
    private boolean isPageRequest(Request<?> request) {
        final String key = request.getCacheKey();
        for (int i = 0; i < mCacheKeys.size(); i++) {
            if (TextUtils.equals(key, mCacheKeys.valueAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRefresh() {
        mErrorPopupManager.removeAll();
        // refresh keeps the current rows until the new first page arrives, so the spinner stays
        // over a filled list; when there are no rows, the swipe spinner is dropped and the empty
        // view's progress is shown instead.
        mAdapter.refresh();
        if (updateEmptyView()) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(false); // Disable swipe on empty view.
        }
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // GridLayoutManager extends LinearLayoutManager, so this cast holds for the layout manager
        // set in initRecyclerView.
        if (mRecyclerView.getVisibility() == View.VISIBLE) {
            final LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            final int firstItemPosition = lm.findFirstVisibleItemPosition();
            // Below API 14 the check is done by hand: the list counts as scrolled when the first
            // visible row is past position 0 or the first child sits above the top padding.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    ? mRecyclerView.getChildCount() > 0 &&
                    (firstItemPosition > 0 || mRecyclerView.getChildAt(0).getTop() < mRecyclerView.getPaddingTop())
                    : ViewCompat.canScrollVertically(mRecyclerView, -1);
        }

        // When the list is hidden, the empty view decides instead, so a pull starts a refresh only
        // from its top.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? mEmptyView.getScrollY() > 0 :
                ViewCompat.canScrollVertically(mEmptyView, -1);
    }

    @Override
    public boolean canSwipeRefreshChildScrollDown() {
        // Always false, so the downward check never reports scrollable content.
        return false;
    }

    public void reloadRequestList(boolean isForceRefresh) {
        // Outgoing lists return early, so neither the popups nor the adapter are touched for them.
        if (mIsOutgoingRequests) return; // Only for incoming.

        mErrorPopupManager.removeAll();
        // reload empties the list at once, so the updateEmptyView call that follows shows the
        // progress layout while the first page loads.
        mAdapter.reload(isForceRefresh);

        updateEmptyView();
    }

    public void updateTimeLeft(long timeLeft) {
        if (mIsOutgoingRequests) return; // Only for incoming.

        // A reload is needed only when the open state flips: closed with timeLeft 120 becomes
        // open, and open with timeLeft 0 becomes closed. Open with timeLeft 50 stays open and only
        // redraws the rows.
        final boolean needUpdate = (!mIsRequestsOpened && timeLeft > 0) || (mIsRequestsOpened && timeLeft <= 0);
        mIsRequestsOpened = timeLeft > 0;

        if (mAdapter != null) {
            if (needUpdate) {
                mAdapter.reload(true);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }

        // Animated because this call comes while the list is already on screen.
        checkShowButterBar(true);
    }

    public void onVerifyFinished() {
        if (mIsOutgoingRequests) return; // Only for incoming.

        LogUtils.dt(TAG, "Subs confirm: mIsWaitVerify = " + mIsWaitVerify);
        // The adapter sets the flag when a response reports no time left and subscriptions must be
        // checked; clearing it before the refresh makes any later call do nothing.
        if (mIsWaitVerify) {
            mIsWaitVerify = false;
            if (mAdapter != null) {
                LogUtils.dt(TAG, "Subs confirm: refreshing data");
                mAdapter.refresh();
                updateEmptyView();
            }
        }
    }

    @Override
    protected void applyWindowsInsetInternal(int bottomInset) {
        if (mRecyclerView != null) {
            // The recycler keeps its top padding and gets a bottom padding of top plus inset, so a
            // top of 8 with an inset of 48 gives 56.
            int origTop = mRecyclerView.getPaddingTop();
            applyInset(mRecyclerView, origTop, origTop + bottomInset);
        }
        if (mEmptyView != null) {
            // The empty view keeps its top padding, and its bottom padding becomes just the inset.
            applyInset(mEmptyView, mEmptyView.getPaddingTop(), bottomInset);
        }
        if (mButterBar != null) {
            final View anchor = mButterBar.findViewById(R.id.butter_bar_anchor);
            // The anchor's bottom padding is the bar's real height plus the inset, so content
            // above it clears both.
            int origTop = getResources().getDimensionPixelOffset(R.dimen.butter_bar_height_real);
            applyInset(anchor, anchor.getPaddingTop(), origTop + bottomInset);
        }
    }

    private void applyInset(View v, int topInset, int bottomInset) {
        v.setPadding(v.getPaddingLeft(), topInset, v.getPaddingRight(), bottomInset);
    }

    private void initEmptyView() {
        int generalPadding = (int) getResources().getDimension(R.dimen.general_padding);

        UIUtils.setupHeartBeatProgress(mEmptyView, generalPadding);

        ImageView empty_image = (ImageView) mEmptyView.findViewById(R.id.empty_check);
        final int actionBarSize = UIUtils.calculateActionBarSize(getActivity());
        UIUtils.loadSvg(empty_image, "svg/menu_requests_checked.svg", actionBarSize, actionBarSize);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The upgrade button shows only on incoming lists, and only when the stored in-top value
        // is 0 or below or the stored rating is under 100. Both default to 0, so missing
        // preferences show it.
        final boolean isLowWanna = !mIsOutgoingRequests && (
                preferences.getInt(WMApp.PREF_USER_IS_IN_TOP, 0) <= 0
                        || preferences.getInt(WMApp.PREF_USER_RATING, 0) < 100);

        Button upgrade_button = (Button) mEmptyView.findViewById(R.id.upgrade_button);
        // setTransformationMethod(null) removes any text transformation the button would otherwise
        // apply on these older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            upgrade_button.setTransformationMethod(null);
        }
        if (isLowWanna) {
            upgrade_button.setVisibility(View.VISIBLE);
        } else {
            upgrade_button.setVisibility(View.GONE);
        }
        upgrade_button.setText(R.string.upgrade_button);
        upgrade_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStoreActivity();
            }
        });

        // Add spannable string to empty view.
        String text = getString(R.string.empty_requests);
        final int color = UIUtils.fetchColor(getActivity(), android.R.attr.textColorSecondary);
        // Text after the first blank line is a hint. indexOf gives -1 when there is none, and the
        // checks below also treat a hint at position 0 as none.
        int hintStart = text.indexOf("\n\n");

        // Outgoing lists drop the hint entirely, keeping only the text before the blank line, and
        // then mark it absent.
        if (mIsOutgoingRequests && hintStart > 0) {
            text = text.substring(0, hintStart);
            hintStart = -1;
        }
        final int length = text.length();

        SpannableString spannable = new SpannableString(text);
        // The hint runs from the blank line to the end and gets the secondary text color and a
        // size of 14; the true flag makes that size density-independent.
        if (hintStart > 0) {
            spannable.setSpan(new ForegroundColorSpan(color), hintStart, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new AbsoluteSizeSpan(14, true), hintStart, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        TextView tv = (TextView) mEmptyView.findViewById(R.id.emptyMessage);
        tv.setText(spannable);
    }

    private void initRecyclerView() {
        final Context context = getContext();
        final Resources resources = getResources();

        // span_count and orientation are read from resources, so they stay fixed for this view; a
        // configuration change rebuilds the view and runs this method again.
        final int spanCount = resources.getInteger(R.integer.span_count);
        final boolean isLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final int spacing = resources.getDimensionPixelOffset(R.dimen.recycleview_spacing);

        // Decoration. It takes each item's span from the grid's SpanSizeLookup below.
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(spacing);
        spaceItemDecoration.setHorizontalEdgesSpacesEnabled(true);
        spaceItemDecoration.setVerticalEdgesSpacesEnabled(true);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(context, true, false, true));
        mRecyclerView.addItemDecoration(spaceItemDecoration);
        mRecyclerView.setVerticalScrollBarEnabled(true);
        mRecyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // LayoutManager.
        final GridLayoutManager layoutManager = new GridLayoutManager(context, spanCount);
        layoutManager.setSmoothScrollbarEnabled(true);
        GridLayoutManager.SpanSizeLookup sizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = mAdapter.getItemViewType(position);
                // Landscape rows and the header span the whole grid. Other rows get spanCount
                // divided by the list's weight, and since both weights are 1 that is also the
                // whole grid: spanCount 2 gives each row 2 spans.
                return isLandscape || type == RequestsAdapter.EMPTY_COLUMNS_VIEW_TYPE ?
                        spanCount : (mIsOutgoingRequests ? spanCount / RequestsAdapter.OUTGOING_GRID_WEIGHT :
                        spanCount / RequestsAdapter.INCOMING_GRID_WEIGHT);
            }
        };
        layoutManager.setSpanSizeLookup(sizeLookup);
        mRecyclerView.setLayoutManager(layoutManager);

        // A fixed size lets the recycler skip measuring itself again when its items change.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setEmptyView(mEmptyView);
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Consume touches while refreshing.
                return mSwipeRefreshLayout.isRefreshing();
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        if (mIsOutgoingRequests) {
        }
    }

    /**
     * Kept in a field so that the same listener object can be removed in onDestroyView.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recomputeRecyclerViewPadding();
                }
            };

    private boolean isOutgoingRequests() {
        // getArguments is checked for null first, so a fragment created without arguments counts
        // as incoming.
        return getArguments() != null && getArguments().getBoolean(ARG_IS_OUTGOING_REQUESTS, false);
    }

    /*package*/ final void checkShowButterBar(final boolean animate) {
        // Does nothing until onCreateView has found the bar.
        if (mButterBar != null) {
            // A cached height above 1 is preferred because the bar may not be laid out yet;
            // otherwise the view's current height is used, which can still be 0.
            final int h = mButterBarHeight > 1 ? mButterBarHeight : mButterBar.getHeight();

            // The bar is shown only for closed incoming lists holding more requests than opened
            // ones, that is, when some rows are locked; for example 10 requests with 4 opened
            // shows it.
            final boolean showButterBar = !mIsOutgoingRequests && !mIsRequestsOpened
                    && mRequests.size() > mOpenedCount;
            final boolean isVisible = mButterBar.getVisibility() == View.VISIBLE;

            if (!showButterBar) {
                if (isVisible) {
                    if (animate) {
                        // Hiding slides the bar down by its height, then removes it and sets the
                        // list's bottom padding equal to its top padding.
                        ViewCompat.animate(mButterBar).translationY(h).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                mButterBar.setVisibility(View.GONE);
                                if (mRecyclerView != null) {
                                    mRecyclerView.setPadding(
                                            mRecyclerView.getPaddingLeft(),
                                            mRecyclerView.getPaddingTop(),
                                            mRecyclerView.getPaddingRight(),
                                            mRecyclerView.getPaddingTop());
                                }
                            }
                        });
                    } else {
                        mButterBar.setVisibility(View.GONE);
                        if (mRecyclerView != null) {
                            mRecyclerView.setPadding(
                                    mRecyclerView.getPaddingLeft(),
                                    mRecyclerView.getPaddingTop(),
                                    mRecyclerView.getPaddingRight(),
                                    mRecyclerView.getPaddingTop());
                        }
                    }
                }
            } else {
                // The tag marks that the bar's title, description, icon and click action are set,
                // so this setup runs once per bar view.
                if (mButterBar.getTag() == null) {
                    UIUtils.setUpButterBar(mButterBar,
                            getString(R.string.butter_bar_open_requests_title),
                            getString(R.string.butter_bar_open_requests_description),
                            R.drawable.ic_check_white_24px,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startStoreActivity();
                                }
                            });

                    mButterBar.setTag(true);
                }

                // A hidden bar is first moved h pixels down so the animation slides it up into
                // place. The start action makes it visible and gives the list h pixels of bottom
                // padding so the bar does not cover the last rows.
                if (animate) {
                    if (!isVisible) {
                        ViewCompat.setTranslationY(mButterBar, h);
                    }
                    ViewCompat.animate(mButterBar)
                            .translationY(0)
                            .withStartAction(new Runnable() {
                                @Override
                                public void run() {
                                    mButterBar.setVisibility(View.VISIBLE);
                                    if (mRecyclerView != null) {
                                        mRecyclerView.setPadding(
                                                mRecyclerView.getPaddingLeft(),
                                                mRecyclerView.getPaddingTop(),
                                                mRecyclerView.getPaddingRight(),
                                                h);
                                    }
                                }
                            });
                } else {
                    // Without animation, the same visibility and padding are applied at once.
                    mButterBar.setVisibility(View.VISIBLE);
                    if (mRecyclerView != null) {
                        mRecyclerView.setPadding(
                                mRecyclerView.getPaddingLeft(),
                                mRecyclerView.getPaddingTop(),
                                mRecyclerView.getPaddingRight(),
                                h);
                    }
                }
            }
        }
    }

    final boolean updateEmptyView() {
        // Returns true whenever the view exists and the list is empty, which callers use to
        // disable swiping. A pending mAdapter.mRequest selects the progress layout; otherwise the
        // empty message shows.
        if (mEmptyView != null && mRequests.size() == 0) {
            if (mAdapter.mRequest == null) {
                mEmptyView.findViewById(R.id.emptyListLayout).setVisibility(View.VISIBLE);
                mEmptyView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
            } else {
                mEmptyView.findViewById(R.id.emptyListLayout).setVisibility(View.GONE);
                mEmptyView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
            }
            return true;
        }

        return false;
    }

    /*package*/ final void rejectRequest(RequestUser user, int position) {
        // Returns early when there is no activity, for example after detach, since the toast and
        // the dialog both need one.
        final FragmentActivity activity = getActivity();
        if (!isAdded() || activity == null) return;

        if (mIsOutgoingRequests) {
            // For outgoing lists, and only when online, the user gets isWanna -1, which unchecks
            // the accept toggle on the next bind, and a cancel-interest request is sent; the row
            // stays in the list.
            if (HelpUtils.isOnline(activity)) {
                user.isWanna = -1;
                createMeetRequest(false, user.id);
            } else {
                Toast.makeText(activity, R.string.request_detail_offline, Toast.LENGTH_SHORT).show();
            }
        } else if (isResumed()) {
            // Incoming rejections go through a confirmation dialog, which is shown only while the
            // fragment is resumed.
            RequestListFragment.showRejectDialog(user, null, position, getFragmentManager());
        }
    }

    /*package*/ final void acceptRequest(RequestUser user, int position) {
        final FragmentActivity activity = getActivity();
        // Unlike rejectRequest, a null user also returns early here.
        if (!isAdded() || activity == null || user == null) return;

        if (HelpUtils.isOnline(activity)) {
            // An outgoing accept sets isWanna to 2, which keeps the accept toggle checked on bind,
            // and sends interest.
            if (mIsOutgoingRequests) {
                user.isWanna = 2;
                createMeetRequest(true, user.id);
            } else {
                // An incoming accept is sent first; the accept dialog then shows if the fragment
                // is resumed, and the row is removed by position.
                createRejectOrAcceptRequest(true, user.id);
                if (isResumed()) {
                    RequestListFragment.showAcceptDialog(user, null, activity, false);
                }
                if (!mIsOutgoingRequests) {
                    // Remove request from list.
                    delete(position);
                }
            }
        } else {
            Toast.makeText(activity, R.string.request_detail_offline, Toast.LENGTH_SHORT).show();
            if (!mIsOutgoingRequests) {
                undoReject(user, position);
            }
        }
    }

    public void undoReject(RequestUser user, int position) {
        // Do nothing.
    }

    public void applyReject(RequestUser user, int position) {
        // Only incoming lists send a reject from here.
        if (!mIsOutgoingRequests) {
            // Reject request.
            createRejectOrAcceptRequest(false, user.id);

            // Check it and remove from list.
            final RequestUser u = mAdapter.getItem(position);
            // The position may be stale by the time this runs, so the row is deleted only if the
            // user at that position still equals the rejected one.
            if (u != null && u.equals(user)) {
                delete(position);
            }
        }
    }

    private void delete(int position) {
        // The position goes through getItem, so the header row is skipped: with 2 opened users,
        // position 4 removes list index 3, and the header position gives null, so nothing is
        // removed.
        final RequestUser u = mAdapter.getItem(position);
        if (u != null) {
            // Remove request from list.
            mRequests.remove(u);
            // Removing a user can change how many opened users lead the list, so the count is
            // recomputed before the adapter redraws.
            calculateOpenedCount();
            mAdapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }

    public static void showRejectDialog(RequestUser requestUser, Bitmap bitmap, int position,
                                        FragmentManager fragmentManager) {
        // Any failure while building or showing the dialog, such as showing it after state is
        // saved, is logged rather than thrown.
        try {
            final RejectRequestDialogFragment rejectDialog = new RejectRequestDialogFragment();

            final Bundle args = new Bundle();
            // The dialog tag ends with the user id, or with nothing for a null user, so each
            // user's dialog has its own tag.
            String id = "";
            if (requestUser != null) {
                args.putParcelable("arg_request", requestUser);
                id = String.valueOf(requestUser.id);
            }
            if (bitmap != null) {
                args.putParcelable("arg_user_avatar_bitmap", bitmap);
            }
            // A position of -1 means no row, and the argument is then left out.
            if (position != -1) {
                args.putInt("arg_position", position);
            }

            rejectDialog.setArguments(args);
            rejectDialog.show(fragmentManager, "rejectDialog" + id);
        } catch (Exception e) {
            LogUtils.et(TAG, "Can't show reject dialog for user: " + requestUser, e);
        }
    }

    public static void showAcceptDialog(RequestUser requestUser, Bitmap bitmap, FragmentActivity activity,
                                        boolean isLastUser) {
        try {
            final AcceptRequestDialogFragment acceptDialog = new AcceptRequestDialogFragment();

            final Bundle args = new Bundle();
            String id = "";
            if (requestUser != null) {
                args.putParcelable("arg_request", requestUser);
                id = String.valueOf(requestUser.id);
            }
            if (bitmap != null) {
                args.putParcelable("arg_user_avatar_bitmap", bitmap);
            }
            if (isLastUser) {
                args.putBoolean("arg_is_last_user", true);
            }

            acceptDialog.setArguments(args);
            // The accept dialog is shown through the activity's own fragment manager, not the
            // fragment's.
            acceptDialog.show(activity.getSupportFragmentManager(), "acceptDialog" + id);

            // Count this match for the app rating.
            AppRateUtil.increaseMatches(activity);
        } catch (Exception e) {
            LogUtils.et(TAG, "Can't show accept dialog for user: " + requestUser, e);
        }
    }

    public void cancelRequest(int requestId) {
        try {
            // Only the first user with a matching id is removed; the loop breaks right after the
            // removal, so the for-each iterator never advances over the changed list.
            for (RequestUser u : mRequests) {
                if (u.id == requestId) {
                    mRequests.remove(u);
                    calculateOpenedCount();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    updateEmptyView();
                    break;
                }
            }
        } catch (Exception e) {
            LogUtils.et(TAG,
                    "Can't cancel request from user with id " + requestId + ".", e);
        }
    }

    private void createRejectOrAcceptRequest(final boolean isAccept, final int id) {
        // The accept or reject is recorded as an analytics event before the request is built and
        // posted to the matching endpoint.
        AnalyticsManager.sendEventYandex(
                isAccept ? "Event::Requests::Accept" : "Event::Requests::Reject", null);

        final String url = isAccept ? "https://api2.dating.example/v4/surf/acceptRequest"
                : "https://api2.dating.example/v4/surf/rejectRequest";
        LogUtils.dt(TAG, "createRejectOrAcceptRequest: url = " + url);

        final SimpleGsonRequest<StateResponse<JsonElement>> request =
                new SimpleGsonRequest<>(new TypeToken<StateResponse<JsonElement>>(){}.getType(),
                        Request.Method.POST, url,
                        createRejectOrAcceptResponseListener(id));

        request.setShouldCache(false); // Do not cache accept or reject requests.
        WMApi.addMeetParams(WMApp.getApp(), request, id);

        // The dummy self-user request is built only to get its cache key, which is passed to an
        // InvalidateCacheRequest; the dummy itself is never queued.
        final Request<?> dummyRequest =
                WMApi.createDummySelfUserRequest(WMApp.getApp(), false);

        final RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
        requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, dummyRequest.getCacheKey(), false));

        final Request newRequest = requestQueue.add(request);
        // Tracked by user id, so the response listener can drop the entry and an error can hand
        // the request to the error popup for retry.
        mMeetManager.put(id, newRequest);

        // Decrease the stored requests count, if needed.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WMApp.getApp());
        // The stored count defaults to the current list size when none is stored. A count of 4
        // becomes 3, and 0 stays 0, so it never goes below zero.
        int requestCount = preferences.getInt(WMApp.PREF_USER_REQUESTS_COUNT, mRequests.size());
        if (requestCount > 0) {
            PreferenceManager.getDefaultSharedPreferences(WMApp.getApp()).edit()
                    .putInt(WMApp.PREF_USER_REQUESTS_COUNT, --requestCount)
                    .commit();
        }

        // Invalidate cache.
        final RequestUser u = new RequestUser();
        // A bare RequestUser holding only the id is passed to indexOf, which compares entries with
        // RequestUser.equals.
        u.id = id;
        final int pos = mRequests.indexOf(u);
        LogUtils.dt(TAG, "createRejectOrAcceptRequest: index of user in request list = " + pos);
        if (pos >= 0 && mAdapter != null) {
            // The row index is turned into a page by dividing by mLimit: index 45 with mLimit 30
            // is page 1, whose key loadNext stored for offset 30, and that page's cache entry is
            // then invalidated.
            final int page = pos / mAdapter.mLimit;
            final String key = mCacheKeys.get(page);
            // No key is stored for a page that was never loaded, so nothing is invalidated in that
            // case.
            if (!TextUtils.isEmpty(key)) {
                requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, key, true));
            }
        }
    }

    private BaseRequest.ResponseListener<StateResponse<JsonElement>> createRejectOrAcceptResponseListener(final int id) {
        return new BaseRequest.ResponseListener<StateResponse<JsonElement>>() {
            @Override
            public void onResponse(StateResponse<JsonElement> response) {
                // A successful reply only stops tracking the request.
                mMeetManager.remove(id);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The entry mMeetManager.remove returns for this id goes to the error popup with
                // the error, so onRetryClick can queue it again.
                mErrorPopupManager.showFor(mMeetManager.remove(id), error);
            }
        };
    }

    private void createMeetRequest(final boolean isWanna, final int id) {
        AnalyticsManager.sendEventYandex(
                isWanna ? "Event::Requests::CalmeDor"
                        : "Event::Requests::CalmeDor[Cancel]", null);

        final String url = isWanna ? "https://api2.dating.example/v4/surf/sendInterest"
                : "https://api2.dating.example/v4/surf/cancelInterest";
        final SimpleGsonRequest<BaseResponse<JsonElement>> request =
                new SimpleGsonRequest<>(new TypeToken<BaseResponse<JsonElement>>(){}.getType(),
                        Request.Method.POST, url, createMeetResponseListener(isWanna, id));

        request.setShouldCache(false); // Do not cache meet requests.
        WMApi.addMeetParams(WMApp.getApp(), request, id);

        final RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
        // Tracked by user id like accept and reject, so onDetach can cancel it and a failure can
        // be retried from the popup.
        final Request newRequest = requestQueue.add(request);
        mMeetManager.put(id, newRequest);
    }

    private BaseRequest.ResponseListener<BaseResponse<JsonElement>> createMeetResponseListener(final boolean isWanna,
                                                                                     final int id) {
        return new BaseRequest.ResponseListener<BaseResponse<JsonElement>>() {
            @Override
            public void onResponse(BaseResponse<JsonElement> response) {
                mMeetManager.remove(id);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mErrorPopupManager.showFor(mMeetManager.remove(id), error);
            }
        };
    }

    /*package*/ final void recomputeRecyclerViewPadding() {
        if (mButterBar != null) {
            // Runs on every layout pass; the bar is checked again, with animation, only when its
            // measured height changes, for example from 0 to its laid-out height.
            final int h = mButterBar.getHeight();
            if (mButterBarHeight != h) {
                mButterBarHeight = h;
                checkShowButterBar(true);
            }
        }
    }

    /*package*/ final void startStoreActivity() {
        Context context = getContext();
        // Needs both a context and an attached fragment, because it either starts an activity for
        // result or shows a dialog.
        if (context == null || !isAdded()) return;

        // Records in the version_info file that this action was used.
        context.getSharedPreferences("version_info", Context.MODE_PRIVATE)
                .edit().putBoolean("open_visitors_tapped", true).apply();

        // Without an active power, the store dialog opens for a subscription item; with one, a
        // renewal dialog is shown instead.
        if (!PowerHelper.isPowered()) {
            Intent newIntent = new Intent(context, StoreDialogActivity.class);
            newIntent.putExtra("extra_item_type", "subs");
            newIntent.putExtra("extra_subs_kind", 1);
            startActivityForResult(newIntent, 6001);
        } else {
            // Show dialog to renew wannapower.
            try {
                FragmentManager fm = getFragmentManager();
                // The tag lookup keeps a second tap from adding another renewal dialog while one
                // is showing.
                if (fm != null && fm.findFragmentByTag("wannapower_dialog") == null) {
                    WannaPowerDialogFragment.getInstancePowerRenew().show(fm, "wannapower_dialog");
                }
            } catch (Exception e) {
                LogUtils.et(TAG, "Can't show out of wannapower renew dialog.", e);
            }
        }
    }

    /*package*/ final void calculateOpenedCount() {
        // Only closed incoming lists are sorted and counted; in every other case mOpenedCount
        // keeps its current value.
        if (!mIsOutgoingRequests && !mIsRequestsOpened) {
            // Collections.sort is stable, so opened users move ahead of closed ones while each
            // group keeps its order: closed, opened, closed, opened becomes opened, opened,
            // closed, closed.
            Collections.sort(mRequests, new Comparator<RequestUser>() {
                @Override
                public int compare(RequestUser lhs, RequestUser rhs) {
                    return lhs.isOpened == rhs.isOpened ? 0 : (lhs.isOpened ? -1 : 1);
                }
            });

            int openedCount = 0;
            for (RequestUser u : mRequests) {
                // Counts the leading opened users and stops at the first closed one, so the
                // example above gives 2.
                if (!u.isOpened) break;

                ++openedCount;
            }
            mOpenedCount = openedCount;
        }
    }

    /**
     * Adapter over the fragment's mRequests that also listens for its own page loads. Rows are the
     * users, plus one header at mOpenedCount for closed incoming lists with locked users, plus a
     * trailing progress row until mIsEndReached. getItem maps row positions back to list indexes.
     * mRequest holds the single pending page load, and loadNext starts a new one only when it is
     * null.
     */
    static class RequestsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements BaseRequest.ResponseListener<StateResponse<RequestListFragment$RequestsData>> {

        /**
         * getItemId derives the header and progress rows' negative ids from these values, and the
         * header type is also EMPTY_COLUMNS_VIEW_TYPE, the full-width row.
         */
        private static final int PROGRESS_ITEM_TYPE = 0;
        private static final int CLOSED_ITEM_TYPE = 1;
        private static final int HEADER_ITEM_TYPE = 2;
        private static final int OPENED_ITEM_TYPE = 3;
        /** The row type that fills the whole grid row. */
        static final int EMPTY_COLUMNS_VIEW_TYPE = HEADER_ITEM_TYPE;
        /** Requests per grid row: span_count / weight columns for each request. */
        static final int INCOMING_GRID_WEIGHT = 1;
        static final int OUTGOING_GRID_WEIGHT = 1;
        /**
         * Page size of each load, also used to map offsets and list indexes to page numbers.
         */
        final int mLimit;
        final Typeface mLightTypeface;
        final RequestListFragment listFragment;
        /**
         * The pending page load, or an unqueued placeholder while an update or subscription check
         * is awaited. When non-null, updateEmptyView shows progress and loadNext starts nothing
         * until it is cleared or cancelled.
         */
        Request<?> mRequest;
        private final List<RequestUser> mItems;
        /**
         * How many rows from the end a bind has to be before the next page load starts.
         */
        private final int mGap;
        private final String mOwnCountry;
        private final int mYellowColor;
        private final SimpleDateFormat mDateFormat;
        private final ProgressImageLoader mImageLoader;
        /**
         * Server offset of the next page, moved forward by the size of each page received.
         */
        private int mOffset = 0;
        /**
         * Count shown in the header: total requests reported by the server minus the opened ones.
         */
        private int mMoreRequestsCount;
        /**
         * Set by refresh. The next successful page replaces the list instead of being appended,
         * and onBindViewHolder keeps calling loadNext while the flag is set.
         */
        private boolean mIsDataNeedRefresh;
        /**
         * Set when a page comes back shorter than mLimit or a load fails; it removes the progress
         * row and stops further loads until reload or refresh.
         */
        private boolean mIsEndReached;
        /**
         * Set by reload and refresh; while true, each page's cache entry is invalidated before the
         * page is queued, and it stays true until the next reload sets it again.
         */
        private boolean mIsCacheNeedInvalidate;

        RequestsAdapter(RequestListFragment fragment, List items) {
            super();
            listFragment = fragment;
            mItems = items;
            mImageLoader = WMApi.getInstance().getImageLoader();
            Resources res = fragment.getResources();
            final Context context = fragment.getContext();

            // With mLimit 30 and mGap 10, the next page starts loading once a bound row is within
            // 10 rows of the last row.
            mLimit = 30;
            mGap = 10;
            mOwnCountry = PreferenceManager.getDefaultSharedPreferences(context).getString(WMApp.PREF_USER_COUNTRY, "");
            mYellowColor = ContextCompat.getColor(context, R.color.yellow);

            mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            mLightTypeface = Typeface.createFromAsset(res.getAssets(), "fonts/Roboto-Light.ttf");

            // The first page is requested at construction only for an empty list, so a restored or
            // retained list is shown as it is.
            if (mItems.size() == 0) {
                loadNext();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last row, while more pages remain, is the progress row; for example 5 users
            // with 2 opened and more to load give 7 rows, and row 6 is progress.
            final boolean isLoading = mIsEndReached || position != getItemCount() - 1;
            if (!isLoading) {
                return PROGRESS_ITEM_TYPE;
            }
            // When the list is opened, every other row is a user. When closed, rows below
            // mOpenedCount are opened users, the row at mOpenedCount is the header and later rows
            // are closed users: in the example, rows 0 and 1 are opened, row 2 is the header and
            // rows 3 to 5 are closed.
            if (listFragment.mIsRequestsOpened || (position != listFragment.mOpenedCount && position <= listFragment.mOpenedCount)) {
                return OPENED_ITEM_TYPE;
            }
            if (position == listFragment.mOpenedCount) {
                return HEADER_ITEM_TYPE;
            } else {
                return CLOSED_ITEM_TYPE;
            }
        }

        @Override
        public long getItemId(int position) {
            final long itemId;
            // getItemViewType is reused so the id always matches the row kind; user rows take the
            // user id, and a row that getItem cannot resolve gets -1.
            final int itemViewType = getItemViewType(position);
            switch (itemViewType) {
                case PROGRESS_ITEM_TYPE:
                case HEADER_ITEM_TYPE: {
                    //negative ids for service items (progress has -4, header has -2)
                    itemId = itemViewType - 4;
                    break;
                }
                default: {
                    final RequestUser item = getItem(position);
                    itemId = item != null ? item.id : -1;
                    break;
                }
            }
            return itemId;
        }

        @Override
        public int getItemCount() {
            final int datasetSize = mItems.size();
            // Counts the users, plus one header when the list is closed and some users are not
            // opened, plus one progress row until the end is reached: 5 users, 2 opened, not at
            // the end gives 5 + 1 + 1 = 7. An empty list has no rows at all, so the recycler shows
            // the empty view.
            return datasetSize > 0
                    ? datasetSize
                    + (listFragment.mIsRequestsOpened || datasetSize <= listFragment.mOpenedCount ? 0 : 1)  //for close header
                    + (mIsEndReached ? 0 : 1) //progress item
                    : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final Context context = parent.getContext();
            final LayoutInflater inflater = LayoutInflater.from(context);
            final Resources res = context.getResources();
            View itemView;
            final RecyclerView.ViewHolder holder;
            // CLOSED_ITEM_TYPE has no case of its own and takes the default branch; Java still
            // matches the later case labels wherever default is written.
            switch (viewType) {
                case OPENED_ITEM_TYPE: {
                    itemView = inflater.inflate(R.layout.item_request_opened, parent, false);
                    if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        itemView.setTag(R.id.item_settings, true);
                    }
                    final RequestListFragment$RequestsAdapter$OpenedViewHolder viewHolder =
                            new RequestListFragment$RequestsAdapter$OpenedViewHolder(this, itemView);
                    itemView.setOnClickListener(viewHolder);
                    holder = viewHolder;
                    break;
                }
                default: {
                    itemView = inflater.inflate(R.layout.item_request_closed, parent, false);
                    itemView.setTag(R.id.item_settings, true);
                    final RequestListFragment$RequestsAdapter$BaseViewHolder viewHolder =
                            new RequestListFragment$RequestsAdapter$BaseViewHolder(this, itemView);
                    itemView.setOnClickListener(viewHolder);
                    holder = viewHolder;
                    break;
                }
                case HEADER_ITEM_TYPE: {
                    itemView = inflater.inflate(R.layout.item_header_request_layout, parent, false);
                    itemView.setTag(R.id.no_divider, true);
                    holder = new RequestListFragment$RequestsAdapter$HeaderViewHolder(this, itemView);
                    break;
                }
                case PROGRESS_ITEM_TYPE: {
                    itemView = inflater.inflate(R.layout.layout_white_loading_card, parent, false);
                    itemView.setTag(R.id.no_divider, true);
                    UIUtils.setupHeartBeatProgress(itemView, res.getDimensionPixelSize(R.dimen.big_heart));
                    holder = new RequestListFragment$RequestsAdapter$ProgressViewHolder(this, itemView);
                    break;
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A bind within mGap rows of the end loads the next page: with 32 rows, binding row 22
            // gives 32 - 1 - 22 = 9, which is within 10. loadNext does nothing while a load is
            // pending, so repeated binds do not stack requests.
            if ((getItemCount() - 1 - position <= mGap && !mIsEndReached) || mIsDataNeedRefresh) {
                // close to the end of the data set, so we'll load more.
                loadNext();
            }

            final Context context = holder.itemView.getContext();

            final int viewType = getItemViewType(position);
            switch (viewType) {
                case OPENED_ITEM_TYPE: {
                    final RequestListFragment$RequestsAdapter$OpenedViewHolder openedHolder =
                            (RequestListFragment$RequestsAdapter$OpenedViewHolder) holder;
                    // === === bind base holder === ===
                    final RequestListFragment$RequestsAdapter$BaseViewHolder baseHolder = openedHolder;
                    final RequestUser request = getItem(position);
                    // A recycled holder whose position no longer maps to a user is cleared and
                    // left blank.
                    if (request == null) {
                        baseHolder.photo.setDefaultImageResId(0);
                        baseHolder.photo.setImageUrl(null, null, mImageLoader);
                        if (baseHolder.avatarContainer != null) {
                            baseHolder.avatarContainer.setBackgroundResource(0);
                        }
                        if (baseHolder.wpLabel != null) {
                            baseHolder.wpLabel.setVisibility(View.GONE);
                        }
                        openedHolder.name.setText(null);
                        openedHolder.info.setText(null);
                        return;
                    }

                    final boolean isLandscape = context.getResources().getConfiguration()
                            .orientation == Configuration.ORIENTATION_LANDSCAPE;
                    final boolean isTerminatedItem = getItemViewType(position) == CLOSED_ITEM_TYPE;

                    final String photoUrl = isLandscape && !isTerminatedItem ? request.avatarMedium : request.avatarSmall;
                    final boolean isUserPicture = photoUrl != null && photoUrl.contains("/users/userpict_");
                    //add error resource to baseHolder.photo view
                    baseHolder.photo.setErrorImageResId(isLandscape && !isTerminatedItem ? R.drawable.img_round_avatar_placeholder : R.drawable.img_round_avatar_placeholder_small);
                    baseHolder.photo.setDefaultImageResId(0);
                    // Closed rows show the small avatar blurred with radius 20; opened rows load
                    // the medium avatar and pass the small one as the second URL.
                    baseHolder.photo.setBlurRadius(isTerminatedItem ? 20 : 0);
                    baseHolder.photo.setImageUrl(isTerminatedItem ? request.avatarSmall : request.avatarMedium, isTerminatedItem ? null : request.avatarSmall, mImageLoader);

                    boolean isWp = request.isWP != 0;
                    if (baseHolder.wpLabel != null) {
                        baseHolder.wpLabel.setVisibility(isWp ? View.VISIBLE : View.GONE);
                    }
                    if (baseHolder.message != null) {
                        final long now = System.currentTimeMillis();
                        CharSequence text = "";
                        if (request.requestTime > 0) {
                            // requestTime is in seconds and is scaled to milliseconds; a time
                            // ahead of the device clock is clamped to now, so the relative text
                            // never points into the future.
                            long requestTime = request.requestTime * 1000L;
                            if (requestTime > now) {
                                requestTime = now;
                            }
                            text = DateUtils.getRelativeTimeSpanString(requestTime, now, 0);
                        }
                        baseHolder.message.setText(text);
                    }
                    // === === === === === === === ===
                    // === === bind opened holder === ===
                    boolean isOnline = request.isOnline;
                    int onlineIcon = 0;
                    if (isOnline) {
                        onlineIcon = isLandscape ? R.drawable.ic_online_white : R.drawable.ic_green_point;
                    }
                    if (!isOnline) {
                        // A user not flagged online still counts as online when lastRequestTime is
                        // within 5 minutes of now in either direction, for example 3 minutes ago;
                        // a null parse result leaves them offline.
                        Date lastEnter = HelpUtils.parseDate(request.lastRequestTime);
                        if (lastEnter != null) {
                            long minTime = 5 * DateUtils.MINUTE_IN_MILLIS; // 5 min
                            long now = System.currentTimeMillis();
                            isOnline = Math.abs(now - lastEnter.getTime()) <= minTime;
                            if (isOnline) {
                                onlineIcon = isLandscape ? R.drawable.ic_online_white : R.drawable.ic_green_point;
                            }
                        }
                    }
                    // Developer builds put the id and a colon in front; a name that ends up empty
                    // becomes a single space, so the spans below still have text to cover.
                    String name = (DebugUtils.isDeveloper(context) ? request.id + ":" : "") + request.name;
                    if (TextUtils.isEmpty(name)) {
                        name = " "; //placeholder
                    }
                    // nameSpanEnd covers the name plus the leading space kept for the landscape wp
                    // icon. For example, landscape, wp, name Ann, age 25 and the white online icon
                    // give " Ann, 25  " of length 10: the name spans cover 0 to 4, and the online
                    // icon covers index 9.
                    int nameSpanEnd = name.length() + (isLandscape && isWp ? 1 : 0);
                    final SpannableString nameSpannable = new SpannableString(
                            (isLandscape && isWp ? " " : "")
                                    + name
                                    + (request.age > 0 ? ", " + request.age : "")
                                    + (onlineIcon == R.drawable.ic_online_white ? "  " : "")
                    );
                    // In portrait, the online dot is an end compound drawable, and 0 removes it
                    // for offline users; landscape draws its icons inline as spans instead.
                    if (!isLandscape) {
                        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                openedHolder.name, 0, 0, onlineIcon, 0);
                    }
                    if (!isLandscape) {
                        // The medium sans-serif family is used from API 21, and older releases use
                        // bold instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            nameSpannable.setSpan(new TypefaceSpan("sans-serif-medium"),
                                    0, nameSpanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        } else {
                            nameSpannable.setSpan(new StyleSpan(Typeface.BOLD),
                                    0, nameSpanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                    nameSpannable.setSpan(new RelativeSizeSpan(1.4f),
                            0, nameSpanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    // In landscape, the wp icon replaces the leading space at index 0; in
                    // portrait, the name part is colored yellow instead.
                    if (isWp) {
                        if (isLandscape) {
                            CenteredImageSpan wpSpan = new CenteredImageSpan(context, R.drawable.ic_wannapair_small);
                            nameSpannable.setSpan(wpSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        } else {
                            nameSpannable.setSpan(new ForegroundColorSpan(mYellowColor),
                                    0, nameSpanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                    // The two trailing spaces leave a gap before the icon, which replaces only the
                    // last space.
                    if (onlineIcon == R.drawable.ic_online_white) {
                        int iconSpanEnd = nameSpannable.length();
                        //apply span to last space ("name  ")
                        nameSpannable.setSpan(new CenteredImageSpan(context, onlineIcon),
                                iconSpanEnd - 1, iconSpanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }

                    openedHolder.name.setText(nameSpannable);
                    // The distance string is shown when there is one; otherwise a location string
                    // is built from the user id.
                    final String distance = HelpUtils.buildDistanceString(context, request.distance);
                    final String location = TextUtils.isEmpty(distance)
                            ? HelpUtils.buildLocationString(context, null, null, request.id)
                            : distance;
                    openedHolder.info.setText(location);
                    // === === === === === === === ===
                    // === === request actions
                    openedHolder.acceptAction.setTag(position);
                    openedHolder.rejectAction.setTag(position);
                    if (listFragment.mIsOutgoingRequests) {
                        // On outgoing lists, the accept toggle follows isWanna: rejectRequest sets
                        // -1, which unchecks it, and acceptRequest sets 2, which checks it.
                        openedHolder.acceptAction.setChecked(request.isWanna >= 0);
                    }
                    break;
                }
                case CLOSED_ITEM_TYPE: {
                    final RequestListFragment$RequestsAdapter$BaseViewHolder baseHolder =
                            (RequestListFragment$RequestsAdapter$BaseViewHolder) holder;

                    // === === bind base holder === ===
                    final RequestUser request = getItem(position);
                    // Closed rows bind only the base views: the avatar, the wp label and the
                    // request time.
                    if (request == null) {
                        baseHolder.photo.setDefaultImageResId(0);
                        baseHolder.photo.setImageUrl(null, null, mImageLoader);
                        if (baseHolder.avatarContainer != null) {
                            baseHolder.avatarContainer.setBackgroundResource(0);
                        }
                        if (baseHolder.wpLabel != null) {
                            baseHolder.wpLabel.setVisibility(View.GONE);
                        }
                        return;
                    }

                    final boolean isLandscape = context.getResources().getConfiguration()
                            .orientation == Configuration.ORIENTATION_LANDSCAPE;
                    final boolean isTerminatedItem = getItemViewType(position) == CLOSED_ITEM_TYPE;

                    final String photoUrl = isLandscape && !isTerminatedItem ? request.avatarMedium : request.avatarSmall;
                    final boolean isUserPicture = photoUrl != null && photoUrl.contains("/users/userpict_");
                    //add error resource to baseHolder.photo view
                    baseHolder.photo.setErrorImageResId(isLandscape && !isTerminatedItem ? R.drawable.img_round_avatar_placeholder : R.drawable.img_round_avatar_placeholder_small);
                    baseHolder.photo.setDefaultImageResId(0);
                    // isTerminatedItem is true in this branch, so closed rows always get the
                    // blurred small avatar with no second URL.
                    baseHolder.photo.setBlurRadius(isTerminatedItem ? 20 : 0);
                    baseHolder.photo.setImageUrl(isTerminatedItem ? request.avatarSmall : request.avatarMedium, isTerminatedItem ? null : request.avatarSmall, mImageLoader);

                    boolean isWp = request.isWP != 0;
                    if (baseHolder.wpLabel != null) {
                        baseHolder.wpLabel.setVisibility(isWp ? View.VISIBLE : View.GONE);
                    }
                    if (baseHolder.message != null) {
                        final long now = System.currentTimeMillis();
                        CharSequence text = "";
                        if (request.requestTime > 0) {
                            long requestTime = request.requestTime * 1000L;
                            if (requestTime > now) {
                                requestTime = now;
                            }
                            text = DateUtils.getRelativeTimeSpanString(requestTime, now, 0);
                        }
                        baseHolder.message.setText(text);
                    }
                    // === === === === === === === ===

                    break;
                }
                // The header shows how many locked requests remain, taken from mMoreRequestsCount.
                case HEADER_ITEM_TYPE: {
                    ((RequestListFragment$RequestsAdapter$HeaderViewHolder) holder).text
                            .setText(context.getString(R.string.terminated_visitors_header, mMoreRequestsCount));
                    break;
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            LogUtils.dt("RequestListFragment", "Surf Requests Response error: " + error);

            // The count is taken before mIsEndReached is set, so its last index is still the
            // progress row that is removed below.
            final int itemCount = getItemCount();

            final String errorMessage = VolleyErrorHelper.getMessage(error, WMApp.getApp());
            // The failed page load goes to the error popup with a readable message, so
            // onRetryClick can queue it again and make it mRequest once more.
            listFragment.mErrorPopupManager.add(mRequest, errorMessage);
            mRequest = null;

            // Marking the end stops further page loads until refresh or reload resets it.
            mIsEndReached = true;
            if (listFragment.mSwipeRefreshLayout != null) {
                listFragment.mSwipeRefreshLayout.setRefreshing(false);
                listFragment.mSwipeRefreshLayout.setEnabled(true);
            }

            // A failed refresh keeps the old rows, because only a successful page clears them.
            if (mIsDataNeedRefresh) {
                mIsDataNeedRefresh = false;
            }

            // With rows present, only the progress row is removed, so a count of 7 removes row 6;
            // with no rows, a full change notice lets the empty view take over.
            if (itemCount > 0) {
                notifyItemRemoved(itemCount - 1);
            } else {
                notifyDataSetChanged();
            }
            listFragment.updateEmptyView();
        }

        @Override
        public void onResponse(StateResponse<RequestListFragment$RequestsData> response) {
            // A null body is reported as a plain ServerError.
            if (response == null) {
                onErrorResponse(new ServerError());
                return;
            } else {
                if ("error".equalsIgnoreCase(response.result)) {
                    final NetworkResponse networkResponse;
                    try {
                        // The message of an "error" result carries a status code; if it doesn't parse,
                        // an error without it is reported.
                        final int statusCode = Integer.parseInt(response.message);
                        networkResponse = new NetworkResponse(statusCode, null, null, true);
                    } catch (NumberFormatException e) {
                        onErrorResponse(new ServerError((NetworkResponse) null));
                        return;
                    }
                    onErrorResponse(new ServerError(networkResponse));
                    return;
                }
            }

            LogUtils.dt("RequestListFragment", "Response success: " + response);
            Entry cacheEntry = null;
            if (mRequest != null) {
                cacheEntry = mRequest.getCacheEntry();
                // The user state is stored only when the pending request has no cache entry, and
                // only for incoming lists.
                if (cacheEntry == null && !listFragment.mIsOutgoingRequests) {
                    PrefUtils.putUserState(listFragment.getContext(), response.state);
                }
            }
            // When the cache entry needs refreshing but has not expired, this delivery is skipped
            // and mRequest stays pending.
            if (cacheEntry != null && cacheEntry.refreshNeeded() && !cacheEntry.isExpired()) {
                //skip this step for soft-ttl cache response
                return;
            }

            // From here the load counts as finished: its popup is cleared, mRequest is freed for
            // the next page, and swiping is enabled again.
            listFragment.mErrorPopupManager.remove(mRequest);
            mRequest = null;

            if (listFragment.mSwipeRefreshLayout != null) {
                listFragment.mSwipeRefreshLayout.setRefreshing(false);
                listFragment.mSwipeRefreshLayout.setEnabled(true);
            }

            // A refresh clears the old rows only now, after the first fresh page has arrived.
            if (mIsDataNeedRefresh) {
                mIsDataNeedRefresh = false;
                mItems.clear();
                listFragment.mOpenedCount = 0;
                notifyDataSetChanged();
            }

            LogUtils.dt("RequestListFragment", "Request list Response success: " + response);

            // measure expected size
            if (response.data == null || response.data.requests == null || response.data.requests.size() < mLimit) {
                // A short page, for example 12 users with mLimit 30, or a missing list marks the
                // end, so no progress row follows.
                mIsEndReached = true;
            }

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WMApp.getApp());
            if (response.data != null) {
                if (!listFragment.mIsOutgoingRequests) {
                    // Incoming responses carry the time left, which sets the opened state and is
                    // also stored in preferences.
                    listFragment.mIsRequestsOpened = (response.data.timeLeft > 0);
                    prefs.edit().putLong("open_visitors_time_left", response.data.timeLeft).apply();

                    //clear WP time left in preferences
                    if (!"0".equals(prefs.getString(WMApp.PREF_USER_WP_TIME_LEFT, "0")) && response.data.timeLeft <= 0) {
                        // A stored wp time left other than the string 0 is reset once the server
                        // reports no time left.
                        PrefUtils.setWannaPowerTimeLeft(WMApp.getApp(), 0);
                    }

                    final Context context = listFragment.getContext();
                    final RequestListActivity activity = context instanceof RequestListActivity ? (RequestListActivity) context : null;

                    LogUtils.dt("RequestListFragment", "Subs confirm: on response time left = " + response.data.timeLeft);

                    //wait for subscription verification before showing the list
                    if (response.data.timeLeft <= 0 && (activity == null || activity.hasSubscriptions())) {
                        // No time left, together with subscriptions or with no host activity to
                        // ask, holds the list back. The list is emptied, mIsWaitVerify is set, and
                        // a placeholder mRequest keeps the progress view up until onVerifyFinished
                        // refreshes.
                        if (activity != null) {
                            activity.verifySubscriptions();
                        }

                        LogUtils.dt("RequestListFragment", "Subs confirm: wait verifying subs and show loader");

                        mItems.clear();
                        listFragment.mOpenedCount = 0;

                        listFragment.mIsWaitVerify = true;
                        // The placeholder is never queued; it only makes mRequest non-null, so
                        // updateEmptyView shows progress and loadNext starts nothing.
                        mRequest = new SimpleGsonRequest<>(null, 0, null, null);

                        notifyDataSetChanged();
                        listFragment.updateEmptyView();
                        return;
                    }
                }

                if (response.data.requests != null && response.data.requests.size() > 0) {
                    // The offset moves by the number of users actually received, and the new users
                    // are added to the shared list before opened users are sorted to the front
                    // again.
                    mOffset += response.data.requests.size();
                    ListManagerUtils.addAll(mItems, response.data.requests);
                    listFragment.calculateOpenedCount();
                }
                // update requests count
                if (!listFragment.mIsOutgoingRequests) {
                    LogUtils.dt("RequestListFragment", "requestsCount=" + response.data.requestsCount);
                    // For example, 12 requests in total with 3 opened gives a header count of 9.
                    mMoreRequestsCount = response.data.requestsCount - listFragment.mOpenedCount;
                    prefs.edit().putInt(WMApp.PREF_USER_REQUESTS_COUNT, response.data.requestsCount).apply();
                }
            }

            notifyDataSetChanged();
            listFragment.updateEmptyView();

            // The bar is checked again with animation, because the opened state and the counts may
            // have changed.
            listFragment.checkShowButterBar(true);
        }

        RequestUser getItem(int position) {
            RequestUser item = null;
            try {// position may be out of range
                // While the list is closed, the header row maps to no user and later rows shift
                // back by one: with 2 opened, row 2 gives null and row 3 gives index 2. Rows past
                // the list, such as the progress row, hit the caught exception and give null.
                item = !listFragment.mIsRequestsOpened && position == listFragment.mOpenedCount ? null
                        : mItems.get(!listFragment.mIsRequestsOpened && position > listFragment.mOpenedCount ? position - 1 : position);
            } catch (IndexOutOfBoundsException ignore) {
            }
            return item;
        }

        void loadNext() {
            final Context context = WMApp.getApp();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final boolean isWaitForUpdate = prefs.getBoolean(WMApp.PREF_IS_WAIT_UPDATE, false);
            LogUtils.dt("RequestListFragment", "Try to load next: mRequest = " + mRequest
                    + ", mIsWaitForUpdate = " + isWaitForUpdate);
            // Starts nothing while a load or a placeholder is pending.
            if (mRequest == null) {
                if (isWaitForUpdate) {
                    // While an app update is awaited, an unqueued placeholder is stored instead of
                    // a server call, which shows progress until reload or refresh cancels it.
                    mRequest = new SimpleGsonRequest<>(null, 0, null, null);
                } else {
                    final Type type = new RequestsDataResponseType(this).getType();
                    final BaseRequest<StateResponse<RequestListFragment$RequestsData>> request = new SimpleGsonRequest<>(type,
                            1,
                            listFragment.mIsOutgoingRequests
                                    ? "https://api2.service.example/v4/surf/outgoingRequests"
                                    : "https://api2.service.example/v4/surf/requests",
                            this);
                    // A refresh starts again from offset 0; otherwise the offset is never behind
                    // the list size, so after a restored list of 45 users it becomes 45.
                    if (mIsDataNeedRefresh) {
                        mOffset = 0;
                    } else if (mOffset < mItems.size()) {
                        mOffset = mItems.size();
                    }
                    WMApi.addSurfParams(context, request, mLimit, mOffset, null, null);
                    // The page key is stored under offset divided by mLimit, so offset 60 is page
                    // 2; isPageRequest and the accept or reject invalidation both look it up
                    // there.
                    listFragment.mCacheKeys.put(mOffset / mLimit, request.getCacheKey());
                    final RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
                    if (mIsCacheNeedInvalidate) {
                        requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, request.getCacheKey(), true));
                    }
                    // mRequest keeps what the queue returns for this load, and cancelRequest and
                    // onResponse both use it.
                    mRequest = requestQueue.add(request);
                }
            }
        }

        void reload(boolean forceInvalidateCache) {
            // reload clears the rows and the counts at once and notifies, so the empty view's
            // progress shows during the first load.
            mOffset = 0;
            mIsEndReached = false;

            mIsCacheNeedInvalidate = forceInvalidateCache;

            mItems.clear();
            listFragment.mOpenedCount = 0;

            // Cancelling first sets mRequest to null; otherwise loadNext would return without
            // starting the new load.
            cancelRequest();

            loadNext();
            notifyDataSetChanged();
        }

        void refresh() {
            // refresh keeps the current rows on screen: mIsDataNeedRefresh makes the next
            // successful page replace them, and mIsCacheNeedInvalidate invalidates the cached copy
            // first.
            mOffset = 0;
            mIsEndReached = false;

            mIsDataNeedRefresh = true;
            mIsCacheNeedInvalidate = true;

            cancelRequest();

            loadNext();
        }

        void cancelRequest() {
            // Volley does not deliver a response for a cancelled request, so a stale page cannot
            // be appended after a reload or refresh.
            if (mRequest != null) {
                mRequest.cancel();
                mRequest = null;
            }
        }
    }
}
