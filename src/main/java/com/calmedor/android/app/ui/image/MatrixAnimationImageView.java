/*
 * Lets callers set an absolute scale on an image view's matrix. Each setImageMatrix call keeps a
 * copy of the matrix and its nine values. setMatrixScale reads the current scale from those cached
 * values and post-scales the copy by the ratio needed to reach the target, around the drawable's
 * intrinsic center. It then sets the copy back, which refreshes the cache.
 */
package com.calmedor.android.app.ui.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.calmedor.android.app.ui.widget.CheckableImageView;

public class MatrixAnimationImageView extends CheckableImageView {
    private final float[] mMatrixValues = new float[9];
    private final Matrix mImageMatrix = new Matrix();
    private float mPivotX;
    private float mPivotY;

    public MatrixAnimationImageView(Context context) {
        this(context, null);
    }

    public MatrixAnimationImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MatrixAnimationImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null) {
            // The pivot is the drawable's intrinsic center, in drawable coordinates.
            mPivotX = ((float) drawable.getIntrinsicWidth()) / 2;
            mPivotY = ((float) drawable.getIntrinsicHeight()) / 2;
        } else {
            mPivotX = 0;
            mPivotY = 0;
        }
    }

    @Override public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        mImageMatrix.set(matrix);
        mImageMatrix.getValues(mMatrixValues);
    }

    public void setMatrixScale(float scale) {
        float currentScale = getMatrixScale();
        // Going from a current scale of 2 to a target of 3 post-scales by 1.5.
        float deltaScale = scale / currentScale;
        mImageMatrix.postScale(deltaScale, deltaScale, mPivotX, mPivotY);
        setImageMatrix(mImageMatrix);
    }

    public float getMatrixScale() {
        // This is the length of the transformed x axis, so rotation does not change the result; it
        // uses only values cached by the last setImageMatrix.
        return (float) Math.sqrt(Math.pow(mMatrixValues[Matrix.MSCALE_X], 2)
                + Math.pow(mMatrixValues[Matrix.MSKEW_Y], 2));
    }
}
