/*
 * Maps single-finger gestures onto a TransformImageView and reads and sets its shared state, so
 * that drags, double taps and flings fit with pinch and rotation. Each touch begins in onDown,
 * which stops animations and enters DRAG.
 */
package com.alsavio.bcrop.ui.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Drag, double tap zoom and fling of a TransformImageView.
 */
final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

    private final TransformImageView view;

    GestureHandler(TransformImageView view) {
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A new touch stops every animation and starts as a drag.
        view.cancelAnimations();
        view.setState(TransformState.DRAG);
        view.onTransformStart();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // With oneGestureEnabled set, a double tap zooms only in DRAG; otherwise it always zooms.
        if (!view.oneGestureEnabled || view.state == TransformState.DRAG) {
            view.zoomAnimated(view.getDoubleTapTargetScale(), e.getX(), e.getY(), view.doubleTapZoomDuration);
            return true;
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // && binds before ||: this passes when one-gesture mode is off and scrollAlwaysEnabled is
        // set, or when the state is NONE or DRAG.
        if (!view.oneGestureEnabled && view.scrollAlwaysEnabled
                || view.state == TransformState.NONE || view.state == TransformState.DRAG) {
            if (view.state == TransformState.NONE) {
                view.setState(TransformState.DRAG);
            }
            // Distances are the finger's movement reversed, so they are negated to make the image
            // follow the finger.
            view.translateBy(-distanceX, -distanceY);
            view.onTransformChanged();
            return true;
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Velocities in pixels per second are truncated to ints for the scroller.
        view.flingAnimated((int) velocityX, (int) velocityY);
        return true;
    }
}
