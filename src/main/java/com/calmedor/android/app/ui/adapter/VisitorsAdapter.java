/*
 * Lists visitors in a RecyclerView, each row showing an avatar, the name, the relative visit time,
 * an online mark and an unread marker, and can reserve position 0 for a native ad slot. The
 * mAdVisible flag shifts every visitor position by one: getItemCount, getItemViewType, getItemId
 * and getItem all apply the same offset, and the ad slot exists only when at least one visitor is
 * present. Taps on a visitor row build a SurfUser for Callbacks.showUser, and taps on the ad slot
 * call showNativeAd.
 */
package com.calmedor.android.app.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.model.Visitor;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.DebugUtils;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.UIUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class VisitorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Cleanable {

    private static final int DEFAULT_ITEM_TYPE = 0;
    private static final int AD_ITEM_TYPE = 1;

    private final Callbacks mCallbacks;
    /**
     * Parses visit and last-request times as UTC in the fixed yyyy-MM-dd HH:mm:ss pattern;
     * Locale.US keeps the parsing independent of the device locale.
     */
    private final SimpleDateFormat mDateFormat;
    private final List<Visitor> mItems = new ArrayList<>();
    /**
     * Resolved once from the constructor's context and used to color the names of highly rated
     * visitors.
     */
    private final int mYellowColor;

    private boolean mAdVisible;

    public VisitorsAdapter(Context context, Callbacks callbacks) {
        mCallbacks = callbacks;
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mYellowColor = ContextCompat.getColor(context, R.color.yellow);
    }

    @Override
    public int getItemViewType(int position) {
        return mAdVisible && position == 0 ? AD_ITEM_TYPE : DEFAULT_ITEM_TYPE;
    }

    @Override
    public int getItemCount() {
        int itemCount = mItems.size();
        // E.g. 10 visitors with the ad visible give 11 rows; an empty list gives 0 rows even when
        // the ad flag is set.
        itemCount += itemCount > 0 && mAdVisible ? 1 : 0;
        return itemCount;
    }

    @Override
    public long getItemId(int position) {
        // The ad slot's id is -2, a position with no visitor gets -1, and any other row uses the
        // visitor's userId.
        if (mAdVisible && position == 0) {
            return -2L;
        }

        final Visitor item = getItem(position);
        return item != null ? item.userId : -1L;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final RecyclerView.ViewHolder holder;

        if (viewType != AD_ITEM_TYPE) {
            holder = new VisitorHolder(inflater.inflate(R.layout.item_visitor, parent, false));
        } else {
            holder = new AdHolder(inflater.inflate(R.layout.item_visitor_ad, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VisitorHolder) {
            VisitorHolder viewHolder = (VisitorHolder) holder;
            // Stores the bind-time position for VisitorHolder.onClick.
            viewHolder.itemView.setTag(R.id.position, position);

            final Visitor visitor = getItem(position);
            // Blanks the recycled views when no visitor exists at this position.
            if (visitor == null) {
                viewHolder.avatar.setImageBitmap(null);
                viewHolder.name.setText(null);
                viewHolder.message.setText(null);
                viewHolder.seen.setVisibility(View.GONE);
                return;
            }

            Context context = viewHolder.itemView.getContext();

            final long now = System.currentTimeMillis();
            CharSequence lastSeenTimeString = "";
            if (!TextUtils.isEmpty(visitor.date)) {
                try {
                    final Date visitedDate = mDateFormat.parse(visitor.date);
                    final long lastSeenTime = visitedDate.getTime();
                    // Visit times later than now are clamped to now, so the relative text never
                    // reads as a future time. If getRelativeTimeSpanString throws, the visit date
                    // is shown in the default date format, and an unparsable date leaves the text
                    // empty.
                    final long nowDate = lastSeenTime > now ? now : lastSeenTime;
                    try {
                        lastSeenTimeString = DateUtils.getRelativeTimeSpanString(nowDate, now, 0L);
                    } catch (Exception ex) {
                        lastSeenTimeString = DateFormat.getDateInstance().format(visitedDate);
                    }
                } catch (ParseException e) {
                    // ignore exceptions
                }
            }
            viewHolder.message.setText(lastSeenTimeString);

            int onlineMarkResId = visitor.isOnline ? R.drawable.online_sign : 0;
            // An offline visitor still gets the online mark when the last request is within five
            // minutes of now in either direction; Math.abs also accepts request times slightly
            // ahead of the device clock.
            if (!visitor.isOnline && !TextUtils.isEmpty(visitor.lastRequestTime)) {
                try {
                    final Date lastRequestDate = mDateFormat.parse(visitor.lastRequestTime);
                    if (Math.abs(now - lastRequestDate.getTime()) <= 5 * DateUtils.MINUTE_IN_MILLIS) {
                        onlineMarkResId = R.drawable.online_sign;
                    }
                } catch (ParseException e) {
                    // ignore exceptions
                }
            }
            // Resource id 0 removes any mark left on a recycled row.
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(viewHolder.name, onlineMarkResId, 0, 0, 0);

            // When DebugUtils.isDeveloper is true, the name is prefixed with the user id, e.g.
            // "42:" before the name.
            final String userName = (DebugUtils.isDeveloper(context) ? visitor.userId + ":" : "") + visitor.name;
            SpannableString contentName = new SpannableString(userName);
            int borderResId = 0;
            // A rating of 90 or more colors the whole name yellow and adds the featured border;
            // otherwise the border is reset to 0, which clears it on a recycled row.
            if (visitor.rating >= 90) {
                borderResId = R.drawable.featured_oval_stroke_action;
                contentName.setSpan(new ForegroundColorSpan(mYellowColor), 0, userName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            viewHolder.avatarContainer.setBackgroundResource(borderResId);
            viewHolder.name.setText(contentName);

            int defaultRes = UIUtils.getDefaultAvatarVectorRes(visitor.avatar);
            // A non-zero default avatar resource replaces loading. The pending Picasso request is
            // cancelled first, so a late image can't overwrite this recycled view.
            if (defaultRes != 0) {
                Picasso.with(context).cancelRequest(viewHolder.avatar);
                viewHolder.avatar.setImageResource(defaultRes);
            } else {
                RequestCreator builder = Picasso.with(context).load(!TextUtils.isEmpty(visitor.avatar) ? visitor.avatar : null).fit();
                // Before Lollipop, the vector placeholder is inflated through
                // VectorDrawableCompat, falling back to a bitmap resource when that returns null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.placeholder(R.drawable.img_default_user);
                } else {
                    VectorDrawableCompat placeholder = VectorDrawableCompat.create(context.getResources(), R.drawable.img_default_user, context.getTheme());
                    if (placeholder != null) {
                        builder.placeholder(placeholder);
                    } else {
                        builder.placeholder(R.drawable.default_userpict_s);
                    }
                }
                builder.into(viewHolder.avatar);
            }

            viewHolder.seen.setVisibility(visitor.isRead ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void clearItems() {
        mAdVisible = false;
        mItems.clear();
        notifyDataSetChanged();
    }

    public void addItems(List<Visitor> items) {
        ListManagerUtils.addAll(mItems, items);
        notifyDataSetChanged();
    }

    public void setAdVisible(boolean visible) {
        // Refreshes only when the flag actually changes.
        if (mAdVisible != visible) {
            mAdVisible = visible;
            notifyDataSetChanged();
        }
    }

    public boolean isAdVisible() {
        return mAdVisible;
    }

    private Visitor getItem(int position) {
        // Undoes the ad offset, e.g. with the ad visible, position 1 maps to index 0. Anything
        // outside the list, including the ad slot itself, returns null.
        final int index = position + (mAdVisible ? -1 : 0);
        return index >= 0 && index < mItems.size() ? mItems.get(index) : null;
    }

    public interface Callbacks extends OnUserCallback {
        void showNativeAd();
    }

    private final class VisitorHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView name;
        final TextView message;
        final View seen;
        final ImageView avatar;
        final FrameLayout avatarContainer;

        VisitorHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            avatarContainer = (FrameLayout) itemView.findViewById(R.id.container);
            avatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            message = (TextView) itemView.findViewById(R.id.tv_message);
            seen = itemView.findViewById(R.id.tv_seen);
        }

        @Override
        public void onClick(View v) {
            final Integer position = (Integer) itemView.getTag(R.id.position);

            // A missing tag becomes -1, which getItem maps to null, so the click is ignored.
            final Visitor visitor = getItem(position != null ? position : -1);
            if (mCallbacks != null && visitor != null) {
                AnalyticsManager.sendEvent("Tap::Visitors::Avatar");

                SurfUser user = new SurfUser();
                user.id = visitor.userId;
                user.avatarSmall = visitor.avatar;
                user.name = visitor.name;
                user.gender = visitor.gender;
                user.isOnline = visitor.isOnline;
                user.lastRequestTime = visitor.lastRequestTime;
                user.age = Integer.MIN_VALUE;
                mCallbacks.showUser(user);
            }
        }
    }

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
}
