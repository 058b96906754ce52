/*
 * One-shot, cancellable Runnable. run calls stoppableRun only if stop hasn't been called, then
 * marks itself stopped, so any later run does nothing.
 */
package com.calmedor.android.app.ui.widget;

abstract class ShowcaseLayout$SetTargetRunnable implements Runnable {
    private final int mId;
    /**
     * volatile so a stop made on another thread is seen by run.
     */
    private volatile boolean mIsStopped;

    public ShowcaseLayout$SetTargetRunnable(int id) {
        this.mIsStopped = false;
        this.mId = id;
    }

    public void run() {
        if (!this.mIsStopped) {
            stoppableRun();
            stop();
        }
    }

    public abstract void stoppableRun();

    public boolean isStopped() {
        return this.mIsStopped;
    }

    public void stop() {
        this.mIsStopped = true;
    }

    public int getId() {
        return this.mId;
    }
}
