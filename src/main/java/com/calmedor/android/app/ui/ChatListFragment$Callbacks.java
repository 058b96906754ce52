/*
 * Host callback told which chat was selected and whether the user picked it.
 */
package com.calmedor.android.app.ui;

import com.calmedor.android.app.model.Chat;

interface ChatListFragment$Callbacks {
	public abstract void onChatListItemSelected(Chat chat,boolean fromUser);
}
