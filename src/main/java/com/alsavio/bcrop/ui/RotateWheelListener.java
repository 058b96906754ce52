/*
 * Turns movements of the rotation wheel into rotation of the activity's CropImageView and shows
 * the resulting angle on the wheel. onRotateStarted stops running animations first, and
 * onRotateEnded adjusts the image to its crop bounds.
 */
package com.alsavio.bcrop.ui;

import com.alsavio.bcrop.ui.widget.WheelChangeListener;

import java.util.Locale;

class RotateWheelListener implements WheelChangeListener {

    final CropActivity activity;

    RotateWheelListener(CropActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRotateStarted() {
        activity.cropImage.cancelAnimations();
        activity.cropImage.startRotate();
    }

    @Override
    public void onRotateChanged(float offsetX, float maxOffset) {
        // Offset divided by sensitivity gives degrees: an offset of 90 with the default 45 rotates
        // by 2. An angle of 12.6 is labelled 13°.
        activity.cropImage.postRotate(offsetX / activity.rotationSensitivity, false);
        activity.rotateWheel.setText(String.format(Locale.US, "%.0f\u00B0", activity.cropImage.getCurrentAngle()));
    }

    @Override
    public void onRotateEnded() {
        activity.cropImage.adjustToCropBounds();
        activity.cropImage.endRotate();
    }
}
