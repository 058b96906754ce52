/*
 * Gson target for messenger data: the online user ids and the list of chats.
 */
package com.calmedor.android.app.ui;

import com.calmedor.android.app.model.Chat;

import java.util.List;

class ChatListFragment$MessengerData {
	List<Integer> online;
	List<Chat> chats;

	ChatListFragment$MessengerData() {
	}
}
