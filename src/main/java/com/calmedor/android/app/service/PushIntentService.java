/*
 * Handles Nokia push callbacks and hands them to the app. A new registration id is stored through
 * PushHelper, then sent to the server by starting OperationIntentService with USER_UPDATE_QUIETLY
 * and a push_token value. Incoming messages are flattened into a string map and passed to
 * MyGcmListenerService.handleNotification, and deleted-message notices go to
 * MyGcmListenerService.deleteNotification. Unregistration and errors only log; recoverable errors
 * defer to the base class.
 */
package com.calmedor.android.app.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nokia.push.PushBaseIntentService;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PushHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link PushBaseIntentService} specific implementation class.
 */
public class PushIntentService extends PushBaseIntentService {
    private static final String TAG = PushIntentService.class.getSimpleName();

    public PushIntentService() {
        LogUtils.dt(TAG, "Service created.");
    }

    @Override
    protected String[] getSenderIds(Context context) {
        LogUtils.dt(TAG, "getSenderIds.");
        // The array holds one sender id, so registration targets only that sender.
        return new String[]{"YOUR_NOKIA_PUSH_SENDER_ID"};
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        LogUtils.dt(TAG, "onDeletedMessages.");
        // The count of dropped messages in total is not used; deleteNotification gets null instead
        // of a specific message.
        MyGcmListenerService.deleteNotification(context, null);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        LogUtils.dt(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        LogUtils.dt(TAG, "Received registered regId: " + registrationId);
        // The id is stored locally before the server update is started, and startService returns
        // without waiting for that update.
        PushHelper.storeRegistrationId(context, registrationId);
        ContentValues values = new ContentValues();
        values.put("push_token", registrationId);
        Intent intent = new Intent(context, OperationIntentService.class);
        // The values hold only the push_token key, so this update sends just the new token.
        intent.putExtra(OperationIntentService.EXTRA_OPERATION, Operation.USER_UPDATE_QUIETLY);
        intent.putExtra(OperationIntentService.EXTRA_VALUES, values);
        context.startService(intent);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        LogUtils.dt(TAG, "onUnregistered.");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        LogUtils.dt(TAG, "Received message: " + intent);
        LogUtils.dt(TAG, "Received message extras: " + intent.getExtras());
        Bundle extras = intent.getExtras();
        // Missing or empty extras produce no notification at all.
        if (extras != null && !extras.isEmpty()) {
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                // String.valueOf turns every extra into text, so a null value becomes the string
                // "null" and numbers lose their type.
                data.put(key, String.valueOf(extras.get(key)));
            }
            MyGcmListenerService.handleNotification(context, extras.getString("from"), data);
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        LogUtils.dt(TAG, "Received error: " + errorId);
    }
}
