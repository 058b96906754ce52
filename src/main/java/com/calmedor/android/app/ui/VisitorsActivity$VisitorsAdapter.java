/*
 * Paged RecyclerView adapter for the visitors list, which fetches pages itself and receives the
 * responses as their listener. loadNext sends a request with limit and offset; onResponse appends
 * the page, advances mOffset and triggers the next load; onBindViewHolder calls loadNext when a
 * row near the end is bound. While more pages may come, one extra progress row follows the items.
 * mRequest holds the single request in flight and blocks further loads until it is answered or
 * cancelled; refresh and reload reset the paging state and start again from offset zero.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.Cache.Entry;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.Visitor;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.ProgressImageLoader;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.DebugUtils;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class VisitorsActivity$VisitorsAdapter extends RecyclerView.Adapter<VisitorsActivity$VisitorsAdapter$ViewHolder> implements BaseRequest.ResponseListener<StateResponse<VisitorsActivity$VisitorsData>> {
    private static final int DEFAULT_ITEM_TYPE = 1;
    private static final int PROGRESS_ITEM_TYPE = 0;
    final VisitorsActivity activity;
    private final int mGap;
    /**
     * When true, the next loadNext queues a cache invalidation for the page's cache key before
     * sending the page request; it is cleared on errors and on a response with no visitors list.
     */
    private boolean mIsCacheNeedInvalidate;
    /**
     * Set by an empty or missing page and by any error; it hides the progress row and stops
     * loading until refresh or reload clears it.
     */
    private boolean mIsEndReached;
    private final int mLimit;
    private final List<Visitor> mItems;
    /**
     * Number of visitors received from the server so far, sent as the offset parameter; it grows
     * by each page's size.
     */
    private int mOffset = 0;
    private final int mPopularColor;
    /**
     * In-flight page request, or a placeholder that is never sent while an update is awaited; a
     * non-null value makes loadNext do nothing.
     */
    Request<?> mRequest;
    private final SharedPreferences mPref;
    private final SimpleDateFormat mDateFormat;
    private final ProgressImageLoader mImageLoader;

    VisitorsActivity$VisitorsAdapter(VisitorsActivity activity, List<Visitor> items, int pageScale) {
        this.activity = activity;
        this.mItems = items;
        this.mPref = PreferenceManager.getDefaultSharedPreferences(activity);
        this.mImageLoader = WMApi.getInstance().getImageLoader();
        this.mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Server timestamps are parsed as UTC in one fixed pattern; Locale.US keeps parsing
        // independent of the device locale.
        this.mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.mPopularColor = ContextCompat.getColor(activity, 2131689698);
        // Page size and prefetch distance scale together; for example, pageScale 2 gives a limit
        // of 20 and a gap of 6.
        this.mLimit = pageScale * 10;
        this.mGap = pageScale * 3;
        loadNext();
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the progress row only while more data may come, which matches the
        // extra row counted by getItemCount.
        if (!this.mIsEndReached && position == getItemCount() - 1) {
            return 0;
        }
        return 1;
    }

    @Override
    public VisitorsActivity$VisitorsAdapter$ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        VisitorsActivity$VisitorsAdapter$ViewHolder holder;
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        switch (viewType) {
            case 0:
                View view = layoutInflater.inflate(2130968768, parent, false);
                UIUtils.setupHeartBeatProgress(view, context.getResources().getDimensionPixelSize(2131493185));
                // The progress holder gets no click listener, so it cannot open a profile.
                return new VisitorsActivity$VisitorsAdapter$ViewHolder(this, view);
            default:
                View v = layoutInflater.inflate(2130968782, parent, false);
                holder = new VisitorsActivity$VisitorsAdapter$ViewHolder(this, v);
                v.setOnClickListener(holder);
                return holder;
        }
    }

    @Override
    public void onBindViewHolder(VisitorsActivity$VisitorsAdapter$ViewHolder holder, int position) {
        int drawableEndResId;
        int drawableStartResId;
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                return;
            default:
                LogUtils.dt(VisitorsActivity.TAG, "getItemCount() - 1 - position=" + ((getItemCount() - 1) - position) + ", mGap=" + this.mGap + ", mIsEndReached=" + this.mIsEndReached + ", type=" + type + ", mOffset=" + this.mOffset + ", position=" + position);
                // Prefetch check, e.g. 20 items plus the progress row give a count of 21; with gap
                // 6, binding position 14 gives 20 - 14 = 6, so loadNext runs. Repeated calls are
                // harmless because loadNext returns while a request is pending.
                if (((getItemCount() - 1) - position <= this.mGap || position >= this.mOffset) && !this.mIsEndReached) {
                    loadNext();
                }
                Visitor item = getItem(position);
                // A position with no item clears every field, so a recycled holder shows no data
                // from its previous visitor.
                if (item == null) {
                    holder.avatar.setDefaultImageResId(0);
                    holder.avatar.setImageUrl(null, null, this.mImageLoader);
                    holder.name.setText(null);
                    holder.message.setText(null);
                    holder.seen.setVisibility(8);
                    return;
                }
                long currentTime = System.currentTimeMillis();
                CharSequence date = "";
                if (!TextUtils.isEmpty(item.date)) {
                    try {
                        // If the date cannot be parsed, the message stays empty.
                        long dateTime = this.mDateFormat.parse(item.date).getTime();
                        // A timestamp ahead of the device clock is clamped to now, so the relative
                        // text never describes a future time.
                        if (dateTime > currentTime) {
                            dateTime = currentTime;
                        }
                        date = DateUtils.getRelativeTimeSpanString(dateTime, currentTime, 0L);
                    } catch (ParseException e) {
                    }
                }
                if (item.isOnline) {
                    drawableStartResId = 2130837891;
                } else {
                    drawableStartResId = 0;
                }
                // A user seen within the last five minutes is shown as online too
                if (!(item.isOnline || TextUtils.isEmpty(item.lastRequestTime))) {
                    try {
                        // The absolute difference also counts request times slightly ahead of the
                        // device clock as recent.
                        if (Math.abs(currentTime - this.mDateFormat.parse(item.lastRequestTime).getTime()) <= 300000) {
                            drawableStartResId = 2130837891;
                        }
                    } catch (ParseException e2) {
                    }
                }
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.name, drawableStartResId, 0, 0, 0);
                // In developer mode the user id is prefixed, e.g. "42:Name".
                String nameText = (DebugUtils.isDeveloper(this.activity) ? item.userId + ":" : "") + item.name;
                SpannableString span = new SpannableString(nameText);
                // Popular users get a highlighted name and avatar frame
                if (item.rating >= 90) {
                    drawableEndResId = 2130837766;
                    span.setSpan(new ForegroundColorSpan(this.mPopularColor), 0, nameText.length(), 18);
                } else {
                    drawableEndResId = 0;
                }
                // A zero resource clears the frame, so recycled holders of non-popular users lose
                // it.
                holder.avatarContainer.setBackgroundResource(drawableEndResId);
                holder.name.setText(span);
                int genderIcon = 0;
                // A null gender is mapped to an empty string, because switching on a null String
                // would throw NullPointerException.
                switch (item.gender != null ? item.gender : "") {
                    case "female":
                        genderIcon = 2130837748;
                        break;
                    case "male":
                        genderIcon = 2130837753;
                        break;
                }
                int defaultAvatarResId = 0;
                // For avatar URLs on this path with a known gender, nothing is fetched and the
                // gender icon is shown. With an unknown gender, genderIcon stays 0 and the URL is
                // loaded like any other.
                if (item.avatar != null && item.avatar.contains("/users/userpict_")) {
                    defaultAvatarResId = genderIcon;
                }
                // With an unknown gender, the error image falls back to the same resource the
                // holder set in its constructor.
                holder.avatar.setErrorImageResId(genderIcon == 0 ? 2130837751 : genderIcon);
                holder.avatar.setDefaultImageResId(defaultAvatarResId);
                if (defaultAvatarResId == 0) {
                    holder.avatar.setImageUrl(item.avatar, null, this.mImageLoader);
                } else {
                    holder.avatar.setImageUrl(null, null, this.mImageLoader);
                }
                holder.message.setText(date);
                holder.seen.setVisibility(item.isRead ? 8 : 0);
                return;
        }
    }

    @Override
    public int getItemCount() {
        // An empty list reports zero rows, so no lone progress row is shown.
        int count = this.mItems.size();
        if (count <= 0) {
            return 0;
        }
        if (!this.mIsEndReached) {
            return count + 1;
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        // Distinct ids: -2 for the progress row, -1 for a position without an item, otherwise the
        // visitor's user id.
        switch (getItemViewType(position)) {
            case 0:
                return -2;
            default:
                Visitor item = getItem(position);
                return item != null ? (long) item.userId : -1;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.dt(VisitorsActivity.TAG, "Visitors list Response error: " + error);
        // The count is taken before mIsEndReached is set, because afterwards getItemCount no
        // longer includes the progress row; count - 1 is that row's position, which is then
        // removed.
        int count = getItemCount();
        // The activity gets first chance to handle a 401; any other error is shown in a popup
        // keyed by the failed request.
        if (!this.activity.handle401ErrorResponse(error)) {
            this.activity.mErrorPopupManager.add(this.mRequest, VolleyErrorHelper.getMessage(error, this.activity));
        }
        this.mRequest = null;
        this.mIsEndReached = true;
        this.mIsCacheNeedInvalidate = false;
        this.activity.onRefreshingStateChanged(false);
        if (count > 0) {
            notifyItemRemoved(count-- - 1);
        } else {
            notifyDataSetChanged();
        }
        this.activity.updateEmptyView();
    }

    @Override
    public void onResponse(StateResponse<VisitorsActivity$VisitorsData> response) {
        if (response == null) {
            // A missing response body is reported through the same error path as a server failure.
            onErrorResponse(new ServerError());
        } else if ("error".equalsIgnoreCase(response.result)) {
            NetworkResponse networkResponse;
            try {
                // The message is read as an integer status code; if it is not numeric, the error
                // is still reported, without a network response.
                networkResponse = new NetworkResponse(Integer.parseInt(response.message), null, null, true);
            } catch (NumberFormatException e) {
                onErrorResponse(new ServerError((NetworkResponse) null));
                return;
            }
            onErrorResponse(new ServerError(networkResponse));
        } else {
            LogUtils.dt(VisitorsActivity.TAG, "Visitors list Response success: " + response);
            Entry cacheEntry = null;
            // A null cache entry means the response came from the network, and only then is the
            // user state from the response stored.
            if (this.mRequest != null) {
                cacheEntry = this.mRequest.getCacheEntry();
                if (cacheEntry == null) {
                    PrefUtils.putUserState(this.activity, response.state);
                }
            }
            // A soft-expired cache hit is delivered first and then followed by the network
            // response; that first delivery is skipped so the page is not appended twice, and
            // mRequest stays set until the final response arrives.
            if (cacheEntry == null || !cacheEntry.refreshNeeded() || cacheEntry.isExpired()) {
                int size;
                this.activity.mErrorPopupManager.remove(this.mRequest);
                this.mRequest = null;
                this.activity.onRefreshingStateChanged(false);
                this.activity.updateEmptyView();
                if (response.data == null || response.data.visitors == null) {
                    this.mIsEndReached = true;
                    this.mIsCacheNeedInvalidate = false;
                } else {
                    size = response.data.visitors.size();
                    // A non-empty page advances the offset by its size; an empty page ends paging.
                    if (size > 0) {
                        this.mOffset += size;
                        ListManagerUtils.addAll(this.mItems, response.data.visitors);
                    } else {
                        this.mIsEndReached = true;
                    }
                }
                notifyDataSetChanged();
                this.activity.updateEmptyView();
                this.activity.checkShowButterBar();
            }
        }
    }

    Visitor getItem(int position) {
        // Negative positions and any position past the list, including the progress row, give null
        // instead of an exception.
        if (position < 0) {
            return null;
        }
        try {
            return this.mItems.get(position - 0);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    void loadNext() {
        // While the update flag is set, a placeholder request is stored but never queued. It
        // blocks every later load until cancelRequest clears it.
        boolean isWaitForUpdate = PreferenceManager.getDefaultSharedPreferences(WMApp.getApp()).getBoolean(WMApp.PREF_IS_WAIT_UPDATE, false);
        LogUtils.dt(VisitorsActivity.TAG, "Try to load next: mRequest = " + this.mRequest + ", mIsWaitForUpdate = " + isWaitForUpdate);
        if (this.mRequest == null) {
            if (isWaitForUpdate) {
                this.mRequest = new SimpleGsonRequest(null, 0, null, null);
                return;
            }
            BaseRequest request = new SimpleGsonRequest(new VisitorsActivity$VisitorsAdapter$1(this).getType(), 1, "https://api2.service.example/v4/surf/getVisitors", this);
            WMApi.addDefaultParams(this.activity, request);
            request.addParam("limit", String.valueOf(this.mLimit));
            request.addParam("offset", String.valueOf(this.mOffset));
            // Both gender preference values default to 1 when they are not stored.
            request.addParam("wanna_male", Integer.valueOf(this.mPref.getInt(WMApp.PREF_USER_WANNA_MALE, 1)));
            request.addParam("wanna_female", Integer.valueOf(this.mPref.getInt(WMApp.PREF_USER_WANNA_FEMALE, 1)));
            request.addParam(WMApi.getScreenParams(this.activity));
            request.setTag(VisitorsActivity.TAG);
            RequestQueue queue = WMApi.getInstance().getRequestQueue();
            if (this.mIsCacheNeedInvalidate) {
                // The invalidation uses the same cache key as the page request and is queued
                // before it.
                queue.add(new InvalidateCacheRequest(queue.getCache(), null, request.getCacheKey(), true));
            }
            this.mRequest = queue.add(request);
        }
    }

    /**
     * Unlike reload, this keeps the current items, so the first page from offset zero is passed to
     * ListManagerUtils.addAll together with them. It always invalidates the cache.
     */
    void refresh() {
        this.mOffset = 0;
        this.mIsEndReached = false;
        this.mIsCacheNeedInvalidate = true;
        cancelRequest();
        loadNext();
    }

    /**
     * Clears the items and notifies at once, so the list shows no rows until the first page
     * arrives.
     */
    void reload(boolean invalidateCache) {
        this.mItems.clear();
        this.mOffset = 0;
        this.mIsEndReached = false;
        this.mIsCacheNeedInvalidate = invalidateCache;
        cancelRequest();
        loadNext();
        notifyDataSetChanged();
    }

    /**
     * Clearing the reference lets the next loadNext send a new request; Volley does not deliver
     * responses to cancelled requests.
     */
    void cancelRequest() {
        if (this.mRequest != null) {
            this.mRequest.cancel();
            this.mRequest = null;
        }
    }
}
