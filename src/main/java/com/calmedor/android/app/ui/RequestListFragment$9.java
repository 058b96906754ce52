/*
 * Receives the server's answer to accepting or rejecting one user's request. Every outcome drops
 * the user from mMeetManager, and failures are only logged. An error body is turned into a
 * VolleyError the same way as for meet responses. On success the new user state is saved, and a
 * chat, or failing that a chat id, is passed to the accept dialog tagged for this user if that
 * dialog is open.
 */
package com.calmedor.android.app.ui;

import android.support.v4.app.Fragment;

import com.android.volley.ServerError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.ui.dialog.AcceptRequestDialogFragment;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;

class RequestListFragment$9 implements BaseRequest.ResponseListener<StateResponse<JsonElement>> {
    final RequestListFragment fragment;
    final int userId;

    RequestListFragment$9(RequestListFragment requestListFragment, int i) {
        this.fragment = requestListFragment;
        this.userId = i;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.dt("RequestListFragment", "RejectOrAccept Response error: " + error);
        this.fragment.mMeetManager.remove(this.userId);
    }

    @Override
    public void onResponse(StateResponse<JsonElement> response) {
        if (response == null) {
            onErrorResponse(new ServerError());
        } else if ("error".equalsIgnoreCase(response.result)) {
            NetworkResponse networkResponse;
            try {
                // A numeric message becomes the status of a NetworkResponse; a non-numeric one
                // yields a ServerError with no response.
                int statusCode = Integer.parseInt(response.message);
                networkResponse = new NetworkResponse(statusCode, null, null, true);
            } catch (NumberFormatException e) {
                onErrorResponse(new ServerError(null));
                return;
            }
            onErrorResponse(new ServerError(networkResponse));
        } else {
            LogUtils.dt("RequestListFragment", "onResponse: RejectOrAccept Response success: " + response + ", message=" + response.message + ", data=" + String.valueOf(response.data));
            this.fragment.mMeetManager.remove(this.userId);
            PrefUtils.putUserState(this.fragment.getContext(), response.state);
            try {
                // Any failure in this block drops to the fallback below, including a null chat, a
                // chat id of 0 or below, or a missing fragment manager.
                Chat chat = SimpleGsonRequest.createGson().fromJson(response.data, Chat.class);
                LogUtils.dt("RequestListFragment", "onResponse: RejectOrAccept Response success: chat=" + chat);
                if (chat.id <= 0) {
                    throw new Exception("Chat id <= 0");
                }
                // The dialog is found by the tag "acceptDialog" plus the user id, e.g.
                // "acceptDialog42" for user 42, and only an AcceptRequestDialogFragment receives
                // the chat.
                Fragment f = this.fragment.getFragmentManager().findFragmentByTag("acceptDialog" + this.userId);
                if (f instanceof AcceptRequestDialogFragment) {
                    ((AcceptRequestDialogFragment) f).setChat(chat);
                }
            } catch (Exception ex) {
                // no usable chat in the data, so take the chat id from the message
                try {
                    int chatId = Integer.parseInt(response.message);
                    LogUtils.dt("RequestListFragment", "onResponse: RejectOrAccept Response success: chatId=" + chatId);
                    // Only a positive id is passed on; a non-numeric message is ignored silently.
                    if (chatId > 0) {
                        Fragment f2 = this.fragment.getFragmentManager().findFragmentByTag("acceptDialog" + this.userId);
                        if (f2 instanceof AcceptRequestDialogFragment) {
                            ((AcceptRequestDialogFragment) f2).setChatId(chatId);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
