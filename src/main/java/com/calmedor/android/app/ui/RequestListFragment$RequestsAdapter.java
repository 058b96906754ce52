package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.Cache.Entry;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.RequestUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.ProgressImageLoader;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.text.CenteredImageSpan;
import com.calmedor.android.app.util.DebugUtils;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter for the request list. Rows are opened requests first, then, while requests are not
 * opened, one header row and the closed rows, then a progress row while more pages may follow.
 */
class RequestListFragment$RequestsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements BaseRequest.ResponseListener<StateResponse<RequestListFragment$RequestsData>> {

    private static final int PROGRESS_ITEM_TYPE = 0;
    private static final int CLOSED_ITEM_TYPE = 1;
    private static final int HEADER_ITEM_TYPE = 2;
    private static final int OPENED_ITEM_TYPE = 3;
    final int mLimit;
    final Typeface mLightTypeface;
    final RequestListFragment listFragment;
    Request<?> mRequest;
    private final List<RequestUser> mItems;
    private final int mGap;
    private final String mOwnCountry;
    private final int mYellowColor;
    private final SimpleDateFormat mDateFormat;
    private final ProgressImageLoader mImageLoader;
    private int mOffset = 0;
    private int mMoreRequestsCount;
    private boolean mIsDataNeedRefresh;
    private boolean mIsEndReached;
    private boolean mIsCacheNeedInvalidate;

