/*
 * Adapts an Android ProgressBar to the ProgressView interface, narrowing its long values to the
 * int range the bar accepts.
 */
package com.calmedor.android.app.ui.widget;

import android.widget.ProgressBar;

public class ProgressBarAdapter implements ProgressView {

    private final ProgressBar mProgressBar;

    public ProgressBarAdapter(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        mProgressBar.setIndeterminate(indeterminate);
    }

    @Override
    public void setMax(long max) {
        // Values at or above Integer.MAX_VALUE are clamped to it, so 3,000,000,000 becomes
        // 2,147,483,647; smaller values are plain casts.
        int maxInt = max >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) max;
        mProgressBar.setMax(maxInt);
    }

    @Override
    public long getMax() {
        return mProgressBar.getMax();
    }

    @Override
    public void setProgress(long progress) {
        // Narrowed the same way as in setMax.
        int progressInt = progress >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) progress;
        mProgressBar.setProgress(progressInt);
    }

    @Override
    public void setVisibility(int visibility) {
        mProgressBar.setVisibility(visibility);
    }

    @Override
    public void incrementProgressBy(long value) {
        // Narrowed the same way as in setMax.
        int valueInt = value >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
        mProgressBar.incrementProgressBy(valueInt);
    }

    /**
     * No-op: the adapter registers nothing of its own that needs releasing on detach.
     */
    @Override
    public void onDetachedFromWindow() {

    }

}
