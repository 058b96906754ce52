/*
 * Gson type token keeping the full generic type BaseResponse<MessengerData>, so messenger
 * responses parse into that nested data class.
 */
package com.calmedor.android.app.ui;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.BaseResponse;

class ChatListFragment$5 extends TypeToken<BaseResponse<ChatListFragment.MessengerData>> {
	final ChatListFragment this$0;

	ChatListFragment$5(ChatListFragment chatlistfragment) {
		super();
		this$0 = chatlistfragment;
	}
}
