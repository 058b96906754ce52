/*
 * Runnable that animates crop view properties over a fixed duration. The constructor records the
 * start time. Each run reads the elapsed time, clamped to the duration, and derives a value per
 * index as startValues[i] plus an interpolated share of endValues[i]. It sends that value to X, Y
 * and/or rotation according to the bit flags in properties. It then reposts itself on the next
 * animation frame until the duration has passed.
 */
package com.alsavio.bcrop.ui.widget;

import android.support.v4.view.ViewCompat;

import com.alsavio.bcrop.task.InterpolationUtils;

import java.lang.ref.WeakReference;

class CropAnimationTask implements Runnable {

    private final int[] startValues;

    private final int[] endValues;

    /**
     * Weak so a pending frame does not keep a detached view alive; once the view is collected, run
     * returns without reposting.
     */
    private final WeakReference<CropImageView> viewRef;

    private final long duration;

    /**
     * Bit flags per value selecting which properties of the view are updated.
     */
    private final int[] properties;

    private final long startTime;

    public CropAnimationTask(CropImageView cropView, long durationMs,
                             int[] startValues, int[] endValues, int[] properties) {
        viewRef = new WeakReference<>(cropView);
        startTime = System.currentTimeMillis();
        duration = durationMs;
        this.startValues = startValues;
        this.endValues = endValues;
        this.properties = properties;
    }

    @Override
    public void run() {
        CropImageView cropView = viewRef.get();
        if (cropView == null) {
            return;
        }

        final long now = System.currentTimeMillis();
        // Elapsed time is capped at duration, so a late frame still counts as the final one.
        float currentMs = Math.min(duration, now - startTime);

        for (int i = 0; i < properties.length; i++) {
            int delta = Math.round(InterpolationUtils.interpolate(currentMs, 0, endValues[i], duration));
            // On the last frame the exact endValues[i] replaces the rounded interpolation, so the
            // animation lands exactly on startValues[i] + endValues[i].
            if (!(currentMs < duration)) {
                delta = endValues[i];
            }
            int value = delta + startValues[i];

            // Flags combine: 1 is X, 2 is Y, 4 is rotation, so a flag of 3 sends the same value to
            // both X and Y.
            if ((properties[i] & 1) == 1) {
                cropView.setAnimatedX(value);
            }

            if ((properties[i] & 2) == 2) {
                cropView.setAnimatedY(value);
            }

            if ((properties[i] & 4) == 4) {
                cropView.setAnimatedRotation(value);
            }
        }

        cropView.postInvalidate();

        // Stops reposting once elapsed time reaches duration, which ends the animation.
        if (currentMs < duration) {
            ViewCompat.postOnAnimation(cropView, this);
        }
    }
}
