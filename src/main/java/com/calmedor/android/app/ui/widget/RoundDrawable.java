/*
 * Draws a bitmap clipped to a rounded rectangle. The bitmap is scaled so its shorter side spans
 * the bounds' height plus twice the padding, and it is centered along its longer side. The
 * constructor fixes the bitmap, margin and padding, and onBoundsChange builds the shader matrix
 * and the clip rectangle. draw only fills that rectangle with the shader paint, so it shows
 * nothing until bounds have first been set.
 */
package com.calmedor.android.app.ui.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundDrawable extends Drawable {

    private final Paint mPaint;

    private final BitmapShader mBitmapShader;

    private final int mMargin;

    private final int mBitmapHeight;

    private final RectF mRect = new RectF();

    private float mCornerRadius;

    private final Matrix mMatrix;

    private final int mBitmapWidth;

    private final int mPadding;


    public RoundDrawable(Bitmap bitmap, float cornerRadius, int margin, int padding) {
        mCornerRadius = cornerRadius;
        // CLAMP repeats the edge pixels wherever the scaled bitmap does not cover the rectangle.
        mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setShader(mBitmapShader);
        mMargin = margin;
        mPadding = padding;
        mBitmapHeight = bitmap.getHeight();
        mBitmapWidth = bitmap.getWidth();
        mMatrix = new Matrix();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        float scale;
        float dx;
        // For a portrait or square bitmap the width is the short side. For a 100x200 bitmap with a
        // 50 px bounds height and no padding, scale is 0.5 and dx is -50, so bitmap rows 50 to 150
        // land on 0 to 50, which centers the image vertically. Padding shifts the image by that
        // many bitmap pixels before scaling and adds twice its value to the scaled span.
        if (mBitmapHeight >= mBitmapWidth) {
            scale = (bounds.height() + mPadding * 2) / (float) mBitmapWidth;
            dx = (mBitmapWidth - mBitmapHeight) / 2f;
            mMatrix.setTranslate(-mPadding, dx - mPadding);
            mMatrix.postScale(scale, scale);
        } else {
            // For a landscape bitmap the height is the short side, so dx centers the image
            // horizontally instead.
            scale = (bounds.height() + mPadding * 2) / (float) mBitmapHeight;
            dx = (mBitmapHeight - mBitmapWidth) / 2f;
            mMatrix.setTranslate(dx - mPadding, -mPadding);
            mMatrix.postScale(scale, scale);
        }
        mBitmapShader.setLocalMatrix(mMatrix);
        // The clip rectangle is inset by the margin from the bounds' width and height, measured
        // from the origin.
        mRect.set(mMargin, mMargin, bounds.width() - mMargin, bounds.height() - mMargin);
    }

    @Override
    public void draw(Canvas canvas) {
        // Both radii are the same, so each corner is a circular arc.
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        mPaint.setColorFilter(filter);
    }

    /**
     * Invalidating redraws with the new radius; the matrix and the rectangle are unaffected.
     */
    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        invalidateSelf();
    }
}
