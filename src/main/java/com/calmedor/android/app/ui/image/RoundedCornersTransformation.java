/*
 * Copies a bitmap with selected corners rounded, as a Picasso transformation. The source is
 * painted through a clamped BitmapShader, so each shape drawn on the new ARGB_8888 canvas shows
 * the matching source pixels and undrawn areas stay transparent. The corner flags are bits that
 * may be combined. All four together use one rounded rectangle on API 17 and later; every other
 * case builds the outline from quarter-circle wedges plus three filling rectangles.
 */
package com.calmedor.android.app.ui.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.support.annotation.IntRange;

import com.squareup.picasso.Transformation;

public class RoundedCornersTransformation implements Transformation {
    public static final int CORNERS_TOP_LEFT = 1;
    public static final int CORNERS_TOP_RIGHT = 1 << 1;
    public static final int CORNERS_BOTTOM_LEFT = 1 << 2;
    public static final int CORNERS_BOTTOM_RIGHT = 1 << 3;
    public static final int CORNERS_ALL = CORNERS_TOP_LEFT | CORNERS_TOP_RIGHT | CORNERS_BOTTOM_LEFT | CORNERS_BOTTOM_RIGHT;

    private final int mRadius;
    /**
     * This is the side of the square that bounds each corner arc.
     */
    private final int mDiameter;
    private final int mCorners;
    private final String mKey;

    public RoundedCornersTransformation(@IntRange(from = 0) int radius) {
        this(radius, CORNERS_ALL);
    }

    public RoundedCornersTransformation(@IntRange(from = 0) int radius,
                                        @IntRange(from = 0, to = CORNERS_ALL) int corners) {
        mRadius = radius;
        mDiameter = radius * 2;
        mCorners = corners;
        // The key includes radius and corners so that differently rounded results are cached
        // separately.
        mKey = "roundedCorners(radius=" + radius + ", corners=" + corners + ")";
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A radius below 1 or no selected corner leaves the source as it is.
        if (mRadius < 1 || mCorners <= 0) {
            return source;
        }

        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mCorners == CORNERS_ALL) {
            canvas.drawRoundRect(new RectF(0, 0, width, height), mRadius, mRadius, paint);
        } else {
            float totalRight = width;
            float totalBottom = height;
            float roundRight = width;
            float roundBottom = height;

            float left = 0;
            float top = 0;
            float fillLeftTop = left;
            float fillLeftBottom = left;

            // Each arc includes its center, giving a filled quarter wedge; start angles 180, 270,
            // 90 and 0 select the top-left, top-right, bottom-left and bottom-right quarters.
            RectF rect = new RectF(left, top, left + mDiameter, top + mDiameter);

            if ((mCorners & CORNERS_TOP_LEFT) == CORNERS_TOP_LEFT) {
                canvas.drawArc(rect, 180, 90, true, paint);
                fillLeftTop = left + mRadius;
            }

            if ((mCorners & CORNERS_TOP_RIGHT) == CORNERS_TOP_RIGHT) {
                rect.set(roundRight - mDiameter, top, roundRight, top + mDiameter);
                canvas.drawArc(rect, 270, 90, true, paint);
                roundRight -= mRadius;
            }

            if ((mCorners & CORNERS_BOTTOM_LEFT) == CORNERS_BOTTOM_LEFT) {
                rect.set(left, top + roundBottom - mDiameter, left + mDiameter, roundBottom);
                canvas.drawArc(rect, 90, 90, true, paint);
                fillLeftBottom = left + mRadius;
            }

            if ((mCorners & CORNERS_BOTTOM_RIGHT) == CORNERS_BOTTOM_RIGHT) {
                rect.set(totalRight - mDiameter, totalBottom - mDiameter, totalRight, totalBottom);
                canvas.drawArc(rect, 0, 90, true, paint);
                totalRight -= mRadius;
            }

            // The top and bottom strips stop short of each rounded corner and reach the edge
            // elsewhere, and the middle band spans the full width. For 100x60, radius 10 and only
            // TOP_LEFT, the top strip runs 10..100 over rows 0..10, the bottom strip runs 0..100
            // over rows 50..60, and the middle band covers rows 10..50.
            canvas.drawRect(fillLeftTop, 0, roundRight, mRadius, paint);
            canvas.drawRect(fillLeftBottom, totalBottom - mRadius, totalRight, totalBottom, paint);
            canvas.drawRect(0, mRadius, width, totalBottom - mRadius, paint);
        }

        // Past the early return the result is always a new bitmap, so the source is recycled.
        source.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        return mKey;
    }
}
