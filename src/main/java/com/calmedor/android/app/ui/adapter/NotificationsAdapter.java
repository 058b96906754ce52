/*
 * Shows a list of UNotification items in a RecyclerView, each drawn with one of five layouts
 * picked from the item's type string, plus an optional ad row fixed at position 0. The mAdVisible
 * flag shifts every position: getItem subtracts one when the ad is shown, and getItemCount adds
 * the ad row only when there is at least one notification. Binding turns each item's fields into
 * styled text, with a relative time taken from a UTC timestamp. Each holder's onClick looks up its
 * item again, sends an analytics event, hands off to Callbacks and then marks the item read, which
 * rebinds that row to drop the unread background. Items are appended with addItems and dropped
 * with clearItems, which also hides the ad.
 */
package com.calmedor.android.app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.GiftInfo;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.model.UDayPhoto;
import com.calmedor.android.app.model.UGift;
import com.calmedor.android.app.model.ULike;
import com.calmedor.android.app.model.UMatch;
import com.calmedor.android.app.model.UNotification;
import com.calmedor.android.app.model.UReward;
import com.calmedor.android.app.ui.image.CropCircleTransformation;
import com.calmedor.android.app.ui.image.RoundedCornersTransformation;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Cleanable{

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder;
     * LIKE_ITEM_TYPE also serves as the fallback for unknown or missing type strings.
     */
    private static final int AD_ITEM_TYPE = 5;
    private static final int DAY_PHOTO_ITEM_TYPE = 3;
    private static final int GIFT_ITEM_TYPE = 4;
    private static final int LIKE_ITEM_TYPE = 0;
    private static final int MATCH_ITEM_TYPE = 1;
    private static final int REWARD_ITEM_TYPE = 2;

    /**
     * Receives every tap that leads outside the list; each onClick checks it for null before use.
     */
    private final Callbacks mCallbacks;
    private final int mBlueColor;
    private final int mRedColor;
    private final int mYellowColor;
    /**
     * Corner radius in pixels for the non-circular images drawn by setImage.
     */
    private final int mRadius;
    private final ArrayList<UNotification> mItems = new ArrayList<>();
    /**
     * One formatter is reused by every bind; SimpleDateFormat keeps mutable state, so it must not
     * be used from more than one thread at a time.
     */
    private final SimpleDateFormat mDateFormat;
    /**
     * Loaded once from assets and applied to message text only on devices below Jelly Bean.
     */
    private final Typeface mLightTypeface;

    /**
     * When true, position 0 is the ad row and every notification sits one position lower.
     */
    private boolean mAdVisible;

    public NotificationsAdapter(Context context, Callbacks callbacks) {
        mCallbacks = callbacks;

        // Locale.US keeps parsing of the digits independent of the device locale, and the UTC zone
        // makes parsed times absolute, so the relative spans are right in any time zone.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Resources res = context.getResources();
        mBlueColor = ContextCompat.getColor(context, R.color.blue);
        mRedColor = ContextCompat.getColor(context, R.color.red);
        mYellowColor = ContextCompat.getColor(context, R.color.yellow);
        mLightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/robotolight.ttf");
        mRadius = res.getDimensionPixelSize(R.dimen.square_photo_corner_radius);
    }

    @Override
    public int getItemViewType(int position) {
        // Checked before getItem, because with the ad shown getItem(0) maps to index -1 and
        // returns null, which would fall through to the like type.
        if (mAdVisible && position == 0) {
            return AD_ITEM_TYPE;
        }

        UNotification item = getItem(position);
        // A null item or type becomes the empty string, because switching on a null String throws
        // a NullPointerException; the empty string then reaches default.
        String type = item == null || item.type == null ? "" : item.type;

        switch (type) {
            case "like":
                return LIKE_ITEM_TYPE;
            case "match":
                return MATCH_ITEM_TYPE;
            case "reward":
                return REWARD_ITEM_TYPE;
            case "photo_of_the_day":
                return DAY_PHOTO_ITEM_TYPE;
            case "gift":
                return GIFT_ITEM_TYPE;
            default:
                return LIKE_ITEM_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        int size = mItems.size();
        // The ad row is counted only when there is a notification, so an empty list shows nothing;
        // for example 3 items with the ad shown give 4 rows.
        if (size > 0 && mAdVisible) {
            size += 1;
        }
        return size;
    }

    @Override
    public long getItemId(int position) {
        // Fixed sentinels: -2 for the ad row and -1 when no notification exists at the position.
        if (mAdVisible && position == 0) {
            return -2;
        }

        UNotification item = getItem(position);
        return item != null ? item.id : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type inflates its own layout with attachToRoot false, since RecyclerView
        // attaches the view itself.
        switch (viewType) {
            case LIKE_ITEM_TYPE: {
                View child = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notif_like, parent, false);
                return new LikeHolder(child);
            }
            case MATCH_ITEM_TYPE: {
                View child = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notif_match, parent, false);
                return new MatchHolder(child);
            }
            case REWARD_ITEM_TYPE: {
                View child = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notif_reward, parent, false);
                return new RewardHolder(child);
            }
            case DAY_PHOTO_ITEM_TYPE: {
                View child = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notif_day_photo, parent, false);
                return new DayPhotoHolder(child);
            }
            case GIFT_ITEM_TYPE: {
                View child = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notif_gift, parent, false);
                return new GiftHolder(child);
            }
            case AD_ITEM_TYPE: {
                View child = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notif_ad, parent, false);
                return new AdHolder(child);
            }
            default: {
                View child = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notif_like, parent, false);
                return new LikeHolder(child);
            }
        }
    }

    /**
     * Silences the lint warning for the String.format call without an explicit Locale in the
     * reward branch.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The ad row carries no data, so nothing is bound to it.
        if (holder instanceof AdHolder) {
            return;
        }

        Context context = holder.itemView.getContext();
        // Null when the position has no notification; every branch below handles that case.
        UNotification item = getItem(position);

        // Both branches also set the read colour (opaque white or transparent), because a recycled
        // holder would otherwise keep the unread background of its previous item.
        if (holder.itemView instanceof CardView) {
            ((CardView) holder.itemView).setCardBackgroundColor(item != null && !item.isRead ?
                    ContextCompat.getColor(context, R.color.light_gray2) : 0xffffffff);
        } else {
            holder.itemView.setBackgroundColor(item != null && !item.isRead ?
                    ContextCompat.getColor(context, R.color.light_gray_alpha_02) : 0x0);
        }

        if (holder instanceof LikeHolder) {
            LikeHolder likeHolder = (LikeHolder) holder;

            // Covers a null item and an item whose class does not match the holder; the views are
            // cleared so a recycled row does not show stale content.
            if (!(item instanceof ULike)) {

                likeHolder.avatar.setImageBitmap(null);
                likeHolder.photo.setImageBitmap(null);
                likeHolder.name.setText(null);
                likeHolder.message.setText(null);
                return;
            }

            ULike eventItem = (ULike) item;
            setImage(likeHolder.avatar, eventItem.avatar, true);
            setImage(likeHolder.photo, eventItem.photoUrl, false);

            String message = context.getString(R.string.notif_liked_photo);
            // The message part is coloured blue and followed by the relative time of the like.
            likeHolder.message.setText(getSpannableMessage(message, eventItem.date, mBlueColor));
            likeHolder.name.setText(eventItem.name);

        } else if (holder instanceof RewardHolder) {
            RewardHolder rewardHolder = (RewardHolder) holder;

            if (!(item instanceof UReward)) {
                rewardHolder.count.setText(null);
                rewardHolder.title.setText(null);
                rewardHolder.message.setText(null);
                return;
            }

            UReward eventItem = (UReward) item;

            String title = context.getString(R.string.bonus_title);
            // The span starts at title.length(), so it covers the space, the plus sign and the
            // number; for a 5-character title and amount 10 the text is title + " +10" and
            // characters 5 to 9 are yellow and medium.
            SpannableString sTitle = new SpannableString(title + " +" + eventItem.amount);
            sTitle.setSpan(new ForegroundColorSpan(mYellowColor), title.length(), sTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sTitle.setSpan(new TypefaceSpan("sans-serif-medium"), title.length(), sTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            rewardHolder.title.setText(sTitle);

            // getRewardMessage returns null for unrecognised reward types, which leaves the
            // message view empty.
            rewardHolder.message.setText(getRewardMessage(context, eventItem));
            rewardHolder.count.setText(String.format("+ %d", eventItem.amount));

        } else if (holder instanceof MatchHolder) {
            MatchHolder matchHolder = (MatchHolder) holder;

            if (!(item instanceof UMatch)) {

                matchHolder.avatar.setImageBitmap(null);
                matchHolder.name.setText(null);
                matchHolder.message.setText(null);
                return;
            }

            UMatch eventItem = (UMatch) item;
            setImage(matchHolder.avatar, eventItem.avatar, true);

            String message = context.getString(R.string.match_title);
            // Same shape as the like message, but red.
            matchHolder.message.setText(getSpannableMessage(message, eventItem.date, mRedColor));
            matchHolder.name.setText(eventItem.name);
        } else if (holder instanceof DayPhotoHolder) {
            DayPhotoHolder photoHolder = (DayPhotoHolder) holder;

            if (!(item instanceof UDayPhoto)) {
                photoHolder.photo.setImageBitmap(null);
                photoHolder.message.setText(null);
                return;
            }

            UDayPhoto eventItem = (UDayPhoto) item;

            // Turned into strings so they can be passed to the template and then located in the
            // formatted result for highlighting.
            final String sPlace = String.valueOf(eventItem.place);
            final String sAmount = String.valueOf(eventItem.amount);

            String message = context.getString(R.string.ratings_winner_share, sPlace, sAmount);
            SpannableString sMessage = new SpannableString(message);
            // If the translated template does not contain the value, indexOf gives -1 and that
            // highlight is skipped.
            int index = message.indexOf(sPlace);
            if (index >= 0) {
                sMessage.setSpan(new ForegroundColorSpan(mRedColor), index, index + sPlace.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                sMessage.setSpan(new TypefaceSpan("sans-serif-medium"), index, index + sPlace.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            index = message.indexOf(sAmount);
            if (index >= 0) {
                sMessage.setSpan(new ForegroundColorSpan(mYellowColor), index, index + sAmount.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                sMessage.setSpan(new TypefaceSpan("sans-serif-medium"), index, index + sAmount.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            photoHolder.message.setText(sMessage);

            setImage(photoHolder.photo, eventItem.photo, false);
        } else if (holder instanceof GiftHolder) {
            GiftHolder giftHolder = (GiftHolder) holder;

            if (!(item instanceof UGift)) {

                giftHolder.avatar.setImageBitmap(null);
                giftHolder.icon.setImageBitmap(null);
                giftHolder.name.setText(null);
                giftHolder.message.setText(null);
                return;
            }

            UGift giftItem = (UGift) item;
            setImage(giftHolder.avatar, giftItem.avatar, true);
            setImage(giftHolder.icon, giftItem.itemUrl, false);

            // The sender name is formatted into the template, so the highlight below has to find
            // it again by searching the text.
            String message = context.getString(R.string.notif_received_gift, giftItem.name);

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append(message);

            // Same relative-time logic as getSpannableMessage; if parsing fails, the message is
            // shown without a time.
            if (!TextUtils.isEmpty(giftItem.date)) {
                try {
                    Date date = mDateFormat.parse(giftItem.date);
                    long currentTime = System.currentTimeMillis();
                    long eventTime = date.getTime();

                    // A timestamp ahead of the device clock is clamped to now, so it reads as the
                    // current moment rather than as a future span.
                    if (eventTime > currentTime) {
                        eventTime = currentTime;
                    }

                    // A minimum resolution of 0 lets the span go down to seconds, such as "5
                    // seconds ago", rather than rounding to minutes.
                    stringBuilder.append(' ').append(DateUtils.getRelativeTimeSpanString(
                            eventTime,
                            currentTime, 0L));
                } catch (ParseException ignored) {
                }
            }
            // Only the message part is set in plain sans-serif; the appended time keeps the view's
            // own typeface.
            stringBuilder.setSpan(new TypefaceSpan("sans-serif"), 0,
                    message.length(),
                    0);

            // If the name is not found in the message, index is -1 and the name keeps the plain
            // style.
            int index = message.indexOf(giftItem.name);
            if (index >= 0) {
                stringBuilder.setSpan(new ForegroundColorSpan(mBlueColor), index, index + giftItem.name.length(),
                        0);
                stringBuilder.setSpan(new TypefaceSpan("sans-serif-medium"), index, index + giftItem.name.length(),
                        0);
            }

            giftHolder.message.setText(stringBuilder);
            // The name view shows a fixed title string, not the sender, whose name is already in
            // the message.
            giftHolder.name.setText(R.string.gifts_info_title);
        }
    }

    @Override
    public void clearItems() {
        // Hides the ad as well, so a refilled list starts without the ad until setAdVisible is
        // called again.
        mAdVisible = false;
        mItems.clear();
        notifyDataSetChanged();
    }

    public void addItems(List<UNotification> items) {
        // Merges the new items into mItems through ListManagerUtils.addAll, then refreshes every
        // row.
        ListManagerUtils.addAll(mItems, items);
        notifyDataSetChanged();
    }

    public void setAdVisible(boolean visible) {
        // Notifies only on a real change; a toggle shifts every position by one, so the whole list
        // is refreshed.
        if (mAdVisible != visible) {
            mAdVisible = visible;
            notifyDataSetChanged();
        }
    }

    public boolean isAdVisible() {
        return mAdVisible;
    }

    private UNotification getItem(int position) {
        // Maps an adapter position to a list index; with the ad shown, position 1 gives index 0
        // and position 0 gives -1, and any index out of range returns null instead of throwing.
        position = mAdVisible ? position - 1 : position;
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    /**
     * Builds the message followed by a space and a relative time, styling only the first
     * message.length() characters so the time stays plain.
     */
    private SpannableStringBuilder getSpannableMessage(String message, String date, int color) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(message);

        if (!TextUtils.isEmpty(date)) {
            try {
                Date eventDate = mDateFormat.parse(date);
                long currentTime = System.currentTimeMillis();
                long eventTime = eventDate.getTime();

                // Clamps future timestamps to the current time, so device clock skew never
                // produces a future span.
                if (eventTime > currentTime) {
                    eventTime = currentTime;
                }

                stringBuilder.append(' ').append(DateUtils.getRelativeTimeSpanString(
                        eventTime,
                        currentTime, 0L));
            } catch (ParseException ignored) {
            }
        }

        stringBuilder.setSpan(new ForegroundColorSpan(color), 0, message.length(), 0);
        stringBuilder.setSpan(new TypefaceSpan("sans-serif-medium"), 0, message.length(), 0);
        return stringBuilder;
    }

    private String getRewardMessage(Context context, UReward reward) {
        // A null type maps to the empty string, which reaches default and returns null.
        String type = reward.rewardType == null ? "" : reward.rewardType;
        String message = null;
        switch (type) {
            case "days":
                // Five or more days shows the daily text; fewer formats the count, for example 3
                // into the days string, and both get the come-back line appended.
                message = reward.count >= 5 ? context.getString(R.string.bonus_message_daily) :
                        context.getString(R.string.bonus_message_days, reward.count);
                message = message + " " + context.getString(R.string.bonus_come_back_everyday);
                break;
            case "first_topup":
                message = context.getString(R.string.bonus_message_balance);
                break;
            case "first_message":
                message = context.getString(R.string.bonus_message_first_message);
                break;
            case "first_profile":
                message = context.getString(R.string.bonus_message_profile);
                break;
            case "first_calmedor":
                message = context.getString(R.string.bonus_message_wanna_meet);
                break;
            case "photos":
                message = context.getString(R.string.bonus_message_photos, reward.count);
                // The add-more hint is appended only below five photos; for example a count of 5
                // shows the bare message.
                if (reward.count < 5) {
                    message = message + " " + context.getString(R.string.bonus_add_more_photos);
                }
                break;
            case "about":
                message = context.getString(R.string.bonus_message_about);
                break;
            case "about_full":
                message = context.getString(R.string.bonus_message_about_full);
                break;
            default:
                message = null;
                break;
        }

        return message;
    }

    private void setImage(ImageView imageView, String url, boolean circled) {
        // A nonzero resource id from UIUtils.getDefaultAvatarRes makes Picasso load that drawable
        // instead of the URL; otherwise an empty URL becomes null, which Picasso treats as no
        // image and shows the placeholder.
        int placeholderResId = UIUtils.getDefaultAvatarRes(url);
        (placeholderResId == 0 ? Picasso.with(imageView.getContext()).load(TextUtils.isEmpty(url) ? null : url) :
                Picasso.with(imageView.getContext()).load(placeholderResId))
                .resizeDimen(R.dimen.base_avatar_size, R.dimen.base_avatar_size)
                .transform(circled ? new CropCircleTransformation(Gravity.CENTER) :
                        new RoundedCornersTransformation(mRadius))
                .placeholder(R.drawable.default_userpict_s).into(imageView);
    }

    // View Holders
    private final class LikeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The photo and the whole row both use this holder as their listener, so onClick tells
         * them apart by comparing the view with photo.
         */
        final ImageView photo;
        final ImageView avatar;
        final TextView name;
        final TextView message;

        LikeHolder(View itemView) {
            super(itemView);

            // The whole row is clickable; taps that do not land on a view with its own listener
            // open the user.
            itemView.setOnClickListener(this);

            photo = (ImageView) itemView.findViewById(R.id.iv_photo);
            photo.setOnClickListener(this);

            avatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            message = (TextView) itemView.findViewById(R.id.tv_message);

            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // use a custom light typeface
                message.setTypeface(mLightTypeface);
            }
        }

        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            // getAdapterPosition returns -1 for a holder being removed or not yet laid out, and
            // the upper bound guards a list that shrank before the click arrived.
            if (mCallbacks == null || adapterPosition < 0 || adapterPosition >= getItemCount()) {
                return;
            }

            UNotification item = getItem(adapterPosition);

            if (item instanceof ULike) {
                ULike eventItem = (ULike) item;

                if (v == photo) {
                    AnalyticsManager.sendEvent("Tap::Notifications::Like::Photo");
                    // The photo tap passes the user from PrefUtils with the liked photo's id, not
                    // the user who sent the like.
                    mCallbacks.showUserPhoto(PrefUtils.getUser(v.getContext(), null), eventItem.photoId);
                } else {
                    AnalyticsManager.sendEvent("Tap::Notifications::Like::User");
                    // Builds a minimal SurfUser from the notification's fields; age is set
                    // explicitly to Integer.MIN_VALUE and the other fields keep their defaults.
                    SurfUser user = new SurfUser();
                    user.id = eventItem.userId;
                    user.avatarSmall = eventItem.avatar;
                    user.name = eventItem.name;
                    user.age = Integer.MIN_VALUE;
                    mCallbacks.showUser(user);
                }

                // Marks the item read only once and rebinds just this row, so its unread
                // background is cleared without refreshing the list.
                if (!item.isRead) {
                    item.isRead = true;
                    notifyItemChanged(adapterPosition);
                }
            }
        }
    }

    private final class RewardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView message;
        final TextView title;
        final TextView count;

        RewardHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            count = (TextView) itemView.findViewById(R.id.tv_count);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            message = (TextView) itemView.findViewById(R.id.tv_message);

            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // use a custom light typeface
                message.setTypeface(mLightTypeface);
            }
        }

        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            if (mCallbacks == null || adapterPosition < 0 || adapterPosition >= getItemCount()) {
                return;
            }

            UNotification item = getItem(adapterPosition);

            // Any tap on a reward row opens the balance dialog; the row has no separately
            // clickable child.
            if (item instanceof UReward) {
                AnalyticsManager.sendEvent("Tap::Notifications::Reward");
                mCallbacks.showBalanceDialog();

                if (!item.isRead) {
                    item.isRead = true;
                    notifyItemChanged(adapterPosition);
                }
            }
        }
    }

    /**
     * Unlike the like and gift rows, a match also passes its chatId to the user it hands to
     * showUser.
     */
    private final class MatchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView message;
        final ImageView avatar;
        final TextView name;

        MatchHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            avatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            message = (TextView) itemView.findViewById(R.id.tv_message);

            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // use a custom light typeface
                message.setTypeface(mLightTypeface);
            }
        }

        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            if (mCallbacks == null || adapterPosition < 0 || adapterPosition >= getItemCount()) {
                return;
            }

            UNotification item = getItem(adapterPosition);

            if (item instanceof UMatch) {
                AnalyticsManager.sendEvent("Tap::Notifications::Match");
                UMatch eventItem = (UMatch) item;
                SurfUser user = new SurfUser();
                user.id = eventItem.userId;
                user.avatarSmall = eventItem.avatar;
                user.name = eventItem.name;
                user.age = Integer.MIN_VALUE;
                user.chatId = eventItem.chatId;
                mCallbacks.showUser(user);
                if (!item.isRead) {
                    item.isRead = true;
                    notifyItemChanged(adapterPosition);
                }
            }
        }
    }

    private final class DayPhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView message;
        final ImageView photo;

        DayPhotoHolder(View itemView) {
            super(itemView);

            // The row opens the winner dialog, while the photo has its own listener and opens the
            // photo.
            itemView.setOnClickListener(this);

            message = (TextView) itemView.findViewById(R.id.tv_message);
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // use a custom light typeface
                message.setTypeface(mLightTypeface);
            }
            photo = (ImageView) itemView.findViewById(R.id.iv_photo);
            photo.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            if (mCallbacks == null || adapterPosition < 0 || adapterPosition >= getItemCount()) {
                return;
            }

            UNotification item = getItem(adapterPosition);

            if (item instanceof UDayPhoto) {
                UDayPhoto eventItem = (UDayPhoto) item;
                if (v == photo) {
                    AnalyticsManager.sendEvent("Tap::Notifications::PhotoOfDay::Photo");
                    mCallbacks.showUserPhoto(PrefUtils.getUser(v.getContext(), null), eventItem.photoId);
                } else {
                    AnalyticsManager.sendEvent("Tap::Notifications::PhotoOfDay::MeWin");
                    // Receives the same place and amount that were highlighted in the message.
                    mCallbacks.showWinnerDialog(eventItem.place, eventItem.amount);
                }

                if (!item.isRead) {
                    item.isRead = true;
                    notifyItemChanged(adapterPosition);
                }
            }
        }
    }

    private final class GiftHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView message;
        final ImageView icon;
        final TextView name;
        final ImageView avatar;

        GiftHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            // The gift icon is clickable on its own; a tap elsewhere on the row opens the sender.
            icon.setOnClickListener(this);

            avatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            message = (TextView) itemView.findViewById(R.id.tv_message);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // use a custom light typeface
                message.setTypeface(mLightTypeface);
            }
        }

        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            if (mCallbacks == null || adapterPosition < 0 || adapterPosition >= getItemCount()) {
                return;
            }

            UNotification item = getItem(adapterPosition);
            if (item instanceof UGift) {
                UGift giftItem = (UGift) item;

                if (v == icon) {
                    AnalyticsManager.sendEvent("Tap::Notifications::Gift::Icon");

                    // Builds gift details from the notification alone, with the sender taken from
                    // the notification's user fields.
                    GiftInfo giftInfo = new GiftInfo();
                    giftInfo.recordId = giftItem.itemId;
                    giftInfo.image = giftItem.itemUrl;
                    giftInfo.sender = new GiftInfo.Sender();
                    giftInfo.sender.name = giftItem.name;
                    giftInfo.sender.userId = giftItem.userId;
                    giftInfo.sender.photo = giftItem.avatar;
                    mCallbacks.showGiftInfoDialog(giftInfo);

                } else {
                    AnalyticsManager.sendEvent("Tap::Notifications::Gift::User");

                    SurfUser user = new SurfUser();
                    user.id = giftItem.userId;
                    user.avatarSmall = giftItem.avatar;
                    user.name = giftItem.name;
                    user.age = Integer.MIN_VALUE;
                    mCallbacks.showUser(user);
                }

                if (!item.isRead) {
                    item.isRead = true;
                    notifyItemChanged(adapterPosition);
                }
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
            // There is no position check, because the ad row has no backing item to look up.
            if (mCallbacks != null) {
                mCallbacks.showNativeAd();
            }
        }
    }

    /**
     * Extends OnUserCallback, so showUser is available to the like, match and gift rows.
     */
    public interface Callbacks extends OnUserCallback {

        void showNativeAd();

        void showWinnerDialog(int place, int amount);

        void showBalanceDialog();

        void showGiftInfoDialog(GiftInfo giftInfo);

        /**
         * Receives the user whose photo is shown, together with the id of the photo inside that
         * user's set.
         */
        void showUserPhoto(@NonNull SurfUser user, int photoId);
    }
}
