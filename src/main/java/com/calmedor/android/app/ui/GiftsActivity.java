/*
 * Shows the gift shop as a grid of gifts grouped under category headers and lets the user send a
 * gift to the user passed in the launching intent. The whole config arrives in one response, and
 * parseResponse flattens every category into one list for GiftsAdapter while building the matching
 * headers for the StickySectionedAdapter that wraps it. The span lookup and item decoration both
 * depend on that wrapper: header positions take a full row, and view type 0 gets no spacing.
 * Results from the send dialog come back through AsyncCallback and set the activity result. The
 * explanation dialog opens by itself once, remembered in the activity's preferences.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.ServerError;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.Gift;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.adapter.GiftsAdapter;
import com.calmedor.android.app.ui.adapter.SectionedAdapter;
import com.calmedor.android.app.ui.adapter.StickySectionedAdapter;
import com.calmedor.android.app.ui.dialog.AsyncDialog;
import com.calmedor.android.app.ui.dialog.GiftExplainDFragment;
import com.calmedor.android.app.ui.dialog.SendGiftDFragment;
import com.calmedor.android.app.ui.widget.SpaceItemDecoration;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.UIUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GiftsActivity extends EndlessRecyclerActivity<GiftsActivity.GiftConfig>
        implements GiftsAdapter.Callbacks, AsyncDialog.AsyncCallback {

    private static final String TAG = LogUtils.makeLogTag("GiftsActivity");

    public static final int SEND_GIFT_ACTIVITY_REQUEST = 7000;

    /**
     * Holds the flat gift list, while mSectionedAdapter wraps it and is the adapter the list
     * shows; both are created in createAdapter, which must run before parseResponse uses them.
     */
    private GiftsAdapter mGiftAdapter;
    private SectionedAdapter mSectionedAdapter;

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_gifts;
    }

    @Override
    protected int getLimit() {
        // The config comes in a single response, so there is no page size and no endless paging;
        // parseResponse also reports no further data.
        return 0;
    }

    @Override
    protected boolean isEndless() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupBackNavigation();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Starts the first load once creation has finished.
        reloadData(false);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // getPreferences is private to this activity, so the "seen_info" flag only governs this
        // screen.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // The tag lookup keeps a resume from stacking a second copy of a dialog that is already
        // showing; the flag is written as soon as the dialog is shown, so dismissing it still
        // counts as seen, and the info menu item is the only way to reopen it.
        if (!preferences.getBoolean("seen_info", false)
                && getSupportFragmentManager().findFragmentByTag("gift_explain_dialog") == null) {
            new GiftExplainDFragment().show(getSupportFragmentManager(), "gift_explain_dialog");
            preferences.edit()
                    .putBoolean("seen_info", true)
                    .apply();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every request built by createDataRequest carries TAG, so this drops any load still
        // pending when the activity goes away.
        WMApi.getInstance().getRequestQueue().cancelAll(TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must follow super.onBackPressed, which finishes the activity, so the slide animation
        // applies to that exit.
        overridePendingTransition(com.calmedor.android.app.R.anim.slide_in_left, com.calmedor.android.app.R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.info_menu, menu);
        // The icon is tinted with the toolbar's colorControlNormal so it matches the toolbar
        // theme; the null check covers a menu without the info item.
        final MenuItem item = menu.findItem(R.id.action_info);
        if (item != null)
            UIUtils.tintMenuItemIcon(
                    UIUtils.fetchColor(getActionBarToolbar().getContext(), R.attr.colorControlNormal),
                    item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int i = item.getItemId();
        if (i == R.id.action_info) {
            // Showing a DialogFragment after state is saved would throw, hence the resumed check;
            // the click is consumed even when no dialog is shown.
            if (isFragmentsResumed() && getSupportFragmentManager().findFragmentByTag("gift_explain_dialog") == null)
                new GiftExplainDFragment().show(getSupportFragmentManager(), "gift_explain_dialog");
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getSpanCount() {
        return getResources().getInteger(R.integer.gifts_num_columns);
    }

    @Nullable
    @Override
    protected View createEmptyView(LayoutInflater inflater, ViewGroup container) {
        final View emptyView = inflater.inflate(R.layout.empty_simple, container, false);
        // setup text
        final String emptyText = getString(R.string.ratings_no_data);
        // Text after the first blank line is styled as secondary detail: for "No data\n\nTry
        // later" the separator is 7 and both spans run from 7 to the end. A missing separator (-1)
        // or one at index 0 leaves the text unstyled.
        final int emptyDetailSeparator = emptyText.indexOf("\n\n");
        final int length = emptyText.length();
        final SpannableString emptySpan = new SpannableString(emptyText);
        if (emptyDetailSeparator > 0) {
            emptySpan.setSpan(new ForegroundColorSpan(UIUtils.fetchColor(this, android.R.attr.textColorSecondary)),
                    emptyDetailSeparator, length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            emptySpan.setSpan(new AbsoluteSizeSpan(14, true),
                    emptyDetailSeparator, length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        ((TextView) emptyView.findViewById(R.id.empty_text)).setText(emptySpan);
        return emptyView;
    }

    @Override
    protected RecyclerView.Adapter<? super RecyclerView.ViewHolder> createAdapter(Context context) {
        mGiftAdapter = new GiftsAdapter(this);
        // Header holders are inflated from header_section_gift_shop; binding shows a
        // SimpleSection's text and sets null for any other section so a recycled header keeps no
        // stale title.
        mSectionedAdapter = new StickySectionedAdapter(mGiftAdapter) {
            @Override
            public SectionViewHolder onCreateSectionViewHolder(ViewGroup parent, int typeView) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_section_gift_shop, parent, false);
                return new SimpleSectionHolder(view);
            }

            @Override
            public void onBindSectionViewHolder(SectionViewHolder holder, int position) {
                final Section section = getSection(position);
                final TextView textView = ((SimpleSectionHolder) holder).text;
                final CharSequence text = section instanceof SimpleSection ? ((SimpleSection) section).text : null;
                textView.setText(text);
            }
        };
        mSectionedAdapter.setHasStableIds(true);
        return mSectionedAdapter;
    }

    @Override
    @NonNull
    protected BaseRequest<?> createDataRequest() {
        // The anonymous TypeToken subclass keeps the full generic type StateResponse<GiftConfig>
        // for Gson, which erasure would otherwise lose.
        final Type type = new TypeToken<StateResponse<GiftConfig>>() {
        }.getType();
        final BaseRequest request = new SimpleGsonRequest<>
                (type, 1, "https://api.datingapp.example/v6/gift/config", this);
        WMApi.addDefaultParams(this, request);
        // The tag lets onDestroy cancel this request.
        request.setTag(TAG);
        return request;
    }

    @Override
    @NonNull
    protected ParsedResponse parseResponse(@NonNull BaseResponse<GiftConfig> response,
                                           @Nullable Cache.Entry entry) {
        // A response without data is reported as a ServerError and both adapters keep their
        // current contents.
        if (response.data == null) {
            LogUtils.dt(TAG, "onResponse: data is empty");
            onErrorResponse(new ServerError());
        } else {
            SectionedAdapter.Section[] sections = null;
            final List<Gift> totalData = new ArrayList<>();
            // sections
            if (response.data.config != null) {
                // offset is where the current category starts in the flat list. With categories of
                // 4 and 6 gifts, the headers get (-10, 0, first title) and (-14, 4, second title),
                // and totalData holds 10 gifts. A category whose gifts are null gets no header and
                // adds no items.
                int offset = 0;
                final List<SectionedAdapter.Section> list = new ArrayList<>();
                for (GiftCategory category : response.data.config) {
                    if (category.gifts != null) {
                        list.add(new SectionedAdapter.SimpleSection(-10 - offset, offset, category.title));
                        totalData.addAll(category.gifts);
                        offset += category.gifts.size();
                    }
                }
                // When no category has gifts, sections stays null and that null is what
                // setSections receives.
                if (!list.isEmpty()) {
                    sections = new SectionedAdapter.Section[list.size()];
                    list.toArray(sections);
                }
            }
            // data
            mGiftAdapter.replaceAll(totalData);
            mSectionedAdapter.setSections(sections);
        }

        // Reports 0 and no further data, so the base class never asks for another page.
        return new ParsedResponse(0, false);
    }

    @Override
    protected GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final RecyclerView.Adapter<?> adapter,
                                                                    final int spanCount) {
        final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanIndex(int position, int spanCount) {
                return super.getSpanIndex(position, spanCount);
            }

            @Override
            public int getSpanSize(int position) {
                // A header fills the whole row and each gift takes one span; with 3 columns, a
                // header sits alone and gifts follow three per row.
                return ((SectionedAdapter) adapter).isSectionPosition(position) ? spanCount : 1;
            }
        };
        // Caching span indexes lets getSpanIndex avoid recounting from the top for every position.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        return spanSizeLookup;
    }

    @Override
    protected void onSetupRecyclerView(RecyclerView recyclerView, int spanCount) {
        final int spaceSize = getResources().getDimensionPixelOffset(
                R.dimen.gift_item_space);
        final SpaceItemDecoration decor = new SpaceItemDecoration(spaceSize * 2, spaceSize) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Items of view type 0 get zero offsets, and every other type gets the
                // decoration's normal spacing.
                final int itemViewType = parent.getChildViewHolder(view).getItemViewType();
                // view type 0 gets no spacing
                if (itemViewType == 0)
                    outRect.set(0, 0, 0, 0);
                else
                    super.getItemOffsets(outRect, view, parent, state);
            }
        };
        decor.setHorizontalEdgesSpacesEnabled(true);
        decor.setVerticalEdgesSpacesEnabled(true);
        recyclerView.addItemDecoration(decor);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
    }

    @Override
    public void onGiftClick(View v, Gift gift) {
        // The recipient comes from the intent's EXTRA_USER; without it, or while fragments are not
        // resumed, a click does nothing.
        final SurfUser user = getIntent().getParcelableExtra(EXTRA_USER);
        if (user != null && isFragmentsResumed()) {
            final SendGiftDFragment sendGiftDFragment =
                    SendGiftDFragment.getInstance(gift, user);
            sendGiftDFragment.show(getSupportFragmentManager(), "sendGiftDialog");
        }
    }

    @Override
    public void onAsyncSuccess() {
        // Tells the caller through RESULT_OK that the send dialog finished.
        setResult(RESULT_OK);
    }

    @Override
    public void onAsyncError(int error) {
        // Error codes 511 and 400 leave the result as it was; any other error still sets
        // RESULT_OK.
        if (error != 511 && error != 400)
            setResult(RESULT_OK);
    }

    @Override
    public Map<String, String> getAdditionalParams() {
        return null;
    }

    /**
     * Gson target for the response data: the list of categories that parseResponse walks.
     */
    static class GiftConfig {
        public List<GiftCategory> config;
    }

    /**
     * Only title and gifts are read here: title becomes the header text, and a null gifts list
     * drops the category.
     */
    private static class GiftCategory {
        int categoryId;
        String label, title;
        List<Gift> gifts;
    }

}
