/*
 * Lists gift info entries in a grid that loads page by page, adding each response's gifts to
 * GiftsInfoAdapter. A tap opens a detail dialog, and a long press offers a delete popup. Deleting
 * removes the entry from the adapter. If that removal succeeds and the device is online, it also
 * starts OperationIntentService with operation 17 and the record id, and queues an
 * InvalidateCacheRequest for the list request's cache key. This keeps a later load from serving
 * the cached list that still contains the entry.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.GiftInfo;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.adapter.GiftsInfoAdapter;
import com.calmedor.android.app.ui.dialog.GiftInfoDFragment;
import com.calmedor.android.app.ui.widget.SpaceItemDecoration;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.UIUtils;

import java.lang.reflect.Type;
import java.util.List;

public class GiftsInfoActivity extends EndlessRecyclerActivity<GiftsInfoActivity.GiftInfoData>
        implements PopupMenu.OnMenuItemClickListener, GiftsInfoAdapter.Callbacks {

    private static final String TAG = LogUtils.makeLogTag("GiftsInfoActivity");

    /**
     * Created in createAdapter, appended to in parseResponse and shrunk in onMenuItemClick.
     */
    private GiftsInfoAdapter mGiftsInfoAdapter;

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_gifts;
    }

    @Override
    protected boolean shouldClearDataOnRefresh() {
        // parseResponse only appends pages, so a reload needs the data cleared first, which this
        // override asks for.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupBackNavigation();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        reloadData(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WMApi.getInstance().getRequestQueue().cancelAll(TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected int getSpanCount() {
        return getResources().getInteger(R.integer.gifts_info_num_columns);
    }

    @Nullable
    @Override
    protected View createEmptyView(LayoutInflater inflater, ViewGroup container) {
        final View emptyView = inflater.inflate(R.layout.empty_simple, container, false);
        // setup text
        final String emptyText = getString(R.string.ratings_no_data);
        // Same styling as the gift shop's empty view: text after the first blank line is shown
        // smaller and in the secondary color.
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
        mGiftsInfoAdapter = new GiftsInfoAdapter(this, 0);
        mGiftsInfoAdapter.setHasStableIds(true);
        return mGiftsInfoAdapter;
    }

    @Override
    @NonNull
    protected BaseRequest<?> createDataRequest() {
        final Type type = new TypeToken<StateResponse<GiftInfoData>>() {
        }.getType();
        final BaseRequest request = new SimpleGsonRequest<>
                (type, 1, "https://api.datingapp.example/v6/gift/list", this);
        WMApi.addDefaultParams(this, request);
        // The tag lets onDestroy cancel pending loads.
        request.setTag(TAG);
        return request;
    }

    @NonNull
    @Override
    protected ParsedResponse parseResponse(@NonNull BaseResponse<GiftInfoData> response, @Nullable Cache.Entry entry) {
        int itemsCount = 0;
        int count = 0;
        // These defaults stand when data is null, so that case returns 0 items with the more flag
        // true.
        boolean hasMore = true;
        if (response.data == null) {
            LogUtils.dt(TAG, "onResponse: data is empty");
            onErrorResponse(new ServerError());
        } else {
            if (response.data.gifts != null)
                itemsCount = response.data.gifts.size();
            count = response.data.count;
            hasMore = response.data.hasMore;

            LogUtils.dt(TAG, "onResponse: data size=" + itemsCount + ", all count=" + count + ", hasMore=" + hasMore);
        }
        // itemsCount can only be above 0 when both data and gifts were present, so
        // response.data.gifts is non-null here.
        if (itemsCount > 0 && mGiftsInfoAdapter != null)
            mGiftsInfoAdapter.addAll(response.data.gifts);
        final int currentCount = mGiftsInfoAdapter != null ? mGiftsInfoAdapter.getItemCount() : 0;
        // currentCount includes earlier pages. With count 45, 20 gifts held and hasMore false, 20
        // < 45 still reports more data.
        return new ParsedResponse(itemsCount, (hasMore || currentCount < count));
    }

    @Override
    protected void onSetupRecyclerView(RecyclerView recyclerView, int spanCount) {
        final int spaceSize = getResources().getDimensionPixelSize(R.dimen.gift_item_space);
        recyclerView.addItemDecoration(new SpaceItemDecoration(spaceSize * 2, spaceSize)
                .setHorizontalEdgesSpacesEnabled(true)
                .setVerticalEdgesSpacesEnabled(true));
    }

    @Override
    public void onGiftInfoClick(View v, GiftInfo info) {
        if (isFragmentsResumed()) {
            final FragmentManager fm = getSupportFragmentManager();
            // The tag check keeps a second detail dialog from opening over the first.
            if (fm.findFragmentByTag("gift_info_dialog") == null)
                GiftInfoDFragment.getInstance(info).show(fm, "gift_info_dialog");
        }
    }

    @Override
    public void onGiftInfoLongClick(View v, GiftInfo info) {
        final PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.delete, popup.getMenu());

        // onMenuItemClick receives only the MenuItem, so the selected GiftInfo travels in an
        // Intent attached to the delete item.
        final Intent data = new Intent();
        data.putExtra("gift", info);
        popup.getMenu().findItem(R.id.action_delete).setIntent(data);

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_delete) {
            final GiftInfo gift = item.getIntent().getParcelableExtra("gift");
            if (gift != null) {
                // The server call is only made when the adapter reports a removal and the device
                // is online; offline, the entry disappears locally only.
                final boolean hasBeenDeleted = mGiftsInfoAdapter.removeItem(gift);
                if (hasBeenDeleted && HelpUtils.isOnline(this)) {
                    final Intent request = new Intent(this, OperationIntentService.class);
                    request.putExtra(OperationIntentService.EXTRA_OPERATION, 17);
                    request.putExtra(OperationIntentService.EXTRA_ID, gift.recordId);
                    startService(request);
                    // refresh cache
                    final RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
                    // This request is never sent; it is rebuilt only so its cache key matches the
                    // cached list response.
                    final BaseRequest<?> oldRequest = createDataRequest();
                    requestQueue.add(new InvalidateCacheRequest(
                            requestQueue.getCache(), null, oldRequest.getCacheKey(), true));
                }
            }
            // The delete click is consumed; any other item returns false.
            return true;
        }
        return false;
    }

    /**
     * Gson target read by parseResponse: gifts is the page's items, count the total, and hasMore
     * the server's flag for more pages.
     */
    static class GiftInfoData {
        int count;
        List<GiftInfo> gifts;
        boolean hasMore;
    }

}
