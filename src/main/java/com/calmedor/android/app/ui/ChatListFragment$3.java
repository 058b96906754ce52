/*
 * Click listener for chat rows. It builds a Chat from the clicked row's cursor and records its id
 * as both the fragment's activated chat and the app's last opened chat. It then reports the
 * selection to the callbacks as user-initiated.
 */
package com.calmedor.android.app.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Chat;

class ChatListFragment$3 implements AdapterView.OnItemClickListener {
	final ChatListFragment fragment;

	ChatListFragment$3(ChatListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int i,
			long l) {
		// A cursor adapter's getItem returns the shared cursor moved to that position, or null
		// when the adapter has no valid data.
		Cursor cursor = (Cursor) adapterview.getAdapter().getItem(i);
		if (cursor == null) {
			return;
		} else {
			Chat chat = fragment.createChat(cursor);
			fragment.mActivatedChatId = chat.id;
			WMApp.getApp().mLastOpenedChatId = chat.id;
			if (fragment.mCallbacks != null)
				fragment.mCallbacks.onChatListItemSelected(chat, true);
			return;
		}
	}
}
