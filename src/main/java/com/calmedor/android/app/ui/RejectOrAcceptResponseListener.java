/*
 * Handles the server's answer to rejecting or accepting the request of one user, fixed by the
 * userId given at construction. A null body or a result of "error" is turned into a ServerError
 * and sent to onErrorResponse, which shows a toast unless the activity treats it as a 401, and in
 * every case removes the user from the meet manager. On success the user is removed as well, the
 * returned state is saved to preferences, and a chat parsed from data, or else a chat id taken
 * from message, is passed to this user's accept dialog if one is showing.
 */
package com.calmedor.android.app.ui;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.Gson;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.ui.dialog.AcceptRequestDialogFragment;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

class RejectOrAcceptResponseListener implements BaseRequest.ResponseListener<StateResponse<JsonElement>> {

    final int userId;
    final RequestActivity activity;

    RejectOrAcceptResponseListener(final RequestActivity activity, final int userId) {
        this.activity = activity;
        this.userId = userId;
    }


    public void onErrorResponse(VolleyError error) {
        LogUtils.dt(RequestActivity.TAG, "RejectOrAccept Response error: " + error);
        // The toast appears only when handle401ErrorResponse returns false.
        if (!activity.handle401ErrorResponse(error)) {
            Toast.makeText(WMApp.getApp(), VolleyErrorHelper.getMessage(error, WMApp.getApp()), Toast.LENGTH_SHORT).show();
        }
        activity.mMeetManager.remove(userId);
    }

    public void onResponse(StateResponse<JsonElement> response) {
        if (response == null) {
            onErrorResponse(new ServerError());
        } else {
            //Нужно проверить result на "error" и если ничего нет, то смотреть message. Там может быть код сообщения.
            if ("error".equalsIgnoreCase(response.result)) {
                NetworkResponse response1 = null;
                try {
                    // A numeric message becomes the status code of a built NetworkResponse, e.g.
                    // "403" gives status 403 inside the ServerError; text that is not a number
                    // leaves response1 null.
                    int errorCode = Integer.parseInt(response.message);
                    response1 = new NetworkResponse(errorCode, null, null, true);
                } catch (NumberFormatException e) {
                    //в message нет кода
                }
                onErrorResponse(new ServerError(response1));

            } else {
                LogUtils.dt(RequestActivity.TAG, "RejectOrAccept Response success: " + response);
                activity.mMeetManager.remove(userId);
                PrefUtils.putUserState(activity, response.state);
                try {
                    Gson gson = SimpleGsonRequest.createGson();
                    JsonElement data = response.data;
                    Chat chat = gson.fromJson(data, Chat.class);
                    LogUtils.dt(RequestActivity.TAG, "onResponse: RejectOrAccept Response success: chat=" + chat);
                    // An id of 0 or less counts as a failed parse. So does a null chat, whose
                    // field access throws. Both fall through to the message fallback below.
                    if (chat.id > 0) {
                        // The tag joins "acceptDialog" with the user id, so a reply for user 12
                        // reaches only the fragment tagged acceptDialog12. A missing fragment or
                        // one of another type is ignored.
                        final Fragment acceptDialog = activity.getSupportFragmentManager().findFragmentByTag("acceptDialog" + userId);
                        if (acceptDialog instanceof AcceptRequestDialogFragment) {
                            ((AcceptRequestDialogFragment) acceptDialog).setChat(chat);
                        }
                    } else {
                        throw new Exception("Chat id <= 0");
                    }
                } catch (Exception gsonE) {
                    //вместо чата в message может прийти его id
                    try {
                        // Fallback: a message of "57" gives chat id 57. A null or non-numeric
                        // message, or an id of 0 or less, leaves the dialog untouched.
                        int chatId = Integer.parseInt(response.message);
                        LogUtils.dt(RequestActivity.TAG, "onResponse: RejectOrAccept Response success: chatId=" + chatId);
                        if (chatId > 0) {
                            final Fragment acceptDialog = activity.getSupportFragmentManager().findFragmentByTag("acceptDialog" + userId);
                            if (acceptDialog instanceof AcceptRequestDialogFragment) {
                                ((AcceptRequestDialogFragment) acceptDialog).setChatId(chatId);
                            }
                        }
                    } catch (Exception preExc) {
                        //do nothing
                    }
                }
            }
        }
    }
}
