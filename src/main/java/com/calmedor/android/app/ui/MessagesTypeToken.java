/*
 * Captures the generic type ChatBaseResponse<List<Message>> for Gson, which reads the type
 * argument from this subclass at runtime to parse chat replies.
 */
package com.calmedor.android.app.ui;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.ChatBaseResponse;
import com.calmedor.android.app.model.Message;

import java.util.List;

class MessagesTypeToken extends TypeToken<ChatBaseResponse<List<Message>>> {
    final  MessageListFragment fragment;
    MessagesTypeToken(MessageListFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
