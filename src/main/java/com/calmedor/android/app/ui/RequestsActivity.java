package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.RequestUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.adapter.RequestsAdapter;
import com.calmedor.android.app.ui.adapter.WrapperRecyclerAdapter;
import com.calmedor.android.app.ui.dialog.FeaturedDialogFragment;
import com.calmedor.android.app.ui.dialog.RatingDialogFragment;
import com.calmedor.android.app.ui.dialog.RejectRequestDialogFragment;
import com.calmedor.android.app.ui.dialog.WannaPowerGetDialogFragment;
import com.calmedor.android.app.ui.widget.DividerItemDecoration;
import com.calmedor.android.app.ui.widget.SpaceItemDecoration;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * The base class is parameterised with RequestsData, the payload type that createDataRequest asks
 * Gson to parse and that parseResponse receives inside BaseResponse.
 */
public class RequestsActivity extends EndlessRecyclerActivity<RequestsActivity.RequestsData> implements
        ProfileDispatcherFragment.Callbacks, RequestDispatcherFragment.Callbacks, RequestsAdapter.Callbacks,
        RejectRequestDialogFragment.RejectRequestDialogListener {

    /**
     * Used both as the log tag and as the tag set on every data request built in
     * createDataRequest.
     */
    private static final String TAG = LogUtils.makeLogTag("RequestsActivity");

    /**
     * While false, LOGD prints nothing and every DEBUG-guarded block is skipped.
     */
    private static final boolean DEBUG = false;

    /**
     * Keys in the "requests" preferences file (see getPreferences) holding removed user IDs
     * serialised by HelpUtils.buildIds; written in onPause and read back in onCreate.
     */
    private static final String PREF_REMOVED_IDS = "pref_removed_ids";
    private static final String PREF_REMOVED_OUTGOING_IDS = "pref_removed_outgoing_ids";

    /**
     * Request codes that onActivityResult uses to tell results apart: the incoming pager, the
     * outgoing pager, and the purchase screen started from showOpenRequestsDialog.
     */
    static final int REQUESTS_DETAIL_ACTIVITY_REQUEST = 3000;
    static final int OUTGOING_REQUESTS_DETAIL_ACTIVITY_REQUEST = 3001;
    private static final int PURCHASE_SUBS_REQUEST_CODE = 6001;

    /**
     * Gson payload of one page. hasMore and requests map by field name; requests_count is the
     * server's total; time_to_renew is stored raw in preferences and multiplied by 1000 in
     * updateTimeLeft.
     */
    static class RequestsData {
        boolean hasMore;
        List<RequestUser> requests;
        @SerializedName(value = "requests_count")
        int requestsCount;
        @SerializedName(value = "time_to_renew")
        long timeLeft;
    }

    /**
     * True only in landscape on screens whose smallest width is at least 600dp; span sizes, span
     * indexes and item spacing all depend on it.
     */
    private boolean mIsLandscape;

    /**
     * IDs of incoming users accepted, rejected or cancelled on this device. They are removed from
     * later pages and subtracted from the first page's total count.
     */
    private Set<Integer> mRemovedIds = new HashSet<>();
    /**
     * Same for the outgoing list. calmeDorRequest also adds or removes IDs here as the wanted flag
     * is toggled.
     */
    private Set<Integer> mRemovedOutgoingIds = new HashSet<>();

    /**
     * Headless fragment that performs accept, reject and CalmeDor calls; it is retained, so it
     * survives activity recreation.
     */
    private RequestDispatcherFragment mDispatcherFragment;

    private View mButterBar;
    private Button mEmptyActionView;
    private TextView mEmptyTextView;

    /**
     * Time left in milliseconds; -1 means not known yet. The butter bar shows only when this is
     * exactly 0, so the initial -1 keeps it hidden.
     */
    private long mTimeLeft = -1;
    /**
     * Index of the spinner entry: 0 is incoming, 1 is outgoing. It survives recreation through
     * onSaveInstanceState.
     */
    private int mSelectedPosition = 0;
    /**
     * Last butter bar height seen by mGlobalLayoutListener; compared on each layout so
     * checkShowButterBar reruns only when the height changes.
     */
    private int mButterBarHeight = 0;
    /**
     * Bottom window inset; it becomes the recycler's bottom padding again once the butter bar
     * hides.
     */
    private int mInsetBottom;

    /**
     * Subscription purchases still waiting for a verification answer; it is rebuilt on each
     * inventory query and trimmed by SKU in onVerifyMultiFinished.
     */
    private List<Purchase> mSubs;

    /**
     * Set while subscription verification is pending; it makes shouldWaitForUpdate return true,
     * and a finished verification uses it to decide on a refresh.
     */
    private boolean mWaitVerify = false;

    /**
     * Paging phase: false while loading results inside the user's filter, true after parseResponse
     * switches to loading results outside it.
     */
    private boolean mOutOfFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Restores the removed-ID sets saved in onPause; a missing key gives a null string to
        // parse.
        HelpUtils.parseIds(getPreferences(Context.MODE_PRIVATE).getString(PREF_REMOVED_IDS, null), mRemovedIds);
        HelpUtils.parseIds(getPreferences(Context.MODE_PRIVATE).getString(PREF_REMOVED_OUTGOING_IDS, null),
                mRemovedOutgoingIds);

        final Configuration cfg = getResources().getConfiguration();
        // Same rule as onConfigurationChanged: landscape alone is not enough, the screen must also
        // be at least 600dp on its smallest side.
        mIsLandscape = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE && cfg.smallestScreenWidthDp >= 600;
        LOGD("onCreate: mIsLandscape=" + mIsLandscape + ", smallestScreenWidthDp=" + cfg.smallestScreenWidthDp);

        if (savedInstanceState != null) {
            // Restored before the spinner and updateTimeLeft run, so both see the tab that was
            // active before recreation.
            mSelectedPosition = savedInstanceState.getInt("state_selected_position");
        }

        final FragmentManager fm = getSupportFragmentManager();
        // Looking up by tag reuses the retained fragment after a rotation instead of adding a
        // second one.
        Fragment fragment = fm.findFragmentByTag("retainRequestDispatcher");
        if (fragment == null) {
            fragment = new RequestDispatcherFragment();
            fm.beginTransaction().add(fragment, "retainRequestDispatcher").commit();
        }
        mDispatcherFragment = (RequestDispatcherFragment) fragment;

        mButterBar = findViewById(R.id.butter_bar);

        final SharedPreferences sp = PrefUtils.getSharedPreferences(this);
        // Applies the stored time left. For example, with a stored 3600 on the incoming tab,
        // mTimeLeft goes from -1 to 3600000, the opened status changes from false to true, and
        // data reloads with a clear.
        updateTimeLeft(sp.getLong(PrefUtils.PREF_REQUESTS_TIME_LEFT, -1));

        setupToolBarSpinner();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Watches layout passes so a change in butter bar height repositions it; the listener is
        // removed in onStop.
        final ViewTreeObserver observer = getRecyclerView().getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Rechecks the butter bar once the activity is fully resumed, since the adapter and time
        // left may have changed while it was away.
        checkShowButterBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the removed IDs on every pause so a later onCreate filters the same users out;
        // apply writes asynchronously.
        getPreferences(Context.MODE_PRIVATE).edit().putString(PREF_REMOVED_IDS, HelpUtils.buildIds(mRemovedIds))
                .putString(PREF_REMOVED_OUTGOING_IDS, HelpUtils.buildIds(mRemovedOutgoingIds)).apply();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("state_selected_position", mSelectedPosition);
    }

    @Override
    protected void onStop() {
        super.onStop();

        final RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            if (observer.isAlive()) {
                // Before Jelly Bean only the deprecated method name exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    observer.removeGlobalOnLayoutListener(mGlobalLayoutListener);
                } else {
                    observer.removeOnGlobalLayoutListener(mGlobalLayoutListener);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputed because the activity handles this configuration change itself; span lookups
        // read the new value on the next layout.
        mIsLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && newConfig.smallestScreenWidthDp >=
                600;
        LOGD("onConfigurationChanged: mIsLandscape=" + mIsLandscape);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (DEBUG) {
            LOGD("onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        }

        // Only successful results are handled, and the extras are then read from data without a
        // null check.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUESTS_DETAIL_ACTIVITY_REQUEST:
                    // The pager returns the requests the user acted on there; they are removed
                    // here, and a full refresh follows.
                    final ArrayList<RequestUser> removedRequests = data.getParcelableArrayListExtra(
                            "extra_handled_requests");
                    if (removedRequests != null) {
                        final RequestsAdapter adapter = (RequestsAdapter) getAdapter();
                        if (adapter != null) {
                            if (adapter.removeItems(removedRequests)) {
                                updateEmptyView();
                            } else {
                                LOGD("Can't remove handled requests: " + removedRequests);
                            }
                        }
                        // Runs even when the adapter is missing or removal failed. It also clears
                        // mRemovedIds for the current tab before reloading.
                        requestDataRefresh();
                    }
                    break;
                case OUTGOING_REQUESTS_DETAIL_ACTIVITY_REQUEST:
                    final ArrayList<RequestUser> outgoingRequests = data.getParcelableArrayListExtra(
                            "extra_handled_requests");
                    if (outgoingRequests != null) {
                        final RequestsAdapter adapter = (RequestsAdapter) getAdapter();
                        if (adapter != null) {
                            // Outgoing results replace the matching items with the returned copies
                            // instead of removing them.
                            adapter.replaceItems(outgoingRequests);
                        }
                    }
                    break;
                case PURCHASE_SUBS_REQUEST_CODE:
                    // The purchase screen leaves the new time left in shared preferences, so it is
                    // read back from there rather than from the result intent.
                    final long timeLeft = PrefUtils.getSharedPreferences(this).getLong(PrefUtils
                            .PREF_REQUESTS_TIME_LEFT, -1);
                    LOGD("onActivityResult: timeLeft=" + timeLeft);
                    updateTimeLeft(timeLeft);
                    break;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        super.onSharedPreferenceChanged(sp, key);

        // parseResponse writes this key on every incoming page, so this listener fires often.
        // updateTimeLeft reloads only when the opened status flips, which keeps it from reloading
        // in a loop.
        if (PrefUtils.PREF_REQUESTS_TIME_LEFT.equals(key)) {
            final long timeLeft = sp.getLong(key, -1);
            LOGD("onSharedPreferenceChanged: timeLeft = " + timeLeft);
            updateTimeLeft(timeLeft);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.filter_menu, menu);

        // The filter action is shown only on the incoming tab; supportInvalidateOptionsMenu after
        // a tab switch reruns this.
        final MenuItem mi = menu.findItem(R.id.action_filter).setVisible(mSelectedPosition == 0);
        final int colorNormal = UIUtils.fetchColor(getActionBarToolbar().getContext(), R.attr.colorControlNormal);
        UIUtils.tintMenuItemIcon(colorNormal, mi);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_filter:
                // Opens the filter screen with its age, distance and geolocation options enabled.
                final Intent filterIntent = new Intent(this, FilterActivity.class);
                filterIntent.putExtra("extra_show_age", true);
                filterIntent.putExtra("extra_show_distance", true);
                filterIntent.putExtra("extra_show_geolocation", true);
                startActivity(filterIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public SharedPreferences getPreferences(int mode) {
        // Points every getPreferences call in this activity at one shared "requests" file, no
        // matter which activity calls it.
        return getSharedPreferences("requests", mode);
    }

    @Override
    protected void applyWindowsInset(int top, int bottom) {
        // The base class handles the top and bottom insets; the bottom value is also kept for when
        // the butter bar hides.
        super.applyWindowsInset(top, bottom);

        mInsetBottom = bottom;

        if (mButterBar != null) {
            final View butterBarContainer = mButterBar.findViewById(R.id.container);
            // The butter bar's content gets bottom padding equal to a small margin plus the inset,
            // so it sits above the system bar.
            final int insetBottom = getResources().getDimensionPixelOffset(R.dimen.margin_small);
            applyWindowsInsetToView(butterBarContainer, butterBarContainer != null ? butterBarContainer.getPaddingTop
                    () : 0, insetBottom + bottom);
        }
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_requests;
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return 3;
    }

    @Override
    protected RecyclerView.Adapter<? super RecyclerView.ViewHolder> createAdapter(Context context) {
        // The adapter starts in the mode of the current tab and uses stable IDs, so item
        // animations follow users across changes.
        RequestsAdapter adapter = new RequestsAdapter(this, this, getSpanCount());
        adapter.setOutgoingRequests(mSelectedPosition != 0);
        adapter.setHasStableIds(true);
        return adapter;
    }

    @Override
    protected int getSpanCount() {
        // Column count comes from a resource integer, so it can differ by screen configuration.
        return getResources().getInteger(R.integer.requests_num_columns);
    }

    @Override
    protected GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final RecyclerView.Adapter<?> adapter, final int
            spanCount) {
        // View type 0 of the wrapper fills a row. Wrapped types 0, 1 and 4 take one cell in wide
        // landscape and a full row otherwise, and types 2 and 3 always take a full row. For
        // example, with 3 spans in landscape, three type-0 items share one row.
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize = 1;

                final int type = adapter.getItemViewType(position);
                // Unwrapped types other than 0 fall through with a span size of 1.
                if (type == 0) {
                    spanSize = spanCount;
                } else {
                    final WrapperRecyclerAdapter wrapperAdapter = (WrapperRecyclerAdapter) adapter;
                    if (wrapperAdapter.isWrappedViewType(type)) {
                        final int requestType = wrapperAdapter.wrappedViewTypeToViewType(type);
                        switch (requestType) {
                            case 0:
                            case 1:
                            case 4:
                                spanSize = mIsLandscape ? 1 : spanCount;
                                break;
                            case 2:
                            case 3:
                                spanSize = spanCount;
                                break;
                        }
                    }
                }

                return spanSize;
            }

            @Override
            public int getSpanIndex(int position, int spanSize) {
                int index = 0;

                final int type = adapter.getItemViewType(position);
                if (type != 0) {
                    final WrapperRecyclerAdapter wrapperAdapter = (WrapperRecyclerAdapter) adapter;
                    if (wrapperAdapter.isWrappedViewType(type)) {
                        final RequestsAdapter requestsAdapter = (RequestsAdapter) wrapperAdapter.getWrappedAdapter();
                        final int itemsInFilterCount = requestsAdapter.getInFilterCount();
                        final int openedCount = requestsAdapter.getOpenedCount();
                        final int requestType = wrapperAdapter.wrappedViewTypeToViewType(type);
                        switch (requestType) {
                            case 0:
                                if (mIsLandscape) {
                                    // Positions after the in-filter items skip them plus one more
                                    // row, so the column count restarts for the next section. For
                                    // example, with 5 in-filter items, position 8 gives pos 2 and
                                    // column 2 of 3.
                                    final int pos = position > itemsInFilterCount ? position - (itemsInFilterCount +
                                            1) : position;
                                    index = pos % spanSize;
                                }
                                break;
                            case 1:
                                if (mIsLandscape) {
                                    // Type 1 items are counted from the end of whichever block is
                                    // larger. For example, with 5 in-filter and 2 opened items,
                                    // position 9 gives 9 - 7 = 2; with position at or below the
                                    // in-filter count, position 4 gives 4 - 3 = 1.
                                    final int pos = position > itemsInFilterCount ? itemsInFilterCount > openedCount ?
                                            position - (itemsInFilterCount + 2) : position - (openedCount + 2) :
                                            position - (openedCount + 1);
                                    index = pos % spanSize;
                                }
                                break;
                            case 2:
                            case 3:
                            case 4:
                                // Types 2, 3 and 4 start at column 0; they take a full row except
                                // type 4 in landscape.
                                index = 0;
                                break;
                            default:
                                // Unknown wrapped types and non-wrapped types other than 0 fall
                                // back to the default index computation.
                                index = super.getSpanIndex(position, spanSize);
                                break;
                        }
                    } else {
                        index = super.getSpanIndex(position, spanSize);
                    }
                }

                return index;
            }
        };
    }

    @Override
    protected void onSetupRecyclerView(RecyclerView recyclerView, int spanCount) {
        final Resources res = getResources();
        final int spacing = res.getDimensionPixelOffset(R.dimen.requests_closed_spacing);
        // Spacing applies only to wrapped types 0 and 1 in wide landscape, where they form a grid.
        // Every other item gets zero offsets, so full-width rows stay edge to edge.
        final SpaceItemDecoration decoration = new SpaceItemDecoration(spacing) {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                final int type = parent.getChildViewHolder(view).getItemViewType();
                final WrapperRecyclerAdapter adapter = (WrapperRecyclerAdapter) parent.getAdapter();
                if (adapter.isWrappedViewType(type)) {
                    final int requestType = adapter.wrappedViewTypeToViewType(type);
                    if (mIsLandscape && (requestType == 1 || requestType == 0)) {
                        super.getItemOffsets(outRect, view, parent, state);
                    } else {
                        outRect.set(0, 0, 0, 0);
                    }
                } else {
                    outRect.set(0, 0, 0, 0);
                }
            }
        };
        // Space is added on the outer edges too, so grid cells are inset from the screen borders
        // as well as from each other.
        decoration.setHorizontalEdgesSpacesEnabled(true);
        decoration.setVerticalEdgesSpacesEnabled(true);

        // The divider decoration is added before the spacing one, so both offsets apply to each
        // item in that order.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, false, false, true));
        recyclerView.addItemDecoration(decoration);
    }

    @NonNull
    @Override
    protected BaseRequest<?> createDataRequest() {
        // An anonymous TypeToken subclass keeps the generic StateResponse<RequestsData> type for
        // Gson, which a plain Class object would lose.
        final TypeToken<StateResponse<RequestsData>> token = new TypeToken<StateResponse<RequestsData>>() {};
        // The endpoint depends on the tab: the first address for incoming requests, the second for
        // outgoing ones.
        final BaseRequest<?> request = new SimpleGsonRequest<>(
                token.getType(),
                1,
                mSelectedPosition == 0 ? "https://api.service.example/v6/surf/requests"
                        : "https://api.service.example/v6/surf/outgoingRequests",
                this
        );
        WMApi.addDefaultParams(this, request);
        // Filter parameters are added in both phases; the extra flag below tells the server to
        // return results outside the filter.
        WMApi.addFilterParams(this, request);
        if (mOutOfFilter) {
            request.addParam("out_of_filter", 1);
        }
        request.setTag(TAG);
        return request;
    }

    @Override
    protected void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        super.onQueryInventoryFinished(result, inventory);

        // Rebuilt on every inventory query, so subscriptions from an earlier query never linger.
        if (mSubs == null) {
            mSubs = new ArrayList<>();
        } else {
            mSubs.clear();
        }

        if (inventory != null && inventory.getPurchaseMap() != null) {
            final Collection<Purchase> subs = inventory.getPurchaseMap().values();
            for (Purchase sub : subs) {
                // Only subscription-type purchases are kept; one-time purchases in the same map
                // are ignored.
                if ("subs".equals(sub.getItemType())) {
                    mSubs.add(sub);
                }
            }

            if (DEBUG) {
                LOGD("onQueryInventoryFinished: on query inventory time left = " + mTimeLeft + ", subs size = " +
                        mSubs.size());
            }

            // Any subscription marks verification as pending. The list reloads at once only on the
            // incoming tab while access is not open (mTimeLeft not above 0).
            if (mSubs.size() > 0) {
                mWaitVerify = true;
                if (mSelectedPosition == 0 && mTimeLeft <= 0) {
                    LOGD("onQueryInventoryFinished: reload data");
                    reloadData(true);
                }
            }
        }
    }

    @Override
    protected void onVerifyMultiFinished(List<Purchase> success, List<Purchase> failure) {
        super.onVerifyMultiFinished(success, failure);

        //Remove verified subs
        if (mSubs != null) {
            // Each failed purchase removes at most one entry with the same SKU; the break stops
            // after the first match.
            if (failure != null && !mSubs.isEmpty()) {
                for (Purchase sub : failure) {
                    final Iterator<Purchase> iterator = mSubs.iterator();
                    while (iterator.hasNext()) {
                        Purchase s = iterator.next();
                        if (s.getSku().equals(sub.getSku())) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }

            // Successes are removed the same way, so only subscriptions that got no answer stay in
            // mSubs for parseResponse to verify again.
            if (success != null && !mSubs.isEmpty()) {
                for (Purchase sub : success) {
                    final Iterator<Purchase> iterator = mSubs.iterator();
                    while (iterator.hasNext()) {
                        Purchase s = iterator.next();
                        if (s.getSku().equals(sub.getSku())) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }

        // The flag is read and then cleared, so only the first verification after it was set can
        // trigger a refresh.
        final boolean needRefresh = mWaitVerify;
        mWaitVerify = false;

        // Only the incoming list depends on subscription access, so the outgoing tab does not
        // refresh here.
        if (mSelectedPosition == 0) {
            LOGD("onVerifyMultiFinished: needRefresh = " + needRefresh);
            if (needRefresh) {
                LOGD("onVerifyMultiFinished: refreshing data");
                requestDataRefresh();
            }
        }
    }

    @Override
    protected Collection<String> getBroadcastActions() {
        final Collection<String> actions = new ArrayList<>();
        // Registers this one action with the base class's receiver; onReceiveBroadcast also checks
        // an action not added here.
        actions.add(WMApp.ACTION_CANCEL_REQUEST);
        return actions;
    }

    @Override
    protected void onReceiveBroadcast(Context context, Intent intent) {
        super.onReceiveBroadcast(context, intent);

        final String action = intent.getAction();
        LOGD("BroadcastReceiver: action = " + action);

        if (WMApp.ACTION_CANCEL_REQUEST.equals(action)) {
            // A missing extra gives user ID 0. A RequestUser carrying only that ID is passed to
            // the adapter's removeItem.
            final int userId = intent.getIntExtra(WMApp.EXTRA_USER_ID, 0);
            final RequestsAdapter adapter = (RequestsAdapter) getAdapter();
            if (adapter != null) {
                final RequestUser ru = new RequestUser();
                ru.id = userId;
                if (adapter.removeItem(ru)) {
                    // Remembered, so pages loaded later drop this user again.
                    mRemovedIds.add(ru.id);
                    updateEmptyView();
                } else {
                    LOGD("Can't cancel incoming request, user id: " + userId);
                }
            }
        } else if (OperationIntentService.ACTION_USER_UPDATE.equals(action)) {
            final boolean isSuccess = intent.getBooleanExtra(OperationIntentService.EXTRA_RESULT, false);
            final boolean isProfileData = intent.getBooleanExtra(OperationIntentService.EXTRA_IS_PROFILE_DATA, false);
            if (!isProfileData) {
                // The stored update flag is cleared, and the list reloads, clearing removed IDs
                // only if the update succeeded.
                getPreferences(Context.MODE_PRIVATE).edit().putBoolean("is_need_update", false).apply();
                reloadData(isSuccess);
            }
        }
    }

    @Override
    public void onReject(SurfUser target) {
        // Nothing changes locally unless the dispatcher reports that the rejection was started.
        if (mDispatcherFragment.onRejectRequest(target)) {
            AnalyticsManager.sendEvent("Event::Requests::Reject");
            final RequestsAdapter adapter = (RequestsAdapter) getAdapter();
            if (adapter != null) {
                final RequestUser ru = new RequestUser(target);
                if (adapter.removeItem(ru)) {
                    mRemovedIds.add(target.id);
                    updateEmptyView();
                } else {
                    LOGD("Can't remove rejected request, user: " + target);
                }
            }
        }
    }

    @Override
    public void onCancel(SurfUser target) {
        /*No-op*/
    }

    @Override
    public void onCalmeDorResponse(boolean isOutgoingRequests, int userId, boolean success) {
        // Only failures on the outgoing tab are undone: the ID set is adjusted by the flag, and
        // the adapter gets back its earlier wanted state for that user.
        if (mSelectedPosition != 0 && !success) {
            if (isOutgoingRequests) {
                mRemovedOutgoingIds.add(userId);
            } else {
                mRemovedOutgoingIds.remove(userId);
            }

            final RequestsAdapter adapter = (RequestsAdapter) getAdapter();
            if (adapter != null) {
                adapter.restoreIsWanted(userId, isOutgoingRequests);
            }
        }
    }

    @Override
    public void onAcceptResponse(int otherUserId, boolean isNewChat, Chat chat) {
        /*No-op*/
    }

    @Override
    public void onRejectResponse(int userId, boolean success) {
        /*No-op*/
    }

    @Override
    public void showDetailsRequests(final int pos, final ArrayList<RequestUser> requests, boolean isOutgoingRequests) {
        // Skipped while finishing, so no new screen starts from a closing activity.
        if (!isFinishing()) {
            final Intent intent = new Intent(this, RequestPagerActivity.class);
            intent.putExtra("extra_position", pos);
            intent.putParcelableArrayListExtra("extra_requests", requests);
            intent.putExtra("extra_is_outgoing_requests", isOutgoingRequests);
            // The request code records which list opened the pager, so onActivityResult knows
            // whether to remove or replace the returned items.
            startActivityForResult(intent, isOutgoingRequests ? OUTGOING_REQUESTS_DETAIL_ACTIVITY_REQUEST :
                    REQUESTS_DETAIL_ACTIVITY_REQUEST);

            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void showOpenRequestsDialog() {
        if (!isFinishing()) {
            // Records that the open-requests action was tapped, before either branch runs.
            getSharedPreferences("version_info", Context.MODE_PRIVATE).edit()
                    .putBoolean("open_visitors_tapped", true).apply();
            // Premium builds show a dialog only while fragments are resumed, and the tag lookup
            // keeps it from stacking. Other builds open the purchase screen for a result that
            // rereads the time left.
            if (FlavorHelper.isPremium()) {
                if (isFragmentsResumed()) {
                    final FragmentManager fm = getSupportFragmentManager();
                    if (fm.findFragmentByTag("wannapower_get_dialog") == null) {
                        WannaPowerGetDialogFragment.getInstance(2)
                                .show(fm, "wannapower_get_dialog");
                    }
                }
            } else {
                startActivityForResult(new Intent(this, OpenRequestActivity.class), PURCHASE_SUBS_REQUEST_CODE);
            }
        }
    }

    @Override
    public void showNativeAd() {
        if (isFragmentsResumed()) {
            // Only a short toast is shown here, and only while fragments are resumed.
            Toast.makeText(this, R.string.fan_no_available_ads, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void rejectRequest(@NonNull RequestUser ru) {
        if (isFragmentsResumed()) {
            // The dispatcher shows the reject dialog; the user's choice comes back through
            // onReject.
            mDispatcherFragment.showRejectDialog(this, ru);
        }
    }

    @Override
    public void acceptRequest(@NonNull RequestUser ru) {
        if (isFragmentsResumed()) {
            // The item is removed and remembered only after the dispatcher accepts the call.
            if (mDispatcherFragment.onAcceptRequest(ru, false)) {
                AnalyticsManager.sendEvent("Event::Requests::Accept");
                final RequestsAdapter adapter = (RequestsAdapter) getAdapter();
                if (adapter != null) {
                    if (adapter.removeItem(ru)) {
                        mRemovedIds.add(ru.id);
                        updateEmptyView();
                    } else {
                        LOGD("Can't remove accepted request, user: " + ru);
                    }
                }
            }
        }
    }

    @Override
    public boolean calmeDorRequest(@NonNull RequestUser ru) {
        boolean result = true;

        // isWanted at or below 0 means this call sets the flag; otherwise it clears it. For
        // example, isWanted 1 becomes 0 and the ID is added to mRemovedOutgoingIds.
        final boolean setWanted = ru.isWanted <= 0;
        if (isFragmentsResumed() && mDispatcherFragment.onCalmeDor(ru, setWanted)) {
            if (setWanted) {
                AnalyticsManager.sendEvent("Event::Requests::CalmeDor");
                ru.isWanted = 1;
                mRemovedOutgoingIds.remove(ru.id);
            } else {
                AnalyticsManager.sendEvent("Event::Requests::CalmeDor[Cancel]");
                ru.isWanted = 0;
                mRemovedOutgoingIds.add(ru.id);
            }
        } else {
            // The request object is left unchanged when fragments are not resumed or the
            // dispatcher refuses.
            result = false;
        }

        return result;
    }

    private void setupToolBarSpinner() {
        final Toolbar toolbar = getActionBarToolbar();

        // Entry order must match mSelectedPosition: index 0 incoming, index 1 outgoing.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.toolbar_spinner_dropdown, new String[]{
                getString(R.string.requests_incoming), getString(R.string.requests_outgoing)
        });
        adapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);

        final Spinner spinner = (Spinner) LayoutInflater.from(toolbar.getContext()).inflate(R.layout.spinner_toolbar,
                toolbar, false);
        spinner.setAdapter(adapter);
        // The selection is set before the listener is attached. A callback fired for the same
        // index is ignored by the mSelectedPosition check in the listener.
        spinner.setSelection(mSelectedPosition);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                if (mSelectedPosition != pos) {
                    mSelectedPosition = pos;

                    // Both empty-view updates rely on createEmptyView having already set
                    // mEmptyTextView and mEmptyActionView.
                    updateEmptyText();
                    updateEmptyAction();

                    final RequestsAdapter adapter = (RequestsAdapter) getAdapter();
                    if (adapter != null) {
                        // Items are cleared and the adapter mode flipped before reloading, so the
                        // old tab's rows never mix with the new tab's first page.
                        adapter.clearItems();
                        adapter.setOutgoingRequests(mSelectedPosition != 0);
                    }
                    // Passing false keeps each tab's removed IDs, so users handled earlier stay
                    // hidden.
                    reloadData(false);

                    // Drops child views still bound to the previous tab's items.
                    getRecyclerView().removeAllViews();

                    checkShowButterBar();
                    // Redraws the menu so the filter action appears only on the incoming tab.
                    supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                /*No-op*/
            }
        });
        toolbar.addView(spinner);
    }

    private void updateTimeLeft(long timeLeft) {
        // Compares opened status before and after. For example, a stored 0 followed by 3600 turns
        // closed into open, so the incoming list reloads with a clear; mTimeLeft becomes 3600000.
        final boolean requestsOpenedBefore = mTimeLeft > 0;
        final boolean requestsOpenedNow = timeLeft > 0;
        mTimeLeft = timeLeft * 1000;
        if (mSelectedPosition == 0 && requestsOpenedBefore != requestsOpenedNow) {
            LogUtils.dt(TAG, "updateTimeLeft: opened status changed, requestsOpened=" + (mTimeLeft > 0));
            reloadData(true);
        }

        // Runs even when nothing reloads, since a change from -1 to 0 can show the butter bar
        // without changing opened status.
        checkShowButterBar();

        supportInvalidateOptionsMenu();
    }

    private void updateEmptyText() {
        String noDataText = getString(R.string.requests_no_data_text);
        final int secondaryColor = UIUtils.fetchColor(this, android.R.attr.textColorSecondary);
        // The text splits at the first blank line; the part after it is drawn smaller and in the
        // secondary colour.
        int startSecondary = noDataText.indexOf("\n\n");
        // Outgoing requests show only the main part of the text
        if (mSelectedPosition != 0 && startSecondary > 0) {
            noDataText = noDataText.substring(0, startSecondary);
            startSecondary = -1;
        }

        final int length = noDataText.length();
        SpannableString ss = new SpannableString(noDataText);
        // A text that starts with the blank line (index 0) is not split, because the check
        // requires a positive index.
        if (startSecondary > 0) {
            ss.setSpan(new ForegroundColorSpan(secondaryColor), startSecondary, length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // 14 is in density-independent pixels, because the second argument is true.
            ss.setSpan(new AbsoluteSizeSpan(14, true), startSecondary, length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        mEmptyTextView.setText(ss);
    }

    private void updateEmptyAction() {
        final SharedPreferences sp = PrefUtils.getSharedPreferences(this);
        boolean actionNeeded = false;
        if (mSelectedPosition == 0) {
            // The action button shows on the incoming tab when the user is not featured or has a
            // rating below 100; the outgoing tab never shows it.
            if (sp.getInt(PrefUtils.PREF_USER_IS_FEATURED, 0) <= 0 || sp.getInt(PrefUtils.PREF_USER_RATING, 0) < 100) {
                actionNeeded = true;
            }
        }

        mEmptyActionView.setVisibility(actionNeeded ? View.VISIBLE : View.GONE);
    }

    @Override
    @Nullable
    protected View createEmptyView(LayoutInflater inflater, ViewGroup container) {
        final View emptyView = inflater.inflate(R.layout.empty_action_new, container, false);

        // Must be assigned before updateEmptyText, which writes to this field.
        mEmptyTextView = (TextView) emptyView.findViewById(R.id.empty_text);
        updateEmptyText();

        mEmptyActionView = (Button) emptyView.findViewById(R.id.btn_action);
        mEmptyActionView.setText(R.string.requests_no_data_action);
        mEmptyActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFragmentsResumed()) {
                    final SharedPreferences sp = PrefUtils.getSharedPreferences(RequestsActivity.this);
                    final FragmentManager fm = getSupportFragmentManager();
                    // An unfeatured user is offered the featured dialog first; only featured users
                    // get the rating dialog. Either way, the tag lookup prevents duplicates.
                    if (sp.getInt(PrefUtils.PREF_USER_IS_FEATURED, 0) <= 0) {
                        if (fm.findFragmentByTag("featured_dialog") == null) {
                            FeaturedDialogFragment.getInstance(-1)
                                    .show(fm, "featured_dialog");
                        }
                    } else {
                        if (fm.findFragmentByTag("rating_dialog") == null) {
                            RatingDialogFragment.getInstance(sp.getInt(PrefUtils.PREF_USER_RATING, 0), true)
                                    .show(fm, "rating_dialog");
                        }
                    }
                }
            }
        });
        updateEmptyAction();

        final ImageView imageView = (ImageView) emptyView.findViewById(R.id.image);
        // Clears the layout's background and padding so only the given image shows.
        imageView.setBackgroundResource(0);
        imageView.setImageResource(R.drawable.empty_image_1);
        imageView.setPadding(0, 0, 0, 0);

        return emptyView;
    }

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver
            .OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // Height changes are detected here because the butter bar may not be measured yet when
            // checkShowButterBar first runs.
            if (mButterBar != null) {
                final int height = mButterBar.getHeight();
                if (mButterBarHeight != height) {
                    mButterBarHeight = height;
                    checkShowButterBar();
                }
            }
        }
    };

    private void checkShowButterBar() {
        if (mButterBar != null) {
            // The cached height is used once above 1; before that the live height is read, which
            // may still be 0.
            final int butterBarHeight = mButterBarHeight > 1 ? mButterBarHeight : mButterBar.getHeight();

            boolean showButterBar = false;
            final RequestsAdapter adapter = (RequestsAdapter) getAdapter();
            // The bar shows only on the incoming tab, with the timer at exactly 0, when the
            // adapter holds more requests than opened ones.
            if (mSelectedPosition == 0 && mTimeLeft == 0 && adapter != null && adapter.getRequestsItemCount() >
                    adapter.getOpenedCount()) {
                showButterBar = true;
            }

            if (showButterBar) {
                // The view tag marks that text, icon and click handler were already set, so setup
                // happens once per view.
                if (mButterBar.getTag() == null) {
                    UIUtils.setUpButterBar(mButterBar, getString(R.string.requests_no_access_text),
                            getString(R.string.requests_no_access_action), R.drawable.visitors_lock_btn, new View
                                    .OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    showOpenRequestsDialog();
                                }
                            });
                    mButterBar.setTag(true);
                }
                // A hidden bar is first moved down by its own height so the animation slides it up
                // into view.
                if (mButterBar.getVisibility() != View.VISIBLE) {
                    ViewCompat.setTranslationY(mButterBar, butterBarHeight);
                }

                // At the start of the slide, the bar becomes visible and the recycler's bottom
                // padding is set to the bar's height, so the last rows are not covered.
                ViewCompat.animate(mButterBar)
                        .translationY(0)
                        .withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                if (mButterBar != null) {
                                    mButterBar.setVisibility(View.VISIBLE);
                                }
                                final RecyclerView rv = getRecyclerView();
                                if (rv != null) {
                                    final int top = rv.getPaddingTop();
                                    applyWindowsInsetToView(rv, top, butterBarHeight);
                                }
                            }
                        });
            } else {
                // Only a visible bar is animated away; when it ends, the bar is hidden and the
                // padding goes back to the window inset.
                if (mButterBar.getVisibility() == View.VISIBLE) {
                    ViewCompat.animate(mButterBar)
                            .translationY(butterBarHeight)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    if (mButterBar != null) {
                                        mButterBar.setVisibility(View.GONE);
                                    }
                                    final RecyclerView rv = getRecyclerView();
                                    if (rv != null) {
                                        final int top = rv.getPaddingTop();
                                        applyWindowsInsetToView(rv, top, mInsetBottom);
                                    }
                                }
                            });
                }
            }
        }
    }

    @Override
    protected boolean shouldClearDataOnRefresh() {
        // Each refresh starts from an empty list, which matches the removed-ID clearing in
        // requestDataRefresh.
        return true;
    }

    @Override
    protected boolean shouldWaitForUpdate() {
        // Pending subscription verification also counts as waiting, next to the global update
        // flag.
        return PrefUtils.isWaitForUpdate(this) || mWaitVerify;
    }

    @Override
    protected int getOffset() {
        // Offset sent for the next page; it is reset to 0 on reload, on refresh, and when
        // switching to out-of-filter loading.
        return mOffset;
    }

    private int mOffset = 0;

    @Override
    public boolean shouldLoadMore(int totalItemCount) {
        if (mOutOfFilter) {
            final RequestsAdapter adapter = (RequestsAdapter) getAdapter();
            // In the out-of-filter phase, only items from that phase count toward paging, because
            // mOffset restarted at 0.
            final int itemsInFilterCount = adapter != null ? adapter.getInFilterCount() : 0;

            return super.shouldLoadMore(totalItemCount - itemsInFilterCount);
        }
        return super.shouldLoadMore(totalItemCount);
    }

    @Override
    public void reloadData(boolean clearAndDownload) {
        // Every reload goes back to the in-filter phase at offset 0; removed IDs for the current
        // tab are cleared only when clearAndDownload is true.
        mOutOfFilter = false;
        mOffset = 0;
        if (clearAndDownload) {
            if (mSelectedPosition == 0) {
                mRemovedIds.clear();
                getPreferences(Context.MODE_PRIVATE).edit().remove(PREF_REMOVED_IDS).apply();
            } else {
                mRemovedOutgoingIds.clear();
                getPreferences(Context.MODE_PRIVATE).edit().remove(PREF_REMOVED_OUTGOING_IDS).apply();
            }
        }
        super.reloadData(clearAndDownload);
    }

    @Override
    protected void requestDataRefresh() {
        mOutOfFilter = false;
        mOffset = 0;
        // Unlike reloadData, a refresh clears the current tab's removed IDs every time.
        if (mSelectedPosition == 0) {
            mRemovedIds.clear();
            getPreferences(Context.MODE_PRIVATE).edit().remove(PREF_REMOVED_IDS).apply();
        } else {
            mRemovedOutgoingIds.clear();
            getPreferences(Context.MODE_PRIVATE).edit().remove(PREF_REMOVED_OUTGOING_IDS).apply();
        }
        super.requestDataRefresh();
    }

    @Override
    @NonNull
    protected ParsedResponse parseResponse(@NonNull BaseResponse<RequestsData> baseResponse, @Nullable Cache.Entry
            cacheEntry) {
        if (DEBUG) {
            LOGD("parseResponse:");
        }

        int itemCount = 0;
        int requestsCount = 0;
        // With no data, the page is treated as having more to load.
        boolean hasMore = true;
        if (baseResponse.data != null) {
            if (baseResponse.data.requests != null) {
                itemCount = baseResponse.data.requests.size();
            }
            requestsCount = baseResponse.data.requestsCount;
            hasMore = baseResponse.data.hasMore;

            if (mSelectedPosition == 0) {
                if (DEBUG) {
                    LOGD("parseResponse: time left - " + baseResponse.data.timeLeft);
                    LOGD("parseResponse: requestsCount=" + requestsCount);
                    LOGD("parseResponse: requests size - " + itemCount);
                }

                // On the incoming tab, with no time left and subscriptions still unverified,
                // verification is retried and the list reloads. An empty page with more pending is
                // returned. An IllegalStateException from verifyPurchaseAsync is ignored so the
                // reload still happens.
                if (baseResponse.data.timeLeft <= 0) {
                    if (mSubs != null && mSubs.size() > 0) {
                        if (DEBUG) {
                            LOGD("parseResponse: repeat verifying subs, reload data and show loader");
                        }
                        mWaitVerify = true;
                        try {
                            verifyPurchaseAsync(mSubs, mVerifyMultiFinishedListener);
                        } catch (IllegalStateException e) {
                            /*No-op*/
                        }
                        reloadData(false);
                        return new ParsedResponse(0, true);
                    }
                }
            }
        }

        // The adapter is used without a null check from here on.
        final RequestsAdapter adapter = (RequestsAdapter) getAdapter();
        final int itemsCount = adapter.getRequestsItemCount();

        if (mSelectedPosition == 0) {
            // A network answer (no cache entry) while the adapter is empty means a fresh first
            // page, so stale removals are dropped.
            if (cacheEntry == null) {
                if (itemsCount == 0) {
                    mRemovedIds.clear();
                    getPreferences(Context.MODE_PRIVATE).edit().remove(PREF_REMOVED_IDS).apply();
                }
            }
            // The total is fixed once per load from the first page, minus removed users. For
            // example, 20 from the server with 3 removed gives 17; later pages reuse the adapter's
            // stored count.
            if (adapter.getAllCount() <= 0) {
                requestsCount -= mRemovedIds.size();
                if (DEBUG) {
                    LOGD("parseResponse: modified requestsCount=" + requestsCount);
                }
                adapter.setAllCount(requestsCount);
            } else {
                if (DEBUG) {
                    LOGD("parseResponse: adapter requestsCount=" + requestsCount);
                }
                requestsCount = adapter.getAllCount();
            }
        } else {
            if (cacheEntry == null) {
                if (itemsCount == 0) {
                    mRemovedOutgoingIds.clear();
                    getPreferences(Context.MODE_PRIVATE).edit().remove(PREF_REMOVED_OUTGOING_IDS).apply();
                }
            }
        }

        if (itemCount > 0) {
            // The offset grows by the raw page size before filtering, so it keeps matching what
            // the server returned. For example, a page of 10 with 2 removed still advances it by
            // 10.
            mOffset += itemCount;
            if (mSelectedPosition == 0) {
                if (!mRemovedIds.isEmpty()) {
                    final Iterator<RequestUser> iterator = baseResponse.data.requests.iterator();
                    while (iterator.hasNext()) {
                        final RequestUser ru = iterator.next();
                        if (mRemovedIds.contains(ru.id)) {
                            iterator.remove();
                        }
                    }
                }
            } else {
                if (!mRemovedOutgoingIds.isEmpty()) {
                    final Iterator<RequestUser> iterator = baseResponse.data.requests.iterator();
                    while (iterator.hasNext()) {
                        final RequestUser ru = iterator.next();
                        if (mRemovedOutgoingIds.contains(ru.id)) {
                            iterator.remove();
                        }
                    }
                }

                // Every outgoing item is marked wanted, and only network answers record the user
                // in the touched-users map.
                for (RequestUser ru : baseResponse.data.requests) {
                    ru.isWanted = 1;
                    if (cacheEntry == null) {
                        WMApp.getTouchedUsers().put(ru.id, -1);
                    }
                }
            }

            if (DEBUG) {
                LOGD("parseResponse: requests size to add - " + baseResponse.data.requests.size());
            }
            // If filtering emptied a page while more remain, the next page is fetched instead of
            // adding nothing.
            if (hasMore && baseResponse.data.requests.size() == 0) {
                onLoadMore();
            } else {
                // The second argument is true during the in-filter phase and false for
                // out-of-filter items.
                adapter.addItems(baseResponse.data.requests, !mOutOfFilter);
            }
        }

        final int newItemsCount = adapter.getRequestsItemCount();
        if (DEBUG) {
            LOGD("parseResponse: hasMore=" + hasMore + ", mOutOfFilter=" + mOutOfFilter + ", itemCount=" +
                    newItemsCount + ", allCount=" + requestsCount);
        }
        // For example, with hasMore false, 8 items held and a total of 12, loading switches to
        // out-of-filter mode, resets the offset and fetches again.
        if (!hasMore && !mOutOfFilter && newItemsCount < requestsCount) {
            mOutOfFilter = true;
            mOffset = 0;
            if (DEBUG) {
                LOGD("parseResponse: switch to out of filter, itemCount=" + newItemsCount);
            }
            onLoadMore();
        }

        if (mTimeLeft <= 0 && mSelectedPosition != 0) {
        }

        if (baseResponse.data != null) {
            if (mSelectedPosition == 0) {
                if (DEBUG) {
                    LOGD("parseResponse: save time left");
                }
                // Stored raw (before the ×1000), this fires onSharedPreferenceChanged, which
                // passes the value through updateTimeLeft.
                PrefUtils.getSharedPreferences(this).edit()
                        .putLong(PrefUtils.PREF_REQUESTS_TIME_LEFT, baseResponse.data.timeLeft)
                        .putInt(WMApp.PREF_USER_REQUESTS_COUNT, baseResponse.data.requestsCount)
                        .apply();
                // When the incoming timer has run out, the power timer is also set to 0.
                if (PrefUtils.isWannaPowered(this) && baseResponse.data.timeLeft <= 0) {
                    PrefUtils.setWannaPowerTimeLeft(this, 0);
                }
            }
        }

        checkShowButterBar();

        // More is reported while fewer items are held than the total. For example, 8 of 12 keeps
        // loading even after the server says hasMore is false.
        return new ParsedResponse(itemCount, hasMore || newItemsCount < requestsCount);
    }

    /**
     * Does nothing unless DEBUG is true, so calls elsewhere cost only the string concatenation.
     */
    private static void LOGD(String message) {
        if (DEBUG) {
            LogUtils.LOGD(TAG, message);
        }
    }
}
