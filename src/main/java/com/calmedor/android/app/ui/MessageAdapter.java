/*
 * Binds a chat's message cursor to a sectioned list, inserting a date header whenever the display
 * day changes and placing each message on the left or right depending on whether its sender is the
 * fragment's own user. buildSections walks the cursor to compute header positions and the set of
 * message ids whose time label stays visible. It also fills in the chat's friend id from a row
 * sent by someone else when that id is still 0. bindItemView reads those results together with
 * columns fetched by fixed index to choose text or sticker content, the avatar for other users'
 * rows, and the balloon style and delivery status for own rows. State is shared with the owning
 * MessageListFragment throughout, and own rows still in status 0 ask that fragment to create their
 * send request.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.Sticker;
import com.calmedor.android.app.network.ProgressImageLoader;
import com.calmedor.android.app.ui.widget.SectionCursorAdapter;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Rows use three view types: 0 for date headers, ITEM_TYPE_LEFT for other users' messages and
 * ITEM_TYPE_RIGHT for the own user's, and the same numbers are stored under R.id.tag_key_type on
 * each inflated view.
 */
class MessageAdapter extends SectionCursorAdapter {
    /**
     * The adapter reads the fragment's own user id, chat, friend user, new-message ids and send
     * queues, and writes the chat's friend id in buildSections.
     */
    final MessageListFragment fragment;
    final View.OnClickListener onAvatarClickListener = new AvatarClickListener(this);
    private final ImageLoader imageLoader;
    private final ColorStateList primaryColor;
    private final ColorStateList primaryInverseColor;
    private final int unreadBackColor;
    /**
     * Ids of messages whose time label is shown; rebuilt on each buildSections pass and read only
     * in bindItemView.
     */
    private final Set<Integer> showTimeIds;
    /**
     * 24-hour HH:mm in the default locale, used for every row time and as the argument to sentAt
     * and readAt.
     */
    private final SimpleDateFormat sdfTime;
    private final String sentAt, readAt;
    private static final int ITEM_TYPE_LEFT = 1;
    private static final int ITEM_TYPE_RIGHT = 2;
    private final SharedPreferences pref;
    public MessageAdapter(MessageListFragment fragment, Context context,
                          ProgressImageLoader imageLoader) {
        super(context, null, 0);
        this.fragment = fragment;
        this.imageLoader = imageLoader;
        // Theme colors are resolved once here; primaryColor goes on read balloons from other
        // users, and primaryInverseColor on unread ones and on all own balloons.
        this.primaryColor = UIUtils.fetchColorList(context,
                android.R.attr.textColorPrimary);
        this.primaryInverseColor = UIUtils.fetchColorList(context,
                android.R.attr.textColorPrimaryInverse);
        this.unreadBackColor = ContextCompat.getColor(context, R.color.beige);
        showTimeIds = new HashSet<>();
        sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
        sentAt = fragment.getString(R.string.message_sentAt);
        readAt = fragment.getString(R.string.message_readAt);
        pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    @Override
    public int getViewTypeCount() {
        // Types run from 0 to ITEM_TYPE_RIGHT; getItemViewType stays inside that range apart from
        // the -1 it returns when there is no usable cursor.
        return ITEM_TYPE_RIGHT + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        if (isSection(position)) {
            // Section header view item type
            type = 0;
        } else {
            Cursor cursor = (Cursor) getItem(position);
            if (cursor == null || cursor.isClosed()) {
                // -1 is the framework's ignore type, so such a row's view is not recycled.
                type = -1;
            } else {

                // Column 6 holds the sender id; the same comparison picks the layout in
                // newItemView and the side in bindItemView, so the three must stay in step.
                if (cursor.getInt(6) != fragment.mOwnUserId) {
                    type = ITEM_TYPE_LEFT;
                } else {
                    type = ITEM_TYPE_RIGHT;
                }
            }
        }

        return type;
    }

    @Override
    protected Object getSectionFromCursor(Cursor cursor) {
        throw new IllegalStateException(
                "getSectionFromCursor should not being called in this adapter as buildSections is overriden.");
    }

    @Override
    protected SortedMap<Integer, Object> buildSections(Cursor cursor) {
        // Keys are the list positions of the headers and values the formatted date text; TreeMap
        // keeps them in ascending position order.
        TreeMap<Integer, Object> sections = new TreeMap<>();

        // The -1 values stand for no previous row, so the first row is compared against them for
        // both the day change and the five-minute grouping.
        int lastId = -1, lastUserId = -1;
        long lastTime = -1L;
        long time;
        int userId, id;
        int position = 0;

        // Cleared first so ids from an earlier cursor don't keep their labels.
        showTimeIds.clear();

        // moveToNext advances from the cursor's current position; the loop also ends as soon as
        // hasOpenCursor turns false, returning the headers found up to then.
        while (hasOpenCursor() && cursor.moveToNext()) {
            time = cursor.getLong(4);

            if (!UIUtils.isSameDayDisplay(lastTime, time)) {
                // mark sections based on last message date
                String format;

                // A row in the same display year as the previous one gets a header without the
                // year; on API 18 and up the skeleton becomes the locale's best pattern, while
                // older releases use it as written.
                if (UIUtils.isSameYearDisplay(lastTime, time)) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE, dd MMM");
                    } else {
                        format = "EEE, dd MMM";
                    }
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        format = DateFormat.getBestDateTimePattern(Locale.getDefault(),"EEE, dd MMM yyyy");
                    } else {
                        format = "EEE, dd MMM yyyy";
                    }
                }
                // The key adds the number of headers already placed to the row index. Example: two
                // rows on one day and a third on the next give headers at 0 and 1 + 2 = 3, so the
                // list reads header, row, row, header, row.
                sections.put(sections.size() + position,
                        DateFormat.format(format, time));
            }

