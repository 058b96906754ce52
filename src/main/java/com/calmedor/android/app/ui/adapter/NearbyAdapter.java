/*
 * Backs a grid RecyclerView of nearby users: each incoming NearbyUser is wrapped in an Item cell,
 * and promo cells and one optional native-ad cell are mixed in. With fewer than three columns,
 * addItems simply appends cells. With three or more, it packs cells into rows: users marked big
 * take two columns, and single cells can be merged into double cells that hold two users or a user
 * plus the native ad. Three cursors (mIndex, mSpanIndex, mMainSpanIndex) carry the packing
 * position from one addItems call to the next, and nextIndexesSearch advances them. The
 * setMyRating, setWannaPowered and setFeatured setters decide which promo types are eligible and
 * swap out promo cells that no longer apply. Binding and tap handling then dispatch on the holder
 * type, and taps are reported through Callbacks.
 */
package com.calmedor.android.app.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.DistanceUnit;
import com.calmedor.android.app.model.NearbyUser;
import com.calmedor.android.app.ui.image.RoundedImageView;
import com.calmedor.android.app.ui.view.WPAdsPagerAdapter;
import com.calmedor.android.app.ui.widget.CirclePageIndicator;
import com.calmedor.android.app.ui.widget.ProgressWheel;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.DebugUtils;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class NearbyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Cleanable {
    /**
     * Cells exactly as the RecyclerView shows them. Positions, view types and ids all come from
     * this list.
     */
    private final List<Item> mItems = new ArrayList<>();
    /**
     * Promo cells that are also in mItems. Its size is how many promos have been inserted so far,
     * and it sets the user-count threshold for the next one.
     */
    private final List<Item> mAdItems = new ArrayList<>();
    private final Callbacks mCallbacks;
    private final Random mRandom;
    private final SimpleDateFormat mDateFormat;
    private final int mBlueColor;
    private final int mDarkGrayColor;
    private final int mYellowColor;
    private final int mRedColor;
    private final int mGreenColor;
    private final int mNameColor;
    private final int mNameInverseColor;
    private final int mImageSize;
    /**
     * Number of users between promo insertions, after the first Config.sSurfAdsPosition users.
     */
    private final int mAdPeriodCount;

    private String mDistanceUnit;
    /**
     * Users placed in the grid so far. In the under-three-column path it is set to the full list
     * size instead, so there it counts every cell.
     */
    private int mNearbyUserCount = 0;

    /**
     * Column count. It must be non-zero, because the constructor divides the screen width by it.
     */
    private int mSpanCount;
    /**
     * Cell position that the next nextIndexesSearch starts from, usually the last cell placed. It
     * is 0 and the span cursors are -1 until the first cell is placed.
     */
    private int mIndex = 0;
    /**
     * Column reached at the end of the list, from 1 to mSpanCount. When it equals mSpanCount, a
     * row has just been completed.
     */
    private int mMainSpanIndex = -1;
    /**
     * Column reached at the cell at mIndex, carried between searches.
     */
    private int mSpanIndex = -1;
    /**
     * Promo view types that getAdType may currently return. It starts empty and is rebuilt only
     * when a setter actually changes a value.
     */
    private int[] mAvailableAds = new int[0];
    /**
     * Starts at 100, with mFeatured and mWannaPowered true. With these values, updateAvailableAds
     * would also produce no eligible promos, so the initial empty mAvailableAds is consistent.
     */
    private int mMyRating = 100;
    private boolean mFeatured = true;
    private boolean mWannaPowered = true;
    /**
     * The single native-ad cell once it has been placed. While it is non-null, addItems creates no
     * further native ad.
     */
    private Item mNativeAdItem;
    private boolean mNativeAdVisible = true;

    /**
     * spanCount must be positive. adPeriodCount is copied into mAdPeriodCount.
     */
    public NearbyAdapter(Context context, Callbacks callbacks, int spanCount, int adPeriodCount) {
        mCallbacks = callbacks;
        mSpanCount = spanCount;
        mAdPeriodCount = adPeriodCount;

        mRandom = new Random();
        // Parses NearbyUser.lastRequestTime as a UTC timestamp in isOnlineUser.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        mBlueColor = ContextCompat.getColor(context, R.color.blue);
        mDarkGrayColor = ContextCompat.getColor(context, R.color.very_dark_gray);
        mYellowColor = ContextCompat.getColor(context, R.color.yellow);
        mRedColor = ContextCompat.getColor(context, R.color.red);
        mGreenColor = ContextCompat.getColor(context, R.color.green);
        mNameColor = UIUtils.fetchColor(context, android.R.attr.textColorSecondary);
        mNameInverseColor = UIUtils.fetchColor(context, android.R.attr.textColorPrimaryInverse);
        // Square size that avatars are resized to, one column wide. For example, 1080 px across 3
        // columns gives 360 px.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        mImageSize = screenWidth / mSpanCount;
    }

    @Override
    public int getItemViewType(int position) {
        Item item = getItem(position);
        // Out-of-range positions fall back to a plain user cell.
        return item != null ? item.viewType : ViewType.USER;
    }

    @Override
    public long getItemId(int position) {
        Item item = getItem(position);
        // User cells carry the user's id. Native-ad and promo cells carry negative ids built from
        // -10 minus a position.
        return item != null ? item.id : RecyclerView.NO_ID;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, @ViewType int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Maps each ViewType to its layout and holder. The two mixed user/ad types share
        // NativeAdUserHolder and differ only in the order of the two halves in their layouts.
        switch (viewType) {
            case ViewType.NATIVE_AD: {
                View view = inflater.inflate(R.layout.item_nearby_ad, parent, false);
                // A standalone native-ad cell is clickable as a whole and has nothing to bind
                // later.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCallbacks != null) {
                            mCallbacks.showNativeAd();
                        }
                    }
                });
                return new DummyHolder(view);
            }
            case ViewType.USER: {
                View view = inflater.inflate(R.layout.item_nearby, parent, false);
                return new UserHolder(view);
            }
            case ViewType.BIG_USER: {
                View view = inflater.inflate(R.layout.item_nearby_big, parent, false);
                return new UserHolder(view);
            }
            case ViewType.DOUBLE_USER_USER: {
                View view = inflater.inflate(R.layout.item_nearby_double, parent, false);
                return new DoubleUserHolder(view);
            }
            case ViewType.DOUBLE_USER_NATIVE_AD: {
                View view = inflater.inflate(R.layout.item_nearby_double_user_ad, parent, false);
                return new NativeAdUserHolder(view);
            }
            // Same holder as the previous case. Its item_layout2 half is the ad slot in both
            // layouts.
            case ViewType.DOUBLE_NATIVE_AD_USER: {
                View view = inflater.inflate(R.layout.item_nearby_double_ad_user, parent, false);
                return new NativeAdUserHolder(view);
            }
            case ViewType.AD_RATING: {
                View view = inflater.inflate(R.layout.item_nearby_ad_rating, parent, false);
                return new AdRatingHolder(view);
            }
            case ViewType.AD_WANNA_POWER: {
                View view = inflater.inflate(R.layout.item_nearby_ad_wp, parent, false);
                // A missing gender preference defaults to "male". The pager content is fixed at
                // creation, so it is not refreshed when the preference changes.
                boolean isMale = PrefUtils.getSharedPreferences(context).getString(WMApp.PREF_USER_GENDER, "male").equals("male");
                WPAdsPagerAdapter adapter = new WPAdsPagerAdapter(isMale);
                ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
                pager.setAdapter(adapter);
                CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
                indicator.setViewPager(pager);
                view.findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCallbacks != null) {
                            AnalyticsManager.sendEvent("Tap::Nearby::WannaPowerAds");
                            mCallbacks.showWannaPowerDialog();
                        }
                    }
                });
                return new DummyHolder(view);
            }
            case ViewType.AD_FEATURED: {
                View view = inflater.inflate(R.layout.item_nearby_ad_top, parent, false);
                // The promo shows the current user's own avatar, and 100 is formatted into the
                // message text.
                int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.info_avatar_size);
                ImageView avatarView = (ImageView) view.findViewById(R.id.iv_avatar);
                UIUtils.setMyProfileAvatar(avatarView, avatarSize);
                ((TextView) view.findViewById(R.id.tv_message)).setText(context.getString(R.string.become_popular_message, 100));
                view.findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCallbacks != null) {
                            AnalyticsManager.sendEvent("Tap::Nearby::FeaturedAds");
                            mCallbacks.showFeaturedDialog();
                        }
                    }
                });
                return new DummyHolder(view);
            }
            // Unknown types fall back to a plain user cell.
            default: {
                View view = inflater.inflate(R.layout.item_nearby, parent, false);
                return new UserHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null || holder.itemView == null) {
            return;
        }

        // Native-ad, wanna-power and featured cells are fully set up in onCreateViewHolder, so
        // there is nothing to bind per position.
        if (holder instanceof DummyHolder) {
            return;
        }

        if (holder instanceof AdRatingHolder) {
            AdRatingHolder adRatingHolder = (AdRatingHolder) holder;
            int color;
            // Below 30 is red, 30 to 89 is green, and 90 or more is yellow. Rating promos only
            // appear while the rating is under 90, so yellow is reached only if such a cell is
            // still bound after the rating rises.
            if (mMyRating < 30) {
                color = mRedColor;
            } else if (mMyRating < 90) {
                color = mGreenColor;
            } else {
                color = mYellowColor;
            }
            adRatingHolder.wheel.setBarColor(color);
            adRatingHolder.wheel.setTextColor(color);
            // Maps 0-100 onto 0-360 degrees. For example, rating 45 gives 360/100*45 = 162.
            adRatingHolder.wheel.setProgress(Math.round(360f / 100f * mMyRating));
            // A rating of 0 or below is shown as "NEW" instead of a number.
            adRatingHolder.wheel.setText(mMyRating >= 1 ? String.valueOf(mMyRating) : "NEW");
        } else {
            final Item item = getItem(position);
            NearbyUser user;
            if (holder instanceof UserHolder) {
                UserHolder userHolder = (UserHolder) holder;
                // A NATIVE_AD_USER double cell keeps its user in user2 and has no user1, so the
                // first slot falls back to user2. The three UserHolder types all bind this first
                // slot.
                user = item == null ? new NearbyUser() : item.user1 != null ? item.user1 : item.user2;
                bindUser(userHolder.avatar, userHolder.name, userHolder.label, userHolder.count, user);
            }
            if (holder instanceof DoubleUserHolder) {
                DoubleUserHolder userHolder = (DoubleUserHolder) holder;
                // Only two-user cells bind the second slot, always from user2.
                user = item != null ? item.user2 : new NearbyUser();
                bindUser(userHolder.avatar2, userHolder.name2, userHolder.label2, userHolder.count2, user);
            }
        }
    }

    @Nullable
    private Item getItem(int position) {
        // Also returns null for RecyclerView.NO_POSITION (-1), which getAdapterPosition reports
        // for a holder being removed.
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    /**
     * Returns the ids to show as big cells: the batch's first user, then the mSpanCount + 1
     * highest-rated users. With 3 columns that is up to 5 ids, and the first user may appear
     * twice. The list must be non-empty because get(0) is read first.
     */
    private List<Integer> getBigIds(List<NearbyUser> users) {
        List<Integer> ids = new ArrayList<>();
        if (users != null) {
            ids.add(users.get(0).id);
            List<NearbyUser> copy = new ArrayList<>(users);
            // Sorts by rating in descending order. Collections.sort is stable, so equal ratings
            // keep their batch order.
            Collections.sort(copy, new Comparator<NearbyUser>() {
                @Override
                public int compare(NearbyUser first, NearbyUser second) {
                    int result = 0;
                    if (first == null || second == null) {
                        if (first != second) {
                            result = first != null ? 1 : -1;
                        }
                    } else if (first.rating != second.rating) {
                        result = first.rating < second.rating ? 1 : -1;
                    }
                    return result;
                }
            });
            for (int i = 0; i < mSpanCount + 1 && i < copy.size(); i++) {
                ids.add(copy.get(i).id);
            }
        }
        return ids;
    }

    /**
     * Used only by the under-three-column path. It wraps every user in the batch using one shared
     * set of big ids.
     */
    private List<Item> wrapUsers(List<NearbyUser> users) {
        if (users == null) {
            return null;
        }
        List<Integer> bigIds = getBigIds(users);
        List<Item> items = new ArrayList<>(users.size());
        for (NearbyUser user : users) {
            items.add(wrapUser(user, bigIds));
        }
        return items;
    }

    private Item wrapUser(NearbyUser user, List<Integer> bigIds) {
        Item item = new Item();
        item.id = user.id;
        item.user1 = user;
        item.viewType = ViewType.USER;
        // A user becomes big with a rating of 90 or more, or by being among getBigIds' picks.
        if (user.rating >= 90 || bigIds.contains(user.id)) {
            item.viewType = ViewType.BIG_USER;
        }
        return item;
    }

    /**
     * Acts only on a change. When the rating reaches 90 the rating promo stops being eligible, so
     * existing rating cells are swapped for another promo or removed.
     */
    public void setMyRating(int rating) {
        if (mMyRating != rating) {
            mMyRating = rating;
            updateAvailableAds();
            if (rating >= 90) {
                replaceAdType(ViewType.AD_RATING);
            }
        }
    }

    /**
     * Once the user is wanna-powered, existing wanna-power promos are replaced. Turning it off
     * only makes the promo eligible for future insertions.
     */
    public void setWannaPowered(boolean wannaPowered) {
        if (mWannaPowered != wannaPowered) {
            mWannaPowered = wannaPowered;
            updateAvailableAds();
            if (wannaPowered) {
                replaceAdType(ViewType.AD_WANNA_POWER);
            }
        }
    }

    /**
     * Once featured, existing featured promos are replaced. Turning it off only affects promos
     * inserted later.
     */
    public void setFeatured(boolean featured) {
        if (mFeatured != featured) {
            mFeatured = featured;
            updateAvailableAds();
            if (featured) {
                replaceAdType(ViewType.AD_FEATURED);
            }
        }
    }

    /**
     * Only stores the flag, with no refresh. It takes effect on the next addItems, and only while
     * no native-ad cell exists yet.
     */
    public void setNativeAdVisible(boolean nativeAdVisible) {
        if (mNativeAdVisible != nativeAdVisible) {
            mNativeAdVisible = nativeAdVisible;
        }
    }

    public boolean isNativeAdVisible() {
        return mNativeAdVisible;
    }

    /**
     * Compares case-insensitively and rebinds every cell, because distance labels depend on the
     * unit.
     */
    public void setDistanceUnit(String distanceUnit) {
        if (mDistanceUnit == null || !mDistanceUnit.equalsIgnoreCase(distanceUnit)) {
            mDistanceUnit = distanceUnit;
            notifyDataSetChanged();
        }
    }

    /**
     * Resets the packing cursors to their pre-placement values. The native ad is switched off
     * until setNativeAdVisible(true) is called again. Rating, featured and wanna-power state and
     * the eligible promo types are kept.
     */
    @Override
    public void clearItems() {
        mItems.clear();
        mAdItems.clear();
        mNativeAdItem = null;
        mNativeAdVisible = false;
        mNearbyUserCount = 0;
        mIndex = 0;
        mMainSpanIndex = -1;
        mSpanIndex = -1;
        notifyDataSetChanged();
    }

    /**
     * Empty or null batches are ignored. Users whose id is already in the list are skipped in the
     * grid path. The whole list is refreshed with notifyDataSetChanged rather than with range
     * notifications.
     */
    public void addItems(List<NearbyUser> users, RecyclerView.LayoutManager layoutManager) {
        if (users == null || users.size() == 0) {
            return;
        }

        // A native-ad cell is built only once per list lifetime. Its id is -10 minus the current
        // size, so on an empty list it is -10.
        Item nativeAdItem = null;
        if (mNativeAdVisible && mNativeAdItem == null) {
            nativeAdItem = new Item();
            nativeAdItem.viewType = ViewType.NATIVE_AD;
            nativeAdItem.id = -10 - mItems.size();
        }

        // With one or two columns there is no row packing: the native ad, then the users, then at
        // most one promo are appended per batch.
        if (mSpanCount < 3) {
            if (nativeAdItem != null) {
                mNativeAdItem = nativeAdItem;
                mItems.add(mNativeAdItem);
            }

            ListManagerUtils.addAll(mItems, wrapUsers(users));
            mNearbyUserCount = mItems.size();

            int adIndex = mAdItems.size();
            // For example, with mAdPeriodCount 20 and two promos already inserted, a third is
            // added only when the count exceeds Config.sSurfAdsPosition + 40.
            if (mNearbyUserCount > Config.sSurfAdsPosition + mAdPeriodCount * adIndex) {
                @ViewType int viewType = getAdType();
                // getAdType returns USER (0) when nothing is eligible. Every promo type is above
                // 0.
                if (viewType > 0) {
                    Item item = new Item();
                    item.viewType = viewType;
                    item.id = -10 - mNearbyUserCount - adIndex;
                    mItems.add(item);
                    mAdItems.add(item);
                }
            }

            notifyDataSetChanged();
            return;
        }

        if (nativeAdItem != null) {
            // On an empty grid the native ad takes the first cell and column 1.
            if (mItems.isEmpty()) {
                mNativeAdItem = nativeAdItem;
                mItems.add(mNativeAdItem);
                mMainSpanIndex = 1;
                mIndex = 0;
                mSpanIndex = mMainSpanIndex;
            } else {
                // Finds where the ad fits. The search may instead turn an existing single user
                // cell into a user-plus-ad double cell.
                int[] indexes = nextIndexesSearch(mItems, mIndex, mSpanIndex, mSpanCount, ViewType.NATIVE_AD);
                mIndex = indexes[0];
                mSpanIndex = indexes[1];
                // In that case the converted cell itself serves as the native ad, and the Item
                // built above is dropped. The cursor steps back one cell when it is past column 1,
                // so the next search re-examines the preceding cell.
                if (mItems.get(mIndex).viewType == ViewType.DOUBLE_USER_NATIVE_AD) {
                    mNativeAdItem = mItems.get(mIndex);
                    if (mSpanIndex > 1) {
                        mIndex--;
                        mSpanIndex--;
                    }
                } else {
                    // Otherwise the ad is inserted right after the found cell. The end-of-list
                    // column advances only when that insertion is at the end.
                    mIndex += 1;
                    if (mIndex == mItems.size()) {
                        mMainSpanIndex %= mSpanCount;
                        mMainSpanIndex++;
                    }
                    // Advances the column with wrap-around. With 3 columns, 3 becomes 0 and then
                    // 1, which starts a new row.
                    mSpanIndex %= mSpanCount;
                    mSpanIndex++;
                    mNativeAdItem = nativeAdItem;
                    mItems.add(mIndex, mNativeAdItem);
                }
            }
        }

        // Big picks are computed per batch, so each batch's own first user is big.
        List<Integer> bigIds = getBigIds(users);
        int i = 0;
        // On an empty grid the first user is placed directly. A big cell fills columns 1-2, so the
        // end column becomes 2.
        if (mItems.isEmpty()) {
            Item item = wrapUser(users.get(0), bigIds);
            mItems.add(item);
            mMainSpanIndex = item.viewType == ViewType.BIG_USER ? 2 : 1;
            mIndex = 0;
            mSpanIndex = mMainSpanIndex;
            mNearbyUserCount++;
            i = 1;
        } else {
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                // If the first fully visible position is beyond the cursor and the cursor is not
                // on the last cell, the cursor moves to the last cell. Later placements then
                // search from the list end.
                if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() > mIndex && mIndex != mItems.size() - 1) {
                    mIndex = mItems.size() - 1;
                    mSpanIndex = mMainSpanIndex;
                }
            }
        }

        for (; i < users.size(); i++) {
            Item item = wrapUser(users.get(i), bigIds);
            // Item equality is by id, so a user already in the grid is not added twice.
            if (!mItems.contains(item)) {
                // Big cells are always appended at the end and do not move mIndex.
                if (item.viewType == ViewType.BIG_USER) {
                    mItems.add(item);
                    // Wraps the end column and adds two. With 3 columns, 1 gives 3, 3 gives 2, and
                    // 2 gives 4, which exceeds 3 and is reset to 2 so the big cell starts a new
                    // row.
                    mMainSpanIndex %= mSpanCount;
                    mMainSpanIndex += 2;
                    if (mMainSpanIndex > mSpanCount) {
                        mMainSpanIndex = 2;
                    }
                    mNearbyUserCount++;
                } else {
                    // The search can convert a single cell into a double one. The branches below
                    // then either fill its empty slot or insert a new cell after the returned
                    // position.
                    int[] indexes = nextIndexesSearch(mItems, mIndex, mSpanIndex, mSpanCount, item.viewType);
                    mIndex = indexes[0];
                    mSpanIndex = indexes[1];
                    Item prevItem = mItems.get(mIndex);
                    // Fills the empty second user slot of a double cell. The cursor steps back one
                    // cell when it is past column 1.
                    if ((prevItem.viewType == ViewType.DOUBLE_USER_USER || prevItem.viewType == ViewType.DOUBLE_NATIVE_AD_USER)
                            && prevItem.user2 == null) {
                        prevItem.user2 = item.user1;
                        mNearbyUserCount++;
                        if (mSpanIndex > 1) {
                            mIndex--;
                            mSpanIndex--;
                        }
                    } else if (prevItem.viewType == ViewType.DOUBLE_USER_NATIVE_AD && prevItem.user1 == null) {
                        prevItem.user1 = item.user1;
                        mNearbyUserCount++;
                        if (mSpanIndex > 1) {
                            mIndex--;
                            mSpanIndex--;
                        }
                    } else {
                        // No slot was free, so the user gets its own cell right after the cursor.
                        // The column cursors advance as in the native-ad branch above.
                        mIndex += 1;
                        if (mIndex == mItems.size()) {
                            mMainSpanIndex %= mSpanCount;
                            mMainSpanIndex++;
                        }
                        mSpanIndex %= mSpanCount;
                        mSpanIndex++;
                        mItems.add(mIndex, item);
                        mNearbyUserCount++;
                    }
                }

                // A promo can be appended only when the last placement completed a row, so promos
                // always start a fresh row.
                if (mMainSpanIndex == mSpanCount) {
                    int adIndex = mAdItems.size();
                    if (mNearbyUserCount > Config.sSurfAdsPosition + mAdPeriodCount * adIndex) {
                        @ViewType int viewType = getAdType();
                        if (viewType > 0) {
                            Item adItem = new Item();
                            adItem.viewType = viewType;
                            // The id is -10 minus the list size and the promo count. It uses the
                            // size, unlike the simple path, which uses the user count.
                            adItem.id = -10 - mItems.size() - adIndex;
                            mItems.add(adItem);
                            mAdItems.add(adItem);
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    // Returns {index, spanIndex} of the slot for the next item, turning single cells into double ones on the way.
    private int[] nextIndexesSearch(List<Item> items, int index, int spanIndex, int spanCount, @ViewType int nativeAdViewType) {
        // Expects a non-empty list and index within it. Both addItems call sites ensure this
        // before calling.
        Item item;
        Item nextItem;

        // If the cursor cell follows a two-column cell and is not in the first column, it is
        // converted in place into a double cell. A single user becomes user+ad or user+user
        // depending on what is being placed, and a native ad becomes ad+user.
        if (index > 0 && spanIndex > 1) {
            item = items.get(index);
            nextItem = items.get(index - 1);
            if (nextItem.viewType == ViewType.BIG_USER
                    || nextItem.viewType == ViewType.DOUBLE_USER_USER
                    || nextItem.viewType == ViewType.DOUBLE_USER_NATIVE_AD
                    || nextItem.viewType == ViewType.DOUBLE_NATIVE_AD_USER) {
                if (item.viewType == ViewType.USER) {
                    item.viewType = nativeAdViewType == ViewType.NATIVE_AD ? ViewType.DOUBLE_USER_NATIVE_AD : ViewType.DOUBLE_USER_USER;
                    return new int[]{index, spanIndex};
                } else if (item.viewType == ViewType.NATIVE_AD) {
                    item.viewType = ViewType.DOUBLE_NATIVE_AD_USER;
                    return new int[]{index, spanIndex};
                }
            }
        }

        // Walks forward from index, accumulating the column of each cell. Before each step the
        // column is wrapped with modulo, then a big cell adds 2 and every other cell adds 1.
        int i = index;
        for (; i < items.size() - 1; ) {
            item = items.get(i);
            nextItem = items.get(i + 1);
            if (i > index) {
                spanIndex %= spanCount;
                if (item.viewType == ViewType.BIG_USER) {
                    spanIndex += 2;
                } else if (item.viewType == ViewType.DOUBLE_USER_USER
                        || item.viewType == ViewType.DOUBLE_USER_NATIVE_AD
                        || item.viewType == ViewType.DOUBLE_NATIVE_AD_USER
                        || item.viewType == ViewType.USER || item.viewType == ViewType.NATIVE_AD) {
                    spanIndex += 1;
                }
            }

            // The nearest double cell with an empty user slot wins.
            if ((item.viewType == ViewType.DOUBLE_USER_USER || item.viewType == ViewType.DOUBLE_NATIVE_AD_USER)
                    && item.user2 == null) {
                return new int[]{i, spanIndex};
            } else if (item.viewType == ViewType.DOUBLE_USER_NATIVE_AD && item.user1 == null) {
                return new int[]{i, spanIndex};
            }

            // Stops before a big cell that would start in the last column, because it would not
            // fit in the remaining single column.
            if (spanIndex == spanCount - 1 && nextItem.viewType == ViewType.BIG_USER) {
                return new int[]{i, spanIndex};
            }

            // A single cell following a two-column cell, with room left in the row, is turned into
            // a double cell. When placing a native ad, the cell becomes user+ad and its position
            // and next column are returned. When placing a user, the scan continues, and the new
            // double cell is returned on the next step by the empty-slot check.
            if (nextItem.viewType == ViewType.USER || nextItem.viewType == ViewType.NATIVE_AD) {
                if (spanIndex < spanCount) {
                    if ((item.viewType == ViewType.BIG_USER || item.viewType == ViewType.DOUBLE_USER_USER
                            || item.viewType == ViewType.DOUBLE_USER_NATIVE_AD
                            || item.viewType == ViewType.DOUBLE_NATIVE_AD_USER)) {
                        if (nextItem.viewType == ViewType.USER) {
                            nextItem.viewType = ViewType.DOUBLE_USER_USER;
                            if (nativeAdViewType != ViewType.USER) {
                                nextItem.viewType = ViewType.DOUBLE_USER_NATIVE_AD;
                                return new int[]{i + 1, spanIndex % spanCount + 1};
                            }
                        } else {
                            nextItem.viewType = ViewType.DOUBLE_NATIVE_AD_USER;
                        }
                    }
                }
            } else if ((item.viewType == ViewType.USER || item.viewType == ViewType.NATIVE_AD) && spanIndex != 0 && spanCount - spanIndex >= 2) {
                // A single cell that is not in column 0 and has at least two columns left becomes
                // a double cell at its own position.
                if (item.viewType == ViewType.USER) {
                    item.viewType = nativeAdViewType == ViewType.USER ? ViewType.DOUBLE_USER_USER : ViewType.DOUBLE_USER_NATIVE_AD;
                } else {
                    item.viewType = ViewType.DOUBLE_NATIVE_AD_USER;
                }
                return new int[]{i, spanIndex};
            }
            i++;
        }

        // Nothing matched, so the last cell is returned, with its column advanced over that cell
        // unless the search started there.
        int lastIndex = items.size() - 1;
        if (lastIndex != index) {
            spanIndex %= spanCount;
            item = items.get(lastIndex);
            if (item.viewType == ViewType.BIG_USER) {
                spanIndex += 2;
            } else if (item.viewType == ViewType.DOUBLE_USER_USER
                    || item.viewType == ViewType.DOUBLE_USER_NATIVE_AD
                    || item.viewType == ViewType.DOUBLE_NATIVE_AD_USER
                    || item.viewType == ViewType.USER || item.viewType == ViewType.NATIVE_AD) {
                spanIndex += 1;
            }
        }
        return new int[]{lastIndex, spanIndex};
    }

    /**
     * Picks uniformly at random among the eligible promo types, or returns USER as a "none"
     * sentinel.
     */
    @ViewType
    private int getAdType() {
        if (mAvailableAds.length == 0) {
            return ViewType.USER;
        }

        int index = mRandom.nextInt(mAvailableAds.length);
        return mAvailableAds[index];
    }

    /**
     * Called after updateAvailableAds has dropped viewType from the eligible set. In each shown
     * caller the replacement therefore never equals the obsolete type.
     */
    private void replaceAdType(@ViewType int viewType) {
        @ViewType int replaceType = getAdType();
        // With nothing eligible, every promo cell is removed, including those of other types.
        // Removal matches by id.
        if (replaceType == ViewType.USER) {
            mItems.removeAll(mAdItems);
            mAdItems.clear();
        } else {
            // Each matching promo gets the current replacement, and a fresh random type is drawn
            // for the next match, so replacements can vary between cells.
            for (Item item : mAdItems) {
                if (item.viewType == viewType) {
                    item.viewType = replaceType;
                    @ViewType int nextType = getAdType();
                    if (nextType != ViewType.USER) {
                        replaceType = nextType;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the eligible set from the three flags, always in the order wanna-power, rating,
     * featured. The rating promo stays eligible while the rating is below 90.
     */
    private void updateAvailableAds() {
        List<Integer> ads = new ArrayList<>();
        if (!mWannaPowered) {
            ads.add(ViewType.AD_WANNA_POWER);
        }
        if (mMyRating < 90) {
            ads.add(ViewType.AD_RATING);
        }
        if (!mFeatured) {
            ads.add(ViewType.AD_FEATURED);
        }

        mAvailableAds = new int[ads.size()];
        int j = 0;
        for (int i : ads) {
            mAvailableAds[j] = i;
            j++;
        }
    }

    /**
     * Fills one user slot. The slot's views are reused by RecyclerView, so every property is set
     * on each path, including the cleared drawable, background and visibility.
     */
    private void bindUser(ImageView imageView, TextView textView, View labelView, TextView countView, NearbyUser user) {
        Context context = textView.getContext();

        // The label is shown whenever isWP is non-zero. The same test switches the name colors and
        // background below.
        labelView.setVisibility(user.isWP != 0 ? View.VISIBLE : View.GONE);

        int startPaddingDrawable = 0;
        // A drawable id of 0 clears any online sign left from the view's previous user.
        if (isOnlineUser(user, mDateFormat)) {
            startPaddingDrawable = R.drawable.online_sign;
        }
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, startPaddingDrawable, 0, 0, 0);

        // Developer mode prefixes the name with the user id, for example "42:Ann".
        String name = (DebugUtils.isDeveloper(context) ? user.id + ":" : "") + user.name;
        if (user.distance > 0) {
            int distance = user.distance;
            // For the "kilometer" unit the distance is scaled by 1.5 and rounded, so 10 becomes
            // 15. A distance of 0 or less hides the suffix entirely.
            if ("kilometer".equalsIgnoreCase(mDistanceUnit)) {
                distance = Math.round(distance * 1.5F);
            }
            SpannableString spannableString = new SpannableString(name + " " + distance
                    + DistanceUnit.getQuantityString(mDistanceUnit, distance));
            int color = mBlueColor;
            if (user.isWP != 0) {
                color = mDarkGrayColor;
            }
            // Colors only the distance part, starting just after the name and the separating
            // space.
            spannableString.setSpan(new ForegroundColorSpan(color), name.length() + 1, spannableString.length(), 0);
            textView.setText(spannableString);
        } else {
            textView.setText(name);
        }

        textView.setTextColor(user.isWP != 0 ? mNameInverseColor : mNameColor);
        ((View) textView.getParent()).setBackgroundResource(user.isWP != 0 ? R.drawable.yellow_rounded_rect : 0);

        // A non-zero resource means the avatar maps to a built-in vector image.
        int defaultVectorRes = UIUtils.getDefaultAvatarVectorRes(user.avatar);
        if (defaultVectorRes != 0) {
            // Cancels any pending load for this recycled view, so a late download cannot replace
            // the vector image.
            Picasso.with(context).cancelRequest(imageView);
            imageView.setImageResource(defaultVectorRes);
        } else {
            // An empty avatar is passed as null, so no download starts and only the placeholder
            // shows.
            RequestCreator request = Picasso.with(context).load(TextUtils.isEmpty(user.avatar) ? null : user.avatar)
                    .resize(mImageSize, mImageSize)
                    .centerCrop();
            // Below Lollipop a vector resource is inflated through VectorDrawableCompat. If that
            // yields null, a raster placeholder is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                request.placeholder(R.drawable.img_default_user);
            } else {
                VectorDrawableCompat drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.img_default_user, context.getTheme());
                if (drawable != null) {
                    request.placeholder(drawable);
                } else {
                    request.placeholder(R.drawable.default_userpict_s);
                }
            }
            request.into(imageView);
        }

        // The photo count badge appears only for more than one photo, but its text is always
        // updated.
        countView.setVisibility(user.photosCount > 1 ? View.VISIBLE : View.GONE);
        countView.setText(String.valueOf(user.photosCount));
    }

    /**
     * A user counts as online if flagged so, or if their last request time is within 5 minutes of
     * now in either direction. Missing or unparsable times count as offline.
     */
    private boolean isOnlineUser(NearbyUser user, SimpleDateFormat dateFormat) {
        if (user.isOnline) {
            return true;
        }

        if (!TextUtils.isEmpty(user.lastRequestTime)) {
            try {
                Date date = dateFormat.parse(user.lastRequestTime);
                // The absolute difference also accepts timestamps up to 5 minutes in the future.
                long diff = Math.abs(System.currentTimeMillis() - date.getTime());
                return diff <= DateUtils.MINUTE_IN_MILLIS * 5;
            } catch (ParseException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Source-only constant set for view types. USER, being 0, also serves as the "no promo"
     * sentinel of getAdType, and the promo types are the values above NATIVE_AD tested by viewType
     * > 0 in addItems.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ViewType.NATIVE_AD,
            ViewType.USER,
            ViewType.BIG_USER,
            ViewType.DOUBLE_USER_USER,
            ViewType.DOUBLE_USER_NATIVE_AD,
            ViewType.DOUBLE_NATIVE_AD_USER,
            ViewType.AD_RATING,
            ViewType.AD_WANNA_POWER,
            ViewType.AD_FEATURED})
    public @interface ViewType {
        int NATIVE_AD = 1;
        int USER = 0;
        int BIG_USER = 5;
        int DOUBLE_USER_USER = 2;
        int DOUBLE_USER_NATIVE_AD = 3;
        int DOUBLE_NATIVE_AD_USER = 4;
        int AD_RATING = 7;
        int AD_WANNA_POWER = 6;
        int AD_FEATURED = 8;
    }

    /**
     * Holder for cells whose content and click handling are fully set up in onCreateViewHolder.
     */
    private final class DummyHolder extends RecyclerView.ViewHolder {

        DummyHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the rating promo. The progress wheel is updated on every bind.
     */
    private final class AdRatingHolder extends RecyclerView.ViewHolder {
        final ProgressWheel wheel;

        AdRatingHolder(View itemView) {
            super(itemView);
            wheel = (ProgressWheel) itemView.findViewById(R.id.rating_wheel);
            // Reads mMyRating at tap time, so the dialog gets the current rating rather than the
            // one at bind time.
            itemView.findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallbacks != null) {
                        AnalyticsManager.sendEvent("Tap::Nearby::RatingAds");
                        mCallbacks.showRatingDialog(mMyRating);
                    }
                }
            });
        }
    }

    /**
     * Holder for a single or big user cell. Its click listener also serves as the first-slot
     * listener of the two subclasses.
     */
    private class UserHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final RoundedImageView avatar;
        final TextView name;
        final View label;
        final TextView count;

        UserHolder(View itemView) {
            super(itemView);
            // Views are looked up inside item_layout, so the subclasses can find their second
            // slot's views under item_layout2 with the same ids.
            View layout = itemView.findViewById(R.id.item_layout);
            layout.setOnClickListener(this);
            avatar = (RoundedImageView) layout.findViewById(R.id.riv_avatar);
            name = (TextView) layout.findViewById(R.id.tv_name);
            label = layout.findViewById(R.id.iv_label);
            count = (TextView) layout.findViewById(R.id.tv_count);
            UIUtils.setBackgroundDrawable(count, AppCompatResources.getDrawable(itemView.getContext(), R.drawable.ic_photos_mask));
        }

        @Override
        public void onClick(View v) {
            // Opens only the cell's user1. The subclasses override this to handle their second
            // slot.
            Item item = getItem(getAdapterPosition());
            NearbyUser user = item != null ? item.user1 : null;
            if (mCallbacks != null && user != null) {
                AnalyticsManager.sendEvent("Tap::Nearby::Avatar");
                mCallbacks.showUser(user);
            }
        }
    }

    /**
     * Holder for a cell with a user half and a native-ad half. The ad half is item_layout2 in both
     * mixed layouts.
     */
    private final class NativeAdUserHolder extends UserHolder {

        NativeAdUserHolder(View itemView) {
            super(itemView);
            View layout = itemView.findViewById(R.id.item_layout2);
            layout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mCallbacks != null) {
                // A tap on the ad half opens the native ad. Any other tap opens the user, which
                // may live in user1 or user2 depending on the cell type.
                if (v.getId() == R.id.item_layout2) {
                    mCallbacks.showNativeAd();
                } else {
                    Item item = getItem(getAdapterPosition());
                    NearbyUser user = item == null ? null : item.user1 != null ? item.user1 : item.user2;
                    if (user != null) {
                        mCallbacks.showUser(user);
                    }
                }
            }
        }
    }

    /**
     * Holder for a cell with two users. The second slot's views mirror the first's under
     * item_layout2.
     */
    private final class DoubleUserHolder extends UserHolder {
        final RoundedImageView avatar2;
        final TextView name2;
        final View label2;
        final TextView count2;

        DoubleUserHolder(View itemView) {
            super(itemView);
            View layout = itemView.findViewById(R.id.item_layout2);
            layout.setOnClickListener(this);
            avatar2 = (RoundedImageView) layout.findViewById(R.id.riv_avatar);
            name2 = (TextView) layout.findViewById(R.id.tv_name);
            label2 = layout.findViewById(R.id.iv_label);
            count2 = (TextView) layout.findViewById(R.id.tv_count);
            UIUtils.setBackgroundDrawable(count2, AppCompatResources.getDrawable(itemView.getContext(), R.drawable.ic_photos_mask));
        }

        @Override
        public void onClick(View v) {
            NearbyUser user;
            Item item = getItem(getAdapterPosition());
            if (item == null) {
                user = null;
            } else {
                // A tap on the second half opens user2, and any other tap opens user1.
                user = v.getId() == R.id.item_layout2 ? item.user2 : item.user1;
            }
            if (mCallbacks != null && user != null) {
                AnalyticsManager.sendEvent("Tap::Nearby::Avatar");
                mCallbacks.showUser(user);
            }
        }
    }

    /**
     * One grid cell. Equality and hash depend only on id, so contains and removeAll on mItems
     * match cells by id.
     */
    private static class Item {
        @ViewType
        int viewType = ViewType.USER;
        NearbyUser user1;
        NearbyUser user2;
        int id;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Item)) return false;

            Item item = (Item) o;

            return id == item.id;
        }

        @Override
        public int hashCode() {
            int result = 44;
            result = 31 * result + id;
            return result;
        }
    }

    /**
     * Host actions for user, promo and native-ad taps. Every call site checks mCallbacks for null
     * first.
     */
    public interface Callbacks extends OnUserCallback {
        void showRatingDialog(int myRating);

        void showWannaPowerDialog();

        void showFeaturedDialog();

        void showNativeAd();
    }
}
