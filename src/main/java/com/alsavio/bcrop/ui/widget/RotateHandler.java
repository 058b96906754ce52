/*
 * Feeds two-finger rotation from a RotationGestureDetector into a TransformImageView, turning the
 * image about the fingers' focus point by each update's degrees.
 */
package com.alsavio.bcrop.ui.widget;

import com.alsavio.bcrop.ui.gesture.RotationGestureDetector;

/**
 * Two-finger rotation of a TransformImageView.
 */
final class RotateHandler extends RotationGestureDetector.RotateGestureListener {

    private final TransformImageView view;

    RotateHandler(TransformImageView view) {
        this.view = view;
    }

    @Override
    public boolean onRotationBegin(RotationGestureDetector detector) {
        // Starts in any state unless oneGestureEnabled is set, which limits the start to NONE or
        // DRAG.
        if (!view.oneGestureEnabled || view.state == TransformState.NONE || view.state == TransformState.DRAG) {
            view.setState(TransformState.ROTATE);
            return true;
        }
        return false;
    }

    @Override
    public boolean onRotationUpdate(RotationGestureDetector detector) {
        view.setState(TransformState.ROTATE);
        // Rotation is relative, so each update's degrees add to the current angle.
        view.rotateAround(detector.getRotationDegrees(), detector.getFocusX(), detector.getFocusY());
        view.onTransformChanged();
        return true;
    }

    @Override
    public void onRotationEnd(RotationGestureDetector detector) {
        // Resets to NONE whatever state is set now.
        view.setState(TransformState.NONE);
    }
}
