// Stand-in for GMS GcmPubSub (play-services-gcm is not served): keeps the topics subscribed to where a test can read them.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private final SharedPreferences mPrefs;

    private GcmPubSub(Context context) {
        mPrefs = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    /**
     * Only stores the topic in preferences; GMS sends the subscription to the server in a blocking
     * call that can fail with IOException, which never happens here.
     */
    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IllegalArgumentException("Invalid registration token: " + registrationToken);
        }
        if (topic == null || !topic.startsWith("/topics/")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        Set<String> topics = getTopics();
        topics.add(topic);
        mPrefs.edit().putStringSet("topics", topics).apply();
    }

    public synchronized Set<String> getTopics() {
        return new HashSet<>(mPrefs.getStringSet("topics", new HashSet<String>()));
    }
}
