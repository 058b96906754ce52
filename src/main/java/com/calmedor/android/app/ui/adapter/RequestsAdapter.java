/*
 * Shows a list of RequestUser rows in a RecyclerView, in one of two modes chosen by
 * setOutgoingRequests. In incoming mode mItems holds opened requests first and closed ones after.
 * The counters mOpenedCount and mInFilterCount then decide where an optional ad row and up to two
 * section headers fall. getItemCount, getItem and getItemViewType all derive the same virtual
 * layout from those counters, so every method that changes mItems must update the counters before
 * it notifies. In outgoing mode the list is flat, with only an optional ad row at position 0.
 * Binding loads avatars through Picasso and styles names with spans, and the view holders pass
 * clicks to the Callbacks.
 */
package com.calmedor.android.app.ui.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.RequestUser;
import com.calmedor.android.app.ui.image.BlurTransformation;
import com.calmedor.android.app.ui.image.RoundedImageView;
import com.calmedor.android.app.ui.widget.CheckableImageView;
import com.calmedor.android.app.util.DebugUtils;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Adapter whose visible positions do not map one-to-one onto mItems: header and ad rows are
 * computed from counters and never stored, so the translation in getItem must be used for every
 * position lookup.
 */
public class RequestsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Cleanable {
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder picks a layout and holder
     * class from them, and onBindViewHolder casts the holder according to the same code.
     */
    public static final int OPENED_ITEM_TYPE = 0;
    public static final int CLOSED_ITEM_TYPE = 1;
    public static final int SECTION_CLOSED_ITEM_TYPE = 2;
    public static final int SECTION_OUT_OF_FILTER_ITEM_TYPE = 3;
    public static final int AD_ITEM_TYPE = 4;

    /**
     * Backing rows only, with no headers or ad. In incoming mode, indexes 0 to mOpenedCount-1 hold
     * opened requests, because addItems inserts opened items at mOpenedCount and appends closed
     * ones.
     */
    private final List<RequestUser> mItems = new ArrayList<>();
    private final int mYellowColor;
    private final int mMaleColor;
    private final int mFemaleColor;
    private final Typeface mLightTypeface;
    private final Callbacks mCallbacks;
    /**
     * Square avatar edge in pixels for landscape bindings: screen width divided by columns, so
     * 1080 px with 3 columns gives 360. A columnCount of 0 throws ArithmeticException here.
     */
    private final int mImageSize;

    /**
     * Incoming-mode bookkeeping. mOpenedCount is the size of the opened prefix. mInFilterCount is
     * the number of entries counted as in the filter, which getItem and the removal methods treat
     * as the leading part of mItems. mAllCount is only set externally and decremented on removal.
     * None of these counters is kept up to date in outgoing mode.
     */
    private int mOpenedCount;
    private int mInFilterCount;
    private int mAllCount;
    private boolean mOutgoingRequests;
    private boolean mAdVisible;

    /**
     * Colours are resolved once, so they reflect the theme at construction time. The light
     * typeface is read from assets for each new adapter.
     */
    public RequestsAdapter(Context context, Callbacks callbacks, int columnCount) {
        mCallbacks = callbacks;
        final Resources res = context.getResources();
        mYellowColor = ContextCompat.getColor(context, R.color.yellow);
        mMaleColor = ContextCompat.getColor(context, R.color.blue);
        mFemaleColor = ContextCompat.getColor(context, R.color.red);

        mLightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/robotolight.ttf");

        mImageSize = res.getDisplayMetrics().widthPixels / columnCount;
    }

    /**
     * Resets the counters together with the list; the ad flag is also turned off, so a caller must
     * call setAdVisible again after refilling.
     */
    @Override
    public void clearItems() {
        mItems.clear();
        mAllCount = 0;
        mOpenedCount = 0;
        mInFilterCount = 0;
        mAdVisible = false;
        notifyDataSetChanged();
    }

