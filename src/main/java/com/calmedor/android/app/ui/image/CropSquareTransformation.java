/*
 * Crops a non-square bitmap to a square whose side is its shorter dimension, as a Picasso
 * transformation. The square is centered horizontally. Its vertical position follows the gravity
 * given at construction: TOP and BOTTOM pin it to that edge, and any other value centers it.
 */
package com.calmedor.android.app.ui.image;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CropSquareTransformation implements Transformation {
    @Retention(RetentionPolicy.SOURCE)
    public @interface Gravity {}

    private final String mKey;
    private final int mGravity;

    public CropSquareTransformation(@Gravity int gravity) {
        mGravity = gravity;
        // The key includes the gravity so that crops with different gravity are cached separately.
        mKey = "square(gravity=" + gravity + ")";
    }

    @Override public Bitmap transform(Bitmap source) {
        if (source.getWidth() == source.getHeight()) {
            return source;
        }

        // For a 300x500 source, size is 300 and x is 0, while y is 0 for TOP, 200 for BOTTOM and
        // 100 otherwise.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;

        int y;
        switch (mGravity) {
            case android.view.Gravity.TOP:
                y = 0;
                break;
            case android.view.Gravity.BOTTOM:
                y = source.getHeight() - size;
                break;
            default:
                y = (source.getHeight() - size) / 2;
                break;
        }

        Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
        // Recycling is skipped when createBitmap hands back the source itself, which would
        // otherwise leave the result unusable.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override public String key() {
        return mKey;
    }
}
