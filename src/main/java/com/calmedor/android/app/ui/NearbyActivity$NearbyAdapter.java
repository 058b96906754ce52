/*
 * Feeds a RecyclerView grid with nearby users, fetched page by page from a surf endpoint, and acts
 * as its own Volley response listener. loadNext queues one request at a time, guarded by mRequest,
 * with a limit and offset derived from the span count and the number of users held. Binding a row
 * within mGap of the end calls loadNext again. onResponse and onErrorResponse release mRequest,
 * update the end-of-list and refresh state, and pass new users to addItems. With three or more
 * columns, addItems packs users into SIMPLE, DOUBLE and BIG cells, tracking a placement cursor in
 * mIndex, mSpanIndex and mMainSpanIndex. reload clears the list at once, while refresh keeps the
 * old items until the next successful response replaces them.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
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
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.DistanceUnit;
import com.calmedor.android.app.model.SurfResponse;
import com.calmedor.android.app.model.SurfUser;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class NearbyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements BaseRequest.ResponseListener<SurfResponse> {

    private static final String TAG = "NearbyActivity";

    /**
     * View type ids returned by getItemViewType. BIG and DEFAULT both use DefaultHolder, each with
     * its own layout, and PROGRESS is the trailing loading row.
     */
    private static final int PROGRESS_ITEM_TYPE = 0;
    private static final int DEFAULT_ITEM_TYPE = 1;
    private static final int DOUBLE_ITEM_TYPE = 2;
    private static final int BIG_ITEM_TYPE = 3;

    final NearbyActivity mActivity;
    private final SimpleDateFormat mDateFormat;
    private final ProgressImageLoader mImageLoader;
    private final int mBlueColor;
    private final int mYellowColor;
    /**
     * Offset sent with each page. It counts users rather than rows, because loadNext raises it to
     * mSurfUserCount, where a filled DOUBLE row counts as two.
     */
    private int mOffset = 0;
    private boolean mIsEndReached;
    /**
     * When set, every real request from loadNext is preceded by an InvalidateCacheRequest for its
     * cache key.
     */
    private boolean mIsCacheNeedInvalidate;
    /**
     * Set by refresh. While it is true, each bind calls loadNext, and the next successful response
     * clears the old items before adding the new ones.
     */
    private boolean mIsDataNeedRefresh;
    /**
     * Users held, counting user2 of each filled DOUBLE cell, so the next offset skips both users
     * of that cell.
     */
    private int mSurfUserCount = 0;
    private int mLimit;
    private int mSpanCount;
    private int mGap;
    /**
     * Placement cursor for addItems. mIndex is the item that new users are placed after,
     * mSpanIndex is its column counted from 1, and mMainSpanIndex is the column where the last
     * appended cell ends; -1 means nothing is placed yet.
     */
    private int mIndex = 0;
    private int mMainSpanIndex = -1;
    private int mSpanIndex = -1;
    @NonNull final List<NearbyUser> mItems;

    /**
     * Request in flight; while it is non-null, loadNext does nothing. In wait-for-update mode it
     * holds a placeholder that is never queued, so loading stays blocked until cancelRequest
     * clears it.
     */
    Request<?> mRequest;

    NearbyAdapter(NearbyActivity activity,
                  List<NearbyUser> items,
                  int spanCount) {
        mActivity = activity;
        mItems = items;
        mImageLoader = WMApi.getInstance().getImageLoader();
        // Passed to isOnlineUser. The fixed pattern, US locale and UTC zone keep its results
        // independent of device settings.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Must run before loadNext, which sends mLimit. Since mSpanCount starts at 0, any nonzero
        // count sets mLimit and mGap here.
        setSpanCount(spanCount);
        // An empty list fetches the first page now. Otherwise the users already present are
        // counted, two for a DOUBLE, so paging resumes after them.
        if (mItems.size() == 0) {
            loadNext();
        } else {
            for (NearbyUser item : items) {
                mSurfUserCount++;
                if (item.user2 != null) {
                    mSurfUserCount++;
                }
            }
        }

        mBlueColor = ContextCompat.getColor(activity, R.color.blue_users);
        mYellowColor = ContextCompat.getColor(activity, R.color.yellow_users);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result;
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        switch (viewType) {
            case PROGRESS_ITEM_TYPE:
                view = inflater.inflate(R.layout.item_load_progress, parent, false);
                UIUtils.setupHeartBeatProgress(view, context.getResources()
                        .getDimensionPixelSize(R.dimen.search_progress_height));
                result = new ProgressHolder(this, view);
                break;
            case DOUBLE_ITEM_TYPE:
                view = inflater.inflate(R.layout.nearby_item_double, parent, false);
                result = new DoubleHolder(this, view);
                break;
            case BIG_ITEM_TYPE:
                view = inflater.inflate(R.layout.nearby_item_big, parent, false);
                result = new DefaultHolder(this, view);
                break;
            default:
                view = inflater.inflate(R.layout.nearby_item_default, parent, false);
                result = new DefaultHolder(this, view);
                break;
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loads more once the bound row is within mGap of the last one. Example: spanCount 3 gives
        // mGap 9; with 40 items plus the progress row, binding position 31 gives 41 - 1 - 31 = 9,
        // so it loads. Repeated calls do nothing while mRequest is set.
        if ((getItemCount() - 1 - position <= mGap && !mIsEndReached) || mIsDataNeedRefresh) {
            loadNext();
        }

        if (holder instanceof ProgressHolder) {
            // do nothing
        } else {
            if (holder instanceof DefaultHolder) {
                DefaultHolder defaultVH = (DefaultHolder) holder;
                SurfUser user = getItem(position).user;

                defaultVH.wpLabel.setVisibility(user.isWP != 0 ? View.VISIBLE : View.GONE);

                SpannableString spanName = getSpanName(user);
                int onlineDrawable = mActivity.isOnlineUser(user, mDateFormat)
                        ? R.drawable.bullet_green
                        : 0;
                defaultVH.name.setText(spanName);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        defaultVH.name, onlineDrawable, 0, 0, 0);
                int defaultIcon = 0;
                if ("male".equals(user.gender)) {
                    defaultIcon = R.drawable.ic_user_male2;
                } else if ("female".equals(user.gender)) {
                    defaultIcon = R.drawable.ic_user_female2;
                }
                // A URL containing the stock picture path is not loaded; the gender icon is shown
                // as the default image instead. Example: a female user with such a URL gets
                // ic_user_female2 and setImageUrl(null). With an unknown gender, defaultUrl stays
                // 0 and the URL is loaded anyway.
                int defaultUrl = 0;
                if (!TextUtils.isEmpty(user.avatarMedium)
                        && user.avatarMedium.contains("/users/userpict_")) {
                    defaultUrl = defaultIcon;
                }
                // Applied after defaultUrl is chosen, so new_avatar serves only as the error
                // image, never as the default image.
                if (defaultIcon == 0) {
                    defaultIcon = R.drawable.new_avatar;
                }
                defaultVH.photo.setErrorImageResId(defaultIcon);
                defaultVH.photo.setDefaultImageResId(defaultUrl);
                if (defaultUrl == 0) {
                    defaultVH.photo.setImageUrl(user.avatarMedium, user.avatarSmall, mImageLoader);
                } else {
                    defaultVH.photo.setImageUrl(null, null, mImageLoader);
                }
            }

            // Binds user2, the second user sharing a DOUBLE cell, into the holder's second slot.
            if (holder instanceof DoubleHolder) {
                DoubleHolder doubleVH = (DoubleHolder) holder;
                SurfUser user = getItem(position).user2;

                doubleVH.wpLabel2.setVisibility(user.isWP != 0 ? View.VISIBLE : View.GONE);

                SpannableString spanName = getSpanName(user);
                int onlineDrawable = mActivity.isOnlineUser(user, mDateFormat)
                        ? R.drawable.bullet_green
                        : 0;
                doubleVH.name2.setText(spanName);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        doubleVH.name2, onlineDrawable, 0, 0, 0);
                int defaultIcon = 0;
                if ("male".equals(user.gender)) {
                    defaultIcon = R.drawable.ic_user_male2;
                } else if ("female".equals(user.gender)) {
                    defaultIcon = R.drawable.ic_user_female2;
                }
                int defaultUrl = 0;
                if (!TextUtils.isEmpty(user.avatarMedium)
                        && user.avatarMedium.contains("/users/userpict_")) {
                    defaultUrl = defaultIcon;
                }
                if (defaultIcon == 0) {
                    defaultIcon = R.drawable.new_avatar;
                }
                doubleVH.photo2.setErrorImageResId(defaultIcon);
                doubleVH.photo2.setDefaultImageResId(defaultUrl);
                if (defaultUrl == 0) {
                    doubleVH.photo2.setImageUrl(user.avatarMedium, user.avatarSmall, mImageLoader);
                } else {
                    doubleVH.photo2.setImageUrl(null, null, mImageLoader);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int result;
        // While more pages may come, the last position is the progress row; getItemCount adds that
        // row only in that case.
        if (!mIsEndReached && position == getItemCount() - 1) {
            result = PROGRESS_ITEM_TYPE;
        } else {
            NearbyUser item = getItem(position);
            if (item != null) {
                switch (item.type) {
                    case DOUBLE:
                        result = DOUBLE_ITEM_TYPE;
                        break;
                    case BIG:
                        result = BIG_ITEM_TYPE;
                        break;
                    default:
                        result = DEFAULT_ITEM_TYPE;
                        break;
                }
            } else {
                result = DEFAULT_ITEM_TYPE;
            }
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        long result;
        switch (getItemViewType(position)) {
            case PROGRESS_ITEM_TYPE:
                // The progress row gets a fixed id. Other rows take the id of their first user, so
                // a DOUBLE keeps its id when user2 is filled.
                result = -2L;
                break;
            default:
                result = getItem(position).user.id;
                break;
        }
        return result;
    }

    @Override
    public int getItemCount() {
        int size = mItems.size();
        // An empty list gets no progress row, so nothing is shown until the first page arrives.
        if (!mIsEndReached && size > 0) {
            size++;
        }
        return size;
    }

    @NonNull
    final NearbyUser getItem(int position) {
        return mItems.get(position);
    }

    @NonNull
    private SpannableString getSpanName(SurfUser user) {
        // A distance that is unparsable or not positive leaves only the name.
        int distance = 0;
        try {
            distance = Integer.parseInt(user.distance);
        } catch (NumberFormatException e) {
            // distance stays 0, no distance is shown
        }
        String baseName = (DebugUtils.isDeveloper(mActivity) ? user.id + ":" : "")
                + user.name;
        SpannableString spanName;
        if (distance > 0) {
            if ("kilometer".equalsIgnoreCase(mActivity.mDistanceUnit)) {
                // The kilometer display scales the parsed value: 10 becomes Math.round(15.0) = 15.
                distance = Math.round(distance * 1.5f);
            }
            spanName = new SpannableString(baseName + " " + distance
                    + DistanceUnit.getQuantityString(mActivity.mDistanceUnit, distance));
            int color = mActivity.isPopularUser(user) || user.isWP != 0 ? mYellowColor : mBlueColor;
            // Colors the text from just after the space to the end, which is the distance and its
            // unit. Example: baseName "Ann" has length 3, so the span starts at 4. Popular or WP
            // users get yellow, others blue.
            spanName.setSpan(new ForegroundColorSpan(color),
                    baseName.length() + 1, spanName.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            spanName = new SpannableString(baseName);
        }
        return spanName;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.dt(TAG, "Surf TopLine Response error: " + error);

        // Read before mIsEndReached is set. With items present and paging open, getItemCount still
        // counts the progress row, so size - 1 is that row's position.
        int size = getItemCount();
        // A 401 is left to the activity. Other errors go to the popup manager, keyed by the failed
        // request.
        if (mActivity.handle401ErrorResponse(error)) {
        } else {
            mActivity.mErrorPopupManager.add(mRequest, VolleyErrorHelper
                    .getMessage(error, mActivity));
        }
        mRequest = null;
        // An error stops paging: binds no longer call loadNext until reload or refresh reopens it.
        mIsEndReached = true;
        mActivity.onRefreshingStateChanged(false);
        // A pending refresh is dropped, so the old items stay on screen.
        if (mIsDataNeedRefresh) {
            mIsDataNeedRefresh = false;
        }

        if (size > 0) {
            notifyItemRemoved(size - 1);
        } else {
            notifyDataSetChanged();
        }
        mActivity.updateEmptyView();
    }

    @Override
    public void onResponse(SurfResponse response) {
        // A null body is treated as a server error.
        if (response == null) {
            onErrorResponse(new ServerError());
            return;
        }
        // An "error" result goes down the error path as a ServerError, carrying the parsed status
        // code when there is one.
        if ("error".equalsIgnoreCase(response.result)) {
            NetworkResponse networkError = null;
            try {
                // The message holds the status code. If it does not parse, the error path still
                // runs with no network response, clearing mRequest and ending paging.
                int statusCode = Integer.parseInt(response.message);
                networkError = new NetworkResponse(statusCode, null, null, true);
            } catch (NumberFormatException e) {
                // no numeric status code; networkError stays null
            } catch (Throwable t) {
                onErrorResponse(new ServerError((NetworkResponse) null));
                throw t;
            }
            onErrorResponse(new ServerError(networkError));
            return;
        }

        LogUtils.dt(TAG, "Response success: " + response);

        Entry cacheEntry = null;
        // User state is stored only when no cache entry is attached to the request.
        if (mRequest != null) {
            cacheEntry = mRequest.getCacheEntry();
            if (cacheEntry == null) {
                LogUtils.dt(TAG, "Response success: update state=" + response.state);
                PrefUtils.putUserState(mActivity, response.state);
            }
        }
        // Skips a delivery whose cache entry is past its soft TTL but not yet expired. All other
        // responses are processed, including those with no request or cache entry.
        if (cacheEntry == null || !cacheEntry.refreshNeeded() || cacheEntry.isExpired()) {
            mActivity.mErrorPopupManager.remove(mRequest);
            mRequest = null;

            mActivity.onRefreshingStateChanged(false);

            if (mIsDataNeedRefresh) {
                mIsDataNeedRefresh = false;
                // Refresh replaces the content only here, on success; the old list stays visible
                // while the request runs.
                clearItems();
                notifyDataSetChanged();
            }
            if (mActivity.mLocation != null) {
                mActivity.updateLastSentLocation(mActivity.mLocation);
            }

            mActivity.mIsEmailVerified = !"email_not_verified".equalsIgnoreCase(response.message);
            mActivity.checkShowButterBar();

            // Runs after clearItems above, so a refresh also qualifies. On the first page of
            // uncached or expired data, this clears the "nearby" preferences and reloads
            // mWannaUsers, mMatchUsers and mWCUsers from PrefUtils.
            if ((cacheEntry == null || cacheEntry.isExpired()) && mItems.size() == 0) {
                mActivity.getSharedPreferences("nearby", Context.MODE_PRIVATE).edit().clear().apply();
                mActivity.mWannaUsers = PrefUtils.getWannaUsers(mActivity, mActivity.mWannaUsers);
                mActivity.mMatchUsers = PrefUtils.getMatchUsers(mActivity, mActivity.mMatchUsers);
                mActivity.mWCUsers = PrefUtils.getWCUsers(mActivity, mActivity.mWCUsers);
            }

            // mRequest was cleared above, so an empty page on its own ends paging.
            if ((response.data == null || response.data.size() == 0) && mRequest == null) {
                mIsEndReached = true;
            }

            if (response.data != null) {
                LogUtils.dt(TAG, "Response: users size = " + response.data.size());
                addItems(response.data);
            }

            LogUtils.dt(TAG, "Response: mIsTopLineEndReached = " + mIsEndReached);
            notifyDataSetChanged();
            mActivity.updateEmptyView();
        }
    }

    /**
     * Загружает следующую порцию пользователей, если нет текущего запроса. <p>
     * В режиме ожидания обновления вместо запроса ставится пустая заглушка.
     * Может вызываться много раз.
     */
    public void loadNext() {
        boolean isWaitForUpdate =
                PreferenceManager.getDefaultSharedPreferences(WMApp.getApp())
                        .getBoolean(WMApp.PREF_IS_WAIT_UPDATE, false);

        LogUtils.dt(TAG, "Try to load next: mRequest = " + mRequest
                + ", mIsWaitForUpdate = " + isWaitForUpdate);
        if (mRequest == null) {
            if (isWaitForUpdate) {
                // Placeholder request: it is never queued, so nothing is sent, but mRequest stays
                // set and blocks later calls.
                mRequest = new SimpleGsonRequest<SurfResponse>(null, 0, null, null);
            } else {
                java.lang.reflect.Type type = new TypeToken<SurfResponse>() {
                }.getType();
                // Method 1 is POST in Volley's Request.Method.
                SimpleGsonRequest<SurfResponse> request = new SimpleGsonRequest<>(type,
                        1, "https://api2.service.example/v4/surf/nearby", NearbyAdapter.this);

                request.setCacheSoftTtl(10);
                final String tag = TAG;
                request.setTag(tag);

                // A refresh starts over from zero; otherwise the offset is raised to the number of
                // users held. Example: 30 rows, 5 of them filled DOUBLE cells, give mSurfUserCount
                // 35 and offset 35.
                if (mIsDataNeedRefresh) {
                    mOffset = 0;
                } else if (mOffset < mSurfUserCount) {
                    mOffset = mSurfUserCount;
                }

                WMApi.addSurfParams(mActivity, request,
                        mLimit, mOffset, null, mActivity.mLocation);
                LogUtils.dt(tag, "Is need invalidate: getCacheKey = " + request.getCacheKey());
                LogUtils.dt(tag, "Is need invalidate: mIsAllCacheNeedInvalidate = " + mIsCacheNeedInvalidate);

                RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
                // Queued ahead of the page request, for the same cache key.
                if (mIsCacheNeedInvalidate) {
                    requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(),
                            null, request.getCacheKey(), true));
                }
                mRequest = requestQueue.add(request);
            }
        }
    }

    /**
     * Empties the list and notifies at once, unlike refresh. cancelRequest must come before
     * loadNext, which does nothing while mRequest is set.
     */
    void reload(boolean isNeedInvalidate) {
        mOffset = 0;
        mIsEndReached = false;
        mIsCacheNeedInvalidate = isNeedInvalidate;
        clearItems();
        cancelRequest();
        loadNext();
        notifyDataSetChanged();
    }

    /**
     * Keeps the current items on screen. mIsDataNeedRefresh makes loadNext restart from offset 0
     * and makes onResponse clear the old items on success; the cache is always invalidated.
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

    /**
     * A null list gives null; each user becomes SIMPLE or BIG through wrapUser.
     */
    List<NearbyUser> wrapUsers(List<SurfUser> src) {
        List<NearbyUser> result;
        if (src == null) {
            result = null;
        } else {
            result = new ArrayList<>(src.size());
            for (SurfUser user : src) {
                result.add(wrapUser(user));
            }
        }
        return result;
    }

    NearbyUser wrapUser(SurfUser user) {
        NearbyUser result = new NearbyUser(mActivity);
        result.user = user;
        // Popular users take a two-column BIG cell.
        result.type = mActivity.isPopularUser(user) ? Type.BIG : Type.SIMPLE;
        return result;
    }

    int getSpanCount() {
        return mSpanCount;
    }

    void setSpanCount(int spanCount) {
        // Example: 3 columns give mLimit 30 users per page and mGap 9 rows of read-ahead. Existing
        // items are not re-packed.
        if (mSpanCount != spanCount) {
            mSpanCount = spanCount;
            mLimit = spanCount * 10;
            mGap = 3 * spanCount;
        }
    }

    void clearItems() {
        // Also resets the placement cursor to unset, so the next addItems seeds it again.
        mItems.clear();
        mSurfUserCount = 0;
        mIndex = 0;
        mMainSpanIndex = -1;
        mSpanIndex = -1;
    }

    void addItems(List<SurfUser> data) {
        if (data == null || data.size() == 0) {
            return;
        }

        // Under three columns, users are appended as they arrive with no DOUBLE packing, so the
        // user count equals the item count.
        if (mSpanCount < 3) {
            ListManagerUtils.addAll(mItems, wrapUsers(data));
            mSurfUserCount = mItems.size();
        } else {
            int index = 0;
            // The first user seeds the cursor: a BIG cell ends in column 2, any other in column 1.
            if (mItems.isEmpty()) {
                NearbyUser nearbyUser = wrapUser(data.get(0));
                mItems.add(nearbyUser);
                mMainSpanIndex = (nearbyUser.type == Type.BIG ? 2 : 1);
                mIndex = 0;
                mSpanIndex = mMainSpanIndex;
                mSurfUserCount++;
                index++;
            } else {
                GridLayoutManager layoutManager = (GridLayoutManager)
                        mActivity.mNearbyRecyclerView.getLayoutManager();
                // If the user has scrolled past the cursor, placement jumps to the last item so
                // new users are not inserted above the visible area.
                int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (visibleIndex > mIndex && mIndex != mItems.size() - 1) {
                    mIndex = mItems.size() - 1;
                    mSpanIndex = mMainSpanIndex;
                }
            }
            for (int i = index; i < data.size(); i++) {
                NearbyUser nearbyUser = wrapUser(data.get(i));

                // equals compares both user and user2, so this skips only a user already held
                // alone in a cell; a user held as user2 is not matched.
                if (!mItems.contains(nearbyUser)) {
                    if (nearbyUser.type == Type.BIG) {
                        mItems.add(nearbyUser);
                        // BIG cells always go at the end, and the end column advances by two.
                        // Example: with 3 columns, column 3 gives 3 % 3 + 2 = 2.
                        mMainSpanIndex = mMainSpanIndex % mSpanCount + 2;
                        mSurfUserCount++;
                    } else {
                        int[] indexes = nextIndexesSearch(mItems, mIndex, mSpanIndex, mSpanCount);
                        mIndex = indexes[0];
                        mSpanIndex = indexes[1];
                        NearbyUser target = mItems.get(mIndex);
                        // An open DOUBLE takes the user as its second. Past column 1, the cursor
                        // steps back one item so the next search starts from there.
                        if (target.type == Type.DOUBLE && target.user2 == null) {
                            target.user2 = nearbyUser.user;
                            mSurfUserCount++;
                            if (mSpanIndex > 1) {
                                mIndex--;
                                mSpanIndex--;
                            }
                        } else {
                            // Otherwise the user gets its own cell right after the target, and the
                            // column wraps. Example: with 3 columns, column 3 gives 3 % 3 + 1 = 1.
                            mIndex++;
                            mSpanIndex = (mSpanIndex % mSpanCount) + 1;
                            mItems.add(mIndex, nearbyUser);
                            mMainSpanIndex = (mMainSpanIndex % mSpanCount) + 1;
                            mSurfUserCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds where addItems places the next non-BIG user, scanning from fromIndex while tracking
     * columns, and returns the item index and its column. It may turn SIMPLE items into DOUBLE
     * ones along the way. The caller fills a returned open DOUBLE and inserts the new user after
     * any other item.
     */
    private int[] nextIndexesSearch(
            @NonNull List<NearbyUser> items,
            int fromIndex,
            int spanIndex,
            int spanCount) {
        int indexToInsert = -1;
        // The start item itself becomes a DOUBLE when it is SIMPLE, past column 1, and follows a
        // non-SIMPLE cell.
        if (fromIndex > 0) {
            NearbyUser nearbyUser1 = items.get(fromIndex);
            NearbyUser nearbyUser2 = items.get(fromIndex - 1);
            if (nearbyUser1.type == Type.SIMPLE
                    && spanIndex > 1
                    && nearbyUser2.type != Type.SIMPLE) {
                indexToInsert = fromIndex;
                nearbyUser1.type = Type.DOUBLE;
            }
        }
        if (indexToInsert == -1) {
            int index;
            NearbyUser nearbyUser2;
            for (index = fromIndex; index < items.size() - 1; index++) {
                NearbyUser nearbyUser1 = items.get(index);
                nearbyUser2 = items.get(index + 1);

                if (index > fromIndex) {
                    // Each later item advances the column by its width, two for BIG.
                    spanIndex = (spanIndex % spanCount) + (nearbyUser1.type == Type.BIG ? 2 : 1);
                }
                if (nearbyUser1.type == Type.DOUBLE && nearbyUser1.user2 == null) {
                    indexToInsert = index;
                    break;
                }
                // At the second-to-last column with a BIG cell next, placement stops here, just
                // ahead of that cell.
                if (spanIndex == spanCount - 1 && nearbyUser2.type == Type.BIG) {
                    indexToInsert = index;
                    break;
                }
                if (nearbyUser2.type == Type.SIMPLE) {
                    // the next item becomes a free double slot, found on the next pass
                    if (spanIndex < spanCount && nearbyUser1.type != Type.SIMPLE) {
                        nearbyUser2.type = Type.DOUBLE;
                    }
                } else if (nearbyUser1.type == Type.SIMPLE
                        && spanIndex != 0
                        && spanCount - spanIndex >= 2) {
                    indexToInsert = index;
                    nearbyUser1.type = Type.DOUBLE;
                    break;
                }
            }
        }
        // If nothing was found, placement falls back to the last item, and the column advances by
        // that item's width unless it is the start item.
        if (indexToInsert == -1) {
            indexToInsert = items.size() - 1;
            if (indexToInsert != fromIndex) {
                NearbyUser nearbyUser2 = items.get(indexToInsert);
                spanIndex = (spanIndex % spanCount) + (nearbyUser2.type == Type.BIG ? 2 : 1);
            }
        }
        return new int[]{indexToInsert, spanIndex};
    }
}
