package com.alsavio.bcrop.task;

import com.alsavio.bcrop.cropper.Easing;

public final class InterpolationUtils {

    private InterpolationUtils() {
    }

    /**
     * Eased value after time of duration, moving from start by change.
     */
    public static float interpolate(float time, float start, float change, float duration) {
        return Easing.interpolate(time, start, change, duration);
    }
}