    /**
     * Adds new rows without disturbing existing ones. In incoming mode, opened items go to the end
     * of the opened block and closed items go to the end of the list. When nearest is true, each
     * added item also raises mInFilterCount. Nulls and items already present (by equals) are
     * skipped. An empty list does nothing.
     */
    public void addItems(@NonNull List<RequestUser> items, boolean nearest) {
        if (items.isEmpty()) return;

        int fromLast = -1;
        if (!mOutgoingRequests) {
            // Orders the caller's list in place so that opened items come first. Collections.sort
            // is stable, so each group keeps the order it had.
            Collections.sort(items, new Comparator<RequestUser>() {
                @Override
                public int compare(RequestUser o1, RequestUser o2) {
                    if (o1.isOpened == o2.isOpened) return 0;
                    if (o1.isOpened) return -1;
                    return 1;
                }
            });

            // Adapter position of the first new opened row. When opened rows outnumber in-filter
            // rows, the out-of-filter header sits inside the opened block, which pushes the
            // insertion point one row further.
            final int openersPosition = mOpenedCount <= mInFilterCount ? mOpenedCount : mOpenedCount + 1;
            final int oldCount = getItemCount();
            for (int i = 0; i < items.size(); i++) {
                final RequestUser item = items.get(i);
                // A duplicate check on every item makes adding n items to m existing ones cost
                // about n times m comparisons.
                if (item == null || mItems.contains(item)) continue;

                if (item.isOpened) {
                    // Appending when the opened block fills the whole list avoids an insert that
                    // would shift nothing.
                    if (mOpenedCount == mItems.size()) {
                        mItems.add(item);
                    } else {
                        mItems.add(mOpenedCount, item);
                    }
                    mOpenedCount++;
                    if (nearest) {
                        final int inArea = mInFilterCount;
                        mInFilterCount++;
                        // The ad row exists only while mInFilterCount is above 0. So the first
                        // in-filter item makes it appear at position 0, and that row must be
                        // announced separately.
                        if (mAdVisible && inArea == 0) {
                            notifyItemInserted(0);
                        }
                    }
                } else {
                    // After sorting, the first closed item marks where the opened run ends; the
                    // second loop resumes from this index.
                    fromLast = i;
                    break;
                }
            }

            // The difference in getItemCount, not the number of items added, is what gets
            // announced, so that headers which appear at the same time are included.
            final int delta = getItemCount() - oldCount;
            if (delta > 0) {
                notifyItemRangeInserted(openersPosition, delta);
            }
        } else {
            // Outgoing mode keeps no opened/closed split, so every incoming item goes through the
            // append loop from index 0.
            fromLast = 0;
        }

        if (fromLast >= 0) {
            final int oldCount = getItemCount();
            for (int i = fromLast; i < items.size(); i++) {
                final RequestUser item = items.get(i);
                if (item == null || mItems.contains(item)) continue;

                mItems.add(item);
                if (!mOutgoingRequests && nearest) {
                    final int inArea = mInFilterCount;
                    mInFilterCount++;
                    if (mAdVisible && inArea == 0) {
                        notifyItemInserted(0);
                    }
                }
            }

            // Announces the appended range. It may be zero in length when every item was a null or
            // a duplicate.
            notifyItemRangeInserted(oldCount, getItemCount() - oldCount);
        }
    }

    /**
     * Removes each matching request, keeping the incoming counters in step, and returns true if at
     * least one was found. A single full refresh follows, because removals can also add or drop
     * header rows.
     */
    public boolean removeItems(@NonNull Collection<RequestUser> items) {
        boolean result = false;
        for (RequestUser r : items) {
            int position = mItems.indexOf(r);
            if (position >= 0) {
                RequestUser deleted = mItems.remove(position);
                if (!mOutgoingRequests) {
                    mAllCount--;
                    // Only an index inside the leading in-filter part reduces the in-filter count.
                    // An opened item reduces the opened count whatever its position.
                    if (position < mInFilterCount) {
                        mInFilterCount--;
                    }
                    if (deleted.isOpened) {
                        mOpenedCount--;
                    }
                }
                result = true;
            }
        }
        if (result) {
            notifyDataSetChanged();
        }
        return result;
    }

