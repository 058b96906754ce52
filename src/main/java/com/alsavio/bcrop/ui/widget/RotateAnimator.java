/*
 * Turns a TransformImageView to an absolute angle over time. Each frame sets the angle from the
 * interpolated fraction of elapsed time, so a late frame jumps ahead rather than lagging. It posts
 * itself again until the duration has passed, then resets the state to NONE only if ANIMATE_ROTATE
 * is still set, and centers the image.
 */
package com.alsavio.bcrop.ui.widget;

import android.support.v4.view.ViewCompat;

import java.lang.ref.WeakReference;

/**
 * Frame by frame rotation of a TransformImageView about the view center; centers the image when
 * done.
 */
final class RotateAnimator implements Runnable {

    private final WeakReference<TransformImageView> viewRef;
    private final long startTime = System.currentTimeMillis();
    private final long duration;
    private final float startAngle;
    private final float deltaAngle;

    RotateAnimator(TransformImageView view, long duration, float startAngle, float deltaAngle) {
        view.setState(TransformState.ANIMATE_ROTATE);
        viewRef = new WeakReference<>(view);
        this.duration = duration;
        this.startAngle = startAngle;
        this.deltaAngle = deltaAngle;
    }

    @Override
    public void run() {
        final TransformImageView view = viewRef.get();
        // A collected view ends the animation with no further posts.
        if (view == null) {
            return;
        }
        // Elapsed is clamped so the last frame uses an input of exactly 1.0; at 350 ms with a 300
        // ms duration it is 300.
        final float elapsed = Math.min(duration, System.currentTimeMillis() - startTime);
        final float fraction = TransformImageView.INTERPOLATOR.getInterpolation(elapsed / duration);
        view.rotateTo(startAngle + deltaAngle * fraction);
        if (elapsed < duration) {
            ViewCompat.postOnAnimation(view, this);
        } else {
            if (view.state == TransformState.ANIMATE_ROTATE) {
                view.setState(TransformState.NONE);
            }
            view.center();
        }
    }
}
