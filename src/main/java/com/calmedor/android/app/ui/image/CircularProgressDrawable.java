package com.calmedor.android.app.ui.image;

import android.content.Context;
import android.view.View;

/**
 * Material spinner for image placeholders, built on the support library's circular progress
 * drawable, with the preset sizes picked by {@link #updateSizes(int)}, an optional filled
 * background circle and an arrow for the "tap to retry" state.
 */
public class CircularProgressDrawable extends android.support.v4.widget.CircularProgressDrawable {
    public static final int LARGE = 0;
    public static final int DEFAULT = 1;
    public static final int EXTRA_LARGE = 2;

    /** Circle diameter, centre radius and stroke width in dp for each size. */
    private static final float[][] SIZES = {{56f, 12.5f, 3f}, {40f, 8.75f, 2.5f}, {72f, 16f, 4f}};

    private final float mDensity;
    private int mDiameter;

    /**
     * @param parent the view the drawable is shown in; it redraws through the drawable callback.
     */
    public CircularProgressDrawable(Context context, View parent) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        updateSizes(DEFAULT);
    }

    public void updateSizes(int size) {
        float[] dims = SIZES[size >= 0 && size < SIZES.length ? size : DEFAULT];
        mDiameter = Math.round(dims[0] * mDensity);
        setCenterRadius(dims[1] * mDensity);
        setStrokeWidth(dims[2] * mDensity);
        setArrowDimensions(dims[2] * 3.3f * mDensity, dims[2] * 1.7f * mDensity);
        invalidateSelf();
    }

    public void showArrow(boolean show) {
        setArrowEnabled(show);
    }

    @Override
    public int getIntrinsicWidth() {
        return mDiameter;
    }

    @Override
    public int getIntrinsicHeight() {
        return mDiameter;
    }
}
