/*
 * Cursor adapter that renders each chat row. newView inflates the row and attaches a holder.
 * bindView reads columns by fixed index and sets the friend's avatar, the user's own avatar, the
 * preview text, background, date, online icon, name colour, lock state and label. User id, own
 * avatar URL, date formats and colours are read once in the constructor, so changes to them only
 * show in a new adapter.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.network.ProgressImageLoader;
import com.calmedor.android.app.ui.text.CenteredImageSpan;
import com.calmedor.android.app.util.DebugUtils;
import com.calmedor.android.app.util.UIUtils;

class ChatListFragment$ChatListAdapter extends CursorAdapter {
	final ChatListFragment fragment;
	final ProgressImageLoader imageLoader;
	final String ownAvatarUrl;
	private final java.text.DateFormat sdfDate;
	private final java.text.DateFormat sdfTime;
	private final ColorStateList nameColor;
	private final int ownId;
	private final int unreadBackColor;
	private final int supportColor;
	private final int wpColor;

	public ChatListFragment$ChatListAdapter(ChatListFragment fragment,Context context, ProgressImageLoader progressimageloader) {
        // Starts with no cursor; flags 0 registers neither automatic requery nor a content
        // observer.
        super(context, null, 0);
        this.fragment = fragment;
        imageLoader = progressimageloader;
        sdfDate = DateFormat.getDateFormat(context);
        sdfTime = DateFormat.getTimeFormat(context);
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 0 when no user id is stored.
        ownId = sharedpreferences.getInt(WMApp.PREF_USER_ID, 0);
        ownAvatarUrl = sharedpreferences.getString(WMApp.PREF_USER_AVATAR_SMALL, null);
        nameColor = UIUtils.fetchColorList(context, android.R.attr.textColorPrimary);
        unreadBackColor = ContextCompat.getColor(context, R.color.wm_chat_bg_unread);
        supportColor = ContextCompat.getColor(context, R.color.wm_support_blue);
        wpColor = ContextCompat.getColor(context, R.color.wm_wp_orange);
    }

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_chatlist, viewgroup, false);
		// The holder registers itself as the view's tag, so the new instance needs no variable.
		new ChatListFragment$ChatListAdapter$Holder(this, view);
		return view;
	}

	@Override
	public void bindView(View view, Context context,
			Cursor cursor) {
		ChatListFragment$ChatListAdapter$Holder holder = (ChatListFragment$ChatListAdapter$Holder) view
				.getTag();
		String avatarUrl = cursor.getString(4);
		boolean locked = cursor.getInt(7) != 0;
		boolean highlighted = cursor.getInt(14) != 0;
		String friendName = cursor.getString(3);
		String lastMessage = cursor.getString(11);
		long lType = cursor.getLong(13);
		int lastEntity = cursor.getInt(12);
		int lastDirectft = cursor.getInt(16);
		boolean deleted = cursor.getInt(6) != 0;
		int typeMsg = cursor.getInt(2);
		boolean wp = cursor.getInt(17) != 0;
		boolean wpMessenger = cursor.getInt(18) != 0;
		int type = cursor.getInt(19);
		// Avatar choice goes in order: a deleted chat shows the ghost image, typeMsg 1 shows the
		// support image, and otherwise the friend's URL decides. A null URL is passed so the
		// resource images stand in.
		if (deleted) {
			holder.friendAvatarView
					.setDefaultImageResId(R.drawable.ic_profile_ghost);
			holder.friendAvatarView
					.setErrorImageResId(R.drawable.ic_profile_ghost);
			holder.friendAvatarView.setImageUrl(null, imageLoader);
		} else if (typeMsg == 1) {
			holder.friendAvatarView
					.setDefaultImageResId(R.drawable.ic_profile_support);
			holder.friendAvatarView
					.setErrorImageResId(R.drawable.ic_profile_support);
			holder.friendAvatarView.setImageUrl(null, imageLoader);
		} else {
			// stock avatars are shown from resources instead of being loaded
			int resId = 0;
			// Stock avatar URLs contain /users/userpict_. A URL containing /users/userpict_female
			// maps to the female drawable and any other userpict_ URL to the male one, with no
			// network load.
			if ((avatarUrl != null) && (avatarUrl.contains("/users/userpict_"))) {
				if (avatarUrl.contains("/users/userpict_female"))
					resId = R.drawable.ic_profile_female;
				else
					resId = R.drawable.ic_profile_male;
			}
			if (resId != 0) {
				holder.friendAvatarView
						.setDefaultImageResId(resId);
				holder.friendAvatarView.setErrorImageResId(resId);
				holder.friendAvatarView.setImageUrl(null,
						imageLoader);
			} else {
				holder.friendAvatarView
						.setDefaultImageResId(R.drawable.ic_profile_placeholder);
				holder.friendAvatarView.setErrorImageResId(R.drawable.ic_profile_placeholder);
				holder.friendAvatarView.setImageUrl(avatarUrl,
						imageLoader);
			}
		}
		// For messenger rows with a type of 0 or more, the preview shows a match count, while the
		// own avatar is shown with its placeholder. For example, type 3 fills the match-info
		// string with 3, and type 0 uses the no-match text.
		if (wpMessenger && (type >= 0)) {
			String text;
			if (type > 0)
				text = context.getString(R.string.chat_msg_wp_match_info,new Object[] { Integer.valueOf(type) });
			else
				text = context.getString(R.string.chat_msg_wp_match_none);
			holder.messageView.setText(text);
			holder.avatarView.setVisibility(0);
			holder.avatarView.setDefaultImageResId(R.drawable.ic_profile_wp_placeholder);
			holder.avatarView.setImageUrl(null, null,imageLoader);
		} else {
			// Otherwise the user's own avatar is VISIBLE (0) only when the user sent the last
			// message, and GONE (8) otherwise.
			holder.avatarView.setVisibility((ownId == lastEntity) ? 0 : 8);
			int resId = 0;
			if ((ownAvatarUrl != null) && (ownAvatarUrl.contains("/users/userpict_"))) {
				if (ownAvatarUrl.contains("/users/userpict_female"))
					resId = R.drawable.ic_profile_female;
				else
					resId = R.drawable.ic_profile_male;
			}
			if (resId != 0) {
				holder.avatarView.setDefaultImageResId(resId);
				holder.avatarView.setImageUrl(null, null, imageLoader);
			} else {
				holder.avatarView.setDefaultImageResId(R.drawable.ic_profile_placeholder);
				holder.avatarView.setImageUrl(ownAvatarUrl, null, imageLoader);
			}
			// A positive lastDirectft replaces the preview with the unread text. Otherwise an
			// empty messenger preview falls back to the interested-info text with the friend's
			// name.
			if (lastDirectft <= 0) {
				if (wpMessenger && (TextUtils.isEmpty(lastMessage))) {
					holder.messageView.setText(context.getString(R.string.chat_msg_wp_interested_info,new Object[] { friendName }));
				} else {
					holder.messageView.setText(lastMessage);
				}
			} else {
				holder.messageView.setText(R.string.chat_msg_unread);
			}
		}
		// Highlighted rows and rows whose last message is the user's own both get the highlight
		// background, but only the own-message case tints the preview with the unread colour. Each
		// branch resets both backgrounds because recycled views keep the previous row's ones.
		if (highlighted) {
			holder.container
					.setBackgroundResource(R.drawable.chat_item_bg_highlight);
			holder.messageView.setBackgroundResource(0);
		} else if (ownId == lastEntity) {
			holder.container
					.setBackgroundResource(R.drawable.chat_item_bg_highlight);
			holder.messageView.setBackgroundColor(unreadBackColor);
		} else {
			holder.container
					.setBackgroundResource(R.drawable.chat_item_bg);
			holder.messageView.setBackgroundResource(0);
		}
		long now = System.currentTimeMillis();
		// Timestamps from the same day show only the time and older ones only the date, with lType
		// taken as milliseconds since the epoch.
		if (UIUtils.isSameDayDisplay(now, lType))
			holder.dateView.setText(this.sdfTime.format(Long.valueOf(lType)));
		else
			holder.dateView.setText(this.sdfDate.format(Long.valueOf(lType)));
		boolean online = this.fragment.mOnlineIds.contains(Integer.valueOf(typeMsg));
		int recent;
		// The online icon shows when the fragment's set holds the id, or when someone other than
		// the user sent the last message within 300000 ms (five minutes) of now, either way. For
		// example, a friend's message 2 minutes old shows it, and one 6 minutes old does not
		// unless the id is online.
		if (!((lastEntity <= 0) || (ownId == lastEntity) || (Math.abs(now - lType) > 300000L))
				| online)
			recent = R.drawable.ic_online_20dp;
		else
			recent = 0;
		// Developer builds prefix typeMsg to the name. Two trailing spaces are appended only when
		// the icon is shown, giving the span characters to cover.
		SpannableString name = new SpannableString(
				((DebugUtils.isDeveloper(context)) ? (typeMsg + ":")
						: "") + friendName + (recent != 0 ? "  " : ""));

		if (recent != 0) {
			int len = name.length();
			// The image span replaces just the last of those spaces, from len - 1 to len.
			name.setSpan(new CenteredImageSpan(context, recent), len - 1, len,
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		holder.friendNameView.setText(name);
		// Locked rows show the lock icon and disable the texts, so the name's colour state list
		// can use its disabled state. Unlocked rows re-enable the texts and colour the name blue
		// for support (typeMsg 1), orange for wp chats, or the default colour.
		if (locked) {
			holder.lockView.setVisibility(0);
			holder.friendNameView.setTextColor(nameColor);
			holder.friendNameView.setEnabled(false);
			holder.messageView.setEnabled(false);
			holder.dateView.setEnabled(false);
		} else {
			holder.lockView.setVisibility(8);
			holder.friendNameView.setEnabled(true);
			holder.messageView.setEnabled(true);
			holder.dateView.setEnabled(true);
			if (typeMsg == 1)
				holder.friendNameView.setTextColor(supportColor);
			else if (wp)
				holder.friendNameView.setTextColor(wpColor);
			else
				holder.friendNameView.setTextColor(nameColor);
		}
		// The label shows for wp chats or for messenger rows with a negative type. A negative type
		// picks the cancel icon, and anything else the active icon.
		holder.wpLabel.setVisibility((wp || (wpMessenger && (type < 0))) ? 0 : 8);
		holder.wpLabel.setImageResource((wpMessenger && (type < 0)) ? R.drawable.ic_tab_wp_cancel : R.drawable.ic_tab_wp_active);
	}
}
