package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntRange;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.adapter.Cleanable;
import com.calmedor.android.app.ui.adapter.EndlessAdapter;
import com.calmedor.android.app.ui.widget.EmptyRecyclerView;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

/**
 * Base activity that pages server data into a RecyclerView by limit and offset. At most one load
 * is tracked in mRequest, and a non-null mRequest blocks further loads until a response, an error
 * or a reload clears it.
 */
abstract class EndlessRecyclerActivity<T> extends BaseActivity implements BaseRequest.ResponseListener<BaseResponse<T>>, EndlessAdapter.EndlessScrollCallback {

    private static final String TAG = LogUtils.makeLogTag("EndlessRecyclerActivity");
    private static final boolean DEBUG = false;

    EmptyRecyclerView mRecyclerView;
    private ViewGroup mEmptyViewGroup;
    private View mEmptyView;
    private View mProgressView;
    /**
     * Non-null while a page is loading, or while the placeholder from onLoadMore holds loading
     * back; onLoadMore returns early whenever this is set.
     */
    private Request<?> mRequest;
    private boolean mIsCacheNeedInvalidate;
    private boolean mIsDataNeedRefresh;

    /**
     * Twenty rows per page, so a page always fills whole rows; with 3 spans the limit is 60 items.
     */
    private int mLimit;
    /**
     * Advanced by the parsed item count only while the server reports more; reset to 0 by refresh
     * and reload.
     */
    private int mOffset = 0;

    RecyclerView.Adapter<? super RecyclerView.ViewHolder> mAdapter;
    private EndlessAdapter mEndlessAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById, and mEmptyViewGroup must be found before
        // setupEmptyViewGroup adds children to it.
        setContentView(getContentViewResId());

        // prepare request stuff
        mLimit = 20 * getSpanCount();

        // Find 'empty view' container and recycler view.
        mEmptyViewGroup = (ViewGroup) findViewById(android.R.id.empty);
        mRecyclerView = (EmptyRecyclerView) findViewById(R.id.recycler_view);

        setupEmptyViewGroup();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        LOGD("onPostCreate:");

        // This runs after onCreate has fully returned, so state a subclass sets up in its onCreate
        // is available to createAdapter.
        mAdapter = createAdapter(this);
        final int spanCount = getSpanCount();
        final RecyclerView.Adapter<?> adapter;
        if (isEndless()) {
            mEndlessAdapter = new EndlessAdapter(mAdapter, this) {
                @Override
                public ProgressViewHolder onCreateProgressViewHolder(ViewGroup parent) {
                    Context context = parent.getContext();
                    View view = LayoutInflater.from(context).inflate(R.layout.item_nearby_progress, parent, false);
                    // Progress item is displayed without divider
                    view.setTag(R.id.no_divider, Boolean.TRUE);
                    UIUtils.setupHeartBeatProgress(view, context.getResources().getDimensionPixelSize(R.dimen.progress_item_size));
                    return new ProgressViewHolder(view);
                }
            };
            mEndlessAdapter.setHasStableIds(true);
            // gap is counted in rows, so scale it by span count
            int gap = mEndlessAdapter.getGap();
            // For example, a gap of 2 rows with 3 spans becomes 6 items.
            mEndlessAdapter.setGap(gap * spanCount);
            adapter = mEndlessAdapter;
        } else {
            adapter = mAdapter;
        }

