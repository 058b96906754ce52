/*
 * Feeds the drawer's featured grid from a network request. Rows are the fragment's header view at
 * position 0, an action row at position 1 for non-guests, the users in mItems, and one trailing
 * progress row while mRequest is pending. loadNext keeps at most one request in flight; its final
 * response clears mRequest, appends users up to the capacity and notifies. Binding a user row asks
 * for more while the list is short, and refresh, reload and refreshIfNeeded cancel and restart the
 * request.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.TextViewCompat;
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
import com.calmedor.android.app.model.SurfResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.ProgressImageLoader;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.Iterator;
import java.util.List;

class DrawerMenuFragment$FeaturedAdapter
        extends android.support.v7.widget.RecyclerView.Adapter<DrawerMenuFragment$FeaturedAdapter$ViewHolder>
        implements BaseRequest.ResponseListener<SurfResponse> {

    private static final int ACTION_ITEM_TYPE = 1;
    private static final int DEFAULT_ITEM_TYPE = 3;
    private static final int HEADER_ITEM_TYPE = 0;
    private static final int PROGRESS_ITEM_TYPE = 2;
    final DrawerMenuFragment fragment;
    private final View mHeader;
    private final List<SurfUser> mItems;
    /**
     * Capacity basis, 5 * page; non-guests keep one cell for the action row, so page 4 gives 20
     * and a non-guest list fills to 19 users.
     */
    private final int mLimit;
    private final ProgressImageLoader mImageLoader;
    /**
     * Non-null while a request is in flight; it adds the progress row to getItemCount, makes the
     * last position type 2 and stops loadNext from queuing another.
     */
    private Request<?> mRequest;
    private String mAvatarSmall;
    private String mAvatarMedium;
    private int mGenderImageResId;
    /**
     * Set when a request fails or its response is null, empty or finds the list full; stops
     * binding from requesting more until a reset method clears it.
     */
    private boolean mIsEndReached;
    /**
     * Set by refresh: the next final response clears mItems before adding, so old rows stay until
     * then, and binding may request even with a full list.
     */
    private boolean mIsDataNeedRefresh;
    /**
     * When true, loadNext queues an InvalidateCacheRequest for the data request's cache key ahead
     * of it; it stays set until reload passes false.
     */
    private boolean mIsCacheNeedInvalidate;

    DrawerMenuFragment$FeaturedAdapter(DrawerMenuFragment drawermenufragment, List<SurfUser> list, int page, View header) {
        super();
        fragment = drawermenufragment;
        mHeader = header;
        mItems = list;
        mImageLoader = WMApi.getInstance().getImageLoader();
        mLimit = 5 * page;
        // An empty list starts loading at once, using the fragment's guest state and location as
        // they are at construction.
        if (mItems.size() == 0)
            loadNext();
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(WMApp.getApp());
        mAvatarSmall = sharedpreferences.getString(WMApp.PREF_USER_AVATAR_SMALL, null);
        mAvatarMedium = sharedpreferences.getString(WMApp.PREF_USER_AVATAR_MEDIUM, null);
        String s = sharedpreferences.getString(WMApp.PREF_USER_GENDER, "");
        mGenderImageResId = "male".equals(s) ? 0x7f0200f9 : ("female".equals(s) ? 0x7f0200f4 : 0);
    }

    @Override
    public DrawerMenuFragment$FeaturedAdapter$ViewHolder onCreateViewHolder(ViewGroup viewgroup, int viewType) {
        Context context = viewgroup.getContext();
        DrawerMenuFragment$FeaturedAdapter$ViewHolder holder;
        switch (viewType) {
            case 0:
                // The header reuses the view passed in instead of inflating one; header and
                // progress rows get no click listener.
                holder = new DrawerMenuFragment$FeaturedAdapter$ViewHolder(this, mHeader);
                break;

            case 2:
                View view4 = LayoutInflater.from(context)
                        .inflate(R.layout.item_progress, viewgroup, false);
                UIUtils.setupHeartBeatProgress(view4, context.getResources()
                        .getDimensionPixelSize(R.dimen.progress_heart_size));
                holder = new DrawerMenuFragment$FeaturedAdapter$ViewHolder(this, view4);
                break;

            case 1:
                View view2 = LayoutInflater.from(viewgroup.getContext())
                        .inflate(R.layout.item_featured_action, viewgroup, false);
                holder = new DrawerMenuFragment$FeaturedAdapter$ViewHolder(this, view2);
                view2.setOnClickListener(holder);
                break;

            case 3:
            default:
                View view = LayoutInflater.from(context)
                        .inflate(R.layout.item_featured, viewgroup, false);
                holder = new DrawerMenuFragment$FeaturedAdapter$ViewHolder(this, view);
                view.setOnClickListener(holder);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(DrawerMenuFragment$FeaturedAdapter$ViewHolder viewholder, int position) {
        int i = getItemViewType(position);
        if (i == 2 || i == 0)
            return;
        if (i == 1) {
            viewholder.action.setImageResource(fragment.mIsInTop ? 0x7f02010b : 0x7f020107);
            viewholder.name.setText(fragment.mIsInTop ? 0x7f0801af : 0x7f0801ae);
            viewholder.photo.setErrorImageResId(mGenderImageResId == 0 ? 0x7f0200f7 : mGenderImageResId);
            // A default-picture URL (containing /users/userpict_) with a known gender shows the
            // gender drawable and loads nothing; in every other case the default is 0 and the URL
            // is loaded.
            int defaultImageResId = mAvatarMedium != null && mAvatarMedium.contains("/users/userpict_") ? mGenderImageResId : 0;
            viewholder.photo.setDefaultImageResId(defaultImageResId);
            if (defaultImageResId == 0)
                viewholder.photo.setImageUrl(mAvatarMedium, mAvatarSmall, mImageLoader);
            else
                viewholder.photo.setImageUrl(null, null, mImageLoader);
            // Action rows carry -1 under this tag key; user rows carry the user id only when
            // isInTop is 1.
            viewholder.photo.setTag(2131755021, Integer.valueOf(-1));
        } else {
            SurfUser surfuser = getItem(position);
            if (surfuser != null) {
                int genderResId = "male".equals(surfuser.gender) ? 0x7f0200f9 : ("female".equals(surfuser.gender) ? 0x7f0200f4 : 0);
                int defaultImageResId = surfuser.avatarMedium != null && surfuser.avatarMedium.contains("/users/userpict_") ? genderResId : 0;
                viewholder.photo.setErrorImageResId(genderResId == 0 ? 0x7f0200f7 : genderResId);
                viewholder.photo.setDefaultImageResId(defaultImageResId);
                if (defaultImageResId == 0)
                    viewholder.photo.setImageUrl(surfuser.avatarMedium, surfuser.avatarSmall, mImageLoader);
                else
                    viewholder.photo.setImageUrl(null, null, mImageLoader);
                viewholder.photo.setTag(2131755021, Integer.valueOf(surfuser.isInTop == 1 ? surfuser.id : -1));
                viewholder.name.setText(surfuser.name);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(viewholder.name, surfuser.isOnline ? 0x7f020183 : 0, 0, 0, 0);
                // Asks for more when a refresh is pending, or when the end is not reached and the
                // list is below capacity, e.g. non-guest, mLimit 20, 12 users: 12 < 19. loadNext
                // returns false while a request is pending, so the notify runs only for a new
                // request.
                if ((mIsDataNeedRefresh || !mIsEndReached && mItems.size() < mLimit - (!fragment.mIsAsGuest ? 1 : 0)) && loadNext())
                    try {
                        notifyDataSetChanged();
                    } catch (Exception exception) {
                    }
            }
        }
    }

    @Override
    public int getItemViewType(int i) {
        // Position 0 is the header (0), position 1 the action row (1) for non-guests, the last
        // position the progress row (2) while mRequest is set, the rest users (3); e.g. non-guest,
        // three users, request pending: users at 2 to 4, progress at 5.
        return i != 0 ? (fragment.mIsAsGuest || i != 1 ? (i != getItemCount() - 1 || mRequest == null ? 3 : 2) : 1) : 0;
    }

    @Override
    public long getItemId(int position) {
        long l = -1L;
        switch (getItemViewType(position)) {
            case 0:
            case 1:
            case 2:
                // Non-user rows get fixed ids of type minus 4, that is -4, -3 or -2; a user row
                // without a user gets -1.
                l = getItemViewType(position) - 4;
                break;

            case 3:
            default:
                SurfUser surfuser = getItem(position);
                if (surfuser != null)
                    l = surfuser.id;
                break;
        }
        return l;
    }

    @Override
    public int getItemCount() {
        return mItems.size() + getOffset() + (mRequest != null ? 1 : 0);
    }

    final SurfUser getItem(int position) {
        // Maps adapter position to list index, e.g. non-guest position 2 is index 0; header,
        // action, progress and -1 positions give null.
        position -= getOffset();
        return position >= 0 && position < mItems.size() ? (SurfUser) mItems.get(position) : null;
    }

    private int getOffset() {
        // Header plus action row; guests have no action row. The progress row comes last, so it is
        // not part of the offset.
        return 2 - (fragment.mIsAsGuest ? 1 : 0);
    }

    @Override
    public void onErrorResponse(VolleyError volleyerror) {
        int itemCount;
        LogUtils.dt(DrawerMenuFragment.TAG, (new StringBuilder()).append("SurfTopLine Response error: ").append(volleyerror).toString());
        // Taken before mRequest is cleared, so with a request pending the count includes the
        // progress row and itemCount - 1 is its position.
        itemCount = getItemCount();
        mRequest = null;
        mIsEndReached = true;
        if (mIsDataNeedRefresh)
            mIsDataNeedRefresh = false;
        if (itemCount > 0) {
            int i = itemCount - 1;
            notifyItemRemoved(i);
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onResponse(SurfResponse response) {
        if (response == null)
            onErrorResponse(new ServerError());
        else if ("error".equalsIgnoreCase(response.result)) {
            NetworkResponse networkResponse = null;
            try {
                // The message is parsed as the status code; a non-numeric message leaves
                // networkResponse null, and finally reports the error either way.
                networkResponse = new NetworkResponse(Integer.parseInt(response.message), null, null, true);
            } catch (NumberFormatException e) {
                networkResponse = null;
            } finally {
                onErrorResponse(new ServerError(networkResponse));
            }
        } else {
            // Volley may deliver a soft-expired cache hit and then the network result to the same
            // listener; the cache entry tells them apart, and user state is stored only without
            // one.
            Entry cache_entry = null;
            if (mRequest != null) {
                cache_entry = mRequest.getCacheEntry();
                if (cache_entry == null)
                    PrefUtils.putUserState(fragment.getContext(), response.state);
            }
            // Returning here leaves mRequest set, so the progress row stays and loadNext queues
            // nothing until the network result arrives.
            if (cache_entry != null && cache_entry.refreshNeeded() && !cache_entry.isExpired()) {
                LogUtils.dt(DrawerMenuFragment.TAG, "SurfTopLine Response from cache. WAIT. ");
                return;
            }
            LogUtils.dt(DrawerMenuFragment.TAG, "SurfTopLine Response from server. DONE. ");
            mRequest = null;
            if (mIsDataNeedRefresh) {
                mIsDataNeedRefresh = false;
                mItems.clear();
                notifyDataSetChanged();
            }
            // For a first page not served from a live cache entry, the top preferences are cleared
            // and the fragment's wanna, match and WC user collections are read again through
            // PrefUtils.
            if ((cache_entry == null || cache_entry.isExpired()) && mItems.size() == 0) {
                Context context = WMApp.getApp();
                context.getSharedPreferences("top", 0)
                        .edit().clear().apply();
                fragment.mWannaUsers = PrefUtils.getWannaUsers(((Context) (context)), fragment.mWannaUsers);
                fragment.mMatchUsers = PrefUtils.getMatchUsers(((Context) (context)), fragment.mMatchUsers);
                fragment.mWCUsers = PrefUtils.getWCUsers(((Context) (context)), fragment.mWCUsers);
            }
            if (response.data != null) {
                LogUtils.dt(DrawerMenuFragment.TAG, (new StringBuilder()).append("SurfTopLine Response size: ").append(((List) (response.data)).size()).toString());
                int count = 0;
                for (Iterator<SurfUser> iterator = response.data.iterator(); iterator.hasNext() && mItems.size() < mLimit - (!fragment.mIsAsGuest ? 1 : 0); ) {
                    ListManagerUtils.add(mItems, (SurfUser) iterator.next());
                    count++;
                }

                // count tallies items handed to ListManagerUtils.add, so a full list, e.g. 19
                // non-guest users with mLimit 20, leaves it 0 and marks the end.
                if (response.data.isEmpty() || count == 0) {
                    LogUtils.dt(DrawerMenuFragment.TAG, "SurfTopLine Response empty");
                    mIsEndReached = true;
                }
            } else {
                LogUtils.dt(DrawerMenuFragment.TAG, "SurfTopLine Response null");
                mIsEndReached = true;
            }
            notifyDataSetChanged();
            FragmentActivity activity = fragment.getActivity();
            if (activity instanceof BaseActivity && fragment.mLocation != null)
                ((BaseActivity) activity).updateLastSentLocation(fragment.mLocation);
        }
    }

    boolean loadNext() {
        boolean flag = false;
        // While a request is pending nothing is queued and false is returned; callers notify only
        // on true.
        if (mRequest == null) {
            SimpleGsonRequest simplegsonrequest = new SimpleGsonRequest(
                    new DrawerMenuFragment$FeaturedAdapter$1(this).getType(), 1, "https://api.example/v4/surf/topline", this);
            simplegsonrequest.setCacheSoftTtl(10);
            int limit = mLimit - (!fragment.mIsAsGuest ? 1 : 0);
            WMApi.addSurfParams(WMApp.getApp(), simplegsonrequest, limit, 0, null, fragment.mLocation);
            LogUtils.dt(DrawerMenuFragment.TAG, (new StringBuilder()).append("Is need invalidate: getCacheKey = ").append(simplegsonrequest.getCacheKey()).toString());
            LogUtils.dt(DrawerMenuFragment.TAG, (new StringBuilder()).append("Is need invalidate: mIsCacheNeedInvalidate = ").append(mIsCacheNeedInvalidate).toString());
            RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
            if (mIsCacheNeedInvalidate)
                requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, simplegsonrequest.getCacheKey(), true));
            mRequest = requestQueue.add(simplegsonrequest);
            flag = true;
        }
        return flag;
    }

    void refreshIfNeeded() {
        // Keeps only users whose isInTop is 1 and clears the end flag so binding can page again.
        mIsEndReached = false;
        for (Iterator<SurfUser> iterator = mItems.iterator(); iterator.hasNext(); ) {
            if (iterator.next().isInTop != 1)
                iterator.remove();
        }
        // Cancel first because loadNext does nothing while mRequest is set; a cancelled Volley
        // request delivers nothing to this listener.
        cancelRequest();
        loadNext();
        notifyDataSetChanged();
    }

    void reload(boolean needInvalidate) {
        mIsEndReached = false;
        mIsCacheNeedInvalidate = needInvalidate;
        mItems.clear();
        cancelRequest();
        loadNext();
        notifyDataSetChanged();
    }

    void refresh() {
        // Unlike reload, items stay on screen until the server answers, and the cache entry is
        // invalidated first; the notify after a new request shows the progress row.
        mIsEndReached = false;
        mIsDataNeedRefresh = true;
        mIsCacheNeedInvalidate = true;
        cancelRequest();
        if (loadNext())
            notifyDataSetChanged();
    }

    void cancelRequest() {
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }
}