    RequestListFragment$RequestsAdapter(RequestListFragment fragment, List items) {
        super();
        listFragment = fragment;
        mItems = items;
        mImageLoader = WMApi.getInstance().getImageLoader();
        Resources res = fragment.getResources();
        final Context context = fragment.getContext();

        mLimit = 30;
        mGap = 10;
        mOwnCountry = PreferenceManager.getDefaultSharedPreferences(context).getString(WMApp.PREF_USER_COUNTRY, "");
        mYellowColor = ContextCompat.getColor(context, R.color.yellow);

        // Fixed pattern in UTC with Locale.US, so parsing doesn't depend on the device's zone or
        // digits.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        mLightTypeface = Typeface.createFromAsset(res.getAssets(), "fonts/Roboto-Light.ttf");

        // Only an empty list starts a load here; a non-empty list waits for binding to page
        // further.
        if (mItems.size() == 0) {
            loadNext();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Progress type only for the last position, and only while the end isn't reached; every
        // other position is a data or header row.
        final boolean isLoading = mIsEndReached || position != getItemCount() - 1;
        if (!isLoading) {
            return PROGRESS_ITEM_TYPE;
        }
        // Positions below mOpenedCount are opened; while requests are opened, every data position
        // is.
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

    /**
     * Returns 0 for an empty list, so no progress row shows before the first page arrives.
     * Example: 12 items, mOpenedCount 5, not opened, not at end: 12 + 1 header + 1 progress = 14.
     */
    @Override
    public int getItemCount() {
        final int datasetSize = mItems.size();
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
            // Handles CLOSED_ITEM_TYPE; placed before other cases, which Java allows.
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
                itemView.setTag(2131755019, true);
                holder = new RequestListFragment$RequestsAdapter$HeaderViewHolder(this, itemView);
                break;
            }
            case PROGRESS_ITEM_TYPE: {
                itemView = inflater.inflate(R.layout.layout_white_loading_card, parent, false);
                itemView.setTag(2131755019, true);
                UIUtils.setupProgressHeart(itemView, res.getDimensionPixelSize(R.dimen.big_heart));
                holder = new RequestListFragment$RequestsAdapter$ProgressViewHolder(this, itemView);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Pages once the bound row is within mGap (10) of the last position; with 14 rows, binding
        // position 3 gives 14 - 1 - 3 = 10 and loads. loadNext does nothing while a request is
        // pending, so repeated binds don't queue duplicates.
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
                // Always false in this branch, since the type was just resolved as OPENED with
                // unchanged state.
                final boolean isTerminatedItem = getItemViewType(position) == CLOSED_ITEM_TYPE;

                final String photoUrl = isLandscape && !isTerminatedItem ? request.avatarMedium : request.avatarSmall;
                final boolean isUserPicture = photoUrl != null && photoUrl.contains("/users/userpict_");
                //add error resource to baseHolder.photo view
                baseHolder.photo.setErrorImageResId(isLandscape && !isTerminatedItem ? R.drawable.img_round_avatar_placeholder : R.drawable.img_round_avatar_placeholder_small);
                baseHolder.photo.setDefaultImageResId(0);
                baseHolder.photo.setBlurRadius(isTerminatedItem ? 20 : 0);
                // Opened rows load avatarMedium unblurred, with avatarSmall as the second URL;
                // closed rows load only avatarSmall, blurred at radius 20.
                baseHolder.photo.setImageUrl(isTerminatedItem ? request.avatarSmall : request.avatarMedium, isTerminatedItem ? null : request.avatarSmall, mImageLoader);

                boolean isWp = request.isWP != 0;
                if (baseHolder.wpLabel != null) {
                    baseHolder.wpLabel.setVisibility(isWp ? View.VISIBLE : View.GONE);
                }
                if (baseHolder.message != null) {
                    final long now = System.currentTimeMillis();
                    CharSequence text = "";
                    if (request.requestTime > 0) {
                        // requestTime is in seconds; 1500000000 becomes 1500000000000 ms.
                        long requestTime = request.requestTime * 1000L;
                        // Clamped so a server time ahead of the device clock reads as "now" rather
                        // than a future time.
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
                // Without the online flag, a last request time within 5 minutes either side of now
                // still counts as online; an unparseable time leaves the user offline.
                if (!isOnline) {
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
                String name = (DebugUtils.isDeveloper(context) ? request.id + ":" : "") + request.name;
                if (TextUtils.isEmpty(name)) {
                    name = " "; //placeholder
                }
                // The span end covers the name plus the leading space used for the WP icon in
                // landscape, but not the age or trailing spaces. Example: landscape, WP, "Ann",
                // age 25, white online icon gives " Ann, 25  " (10 chars); the name spans cover
                // 0..4.
                int nameSpanEnd = name.length() + (isLandscape && isWp ? 1 : 0);
                final SpannableString nameSpannable = new SpannableString(
                        (isLandscape && isWp ? " " : "")
                                + name
                                + (request.age > 0 ? ", " + request.age : "")
                                + (onlineIcon == R.drawable.ic_online_white ? "  " : "")
                );
                // Also runs with icon 0, which clears an icon left on a recycled portrait view.
                if (!isLandscape) {
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            openedHolder.name, 0, 0, onlineIcon, 0);
                }
                if (!isLandscape) {
                    // Before API 21 the medium font family isn't used, so bold is applied instead.
                    if (Build.VERSION.SDK_INT >= 21) {
                        nameSpannable.setSpan(new TypefaceSpan("sans-serif-medium"),
                                0, nameSpanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    } else {
                        nameSpannable.setSpan(new StyleSpan(Typeface.BOLD),
                                0, nameSpanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
                nameSpannable.setSpan(new RelativeSizeSpan(1.4f),
                        0, nameSpanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                // In landscape the WP icon replaces the leading space at index 0; in portrait the
                // name is colored yellow instead.
                if (isWp) {
                    if (isLandscape) {
                        CenteredImageSpan wpSpan = new CenteredImageSpan(context, R.drawable.ic_wannapair_small);
                        nameSpannable.setSpan(wpSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    } else {
                        nameSpannable.setSpan(new ForegroundColorSpan(mYellowColor),
                                0, nameSpanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
                if (onlineIcon == R.drawable.ic_online_white) {
                    // In the example above the online icon takes index 9..10, the last of the two
                    // added spaces.
                    int iconSpanEnd = nameSpannable.length();
                    //apply span to last space ("name  ")
                    nameSpannable.setSpan(new CenteredImageSpan(context, onlineIcon),
                            iconSpanEnd - 1, iconSpanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }

                openedHolder.name.setText(nameSpannable);
                // Falls back to a location string when no distance string is built.
                final String distance = HelpUtils.buildDistanceString(context, request.distance);
                final String location = TextUtils.isEmpty(distance)
                        ? HelpUtils.buildLocationString(context, null, null, request.id)
                        : distance;
                openedHolder.info.setText(location);
                // === === === === === === === ===
                // === === request actions
                openedHolder.acceptAction.setTag(position);
                // Both action tags hold the adapter position as of this bind.
                openedHolder.rejectAction.setTag(position);
                // The checked state is set only for outgoing requests, where isWanna >= 0 means
                // checked.
                if (listFragment.mIsOutgoingRequests) {
                    openedHolder.acceptAction.setChecked(request.isWanna >= 0);
                }
                break;
            }
            case CLOSED_ITEM_TYPE: {
                final RequestListFragment$RequestsAdapter$BaseViewHolder baseHolder =
                        (RequestListFragment$RequestsAdapter$BaseViewHolder) holder;

                // === === bind base holder === ===
                final RequestUser request = getItem(position);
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
                // Always true in this branch, so closed rows get the small blurred avatar.
                final boolean isTerminatedItem = getItemViewType(position) == CLOSED_ITEM_TYPE;

                final String photoUrl = isLandscape && !isTerminatedItem ? request.avatarMedium : request.avatarSmall;
                final boolean isUserPicture = photoUrl != null && photoUrl.contains("/users/userpict_");
                //add error resource to baseHolder.photo view
                baseHolder.photo.setErrorImageResId(isLandscape && !isTerminatedItem ? R.drawable.img_round_avatar_placeholder : R.drawable.img_round_avatar_placeholder_small);
                baseHolder.photo.setDefaultImageResId(0);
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
            // Shows how many requests remain beyond the opened ones.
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

        // Taken before the end flag is set, so the last index is where the progress row sat.
        final int itemCount = getItemCount();

        final String errorMessage = VolleyErrorHelper.getMessage(error, WMApp.getApp());
        listFragment.mErrorPopupManager.add(mRequest, errorMessage);
        mRequest = null;

        // Stops paging after any error until reload() or refresh() clears the flag.
        mIsEndReached = true;
        if (listFragment.mSwipeRefreshLayout != null) {
            listFragment.mSwipeRefreshLayout.setRefreshing(false);
            listFragment.mSwipeRefreshLayout.setEnabled(true);
        }

        if (mIsDataNeedRefresh) {
            mIsDataNeedRefresh = false;
        }

        // Removes the progress row; an empty list gets a full change notification.
        if (itemCount > 0) {
            notifyItemRemoved(itemCount - 1);
        } else {
            notifyDataSetChanged();
        }
        listFragment.updateEmptyView();
    }

    /**
     * Handles one page. Before items are touched it sorts out null responses, server-side errors
     * and soft-TTL cache hits.
     */
    @Override
    public void onResponse(StateResponse<RequestListFragment$RequestsData> response) {
        if (response == null) {
            // A null response is reported as a plain error.
            onErrorResponse(new ServerError());
            return;
        } else {
            if ("error".equalsIgnoreCase(response.result)) {
                final NetworkResponse networkResponse;
                try {
                    // The message of an "error" result carries a status code; if it doesn't parse,
                    // an error without it is reported and the exception is rethrown.
                    final int statusCode = Integer.parseInt(response.message);
                    networkResponse = new NetworkResponse(statusCode, null, null, true);
                } catch (Throwable t) {
                    onErrorResponse(new ServerError((NetworkResponse) null));
                    throw t;
                }
                onErrorResponse(new ServerError(networkResponse));
                return;
            }
        }

        LogUtils.dt("RequestListFragment", "Response success: " + response);
        Entry cacheEntry = null;
        if (mRequest != null) {
            cacheEntry = mRequest.getCacheEntry();
            // User state is stored only for incoming requests, and only when the request had no
            // cache entry.
            if (cacheEntry == null && !listFragment.mIsOutgoingRequests) {
                PrefUtils.putUserStateToPreferences(listFragment.getContext(), response.state);
            }
        }
        // Returning here keeps mRequest set, so loadNext stays blocked until the follow-up
        // response arrives.
        if (cacheEntry != null && cacheEntry.refreshNeeded() && !cacheEntry.isExpired()) {
            //skip this step for soft-ttl cache response
            return;
        }

        listFragment.mErrorPopupManager.remove(mRequest);
        mRequest = null;

        if (listFragment.mSwipeRefreshLayout != null) {
            listFragment.mSwipeRefreshLayout.setRefreshing(false);
            listFragment.mSwipeRefreshLayout.setEnabled(true);
        }

        // Old items are dropped only now, so a refresh keeps the list visible until new data
        // arrives.
        if (mIsDataNeedRefresh) {
            mIsDataNeedRefresh = false;
            mItems.clear();
            listFragment.mOpenedCount = 0;
            notifyDataSetChanged();
        }

        LogUtils.dt("RequestListFragment", "Request list Response success: " + response);

        // measure expected size
        if (response.data == null || response.data.requests == null || response.data.requests.size() < mLimit) {
            // A page shorter than mLimit (30) ends paging; a full final page costs one extra empty
            // request.
            mIsEndReached = true;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WMApp.getApp());
        if (response.data != null) {
            if (!listFragment.mIsOutgoingRequests) {
                // Only incoming requests carry the open time; above zero, every row shows as
                // opened and the header disappears.
                listFragment.mIsRequestsOpened = (response.data.timeLeft > 0);
                prefs.edit().putLong("open_visitors_time_left", response.data.timeLeft).apply();

                //clear WP time left in preferences
                if (!"0".equals(prefs.getString(WMApp.PREF_USER_WP_TIME_LEFT, "0")) && response.data.timeLeft <= 0) {
                    // When the open time has run out, a non-zero stored WP time left is reset to
                    // 0.
                    PrefUtils.putWPTimeLeft(WMApp.getApp(), 0);
                }

                final Context context = listFragment.getContext();
                final RequestListActivity activity = context instanceof RequestListActivity ? (RequestListActivity) context : null;

                LogUtils.dt("RequestListFragment", "Subs confirm: on response time left = " + response.data.timeLeft);

                //wait for subscription verification before showing the list
                if (response.data.timeLeft <= 0 && (activity == null || activity.hasSubscriptions())) {
                    // With time expired and subscriptions present, or no RequestListActivity
                    // context, the list is cleared and the new page discarded until verification.
                    if (activity != null) {
                        activity.verifySubscriptions();
                    }

                    LogUtils.dt("RequestListFragment", "Subs confirm: wait verifying subs and show loader");

                    mItems.clear();
                    listFragment.mOpenedCount = 0;

                    listFragment.mIsWaitVerify = true;
                    // This request is never queued, so it only blocks loadNext until it is
                    // cancelled or cleared.
                    mRequest = new SimpleGsonRequest<>(null, 0, null, null);

                    notifyDataSetChanged();
                    listFragment.updateEmptyView();
                    return;
                }
            }

            if (response.data.requests != null && response.data.requests.size() > 0) {
                // The offset advances by what arrived; opened count is recalculated after the
                // items are added.
                mOffset += response.data.requests.size();
                ListManagerUtils.addAll(mItems, response.data.requests);
                listFragment.calculateOpenedCount();
            }
            // update requests count
            if (!listFragment.mIsOutgoingRequests) {
                LogUtils.dt("RequestListFragment", "requestsCount=" + response.data.requestsCount);
                // Example: requestsCount 40 with 5 opened shows 35 in the header.
                mMoreRequestsCount = response.data.requestsCount - listFragment.mOpenedCount;
                prefs.edit().putInt(WMApp.PREF_USER_REQUESTS_COUNT, response.data.requestsCount).apply();
            }
        }

        notifyDataSetChanged();
        listFragment.updateEmptyView();

        listFragment.checkShowButterBar(true);
    }

    /**
     * Maps an adapter position to an item. The header position gives null; while requests are not
     * opened, later positions shift down by one. Example: mOpenedCount 5, position 6 gives
     * mItems[5]. Out-of-range positions give null.
     */
    RequestUser getItem(int position) {
        RequestUser item = null;
        try {// position may be out of range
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
        // Only one request at a time; a pending or placeholder mRequest makes this a no-op.
        if (mRequest == null) {
            // While the wait-update preference is set, an unsent placeholder blocks paging.
            if (isWaitForUpdate) {
                mRequest = new SimpleGsonRequest<>(null, 0, null, null);
            } else {
                final Type type = new RequestListFragment$RequestsAdapter$1(this).getType();
                final BaseRequest<StateResponse<RequestListFragment$RequestsData>> request = new SimpleGsonRequest<>(type,
                        1,
                        listFragment.mIsOutgoingRequests
                                ? "https://api2.service.example/v4/surf/outgoingRequests"
                                : "https://api2.service.example/v4/surf/requests",
                        this);
                // A refresh restarts at offset 0; otherwise the offset catches up to the item
                // count.
                if (mIsDataNeedRefresh) {
                    mOffset = 0;
                } else if (mOffset < mItems.size()) {
                    mOffset = mItems.size();
                }
                WMApi.addSurfParams(context, request, mLimit, mOffset, null, null);
                // Cache keys are stored per page index; offset 60 with limit 30 is page 2.
                listFragment.mCacheKeys.put(mOffset / mLimit, request.getCacheKey());
                final RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
                // The invalidation is queued ahead of the data request so that fetch doesn't reuse
                // the cached page.
                if (mIsCacheNeedInvalidate) {
                    requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, request.getCacheKey(), true));
                }
                mRequest = requestQueue.add(request);
            }
        }
    }

    /**
     * Clears the list at once, unlike refresh(), which keeps items until the response.
     */
    void reload(boolean forceInvalidateCache) {
        mOffset = 0;
        mIsEndReached = false;

        mIsCacheNeedInvalidate = forceInvalidateCache;

        mItems.clear();
        listFragment.mOpenedCount = 0;

        // Must precede loadNext, which does nothing while a request is still set.
        cancelRequest();

        loadNext();
        notifyDataSetChanged();
    }

    /**
     * Restarts from offset 0, bypassing the cache; current items stay until the new first page
     * replaces them.
     */
    void refresh() {
        mOffset = 0;
        mIsEndReached = false;

        mIsDataNeedRefresh = true;
        mIsCacheNeedInvalidate = true;

        cancelRequest();

        loadNext();
    }

    void cancelRequest() {
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }
}
