/*
 * Listens for Firebase Instance ID token refreshes and sends the new token to the server as the
 * user's push_token, unless the user is a guest.
 */
package com.calmedor.android.app.service;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.PrefUtils;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String token = null;
        // Any failure while fetching the token leaves it null, and the isEmpty check then skips
        // the upload.
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception ignored) {
        }
        LOGD("Refreshed token: " + token);

        if (!TextUtils.isEmpty(token) && !PrefUtils.isAsGuest(this)) {
            sendRegistrationToServer(this, token);
        }
    }

    /**
     * Returns whatever WMApi.updateSelfUser returns. The method is static, so other code can
     * resend a token with any Context.
     */
    public static String sendRegistrationToServer(Context context, String token) {
        ContentValues values = new ContentValues();
        values.put("push_token", token);
        return WMApi.updateSelfUser(context, values, null, false);
    }

    private void LOGD(String message) {
    }
}
