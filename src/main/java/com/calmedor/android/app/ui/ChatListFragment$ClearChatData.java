/*
 * Payload naming a chat by its chat_id JSON key and carrying a version number, tied to its
 * enclosing fragment.
 */
package com.calmedor.android.app.ui;

import com.google.gson.annotations.SerializedName;

class ChatListFragment$ClearChatData {
	@SerializedName("chat_id")
	int chat_id;
	long version;
	final ChatListFragment fragment;

	private ChatListFragment$ClearChatData(ChatListFragment chatlistfragment) {
		super();
		fragment = chatlistfragment;
	}
}