        setupRecyclerView(adapter, spanCount);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // One-shot flag: it is removed before reloading so the forced reload with cache
        // invalidation happens only once.
        if (getPreferences(Context.MODE_PRIVATE).getBoolean("is_need_update", false)) {
            getPreferences(Context.MODE_PRIVATE)
                    .edit()
                    .remove("is_need_update")
                    .apply();
            reloadData(true);
        } else if (shouldWaitForUpdate()) {
            reloadData(false);
        }
        // When the list already has items, the empty group's progress view is not shown, so the
        // swipe indicator shows the ongoing load instead.
        if (!updateEmptyView() && mRequest != null) {
            onRefreshingStateChanged(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The tracked request is canceled, and requests carrying mRequestTag are passed to the
        // queue, before the activity is torn down.
        if (mRequest != null) {
            mRequest.cancel();
        }
        WMApi.getInstance().getRequestQueue()
                .cancelAll(Integer.valueOf(mRequestTag));
        super.onDestroy();
    }

    /**
     * Return int spanCount = 1 for linear layout manager.
     *
     * @return span count for {@link GridLayoutManager}
     */
    @IntRange(from = 1)
    protected abstract int getSpanCount();

    /**
     * Return content view layout resource id.
     *
     * @return layout resource id
     */
    @LayoutRes
    protected abstract int getContentViewResId();

    /**
     * Create empty view for display when RecyclerView is empty.
     * For handle visibility use call {@link #updateEmptyView()}.
     *
     * @param inflater  {@link LayoutInflater} for inflating empty view.
     * @param container container for empty view.
     * @return empty view
     */
    @Nullable
    protected abstract View createEmptyView(LayoutInflater inflater, ViewGroup container);

    /**
     * Create {@link RecyclerView.Adapter} which will be used for display some data.
     *
     * @param context {@link Context} for create adapter.
     * @return instance of {@link RecyclerView.Adapter}
     */
    protected abstract RecyclerView.Adapter<? super RecyclerView.ViewHolder> createAdapter(Context context);

    /**
     * Return instance of {@link BaseRequest} for load data from server.
     * The request is queued through {@link WMApi} with limit and offset parameters.
     * Its response is handled by {@link #parseResponse(BaseResponse, Cache.Entry)}.
     *
     * @return {@link BaseRequest} for load additional data.
     */
    @NonNull
    protected abstract BaseRequest<?> createDataRequest();

    /**
     * Call when {@link EndlessRecyclerActivity} is received a valid response.
     * Cache entry available only for {@link #mRequest} particular request.
     * So you should pass cache entry to process when you want to parse response.
     *
     * @param response Server response.
     * @param entry    cache entry for {@link #mRequest}. Can be null.
     */
    @NonNull
    protected abstract ParsedResponse parseResponse(@NonNull BaseResponse<T> response, @Nullable Cache.Entry entry);

    /**
     * You can override this method to specify custom logic for waiting for an update
     * before loading data.
     *
     * @return true - for prevent making requests to server on
     *         false - for force request data when activity is visible.
     */
    protected boolean shouldWaitForUpdate() {
        return PrefUtils.isWaitForUpdate(this);
    }

    protected boolean shouldClearDataOnRefresh() {
        return false;
    }

    /**
     * Check does implementation of {@link EndlessRecyclerActivity}
     * supports endless scrolling feature.
     *
     * @return true if it's endless list, for false otherwise.
     */
    protected boolean isEndless() {
        return true;
    }

    protected void onSetupRecyclerView(RecyclerView recyclerView, int spanCount) {
        // no-op by default
    }

    /**
     * Create the {@link GridLayoutManager.SpanSizeLookup} object to be used by the RecyclerView.
     * Override this method when use {@link GridLayoutManager} as {@link RecyclerView.LayoutManager}.
     *
     * @return new {@link GridLayoutManager.SpanSizeLookup}
     */
    protected GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final RecyclerView.Adapter<?> adapter, final int spanCount) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The progress item of an EndlessAdapter takes the whole row at index 0; other
                // items take one span at position % spanCount, for example position 7 with 3 spans
                // gives index 1.
                if (adapter instanceof EndlessAdapter
                    && adapter.getItemViewType(position) == EndlessAdapter.PROGRESS_ITEM_TYPE) {
                    return spanCount;
                }
                return 1;
            }

            @Override
            public int getSpanIndex(int position, int spanCount) {
                if (adapter instanceof EndlessAdapter
                    && adapter.getItemViewType(position) == EndlessAdapter.PROGRESS_ITEM_TYPE) {
                    return 0;
                }
                return position % spanCount;
            }
        };
    }

    @Override
    protected void applyWindowsInset(int top, int bottom) {
        final Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            applyWindowsInsetToView(toolbar, top, toolbar.getPaddingBottom());
        }

        int actionBarSize = UIUtils.calculateActionBarSize(this);
        final View swipeRefreshLayout = findViewById(R.id.main_swipe_refresh_layout);
        if (swipeRefreshLayout != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) swipeRefreshLayout.getLayoutParams();
            // The layout params are only reassigned when the margin differs, which avoids a
            // relayout on repeated inset callbacks.
            if (params.topMargin != actionBarSize + top) {
                params.topMargin = actionBarSize + top;
                swipeRefreshLayout.setLayoutParams(params);
            }
        }

        final int recyclerPaddingTop = mRecyclerView.getPaddingTop();
        // The bottom value is the current top padding plus the inset, for example 8 + 48 = 56.
        applyWindowsInsetToView(mRecyclerView, recyclerPaddingTop, recyclerPaddingTop + bottom);

        applyWindowsInsetToView(mEmptyViewGroup, mEmptyViewGroup.getPaddingTop(), bottom);
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        boolean canScrollVertically;
        // Whichever of the list and the empty group is visible decides; -1 checks scrolling
        // upward.
        if (mRecyclerView.getVisibility() == View.VISIBLE) {
            canScrollVertically = ViewCompat.canScrollVertically(mRecyclerView, -1);
        } else {
            canScrollVertically = ViewCompat.canScrollVertically(mEmptyViewGroup, -1);
        }
        return canScrollVertically;
    }

    @Override
    protected void requestDataRefresh() {
        LOGD("requestDataRefresh:");
        // The old request must be dropped before onLoadMore, or its mRequest check would skip the
        // new load.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }

        mOffset = 0;
        mIsCacheNeedInvalidate = true;
        // The old items are kept on screen; onResponse clears them only when the new data arrives.
        mIsDataNeedRefresh = true;

        onLoadMore();

        // This is reset after onLoadMore, so a previous error or last page no longer stops endless
        // loading.
        if (mEndlessAdapter != null) {
            mEndlessAdapter.setEndReached(false);
        }

        // When the empty group already shows progress, the swipe indicator is hidden so only one
        // spinner is visible.
        if (updateEmptyView()) {
            onRefreshingStateChanged(false);
        } else {
            onRefreshingStateChanged(true);
        }
    }

    @Override
    public void onLoadMore() {
        LOGD("onLoadMore: mRequest: " + mRequest);
        // Only one load runs at a time; repeated scroll callbacks while loading are ignored.
        if (mRequest != null) {
            return;
        }

        if (shouldWaitForUpdate()) {
            // Placeholder request blocks loading more data
            // until it is canceled by reloading.
            // @see #reloadData(boolean)
            mRequest = new SimpleGsonRequest<>(null, 0, null, null);
            return;
        }

        final BaseRequest<?> request = createDataRequest();
        // A tag set by the subclass is kept; otherwise mRequestTag is used so onDestroy can pass
        // it to the queue.
        if (request.getTag() == null) {
            request.setTag(mRequestTag);
        }

        WMApi.addLimitOffsetParams(request, getLimit(), getOffset());

        // perform requesting
        final RequestQueue queue = WMApi.getInstance().getRequestQueue();
        // The cache entry for this request's key is invalidated before the data request is queued.
        // The flag stays set across pages until the last page or an error.
        if (mIsCacheNeedInvalidate) {
            queue.add(new InvalidateCacheRequest(queue.getCache(),
                                                 null,
                                                 request.getCacheKey(),
                                                 true));
        }
        mRequest = queue.add(request);
    }

    @Override
    public boolean shouldLoadMore(int position) {
        // Loading is triggered once the bound position reaches the count loaded so far; with
        // offset 60, position 60 triggers it.
        return position >= getOffset();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LOGD("onErrorResponse: data Response error: " + error);
        if (!handle401ErrorResponse(error)) {
            Toast.makeText(this, VolleyErrorHelper.getMessage(error, this), Toast.LENGTH_SHORT).show();
        }
        mRequest = null;

        mIsCacheNeedInvalidate = false;
        mIsDataNeedRefresh = false;

        onRefreshingStateChanged(false);

        updateEmptyView();

        if (mEndlessAdapter != null) {
            mEndlessAdapter.setEndReached(true);
        }
    }

    @Override
    public void onResponse(final BaseResponse<T> response) {
        // A null body is handled like a failed request.
        if (response == null) {
            onErrorResponse(new ServerError());
            return;
        }
        if ("error".equalsIgnoreCase(response.result)) {
            NetworkResponse networkResponse = null;
            try {
                // The message of an "error" result is read as a numeric status code for the error
                // passed on.
                final int code = Integer.parseInt(response.message);
                networkResponse = new NetworkResponse(code, null, null, true);
            } catch (NumberFormatException e) {
                // A message that is not a number leaves the network response null.
            } finally {
                onErrorResponse(new ServerError(networkResponse));
            }
            return;
        }

        //noinspection ConstantConditions
        LOGD("onResponse: data response success: " + (response.data != null ? response.data : null));

        // The cache entry has to be read before mRequest is cleared below.
        final Cache.Entry entry = mRequest != null ? mRequest.getCacheEntry() : null;

        LOGD("onResponse: request=" + mRequest + ", cache=" + entry);

        // check is response got from cache
        if (entry != null && entry.refreshNeeded() && !entry.isExpired()) {
            LOGD("onResponse: response from cache. WAIT");
            // mRequest stays set, so no further page is requested until a later response clears
            // it.
            return;
        }

        // User state is stored only when there is no cache entry for the request.
        if (entry == null && response instanceof StateResponse) {
            PrefUtils.putUserState(this, ((StateResponse) response).state);
        }
        LOGD("onResponse: response from network. DONE");
        // set object as null that's means
        // next requests for load more data can go from UI
        mRequest = null;

        onRefreshingStateChanged(false);

        // The clear happens only now, and only if the subclass opts in and the adapter is
        // Cleanable.
        if (mIsDataNeedRefresh) {
            mIsDataNeedRefresh = false;
            // check should we clear last data
            if (shouldClearDataOnRefresh()
                && mAdapter instanceof Cleanable) {
                ((Cleanable) mAdapter).clearItems();
            }
        }

        LOGD("onResponse: try parse response");
        final ParsedResponse parsedResponse = parseResponse(response, entry);

        LOGD("onResponse: parsed response hasMore=" + parsedResponse.hasMore
             + ", count=" + parsedResponse.count);

        // update offset if got more data
        if (parsedResponse.hasMore) {
            // For example, offset 0 with 60 parsed items becomes 60; on the last page the offset
            // is left unchanged.
            mOffset += parsedResponse.count;
        } else {
            // got all data
            mIsCacheNeedInvalidate = false;
            if (mEndlessAdapter != null) {
                mEndlessAdapter.setEndReached(true);
            }
        }

        updateEmptyView();
    }

    public void reloadData(boolean isCacheNeedInvalidate) {
        LOGD("reloadData: isCacheNeedInvalidate: " + isCacheNeedInvalidate);
        // Unlike requestDataRefresh, items are cleared at once, which is why mIsDataNeedRefresh is
        // set to false below.
        if (mAdapter instanceof Cleanable) {
            ((Cleanable) mAdapter).clearItems();
        }
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
        mOffset = 0;
        mIsCacheNeedInvalidate = isCacheNeedInvalidate;

        mIsDataNeedRefresh = false;

        onLoadMore();

        if (mEndlessAdapter != null) {
            mEndlessAdapter.setEndReached(false);
        }

        updateEmptyView();
    }

    protected int getLimit() {
        // The limit is computed lazily if it is read before onCreate has set it.
        if (mLimit == 0) {
            mLimit = 20 * getSpanCount();
        }
        return mLimit;
    }

    protected int getOffset() {
        return mOffset;
    }

    protected void startProfileActivity(SurfUser user) {
        startProfileActivity(user, -1);
    }

    protected void startProfileActivity(final SurfUser user, final int photoID) {
        final Intent profileIntent = new Intent(this, ProfileActivity.class);
        // A negative id, such as the -1 from the one-argument overload, means no photo extra.
        if (photoID >= 0) {
            profileIntent.putExtra("extra_photo_id", photoID);
        }
        // For the user's own profile, the stored user is passed instead of the given one.
        if (PrefUtils.isMyUser(this, user)) {
            profileIntent.putExtra(EXTRA_USER, PrefUtils.getUser(EndlessRecyclerActivity.this, null));
        } else {
            profileIntent.putExtra(EXTRA_USER, user);
        }
        startActivity(profileIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    //******************** Accessors **********************/

    protected final RecyclerView.Adapter<?> getAdapter() {
        return mAdapter;
    }

    protected final EndlessAdapter getEndlessAdapter() {
        return mEndlessAdapter;
    }

    protected final RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * Update empty view visibility depends on adapter or request is loading.
     *
     * @return true if the adapter is empty and the 'empty' or 'progress' view is shown, otherwise false.
     */
    protected final boolean updateEmptyView() {
        // Returns true only when both views exist and the adapter has no items. In that case
        // progress is shown while a request is set, and the empty view otherwise.
        final boolean isHaveToVisible = mEmptyView != null
                                        && mProgressView != null
                                        && (mAdapter == null || mAdapter.getItemCount() == 0);
        if (isHaveToVisible) {
            mEmptyView.setVisibility(mRequest == null ? View.VISIBLE : View.GONE);
            mProgressView.setVisibility(mRequest == null ? View.GONE : View.VISIBLE);
            return true;
        }
        return false;
    }

    //******************** Utility **********************//

    private void setupRecyclerView(RecyclerView.Adapter<?> adapter, int spanCount) {
        // setup layout manager
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setSpanSizeLookup(createSpanSizeLookup(adapter, spanCount));
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setEmptyView(mEmptyViewGroup);
        mRecyclerView.setAdapter(adapter);

        onSetupRecyclerView(mRecyclerView, spanCount);
    }

    /**
     * Create content view of {@link #mEmptyViewGroup} which
     * contains 'empty' view and 'progress' view.
     */
    private void setupEmptyViewGroup() {
        final LayoutInflater inflater = getLayoutInflater();
        mEmptyView = createEmptyView(inflater, mEmptyViewGroup);
        mProgressView = createProgressView(inflater, mEmptyViewGroup);
        // The indexOfChild check avoids adding a view twice when the factory already attached it
        // to the container.
        if (mEmptyView != null
                && mEmptyViewGroup.indexOfChild(mEmptyView) == -1) {
            mEmptyViewGroup.addView(mEmptyView);
        }
        if (mProgressView != null
                && mEmptyViewGroup.indexOfChild(mProgressView) == -1) {
            mEmptyViewGroup.addView(mProgressView);
        }
    }

    /**
     * @param inflater  {@link LayoutInflater} for inflating progress view.
     * @param container Parent for progress view.
     * @return Instance of View which will be used as progress while activity
     * load data for filling RecyclerView.
     */
    protected View createProgressView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching; setupEmptyViewGroup adds it to the container.
        final View progressView = inflater.inflate(R.layout.empty_progress, container, false);
        UIUtils.setupHeartBeatProgress(progressView, getResources().getDimensionPixelSize(R.dimen.progress_size));
        return progressView;
    }

    //******************** Logging **********************//

    private static void LOGD(String message) {
    }

    //******************** Classes **********************//

    public static class ParsedResponse {
        public final int count;
        public final boolean hasMore;

        public ParsedResponse(int count, boolean hasMore) {
            this.count = count;
            this.hasMore = hasMore;
        }
    }
}
