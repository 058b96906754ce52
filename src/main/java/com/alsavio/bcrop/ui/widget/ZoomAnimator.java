/*
 * Zooms a TransformImageView to an absolute scale over time about a point fixed at creation. Each
 * frame sets the scale from the interpolated fraction of elapsed time. It posts itself again until
 * the duration has passed, then resets the state to NONE only if ANIMATE_ZOOM is still set, and
 * centers the image.
 */
package com.alsavio.bcrop.ui.widget;

import android.support.v4.view.ViewCompat;

import java.lang.ref.WeakReference;

/**
 * Frame by frame zoom of a TransformImageView about a fixed point; centers the image when done.
 */
final class ZoomAnimator implements Runnable {

    private final WeakReference<TransformImageView> viewRef;
    private final long startTime = System.currentTimeMillis();
    private final long duration;
    private final float startScale;
    private final float deltaScale;
    private final float centerX;
    private final float centerY;

    ZoomAnimator(TransformImageView view, long duration, float startScale, float deltaScale, float centerX, float centerY) {
        view.setState(TransformState.ANIMATE_ZOOM);
        viewRef = new WeakReference<>(view);
        this.duration = duration;
        this.startScale = startScale;
        this.deltaScale = deltaScale;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public void run() {
        final TransformImageView view = viewRef.get();
        // A collected view ends the animation with no further posts.
        if (view == null) {
            return;
        }
        final float elapsed = Math.min(duration, System.currentTimeMillis() - startTime);
        final float fraction = TransformImageView.INTERPOLATOR.getInterpolation(elapsed / duration);
        // The scale is absolute, not a step: startScale 1, deltaScale 1 and an interpolated
        // fraction of 0.5 give 1.5, whatever the scale was on the previous frame.
        view.zoomTo(startScale + deltaScale * fraction, centerX, centerY);
        if (elapsed < duration) {
            ViewCompat.postOnAnimation(view, this);
        } else {
            if (view.state == TransformState.ANIMATE_ZOOM) {
                view.setState(TransformState.NONE);
            }
            view.center();
        }
    }
}
