package com.alsavio.bcrop.cropper;

import android.graphics.RectF;

/**
 * Helpers for the image corner arrays: four x,y pairs in the order left-top, right-top,
 * right-bottom, left-bottom.
 */
public final class GeometryUtils {

    private GeometryUtils() {
    }

    public static void computeBounds(float[] points, RectF bounds) {
        getBoundingRect(points, bounds);
    }

    public static RectF getBoundingRect(float[] points, RectF bounds) {
        bounds.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        for (int i = 1; i < points.length; i += 2) {
            final float x = points[i - 1];
            final float y = points[i];
            bounds.left = Math.min(bounds.left, x);
            bounds.top = Math.min(bounds.top, y);
            bounds.right = Math.max(bounds.right, x);
            bounds.bottom = Math.max(bounds.bottom, y);
        }
        return bounds;
    }

    /**
     * Lengths of the first two sides, that is the width and height of the (possibly rotated) rect.
     */
    public static float[] getRectSides(float[] corners) {
        return new float[]{
                (float) Math.hypot(corners[2] - corners[0], corners[3] - corners[1]),
                (float) Math.hypot(corners[4] - corners[2], corners[5] - corners[3])
        };
    }

    /**
     * Rounds the image bounds outward, so float noise does not make a covering image look short.
     */
    public static void adjustImageBounds(RectF rect) {
        rect.set((float) Math.floor(rect.left), (float) Math.floor(rect.top),
                (float) Math.ceil(rect.right), (float) Math.ceil(rect.bottom));
    }

    public static void adjustViewportBounds(RectF rect) {
        rect.set(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
    }
}
