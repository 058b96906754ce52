package com.alsavio.bcrop.cropper;

/**
 * Cubic ease-out: moves from b by c over duration d, fast at first and slowing to the end.
 */
public final class Easing {

    private Easing() {
    }

    public static float ease(float time, float start, float change, float duration) {
        return interpolate(time, start, change, duration);
    }

    public static float interpolate(float time, float start, float change, float duration) {
        final float t = time / duration - 1;
        return change * (t * t * t + 1) + start;
    }
}
