package com.calmedor.android.app.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.calmedor.android.app.R;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PushHelper;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = LogUtils.makeLogTag("RegIntentService");

    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any failure is only logged, and the stored token is left as it was.
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on network I/O. This is allowed here because onHandleIntent runs on
            // a worker thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            LogUtils.dt(TAG, "GCM Registration Token: " + token);

            String result = sendRegistrationToServer(token);

            // A null result means the server accepted the token. The token is stored locally only
            // after that, so a failed upload leaves the previous value in place.
            if (result == null) {
                LogUtils.dt(TAG, "Push token updated successful.");
                PushHelper.storeRegistrationId(this, token);
            } else {
                LogUtils.dt(TAG, "Failed to update push token. Result: " + result);
            }
        } catch (Exception e) {
            LogUtils.dt(TAG, "Failed to complete token refresh", e);
        }
    }

    /**
     * Sends the user's GCM registration token to the server.
     *
     * @param token The new token.
     * @return null on success, otherwise the failure result
     */
    private String sendRegistrationToServer(String token) {
        ContentValues values = new ContentValues();
        values.put("push_token", token);
        return WMApi.updateSelfUser(this, values, null, false);
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
