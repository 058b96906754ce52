// Stand-in for the Nokia push client's PushBaseIntentService (not served by any registry): hands registration and message intents to the subclass.
package com.nokia.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Unlike the library's base service, this stub takes and releases no wake lock; it only routes
 * each intent to the callbacks below.
 */
public abstract class PushBaseIntentService extends IntentService {
    public static final String ACTION_REGISTRATION = "com.nokia.push.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.nokia.push.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_TOTAL_DELETED = "total_deleted";
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    protected PushBaseIntentService() {
        super("PushBaseIntentService");
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /** Returns whether the failed call should be retried. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        Context context = getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra(EXTRA_ERROR);
            if (error != null) {
                if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                    // The returned value is dropped, so nothing is retried; the library's base
                    // service schedules a backed-off retry when this returns true.
                    onRecoverableError(context, error);
                } else {
                    onError(context, error);
                }
            } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
            } else if (intent.getStringExtra(EXTRA_REGISTRATION_ID) != null) {
                onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra(EXTRA_MESSAGE_TYPE))) {
                onDeletedMessages(context, intent.getIntExtra(EXTRA_TOTAL_DELETED, 0));
            } else {
                onMessage(context, intent);
            }
        }
    }
}
