package com.alsavio.bcrop.ui.widget;

/**
 * Told about changes of the image transform of a BaseImageView.
 */
public interface TransformListener {

    void onTransformEnded(float currentScale, float currentAngle);

    /**
     * @param angleDiff degrees just added to the angle
     */
    void onAngleChanged(float angleDiff, float currentAngle);

    void onRectChanged(float cropRatio, float currentScale, float imageRatio, float currentAngle);
}
