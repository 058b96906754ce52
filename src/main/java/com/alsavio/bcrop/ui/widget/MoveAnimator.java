package com.alsavio.bcrop.ui.widget;

import android.support.v4.view.ViewCompat;

import java.lang.ref.WeakReference;

/**
 * Frame by frame move and zoom (about the view center) of a TransformImageView. It ends where
 * translating by the delta and then zooming to startScale + deltaScale would.
 */
final class MoveAnimator implements Runnable {

    private final WeakReference<TransformImageView> viewRef;
    private final long startTime = System.currentTimeMillis();
    private final long duration;
    private final float deltaX;
    private final float deltaY;
    private final float startScale;
    private final float deltaScale;
    private float appliedX;
    private float appliedY;

    MoveAnimator(TransformImageView view, long duration, float deltaX, float deltaY, float startScale, float deltaScale) {
        view.setState(TransformState.ANIMATE_MOVE);
        viewRef = new WeakReference<>(view);
        this.duration = duration;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.startScale = startScale;
        this.deltaScale = deltaScale;
    }

    @Override
    public void run() {
        final TransformImageView view = viewRef.get();
        if (view == null) {
            return;
        }
        final float elapsed = Math.min(duration, System.currentTimeMillis() - startTime);
        final float fraction = TransformImageView.INTERPOLATOR.getInterpolation(elapsed / duration);
        final float scale = startScale + deltaScale * fraction;
        if (deltaScale != 0) {
            view.zoomToCenter(scale);
        }
        // Steps are stretched by the zoom so far, as the zoom about the center already scaled the
        // part of the move that is done.
        final float x = deltaX * fraction;
        final float y = deltaY * fraction;
        final float stretch = scale / startScale;
        view.translateBy((x - appliedX) * stretch, (y - appliedY) * stretch);
        appliedX = x;
        appliedY = y;
        if (elapsed < duration) {
            ViewCompat.postOnAnimation(view, this);
        } else if (view.state == TransformState.ANIMATE_MOVE) {
            view.setState(TransformState.NONE);
        }
    }
}