            userId = cursor.getInt(6);
            id = cursor.getInt(0);

            // Every id starts out shown; the next row may take the label away.
            showTimeIds.add(id);

            // Only the directly preceding row is compared, so a chain of close messages keeps just
            // its last time. Example: one user at 10:00, 10:03 and 10:07 gives gaps of 3 and 4
            // minutes, so only 10:07 shows a time; a row from another sender breaks the chain.
            if ((time - lastTime < 300000) && lastUserId == userId) { // 5 mins
                // Messages from the same user within 5 minutes: hide the time of the previous one
                showTimeIds.remove(lastId);
            }

            // Runs only while either friend id is still 0 and the row comes from someone other
            // than the own user; once both ids hold a non-zero sender, later rows change nothing.
            if((fragment.getChat().friendId == 0 || (fragment.mFriendUser != null && fragment.mFriendUser.id == 0)) && userId != fragment.mOwnUserId) {
                //put friend Id for friend user if it's empty
                fragment.getChat().friendId = userId;
                if (fragment.mFriendUser != null) {
                    fragment.mFriendUser.id = userId;
                }
            }

            // The previous-row values advance only after the checks above have compared against
            // them.
            lastUserId = userId;
            lastId = id;
            lastTime = time;

            position++;
        }
        return sections;
    }

    @Override
    protected View newSectionView(Context context, Object item, ViewGroup parent) {
        View v = getLayoutInflater().inflate(R.layout.list_item_header, parent,
                false);
        // The 0 matches the header type returned by getItemViewType.
        v.setTag(R.id.tag_key_type, 0); // sticky item
        return v;
    }

    @Override
    protected void bindSectionView(View v, Context context, int position, Object item) {
        ((TextView) v).setText((String) item);
    }

    @Override
    protected View newItemView(Context context, Cursor cursor, ViewGroup parent) {
        View v;
        //u can detect the layout item type which shows item in left or right (for styling)
        int type = ITEM_TYPE_LEFT;
        if (cursor.getInt(6) != fragment.mOwnUserId) {
            type = ITEM_TYPE_LEFT;
        } else {
            type = ITEM_TYPE_RIGHT;
        }

        //and properly do the view resource to inflate based on its type
        switch (type) {
            case ITEM_TYPE_LEFT:
                v = getLayoutInflater().inflate(R.layout.list_item_message_left, parent,
                        false);
                break;
            default:
                v = getLayoutInflater().inflate(R.layout.list_item_message_right, parent,
                        false);
                break;
        }

        // The holder isn't kept here; bindItemView gets it back through v.getTag(), while the row
        // type goes under the separate R.id.tag_key_type key.
        new MessageItemHolder(this, v);

        //again u bond the view with its type
        v.setTag(R.id.tag_key_type, type);

        return v;
    }


    @Override
    protected void bindItemView(View v, Context context, Cursor cursor) {
        // All binding runs in one try block: any failure is logged and reported, and the row keeps
        // whatever was set before the failure.
        try {
            MessageItemHolder holder = (MessageItemHolder) v.getTag();
            // Columns are read by fixed index, so the query's projection order must match these
            // numbers.
            int id = cursor.getInt(0);
            int userId = cursor.getInt(6);
            long wId = cursor.getLong(10);
            int status = cursor.getInt(9);
            long created = cursor.getLong(4);
            long updated = cursor.getLong(5);
            long wuId = cursor.getLong(11);
            String message = cursor.getString(2);
            int messageId = cursor.getInt(1);
            int stickerId = cursor.getInt(3);
            boolean isRead = cursor.getInt(7) != 0;
            // True only for the cursor's final row, the only row that can get the sentAt or readAt
            // wording.
            boolean isLast = cursor.isLast();
            // Any stored value other than "0" counts as set; with nothing stored, the default "0"
            // makes this false.
            boolean isWpTime = !pref.getString(WMApp.PREF_USER_WP_TIME_LEFT, "0").equals("0") ;

            Chat chat = fragment.getChat();

            // A sticker id of zero or less means a text message; otherwise message is passed as
            // the sticker view's URL, along with the local path when the smiley manager knows the
            // sticker.
            if(stickerId <= 0) {
                // set text
                holder.messageView.setText(message);
                holder.stickerView.setVisibility(View.GONE);
                holder.messageView.setVisibility(View.VISIBLE);
            } else {
                holder.messageView.setText(null);
                holder.messageView.setVisibility(View.GONE);
                holder.stickerView.setVisibility(View.VISIBLE); //alway show placeholder
                Sticker sticker = fragment.mSmileyManager != null
                        ? fragment.mSmileyManager.getStickerById(stickerId) : null;

                holder.stickerView.setImageUrlAndPath(message, sticker != null ?
                        sticker.path : null, imageLoader);

            }
            // Store the user's ID in the avatar view's tag
            holder.friendAvatarView.setTag(userId);

            // Visibility comes from showTimeIds, so buildSections must already have run over this
            // cursor.
            if (showTimeIds.contains(id)) {
                // Show time
                holder.timeView.setVisibility(View.VISIBLE);
            } else {
                holder.timeView.setVisibility(View.GONE);
            }

            if (userId != fragment.mOwnUserId) {
                // Setup content from User on Left side
                holder.friendAvatarView.setVisibility(View.VISIBLE);

                // Reset alpha set by pending balloon
                ViewCompat.setAlpha(holder.stickerView, 1f);

                // With a chat id of 0, the avatar gets no default image and no URL.
                if(chat.id != 0) {
                    //when friend is deleted
                    if (chat.friendIsDeleted != 0) {
                        holder.friendAvatarView.setDefaultImageResId(R.drawable.bg_account_woman_miss);
                        holder.friendAvatarView.setErrorImageResId(R.drawable.bg_account_woman_miss);
                        holder.friendAvatarView.setImageUrl(null, imageLoader);
                    }
                    else {
                        // The fragment's friend user, when present, takes precedence over the
                        // chat's stored friend id.
                        int friendId = fragment.mFriendUser != null ? fragment.mFriendUser.id : chat.friendId;

                        boolean isSupport = friendId == 1;

                        //to ensure Support Account
                        if (isSupport) {
                            holder.friendAvatarView.setDefaultImageResId(R.drawable.android_pack_1_avatar);
                            holder.friendAvatarView.setErrorImageResId(R.drawable.android_pack_1_avatar);
                            holder.friendAvatarView.setImageUrl(null, imageLoader);
                        } else {
                            // to update avatar
                            int defaultResId = 0;

                            String avatarUrl = null;

                            // The friend user's avatarSmall is tried first and then the chat's
                            // friendAvatar; if both are empty, avatarUrl stays null.
                            if (fragment.mFriendUser != null &&
                                    !TextUtils.isEmpty(fragment.mFriendUser.avatarSmall)) {
                                avatarUrl = fragment.mFriendUser.avatarSmall;
                            } else if (!TextUtils.isEmpty(chat.friendAvatar)) {
                                avatarUrl = chat.friendAvatar;
                            }

                            //to set avatar resource if exists
                            if (avatarUrl != null && avatarUrl.contains("/users/userpict_")) {
                                if (avatarUrl.contains("/users/userpict_female"))
                                    defaultResId = R.drawable.dfa_avatar_female;
                                else
                                    defaultResId = R.drawable.dfa_avatar_male;
                            }

                            // The URL is loaded only when no bundled drawable applies, with
                            // default_avatar as both placeholder and error image; avatarUrl can
                            // still be null here.
                            if (defaultResId == 0) {
                                holder.friendAvatarView.setDefaultImageResId(R.drawable.default_avatar);
                                holder.friendAvatarView.setErrorImageResId(R.drawable.default_avatar);

                                //to fetch avatar from avatar url provided
                                String friendAvatar = avatarUrl;
                                holder.friendAvatarView.setImageUrl(friendAvatar, imageLoader);

                            } else {
                                //to load avatar defined in resources
                                holder.friendAvatarView.setDefaultImageResId(defaultResId);
                                holder.friendAvatarView.setErrorImageResId(defaultResId);
                                holder.friendAvatarView.setImageUrl(null, imageLoader);
                            }
                        }
                    }
                } else {
                    holder.friendAvatarView.setDefaultImageResId(0);
                    holder.friendAvatarView.setImageUrl(null, imageLoader);

                }

                holder.timeView.setText(sdfTime.format(created));
                //mark unread messages

                if ((fragment.mNewMessageIds.contains(messageId)) && stickerId <= 0) {
                    holder.messageView.setBackgroundResource(R.drawable.balloon_r_unread);
                    holder.messageView.setTextColor(primaryInverseColor);
                } else {
                    holder.messageView.setBackgroundResource(R.drawable.balloon_r_read);
                    holder.messageView.setTextColor(primaryColor);
                }

            } else {
                // An own message gets the balloon_wp background when the time-left preference is
                // set, or when the chat has isWC set with a non-negative wcCount; both backgrounds
                // use the inverse text color.
                boolean isWcMsg = chat.isWC != 0 &&
                        chat.wcCount >= 0;

                if (isWpTime || isWcMsg) {
                    holder.messageView.setBackgroundResource(R.drawable.balloon_wp);
                    holder.messageView.setTextColor(primaryInverseColor);
                } else {
                    holder.messageView.setBackgroundResource(R.drawable.balloon_l);
                    holder.messageView.setTextColor(primaryInverseColor);
                }

                // Column 9 drives the delivery state; a status other than 0, 1 or 2 leaves the
                // time text, icon, alpha and progress as the reused view last had them.
                switch (status) {
                    case 0: {
                        // Message is being sent
                        holder.timeView.setText("");
                        holder.timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                        ViewCompat.setAlpha(holder.stickerView, 0.6f);
                        if (holder.progressView != null) {
                            holder.progressView.setVisibility(View.VISIBLE);
                        }

                        // Binding doubles as the send trigger: a pending row starts a text or
                        // sticker request only if its id is tracked neither by the send manager
                        // nor in the wait list, so a row already tracked by either is skipped when
                        // rebound.
                        if(!fragment.mSendManager.contains(id) &&
                                !fragment.mWaitIds.contains(id)){

                            if(stickerId <= 0) {
                                // create new request
                                fragment.createSendRequest(id, chat.id, wId, message);
                            } else {
                                fragment.createSendStickerRequest(id, chat.id, wId, message, stickerId);
                            }
                            LogUtils.dt("MessageListFragment", "SEND REQUEST: message = " + message);
                        }

                        break;
                    }

                    case 1: {
                        // Message has been sent
                        holder.timeView.setText("");
                        holder.timeView.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_status_unread_checkmark, 0, 0, 0);

                        ViewCompat.setAlpha(holder.stickerView, 0.6f);
                        if (holder.progressView != null) {
                            holder.progressView.setVisibility(View.GONE);
                        }

                        break;
                    }

                    case 2: {
                        // Text is delivered successfully
                        if (isLast) {
                            if (isRead) {
                                holder.timeView.setText(String.format(readAt, sdfTime.format(created)));
                            } else {
                                holder.timeView.setText(String.format(sentAt, sdfTime.format(created)));
                            }
                        } else {
                            holder.timeView.setText(sdfTime.format(created));
                        }

                        holder.timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                        ViewCompat.setAlpha(holder.stickerView, 1f);
                        if (holder.progressView != null) {
                            holder.progressView.setVisibility(View.GONE);
                        }
                        break;
                    }
                    default:
                        break;
                }
        }
        }
            catch (Exception ex) {
                LogUtils.et("MessageListFragment", ex.toString(), ex);
                AnalyticsManager.sendExceptionYandex(ex);
            }
    }
}
