/*
 * Fits a drawable inside the padded view area and then applies an extra user-set scale around that
 * area's center, using the MATRIX scale type. updateMatrix runs on each setFrame and
 * setImageDrawable call once a frame is known. It shrinks an image larger than the area, never
 * enlarges a smaller one, centers it, and then post-scales by mScale. Matrices passed in from
 * outside get mScale applied as well, and setImageScale changes only the extra scale.
 */
package com.calmedor.android.app.ui.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calmedor.android.app.ui.widget.CheckableImageView;

/**
 * An image view which allows custom scaling.
 */
public class ScalableImageView extends CheckableImageView {
    private Matrix mMatrix;
    private float mScale = 1f;
    private float mPivotX;
    private float mPivotY;
    /**
     * Until the first setFrame the view size is unknown, so updateMatrix only clears the pivot.
     */
    private boolean mHaveFrame = false;

    public ScalableImageView(Context context) {
        this(context, null);
    }

    public ScalableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScalableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // mMatrix has no field initializer, so a matrix created while the superclass constructor
        // ran is kept.
        if (mMatrix == null) {
            mMatrix = new Matrix();
        }
        // The MATRIX scale type makes the view draw with the matrices set here.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        mHaveFrame = true;
        updateMatrix(getDrawable());
        return changed;
    }

    @Override public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix(drawable);
    }

    @Override public void setImageMatrix(Matrix matrix) {
        mMatrix.set(matrix);
        mMatrix.postScale(mScale, mScale, mPivotX, mPivotY);
        super.setImageMatrix(mMatrix);
    }

    public void setImageScale(float scale) {
        // Going from 1.5 to 3 post-scales the current matrix by 2 around the pivot.
        float deltaScale = scale / mScale;
        mScale = scale;
        mMatrix.postScale(deltaScale, deltaScale, mPivotX, mPivotY);
        super.setImageMatrix(mMatrix);
    }

    public float getImageScale() {
        return mScale;
    }

    private void updateMatrix(Drawable drawable) {
        if (drawable == null || !mHaveFrame) {
            mPivotX = 0;
            mPivotY = 0;
            return;
        }

        if (mMatrix == null) {
            mMatrix = new Matrix();
        }

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int vheight = getHeight() - getPaddingTop() - getPaddingBottom();

        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
            float scale = 1f;

            // Determine how to fit the image within the view.
            if (intrinsicWidth > vwidth || intrinsicHeight > vheight) {
                // For a 200x100 area and a 400x100 image, scale is min(0.5, 1) = 0.5, dx is 0, and
                // dy rounds (100 - 50) / 2 to 25.
                scale = Math.min((float) vwidth / (float) intrinsicWidth,
                        (float) vheight / (float) intrinsicHeight);
            }

            float dx = Math.round((vwidth - intrinsicWidth * scale) * 0.5f);
            float dy = Math.round((vheight - intrinsicHeight * scale) * 0.5f);

            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate(dx, dy);
            mPivotX = (float) vwidth / 2;
            mPivotY = (float) vheight / 2;
        } else {
            // Drawables without a positive intrinsic size, such as a plain color, get no fitting
            // and are scaled about the top-left corner.
            mPivotX = 0;
            mPivotY = 0;
            mMatrix.reset();
        }

        mMatrix.postScale(mScale, mScale, mPivotX, mPivotY);
        super.setImageMatrix(mMatrix);
    }
}
