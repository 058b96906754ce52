package com.alsavio.bcrop.task;

import android.graphics.RectF;

import com.alsavio.bcrop.cropper.GeometryUtils;

public final class MatrixUtils {

    private MatrixUtils() {
    }

    /**
     * Axis-aligned bounds of the corner points.
     */
    public static void mapCornersToRect(float[] corners, RectF rect) {
        GeometryUtils.getBoundingRect(corners, rect);
    }

    /**
     * Width and height of the (possibly rotated) rect given by its corners.
     */
    public static float[] getSideLengths(float[] corners) {
        return GeometryUtils.getRectSides(corners);
    }
}
