package com.yandex.metrica.impl;

import android.os.SystemClock;

class ThrottleGate {
    private long lastEventTime;
    private boolean ready;

    ThrottleGate() {
        // Backdated by 2,000,000 ms so the first tryConsume after construction passes the
        // one-second check.
        this.lastEventTime = SystemClock.elapsedRealtime() - 2000000;
        this.ready = true;
    }

    // Clears the ready flag; succeeds only if it was set and more than a second has passed since the last mark
    boolean tryConsume() {
        boolean wasReady = this.ready;
        this.ready = false;
        return !wasReady || SystemClock.elapsedRealtime() - this.lastEventTime <= 1000 ? false : true;
    }

    /**
     * Restarts the one-second window measured by tryConsume.
     */
    void markReady() {
        this.ready = true;
        this.lastEventTime = SystemClock.elapsedRealtime();
    }

    boolean isReady() {
        return this.ready;
    }
}
