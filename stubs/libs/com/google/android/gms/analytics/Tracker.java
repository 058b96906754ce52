// Stand-in for Google Analytics' Tracker (only a shell is served at 17.0.0): keeps every sent hit where a test can read it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> mSentHits = new ArrayList<>();
    private String mScreenName;
    private boolean mAdvertisingIdCollection;

    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public synchronized boolean isAdvertisingIdCollectionEnabled() {
        return mAdvertisingIdCollection;
    }

    /** Records the hit, with the current screen name unless the hit names one. */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (mScreenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", mScreenName);
        }
        mSentHits.add(hit);
    }

    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(mSentHits);
    }
}
