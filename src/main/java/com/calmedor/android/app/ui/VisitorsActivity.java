/*
 * Shows visitors as a paged grid loaded from a visitors endpoint, in two phases: first the
 * visitors that match the filter parameters, then, once the server says that phase is done but
 * fewer items are loaded than its total, the visitors outside the filter below a section header.
 * The fields mOffset, mOutOfFilter and mInFilterCount carry the paging state between
 * createDataRequest, parseResponse and shouldLoadMore, and reloadData and requestDataRefresh reset
 * it. A bottom butter bar offering more visitors slides in while a stored visit counter is at most
 * 5 and the list has items. A global layout listener, added in onStart and removed in onStop,
 * re-runs that check whenever the bar's height changes.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.model.Visitor;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.adapter.OutOfFilterSectionHolder;
import com.calmedor.android.app.ui.adapter.SectionedAdapter;
import com.calmedor.android.app.ui.adapter.VisitorsAdapter;
import com.calmedor.android.app.ui.adapter.WrapperRecyclerAdapter;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Gives the endless-list base activity its visitors request, response parser, sectioned adapter,
 * grid span rules and empty view. It also handles the adapter callbacks for opening a profile and
 * for a native ad.
 */
public class VisitorsActivity extends EndlessRecyclerActivity<VisitorsActivity.Visitors> implements VisitorsAdapter.Callbacks {

    static final String TAG = LogUtils.makeLogTag("VisitorsActivity");

    private VisitorsAdapter mVisitorsAdapter;
    /**
     * Wraps mVisitorsAdapter and inserts the out-of-filter header; this wrapper, not
     * mVisitorsAdapter, is the adapter returned to the base class.
     */
    private SectionedAdapter mSectionedAdapter;
    View mButterBar;
    /**
     * Last measured butter bar height, kept by the layout listener. It is used both to slide the
     * bar off screen and as the list's bottom padding.
     */
    private int mButterBarHeight = 0;
    /**
     * Number of items received in the current phase, returned as the paging offset; it resets to 0
     * on reload and again when the out-of-filter phase starts.
     */
    private int mOffset = 0;
    /**
     * Count of in-filter items when the phase switched, which is also the header position; 0 means
     * no visitor matched the filter.
     */
    private int mInFilterCount = 0;
    /**
     * True while paging through visitors outside the filter; createDataRequest then adds
     * out_of_filter=1 and shouldLoadMore offsets positions.
     */
    private boolean mOutOfFilter = false;

    @Override
    protected int getSelfNavDrawerItem() {
        return 4;
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_visitors;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Counts only fresh creations, not restores after a configuration change.
        // checkShowButterBar hides the bar once this passes 5, and the bar's click removes the key
        // so counting starts over.
        if (savedInstanceState == null) {
            SharedPreferences preferences = getSharedPreferences("version_info", Context.MODE_PRIVATE);
            int showVisitorsCount = preferences.getInt("show_visitors_count", 0);
            preferences.edit().putInt("show_visitors_count", ++showVisitorsCount).apply();
        }

        mButterBar = findViewById(R.id.butter_bar);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so bar height changes are tracked only while the
        // activity is started.
        ViewTreeObserver viewTreeObserver = getRecyclerView().getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        checkShowButterBar();
    }

    @Override
    protected void onStop() {

        super.onStop();
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // Before Jelly Bean only the older removeGlobalOnLayoutListener name exists;
                // removeOnGlobalLayoutListener was added in API 16.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    viewTreeObserver.removeGlobalOnLayoutListener(mGlobalLayoutListener);
                } else {
                    viewTreeObserver.removeOnGlobalLayoutListener(mGlobalLayoutListener);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending requests carrying the tag set in createDataRequest, so no response is
        // parsed after the activity is destroyed.
        WMApi.getInstance().getRequestQueue().cancelAll(TAG);
    }

