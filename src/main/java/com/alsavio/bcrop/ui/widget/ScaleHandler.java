/*
 * Feeds pinch zoom from a ScaleGestureDetector into a TransformImageView, scaling the image about
 * the fingers' focus point.
 */
package com.alsavio.bcrop.ui.widget;

import android.view.ScaleGestureDetector;

/**
 * Pinch zoom of a TransformImageView.
 */
final class ScaleHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    private final TransformImageView view;

    ScaleHandler(TransformImageView view) {
        this.view = view;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Starts in any state unless oneGestureEnabled is set, which limits the start to NONE or
        // DRAG.
        if (!view.oneGestureEnabled || view.state == TransformState.NONE || view.state == TransformState.DRAG) {
            view.setState(TransformState.ZOOM);
            return true;
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        view.setState(TransformState.ZOOM);
        // getScaleFactor is the ratio since the previous event, so each call multiplies onto the
        // current scale; 1.1 then 1.1 gives 1.21.
        view.scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        view.onTransformChanged();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Back to NONE so that lifting the finger centers the image.
        view.setState(TransformState.NONE);
    }
}