    /**
     * Single-item form of removeItems with the same counter rules; it returns false and notifies
     * nothing when the request is absent.
     */
    public boolean removeItem(RequestUser request) {
        int position = mItems.indexOf(request);
        if (position >= 0) {
            final RequestUser item = mItems.remove(position);
            if (!mOutgoingRequests) {
                mAllCount--;
                if (position < mInFilterCount) {
                    mInFilterCount--;
                }
                if (item.isOpened) {
                    mOpenedCount--;
                }
            }
            notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delegates the merge to ListManagerUtils and then redraws everything, because row positions
     * may have moved.
     */
    public void replaceItems(@NonNull List<RequestUser> items) {
        ListManagerUtils.replaceAllSavingLocation(mItems, items);
        notifyDataSetChanged();
    }

    /**
     * Outgoing mode only. It updates the isWanted byte of the first row whose id matches and
     * rebinds just that row, so the accept toggle shows the new state.
     */
    public void restoreIsWanted(int userId, boolean makeWanted) {
        if (!mOutgoingRequests) return;
        for (int i = 0; i < mItems.size(); i++) {
            RequestUser user = mItems.get(i);
            if (user.id == userId) {
                user.isWanted = (byte) (makeWanted ? 0 : 1);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void setOutgoingRequests(boolean outgoingRequests) {
        if (mOutgoingRequests != outgoingRequests) {
            mOutgoingRequests = outgoingRequests;
            notifyDataSetChanged();
        }
    }

    /**
     * No notification is sent, because mAllCount plays no part in the row count or the binding
     * here.
     */
    public void setAllCount(int allCount) {
        if (mAllCount != allCount) {
            mAllCount = allCount;
        }
    }

    /**
     * A change rebuilds all rows, because the ad row moves every other position by one.
     */
    public void setAdVisible(boolean adVisible) {
        if (mAdVisible != adVisible) {
            mAdVisible = adVisible;
            notifyDataSetChanged();
        }
    }

    public boolean isAdVisible() {
        return mAdVisible;
    }

    /**
     * Counts stored requests only, unlike getItemCount, which also counts header and ad rows.
     */
    public int getRequestsItemCount() {
        return mItems.size();
    }

    public int getOpenedCount() {
        return mOpenedCount;
    }

    public int getInFilterCount() {
        return mInFilterCount;
    }

    public int getAllCount() {
        return mAllCount;
    }

    /**
     * Converts an adapter position into an mItems entry, or returns null for a header or ad row.
     * Example with opened=2, inFilter=5 and 8 items, no ad: positions 0-1 are opened, 2 is the
     * closed header, 3-5 map to items 2-4, 6 is the out-of-filter header, and 7-9 map to items
     * 5-7.
     */
    private RequestUser getItem(int position) {
        if (!mOutgoingRequests) {
            // The ad row shows in incoming mode only while mInFilterCount is above 0, which
            // matches the condition in getItemCount.
            if (mAdVisible && mInFilterCount > 0) {
                position = position - 1;
            }
            // When in-filter outnumbers opened, the closed header comes first, right after the
            // opened rows. The out-of-filter header follows, one row past mInFilterCount because
            // of the closed header before it.
            if (mOpenedCount < mInFilterCount) {
                if (position == mOpenedCount || position == mInFilterCount + 1) return null;
            } else {
                // Otherwise the out-of-filter header comes first, at mInFilterCount. The closed
                // header follows at mOpenedCount+1, and it is left out when both counts are equal.
                // Example: opened=5, inFilter=2 puts the headers at 2 and 6.
                if (position == mInFilterCount || position == mOpenedCount + 1 && mInFilterCount != mOpenedCount) {
                    return null;
                }
            }
            // skip the section header positions before this item
            int offset = 0;
            // Example with opened=5, inFilter=2: position 7 is past both headers and so maps to
            // item 5, while position 3 is past one header and maps to item 2.
            if (position > mInFilterCount) offset = -1;
            if (position > mOpenedCount && mInFilterCount != mOpenedCount) {
                offset--;
            }
            position += offset;
        } else if (mAdVisible) {
            position = position - 1;
        }

        // Positions past either end, including the ad slot after the shift to -1, give null rather
        // than an exception.
        if (position >= 0 && position < mItems.size()) {
            return mItems.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the ad under the same conditions that let getItemCount count it.
        if (mAdVisible && (mOutgoingRequests || mInFilterCount > 0) && position == 0) {
            return AD_ITEM_TYPE;
        }

        RequestUser item = getItem(position);
        // Outgoing rows all use the opened layout, with action buttons, whether or not they are
        // opened.
        if (mOutgoingRequests || item != null && item.isOpened) {
            return OPENED_ITEM_TYPE;
        } else {
            // The same ad shift and header rules as getItem are applied again here, to tell a
            // closed header from an out-of-filter header when getItem returned null.
            if (mAdVisible && mInFilterCount > 0) {
                position = position - 1;
            }
            if (mOpenedCount < mInFilterCount) {
                if (position == mOpenedCount) return SECTION_CLOSED_ITEM_TYPE;
                if (position == mInFilterCount + 1) return SECTION_OUT_OF_FILTER_ITEM_TYPE;
            } else {
                if (position == mInFilterCount) return SECTION_OUT_OF_FILTER_ITEM_TYPE;
                if (position == mOpenedCount + 1 && mInFilterCount != mOpenedCount) return SECTION_CLOSED_ITEM_TYPE;
            }
            return CLOSED_ITEM_TYPE;
        }
    }

    /**
     * Request rows use the user id. Header and ad rows use fixed negative ids, so each keeps one
     * identity across refreshes.
     */
    @Override
    public long getItemId(int position) {
        final RequestUser item = getItem(position);
        if (item != null) return item.id;

        final int type = getItemViewType(position);
        switch (type) {
            case SECTION_CLOSED_ITEM_TYPE:
                return -15;
            case SECTION_OUT_OF_FILTER_ITEM_TYPE:
                return -16;
            case AD_ITEM_TYPE:
                return -17;
            default:
                return RecyclerView.NO_ID;
        }
    }

    /**
     * Example in incoming mode with 8 items, opened=2, inFilter=5 and the ad visible: 8 + 1
     * out-of-filter header + 1 ad + 1 closed header = 11 rows. An empty list shows no headers and
     * no ad.
     */
    @Override
    public int getItemCount() {
        int count = mItems.size();
        // The outgoing ad is counted only when at least one request exists.
        if (mOutgoingRequests) {
            return count + (mAdVisible && count > 0 ? 1 : 0);
        }

        if (count > 0) {
            return count
                    // out-of-filter section header
                    + (count > mInFilterCount ? 1 : 0)
                    // Ad
                    + (mAdVisible && mInFilterCount > 0 ? 1 : 0)
                    // closed section header
                    + (count > mOpenedCount && mInFilterCount != mOpenedCount ? 1 : 0);
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final Configuration config = context.getResources().getConfiguration();
        // Treated as a tablet in landscape: landscape orientation with a smallest width of at
        // least 600dp. The same test is repeated in binding and in BaseViewHolder.
        final boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                && config.smallestScreenWidthDp >= 600;

        LayoutInflater inflater = LayoutInflater.from(context);
        RecyclerView.ViewHolder holder;
        View view;

        switch (viewType) {
            case AD_ITEM_TYPE:
                if (landscape) {
                    view = inflater.inflate(R.layout.item_visitor_ad, parent, false);
                    // The R.id.no_divider tag set to true is attached to all landscape row types.
                    view.setTag(R.id.no_divider, true);
                } else {
                    view = inflater.inflate(R.layout.header_ad, parent, false);
                }
                holder = new AdHolder(view);
                break;
            case SECTION_CLOSED_ITEM_TYPE:
                view = inflater.inflate(R.layout.header_section_requests_closed, parent, false);
                if (landscape) view.setTag(R.id.no_divider, true);
                holder = new SectionedAdapter.SimpleSectionHolder(view);
                break;
            case SECTION_OUT_OF_FILTER_ITEM_TYPE:
                view = inflater.inflate(R.layout.header_section_requests, parent, false);
                if (landscape) view.setTag(R.id.no_divider, true);
                holder = new OutOfFilterSectionHolder(view);
                break;
            case OPENED_ITEM_TYPE:
                view = inflater.inflate(R.layout.item_request, parent, false);
                if (landscape) view.setTag(R.id.no_divider, true);
                holder = new OpenedViewHolder(view);
                break;
            default:
                view = inflater.inflate(R.layout.item_request_closed, parent, false);
                if (landscape) view.setTag(R.id.no_divider, true);
                holder = new BaseViewHolder(view);
                break;
        }
        return holder;
    }

    /**
     * Binds by the type derived from the position, not from the holder class, so getItemViewType
     * must agree with what onCreateViewHolder built for that position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();
        final Configuration config = context.getResources().getConfiguration();
        final boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                && config.smallestScreenWidthDp >= 600;

        final int viewType = getItemViewType(position);
        final BaseViewHolder baseHolder;
        final OpenedViewHolder openedHolder;

        switch (viewType) {
            case SECTION_CLOSED_ITEM_TYPE:
                SectionedAdapter.SimpleSectionHolder sectionHolder = (SectionedAdapter.SimpleSectionHolder) holder;
                sectionHolder.text.setText(R.string.requests_incoming_header2);
                // Header rows have fixed text and no request, so binding stops here.
                return;
            case SECTION_OUT_OF_FILTER_ITEM_TYPE:
                OutOfFilterSectionHolder outOfFilterHolder = (OutOfFilterSectionHolder) holder;
                outOfFilterHolder.text.setText(R.string.visitor_out_of_filter);
                // The out-of-filter header shows its empty container only when nothing is in the
                // filter.
                outOfFilterHolder.emptyContainer.setVisibility(mInFilterCount > 0 ? View.GONE : View.VISIBLE);
                return;
            case OPENED_ITEM_TYPE:
                openedHolder = (OpenedViewHolder) holder;
                baseHolder = openedHolder;
                break;
            case CLOSED_ITEM_TYPE:
                openedHolder = null;
                baseHolder = (BaseViewHolder) holder;
                break;
            // The ad row needs no data from this adapter and is left as inflated.
            default:
                return;
        }

        final RequestUser request = getItem(position);
        // The tag is how the click listeners in the holders find the request for this row, so it
        // must be set, even to null, on every bind.
        baseHolder.itemView.setTag(request);

        // A missing request clears any content left from a recycled row, so no stale name or
        // avatar stays visible.
        if (request == null) {
            baseHolder.avatar.setImageBitmap(null);
            baseHolder.name.setText(null);
            baseHolder.info.setText(null);
            if (baseHolder.avatarContainer != null) {
                baseHolder.avatarContainer.setBackgroundResource(0);
            }
            if (baseHolder.wpLabel != null) {
                baseHolder.wpLabel.setVisibility(View.GONE);
            }
            return;
        }

        // The leading icon for rows with a non-zero isWP value appears only in tablet landscape.
        int leftRes = 0;
        if (request.isWP != 0 && landscape) {
            leftRes = R.drawable.wannapower_icon_l;
        }

        int rightRes = 0;
        if (request.isOnline) {
            if (landscape) {
                rightRes = R.drawable.online_sign_big;
            } else {
                rightRes = R.drawable.online_sign;
            }
        } else {
            // Offline users still get the online mark if their last request time parses and lies
            // within five minutes, either side of now.
            Date recently = HelpUtils.parseDate(request.lastRequestTime);
            if (recently != null) {
                long currentTime = System.currentTimeMillis();
                long recentAndroid = recently.getTime();
                // 5 * 60 * 1000 = 300000 ms. Math.abs also accepts times up to five minutes ahead
                // of the device clock.
                if (Math.abs(currentTime - recentAndroid) <= 5 * 60 * 1000) {
                    if (landscape) {
                        rightRes = R.drawable.online_sign_big;
                    } else {
                        rightRes = R.drawable.online_sign;
                    }
                }
            }
        }

        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(baseHolder.name,
                leftRes, 0, rightRes, 0);

        final SpannableString nameSpannable;
        final int nameLength;
        // Closed requests hide identity: the avatar is blurred, and the name line shows gender and
        // age instead of the name.
        if (viewType == CLOSED_ITEM_TYPE) {
            final int defRes = UIUtils.getDefaultAvatarRes(request.avatar);
            final RequestCreator creator;
            if (defRes != 0) {
                creator = Picasso.with(context)
                        .load(defRes);
            } else {
                creator = Picasso.with(context)
                        .load(!TextUtils.isEmpty(request.avatar) ? request.avatar : null);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                creator.placeholder(R.drawable.img_default_user);
            } else {
                final VectorDrawableCompat defaultAvatarDw = VectorDrawableCompat.create(context.getResources(), R.drawable.img_default_user, context.getTheme());
                if (defaultAvatarDw != null) {
                    creator.placeholder(defaultAvatarDw);
                } else {
                    creator.placeholder(R.drawable.default_userpict_s);
                }
            }
            // Decoding the image at 20x20 px before blurring keeps the image small and the blur
            // cheap.
            creator.resize(20, 20)
                    .transform(new BlurTransformation(10, 1))
                    .into((Target) baseHolder.avatar);


            final boolean isFemale = "female".equals(request.gender);
            final String genderString;
            if (isFemale) {
                genderString = context.getString(R.string.requests_female);
            } else {
                genderString = context.getString(R.string.requests_male);
            }

            // Example: a female user aged 25 gives the gender string followed by ", 25 ". With age
            // 0 a single trailing space is added instead.
            String nameBuilder = genderString
                    + (request.age > 0 ? ", " + request.age + " " : " ");

            nameSpannable = new SpannableString(nameBuilder);
            nameLength = genderString.length();

            int genderColor = isFemale ? mFemaleColor : mMaleColor;
            nameSpannable.setSpan(new ForegroundColorSpan(genderColor), 0, nameLength, 0);

            CharSequence text = "";
            if (request.requestTime > 0) {
                // requestTime is in seconds and is scaled to milliseconds; the literal 1000L makes
                // the multiplication use long arithmetic.
                long requestTime = request.requestTime * 1000L;
                long currentTime = System.currentTimeMillis();
                // A request time ahead of the device clock is clamped to now, so the relative text
                // never refers to the future.
                if (requestTime > currentTime) requestTime = currentTime;
                text = DateUtils.getRelativeTimeSpanString(requestTime, currentTime, 0);
            }
            baseHolder.info.setText(text);
        } else {
            final int defRes = UIUtils.getDefaultAvatarVectorRes(request.avatar);
            if (defRes != 0) {
                // Cancelling any pending Picasso load keeps an earlier load for this recycled view
                // from replacing the default vector avatar.
                Picasso.with(context).cancelRequest((Target) baseHolder.avatar);
                baseHolder.avatar.setImageResource(defRes);
            } else {
                RequestCreator creator = Picasso.with(context)
                        .load(TextUtils.isEmpty(request.avatar) ? null : request.avatar);

                if (landscape) {
                    creator.resize(mImageSize, mImageSize)
                            .centerCrop();
                } else {
                    creator.resizeDimen(R.dimen.base_avatar_size, R.dimen.base_avatar_size);
                }

                // Before Lollipop the vector placeholder is built through VectorDrawableCompat; if
                // that returns null, a raster default is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    creator.placeholder(R.drawable.img_default_user);
                } else {
                    final VectorDrawableCompat defaultAvatarDw = VectorDrawableCompat.create(context.getResources(), R.drawable.img_default_user, context.getTheme());
                    if (defaultAvatarDw != null) {
                        creator.placeholder(defaultAvatarDw);
                    } else {
                        creator.placeholder(R.drawable.default_userpict_s);
                    }
                }
                creator.into((Target) baseHolder.avatar);
            }

            String nameBuilder;
            if (request.name != null) {
                nameBuilder = request.name;
            } else {
                nameBuilder = "";
            }
            // In developer mode the user id is prefixed, e.g. id 42 and name "Ann" give "42:Ann".
            if (DebugUtils.isDeveloper(context)) {
                nameBuilder = request.id + ":" + nameBuilder;
            }

            // The styling spans cover only this length, so the age suffix keeps the default style.
            // "Ann" with age 25 gives "Ann, 25 " with spans over indexes 0-3.
            nameLength = nameBuilder.length();
            nameBuilder += (request.age > 0 ? ", " + request.age + " " : " ");

            nameSpannable = new SpannableString(nameBuilder);
            // When no distance string is produced, a location string built from the request id
            // alone is shown instead.
            String info = HelpUtils.buildDistanceString(context, request.distance);
            if (TextUtils.isEmpty(info)) {
                info = HelpUtils.buildLocationString(context, null, null, request.id);
            }
            baseHolder.info.setText(info);
        }

        // Weight and yellow colour apply only outside tablet landscape. Before Lollipop, plain
        // bold stands in for the medium font family.
        if (!landscape) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nameSpannable.setSpan(new TypefaceSpan("sans-serif-medium"), 0, nameLength, 0);
            } else {
                nameSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, nameLength, 0);
            }

            if (request.isWP != 0) {
                nameSpannable.setSpan(new ForegroundColorSpan(mYellowColor), 0, nameLength, 0);
            }
        }

        // Enlarges the name part in every layout.
        nameSpannable.setSpan(new RelativeSizeSpan(1.4f), 0, nameLength, 0);
        baseHolder.name.setText(nameSpannable);

        if (baseHolder.wpLabel != null) {
            baseHolder.wpLabel.setVisibility(request.isWP != 0 ? View.VISIBLE : View.GONE);
        }

        // Closed rows have no accept or reject buttons, so the rest of the binding applies only to
        // opened holders.
        if (openedHolder == null) return;

        // The accept toggle reflects isWanted only in outgoing mode. Reject is hidden there, so
        // only the toggle remains.
        openedHolder.acceptAction.setChecked(mOutgoingRequests && request.isWanted > 0);
        openedHolder.rejectAction.setVisibility(mOutgoingRequests ? View.GONE : View.VISIBLE);
    }

    /**
     * Holder for the ad row; a tap on the whole row is passed to Callbacks.showNativeAd.
     */
    private final class AdHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AdHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mCallbacks != null) {
                mCallbacks.showNativeAd();
            }
        }
    }

    /**
     * Holder for closed rows, also extended by the opened holder. A tap on a closed row with a
     * request opens the dialog through showOpenRequestsDialog.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final RoundedImageView avatar;
        final TextView name;
        final TextView info;
        final FrameLayout avatarContainer;
        final View wpLabel;
        final ImageView lock;

        BaseViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            // The container and label are not in every layout, so these lookups may return null,
            // and binding checks them before use.
            avatarContainer = (FrameLayout) itemView.findViewById(R.id.container);
            avatar = (RoundedImageView) itemView.findViewById(R.id.riv_avatar);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            info = (TextView) itemView.findViewById(R.id.tv_info);
            wpLabel = itemView.findViewById(R.id.iv_label);
            lock = (ImageView) itemView.findViewById(R.id.image_lock);

            final Configuration config = itemView.getContext().getResources().getConfiguration();
            final boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                    && config.smallestScreenWidthDp >= 600;
            // Before Jelly Bean the light font is set from assets on the info line, except in
            // tablet landscape.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && !landscape) {
                info.setTypeface(mLightTypeface);
            }
        }

        @Override
        public void onClick(View view) {
            final RequestUser request = (RequestUser) itemView.getTag();
            if (request != null && mCallbacks != null) {
                mCallbacks.showOpenRequestsDialog();
            }
        }
    }

    /**
     * Holder for opened and outgoing rows. It adds accept and reject buttons and replaces the row
     * tap with opening the details screen.
     */
    private final class OpenedViewHolder extends BaseViewHolder {
        final CheckableImageView acceptAction;
        final ImageButton rejectAction;

        OpenedViewHolder(View itemView) {
            super(itemView);

            acceptAction = (CheckableImageView) itemView.findViewById(R.id.button_accept);
            acceptAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final RequestUser request = (RequestUser) itemView.getTag();
                    if (request == null || mCallbacks == null) return;

                    // In outgoing mode the toggle is flipped only when calmeDorRequest returns
                    // true; incoming mode leaves the state to acceptRequest.
                    final boolean checked = acceptAction.isChecked();
                    if (mOutgoingRequests) {
                        boolean calmeDorResult = mCallbacks.calmeDorRequest(request);
                        if (calmeDorResult) {
                            acceptAction.setChecked(!checked);
                        }
                    } else {
                        mCallbacks.acceptRequest(request);
                    }
                }
            });

            rejectAction = (ImageButton) itemView.findViewById(R.id.button_reject);
            rejectAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final RequestUser request = (RequestUser) itemView.getTag();
                    if (request != null && mCallbacks != null) {
                        mCallbacks.rejectRequest(request);
                    }
                }
            });
        }

        /**
         * Opens details for the tapped request together with up to 800 neighbours. position is
         * recalculated as the request's index inside the list that is passed on.
         */
        @Override
        public void onClick(View view) {
            final RequestUser request = (RequestUser) itemView.getTag();
            int position = mItems.indexOf(request);
            if (position == -1 || mCallbacks == null) return;

            // Caps how many requests are copied and passed to showDetailsRequests.
            final int MAX_SIZE = 800;
            final int HALF_MAX_SIZE = MAX_SIZE / 2;
            ArrayList<RequestUser> toSend;
            if (mItems.size() <= MAX_SIZE) {
                toSend = new ArrayList<>(mItems);
            } else {
                // take a window of items around the clicked position
                int startIndex = position - HALF_MAX_SIZE + 1;
                int endIndex = position + HALF_MAX_SIZE + 1; // exclusive end for subList
                if (startIndex < 0) {
                    // shift the window right to stay inside the list
                    endIndex += -startIndex;
                    startIndex = 0;
                }
                if (endIndex > mItems.size()) {
                    // shift the window left to stay inside the list
                    int diff = endIndex - mItems.size();
                    endIndex = mItems.size();
                    startIndex -= diff;
                    if (startIndex < 0) startIndex = 0;
                }

                position -= startIndex;
                toSend = new ArrayList<>(mItems.subList(startIndex, endIndex));
            }

            if (mOutgoingRequests) {
                mCallbacks.showDetailsRequests(position, toSend, true);
            } else if (mOpenedCount != mItems.size()) {
                ArrayList<RequestUser> opened = new ArrayList<>();
                for (RequestUser r : toSend) {
                    if (r.isOpened) {
                        opened.add(r);
                    } else {
                        break;
                    }
                }
                mCallbacks.showDetailsRequests(position, opened, false);
            } else {
                mCallbacks.showDetailsRequests(position, toSend, false);
            }
        }
    }

    /**
     * Actions the adapter hands to its host. Every call is guarded against a null callbacks
     * object, so the adapter can work without one.
     */
    public interface Callbacks {
        /**
         * Returns true when the toggle should flip to show the new state; false leaves the checked
         * state unchanged.
         */
        boolean calmeDorRequest(@NonNull RequestUser user);

        void acceptRequest(@NonNull RequestUser user);

        void rejectRequest(@NonNull RequestUser user);

        /**
         * initialPosition is an index into users, not an adapter position; outgoing reports which
         * list mode produced the users.
         */
        void showDetailsRequests(int initialPosition, ArrayList<RequestUser> users, boolean outgoing);

        void showOpenRequestsDialog();

        /**
         * Called when the ad item is clicked.
         */
        void showNativeAd();
    }
}