    @Override
    protected boolean shouldClearDataOnRefresh() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.filter_menu, menu);
        int color = UIUtils.fetchColor(getActionBarToolbar().getContext(), R.attr.colorControlNormal);
        UIUtils.tintMenuItemIcon(color, menu.findItem(R.id.action_filter));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter: {
                Intent intent = new Intent(this, FilterActivity.class);
                intent.putExtra("extra_show_age", true);
                intent.putExtra("extra_show_distance", true);
                intent.putExtra("extra_show_geolocation", true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends every getPreferences call to one shared file named "visitors", which is where
     * onReceiveBroadcast clears is_need_update.
     */
    @Override
    public SharedPreferences getPreferences(int mode) {
        return getSharedPreferences("visitors", mode);
    }

    @Override
    protected int getSpanCount() {
        return getResources().getInteger(R.integer.visitors_num_columns);
    }

    @Override
    protected void applyWindowsInset(int statusBarHeight, int navBarHeight) {
        super.applyWindowsInset(statusBarHeight, navBarHeight);

        // Pads the bar's inner container by the navigation bar height plus a medium margin, so its
        // content stays above the system navigation bar.
        if (mButterBar != null) {
            View container = mButterBar.findViewById(R.id.container);
            int paddingBottom = getResources().getDimensionPixelOffset(R.dimen.dimen_medium);
            applyWindowsInsetToView(container, container.getPaddingTop(),
                    paddingBottom + navBarHeight);
        }
    }

    @Override
    @Nullable
    protected View createEmptyView(LayoutInflater inflater, ViewGroup container) {

        View emptyView = inflater.inflate(R.layout.empty_action_new, container, false);

        ImageView imageView = (ImageView) emptyView.findViewById(R.id.image);
        imageView.setBackgroundResource(0);
        imageView.setImageResource(R.drawable.empty_image_1);
        imageView.setPadding(0, 0, 0, 0);

        SharedPreferences preferences = PrefUtils.getSharedPreferences(this);
        // The hint and button are hidden only when the user is featured (value above 0) and the
        // rating is at least 90. For example, featured 1 with rating 85 still shows them.
        boolean showFeaturedText = preferences.getInt(PrefUtils.PREF_USER_IS_FEATURED, 0) <= 0
                || preferences.getInt(PrefUtils.PREF_USER_RATING, 0) < 90;

        TextView textView = (TextView) emptyView.findViewById(R.id.txt_action);
        textView.setText(R.string.visitor_no_data_action_hint);
        textView.setVisibility(showFeaturedText ? View.VISIBLE : View.GONE);

        Button button = (Button) emptyView.findViewById(R.id.btn_action);
        button.setVisibility(showFeaturedText ? View.VISIBLE : View.GONE);
        button.setText(R.string.visitor_no_data_action);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isFinishing()) {
                    return;
                }

                AnalyticsManager.sendEvent("Tap::Visitors::GetMoreVisitors");
                UIUtils.showGetMoreDialog(VisitorsActivity.this, false);
            }
        });

        String text = getString(R.string.visitor_no_data_text);
        int secondaryTextColor = UIUtils.fetchColor(this, android.R.attr.textColorSecondary);
        // Text after the first blank line gets the secondary colour at 14dp. With no "\n\n",
        // indexOf returns -1, and a blank line at index 0 also fails pos > 0, so in both cases no
        // span is applied.
        int pos = text.indexOf("\n\n");
        int len = text.length();
        SpannableString spannable = new SpannableString(text);
        if (pos > 0) {
            spannable.setSpan(new ForegroundColorSpan(secondaryTextColor), pos, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new AbsoluteSizeSpan(14, true), pos, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        TextView textView2 = (TextView) emptyView.findViewById(R.id.empty_text);
        textView2.setText(spannable);

        return emptyView;
    }

    @Override
    public void reloadData(boolean needFetch) {
        // Drops back to the in-filter phase at offset 0, so the reload starts from the first
        // matching visitor.
        mOutOfFilter = false;
        mOffset = 0;
        super.reloadData(needFetch);
    }

    @Override
    protected void requestDataRefresh() {
        mOutOfFilter = false;
        mOffset = 0;
        super.requestDataRefresh();
    }

    @Override
    protected boolean shouldWaitForUpdate() {
        return PrefUtils.isWaitForUpdate(this);
    }

    @Override
    protected int getOffset() {
        return mOffset;
    }

    @Override
    protected RecyclerView.Adapter<? super RecyclerView.ViewHolder> createAdapter(Context context) {
        mVisitorsAdapter = new VisitorsAdapter(this, this);
        // Binds the single out-of-filter header that parseResponse installs through setSections.
        mSectionedAdapter = new SectionedAdapter(mVisitorsAdapter) {
            @Override
            public SectionViewHolder onCreateSectionViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_section_visitors, parent, false);
                return new OutOfFilterSectionHolder(view);
            }

            @Override
            public void onBindSectionViewHolder(SectionViewHolder holder, int relativePos) {
                Section section = getSection(relativePos);
                CharSequence sectionName = null;
                if (section instanceof SimpleSection) {
                    SimpleSection simpleSection = (SimpleSection) section;
                    sectionName = simpleSection.text;
                }
                OutOfFilterSectionHolder sectionHolder = (OutOfFilterSectionHolder) holder;
                sectionHolder.text.setText(sectionName);
                // When no visitor matched the filter, the header also shows its empty placeholder
                // above the out-of-filter items.
                sectionHolder.emptyContainer.setVisibility(mInFilterCount > 0 ? View.GONE : View.VISIBLE);
            }
        };
        mSectionedAdapter.setHasStableIds(true);
        return mSectionedAdapter;
    }

    @Override
    protected GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final RecyclerView.Adapter<?> adapter, final int spanCount) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                if (viewType == 0) {
                    return spanCount;
                }

                WrapperRecyclerAdapter wrapperAdapter = (WrapperRecyclerAdapter) adapter;

                if (wrapperAdapter.isWrappedViewType(viewType)) {
                    int type = wrapperAdapter.wrappedViewTypeToViewType(viewType);
                    switch (type) {
                        case 0:
                        case 1: {
                            return spanCount;
                        }
                    }
                }

                return 1;
            }

            // Must agree with getSpanSize: full-row items always start at column 0, and the rest
            // are placed by their index modulo the column count.
            @Override
            public int getSpanIndex(int position, int spanCount) {
                final int viewType = adapter.getItemViewType(position);
                if (viewType == 0) {
                    return 0;
                }

                WrapperRecyclerAdapter wrapperAdapter = (WrapperRecyclerAdapter) adapter;
                if (wrapperAdapter.isWrappedViewType(viewType)) {
                    int type = wrapperAdapter.wrappedViewTypeToViewType(viewType);
                    switch (type) {
                        case 0:
                        case 1: {
                            return 0;
                        }
                    }

                    // Section headers shift positions, so use the position within the wrapped items
                    RecyclerView.Adapter rAdapter = wrapperAdapter.getWrappedAdapter();
                    int itemPos = position;
                    if (rAdapter instanceof SectionedAdapter) {
                        SectionedAdapter sectionedAdapter = (SectionedAdapter) rAdapter;
                        itemPos = sectionedAdapter.sectionedPositionToPosition(position);
                    }
                    // The column is the index modulo spanCount; for example, index 5 with 2
                    // columns lands in column 1.
                    return itemPos % spanCount;
                }
                // Types that are not wrapped get no section adjustment, so the raw adapter
                // position is used.
                return position % spanCount;
            }
        };
    }

    @NonNull
    @Override
    protected BaseRequest<?> createDataRequest() {

        // The anonymous TypeToken subclass keeps the generic StateResponse<Visitors> type, which a
        // plain Class object cannot express, for Gson parsing.
        Type typeToken = new TypeToken<StateResponse<Visitors>>() {
        }.getType();
        BaseRequest request = new SimpleGsonRequest<>(typeToken, 1,
                "https://api.service.example/v6/surf/getVisitors", this);
        WMApi.addDefaultParams(this, request);
        WMApi.addFilterParams(this, request);
        // Outside-filter pages come from the same endpoint and differ only by this flag, plus the
        // offset, which restarts at 0.
        if (mOutOfFilter) {
            request.addParam("out_of_filter", 1);
        }
        // The tag is what onDestroy cancels by.
        request.setTag(TAG);
        return request;
    }

    @NonNull
    @Override
    protected ParsedResponse parseResponse(@NonNull BaseResponse<Visitors> response, @Nullable Cache.Entry cacheEntry) {

        // Reports no items and no further pages if the adapter has not been created yet.
        if (mVisitorsAdapter == null) {
            return new ParsedResponse(0, false);
        }

        int newItemsCount = 0;
        int totalViewsCount = 0;
        // Stays true when the response has no data, so an empty body does not end paging.
        boolean hasMore = true;
        if (response.data != null) {
            newItemsCount = response.data.visitors != null ? response.data.visitors.size() : 0;
            totalViewsCount = response.data.count;
            hasMore = response.data.hasMore;
        }

        if (newItemsCount > 0) {
            mVisitorsAdapter.addItems(response.data.visitors);
            // The offset advances by the page size, so the next request continues after the last
            // received item of this phase.
            mOffset += newItemsCount;
            if (!mOutOfFilter) {
                mVisitorsAdapter.isAdVisible();
            }
        }

        // Switches to the out-of-filter phase at most once per reload, because the condition
        // requires !mOutOfFilter. For example, with a server count of 30 and a final in-filter
        // page leaving 12 items loaded, mInFilterCount becomes 12, the offset resets to 0 and the
        // header is placed at 12.
        int actualViewsCount = mVisitorsAdapter.getItemCount();
        // All visitors matching the filter are loaded, continue with the ones outside of it
        if (!hasMore
                && !mOutOfFilter
                && actualViewsCount < totalViewsCount) {
            mOutOfFilter = true;
            mInFilterCount = actualViewsCount;
            mOffset = 0;
            if (mInFilterCount > 0) {
                mVisitorsAdapter.isAdVisible();
            }

            SectionedAdapter.Section[] sections = new SectionedAdapter.Section[1];
            sections[0] = new SectionedAdapter.SimpleSection(-10L, mInFilterCount, getString(R.string.visitor_out_of_filter));

            mSectionedAdapter.setSections(sections);
            // With nothing on screen, no scroll can trigger the next load, so the first
            // out-of-filter page is requested immediately.
            if (actualViewsCount == 0) {
                onLoadMore();
            }
        }

        // Re-evaluated after every page, because the bar depends on the adapter having at least
        // one item.
        checkShowButterBar();
        // Reports more data while either the server says so or the adapter still holds fewer items
        // than the total. In the example above, 12 < 30 keeps paging alive after hasMore turns
        // false.
        return new ParsedResponse(newItemsCount, hasMore || actualViewsCount < totalViewsCount);
    }

    @Override
    public boolean shouldLoadMore(int currentItem) {
        // Adapter positions include the in-filter items, while the offset counts only this phase.
        // Subtracting aligns them, so position 20 with 12 in-filter items is checked as 8.
        if (mOutOfFilter) {
            currentItem -= mInFilterCount;
            return super.shouldLoadMore(currentItem);
        }
        return super.shouldLoadMore(currentItem);
    }

    @Override
    public void showUser(@NonNull SurfUser user) {
        // Skips opening a profile after the activity has started finishing.
        if (!isFinishing()) {
            startProfileActivity(user);
        }
    }

    @Override
    public void showNativeAd() {
        // Shows the no-ads toast only while fragments are resumed.
        if (!isFragmentsResumed()) {
            return;
        }

        Toast.makeText(this, R.string.fan_no_available_ads, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onReceiveBroadcast(Context context, Intent intent) {
        super.onReceiveBroadcast(context, intent);
        String action = intent.getAction();
        if (OperationIntentService.ACTION_USER_UPDATE.equals(action)) {
            boolean success = intent.getBooleanExtra(OperationIntentService.EXTRA_RESULT, false);
            boolean isProfileData = intent.getBooleanExtra(OperationIntentService.EXTRA_IS_PROFILE_DATA, false);
            // Only non-profile user updates matter here: the flag is cleared, paging resets, and
            // the broadcast's success value is passed as needFetch.
            if (!isProfileData) {
                getPreferences(0).edit().putBoolean("is_need_update", false).apply();
                reloadData(success);
            }
        }
    }

    @Override
    protected void onReceiveLocalBroadcast(Context context, Intent intent) {
        super.onReceiveLocalBroadcast(context, intent);
    }

    /**
     * Height changes, such as the first layout where the height goes from 0 to its real value,
     * re-run the show check so the slide distance and list padding use the real height.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mButterBar == null) {
                return;
            }
            int newHeight = mButterBar.getHeight();
            if (mButterBarHeight != newHeight) {
                mButterBarHeight = newHeight;
                checkShowButterBar();
            }
        }
    };

    void checkShowButterBar() {
        if (mButterBar == null) {
            return;
        }

        SharedPreferences infoPrefs = getSharedPreferences("version_info", Context.MODE_PRIVATE);
        int showCount = infoPrefs.getInt("show_visitors_count", 0);
        // Prefers the measured height above 1 and falls back to the view's current height, which
        // may still be 0 before layout.
        final int butterBarHeight = mButterBarHeight > 1 ? mButterBarHeight : mButterBar.getHeight();
        boolean showButterBar = showCount <= 5 && mVisitorsAdapter != null && mVisitorsAdapter.getItemCount() > 0;
        if (showButterBar) {

            // Before the first show, the bar is pushed down by its own height, so animating
            // translationY to 0 slides it up into view.
            if (mButterBar.getVisibility() != View.VISIBLE) {
                ViewCompat.setTranslationY(mButterBar, butterBarHeight);
            }

            // The tag marks the bar as already set up, so its text and click listener are attached
            // only once.
            if (mButterBar.getTag() == null) {
                UIUtils.setUpButterBar(mButterBar, null,
                        getString(R.string.visitor_no_data_action), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isFinishing()) {
                                    return;
                                }

                                AnalyticsManager.sendEvent("Tap::Visitors::BottomBannerGetMore");
                                SharedPreferences preferences = getSharedPreferences("version_info", MODE_PRIVATE);
                                // Removing the key makes the next read return 0, so the bar can
                                // show again on later visits until the counter passes 5.
                                preferences.edit().remove("show_visitors_count").apply();
                                UIUtils.showGetMoreDialog(VisitorsActivity.this, true);
                            }
                        });
                mButterBar.setTag(Boolean.TRUE);
            }

            ViewCompat.animate(mButterBar)
                    .translationY(0)
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            if (mButterBar != null) {
                                mButterBar.setVisibility(View.VISIBLE);
                            }
                            RecyclerView rc = getRecyclerView();
                            if (rc != null) {
                                // Bottom padding equal to the bar height keeps the last grid rows
                                // from being covered by the bar.
                                rc.setPadding(rc.getPaddingLeft(), rc.getPaddingTop(), rc.getPaddingRight(), butterBarHeight);
                            }
                        }
                    });
        } else if (mButterBar.getVisibility() == View.VISIBLE) {
            ViewCompat.animate(mButterBar)
                    .translationY(butterBarHeight)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Hidden only after the slide-out animation ends, so the bar stays
                            // visible while it moves off screen.
                            if (mButterBar != null) {
                                mButterBar.setVisibility(View.GONE);
                            }

                            RecyclerView rc = getRecyclerView();
                            if (rc != null) {
                                rc.setPadding(rc.getPaddingLeft(), rc.getPaddingTop(), rc.getPaddingRight(), rc.getPaddingTop());
                            }
                        }
                    });
        }
    }

    /**
     * Gson target for the response data: visitors is one page, hasMore refers to the current phase
     * only, and count is the total that parseResponse compares with the loaded item count.
     */
    static class Visitors {
        List<Visitor> visitors;
        int count;
        boolean hasMore;
    }

}
