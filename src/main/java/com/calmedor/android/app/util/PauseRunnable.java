/*
 * A Runnable wrapper whose run calls pauseRun only while it is not paused. Unpausing with
 * setPaused(false) calls pauseRun at once on the caller's thread, and setting the current state
 * again does nothing.
 */
package com.calmedor.android.app.util;

public abstract class PauseRunnable implements Runnable {

    private volatile boolean mIsPaused = false;

    @Override
    public final void run() {
        if (!mIsPaused) {
            pauseRun();
        }
    }

    public abstract void pauseRun();

    public boolean isPaused() {
        return mIsPaused;
    }

    public void setPaused(boolean paused) {
        if (paused != mIsPaused) {
            mIsPaused = paused;
            if (!mIsPaused) {
                pauseRun();
            }
        }
    }
}
