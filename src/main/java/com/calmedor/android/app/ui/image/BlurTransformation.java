/*
 * Picasso transformation that downsamples the source into a smaller bitmap, blurs that copy with
 * BitmapUtils.stackBlur and returns the blurred result, recycling both intermediate inputs.
 */
package com.calmedor.android.app.ui.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.calmedor.android.app.util.BitmapUtils;
import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that blurs the image: it is first scaled down by the sampling factor,
 * then stack-blurred with the given radius.
 */
public class BlurTransformation implements Transformation {
    private final int mRadius;
    private final int mSampling;

    public BlurTransformation(int radius, int sampling) {
        mRadius = radius;
        // Sampling below 1 is clamped so the divisions and the canvas scale below stay valid.
        mSampling = Math.max(1, sampling);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Example: 1000x600 with sampling 4 gives 250x150. Each side is at least 1 pixel, so tiny
        // sources still produce a bitmap.
        final int width = Math.max(1, source.getWidth() / mSampling);
        final int height = Math.max(1, source.getHeight() / mSampling);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The scale makes the full-size source land exactly in the smaller bitmap; the filter flag
        // smooths the downsampling.
        canvas.scale(1f / mSampling, 1f / mSampling);
        canvas.drawBitmap(source, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        // Picasso requires a transformation that returns a new bitmap to recycle the source it was
        // given.
        source.recycle();
        Bitmap blurred = BitmapUtils.stackBlur(bitmap, mRadius);
        bitmap.recycle();
        return blurred;
    }

    @Override
    public String key() {
        // The key contains both parameters, so Picasso caches results for different settings
        // separately.
        return "BlurTransformation(radius=" + mRadius + ", sampling=" + mSampling + ")";
    }
}
