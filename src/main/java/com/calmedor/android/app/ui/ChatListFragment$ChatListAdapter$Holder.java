/*
 * View holder for one chat-list row. The constructor looks up every child view once and stores
 * itself as the row's tag, so bindView can fetch the views without repeated lookups. The
 * own-avatar view gets its placeholder and the user's avatar URL here, from the adapter's fields,
 * before any binding.
 */
package com.calmedor.android.app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.widget.ProgressNetworkImageView;
import com.calmedor.android.app.ui.widget.RoundNetworkImageView;

final class ChatListFragment$ChatListAdapter$Holder {
	final ChatListFragment$ChatListAdapter adapter;
	final ProgressNetworkImageView avatarView;
	final RoundNetworkImageView friendAvatarView;
	final TextView friendNameView;
	final View container;
	final ImageView lockView;
	final TextView messageView;
	final TextView dateView;
	final ImageView wpLabel;

	ChatListFragment$ChatListAdapter$Holder(ChatListFragment$ChatListAdapter adapter1,View view) {
		super();
		adapter = adapter1;
		container = view;
		friendAvatarView = (RoundNetworkImageView)view.findViewById(R.id.friend_avatar);
		avatarView = (ProgressNetworkImageView)view.findViewById(R.id.avatar_arrow);
		avatarView.setDefaultImageResId(R.drawable.ic_profile_placeholder);
		avatarView.setImageUrl(adapter.ownAvatarUrl, null, adapter.imageLoader);
		lockView = (ImageView)view.findViewById(R.id.lock);
		friendNameView = (TextView)view.findViewById(R.id.friend_name);
		messageView = (TextView)view.findViewById(R.id.last_message);
		dateView = (TextView)view.findViewById(R.id.message_datetime);
		wpLabel = (ImageView)view.findViewById(R.id.marker_wp);
		// bindView casts the tag back to this holder, so the tag must be set before the view is
		// first bound.
		view.setTag(this);
	}
}
