// Stand-in for Firebase's FirebaseInstanceIdService (gone from every served firebase-iid): a service that runs onTokenRefresh() on a worker thread when started.
package com.google.firebase.iid;

import android.app.IntentService;
import android.content.Intent;

public abstract class FirebaseInstanceIdService extends IntentService {

    public FirebaseInstanceIdService() {
        super("FirebaseInstanceIdService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        onTokenRefresh();
    }

    public void onTokenRefresh() {
    }
}
