/*
 * Mirrors image rotation back onto the rotation wheel, so that rotations made elsewhere, such as
 * by the buttons, move the wheel and update its degree label. Scale and crop-rect changes are
 * ignored.
 */
package com.alsavio.bcrop.ui;

import com.alsavio.bcrop.ui.widget.TransformListener;

import java.util.Locale;

class TransformAngleListener implements TransformListener {

    final CropActivity activity;

    TransformAngleListener(CropActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTransformEnded(float currentScale, float currentAngle) {

    }

    @Override
    public void onAngleChanged(float angleDiff, float currentAngle) {
        activity.rotateWheel.setText(String.format(Locale.US, "%.0f\u00B0", currentAngle));
        // This inverts the wheel listener's mapping: a -90 degree turn with sensitivity 45 scrolls
        // the wheel by -4050.
        activity.rotateWheel.scrollBy(activity.rotationSensitivity * angleDiff, false);
    }

    @Override
    public void onRectChanged(float cropRatio, float currentScale, float imageRatio, float currentAngle) {

    }
}
