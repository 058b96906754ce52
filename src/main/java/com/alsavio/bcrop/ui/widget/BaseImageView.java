package com.alsavio.bcrop.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn through one matrix. Keeps the image corners and center in view coordinates
 * (content area, without padding) and reports rotations to a TransformListener. Subclasses add
 * gestures and limits.
 */
public class BaseImageView extends ImageView {

    /**
     * Corners as x,y pairs: left-top, right-top, right-bottom, left-bottom.
     */
    protected final float[] currentImageCorners = new float[8];
    protected final float[] currentImageCenter = new float[2];
    /**
     * The same arrays under the names GestureImageView uses.
     */
    protected final float[] mCurrentImageCorners = currentImageCorners;
    protected final float[] mCurrentImageCenter = currentImageCenter;

    private final float[] initialImageCorners = new float[8];
    private final float[] initialImageCenter = new float[2];
    private final Rect intrinsicDimensions = new Rect();
    private final Matrix currentMatrix = new Matrix();
    private final float[] matrixValues = new float[9];

    private TransformListener transformListener;

    public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public void setTransformImageListener(TransformListener transformListener) {
        this.transformListener = transformListener;
    }

    /**
     * Size of the shown drawable; crop rects are in these coordinates.
     */
    public Rect getIntrinsicDimensions() {
        return new Rect(intrinsicDimensions);
    }

    public float getCurrentScale() {
        currentMatrix.getValues(matrixValues);
        return (float) Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]);
    }

    /**
     * Rotation in degrees, -180 to 180; positive turns clockwise on screen.
     */
    public float getCurrentAngle() {
        currentMatrix.getValues(matrixValues);
        return (float) -Math.toDegrees(Math.atan2(matrixValues[Matrix.MSKEW_X], matrixValues[Matrix.MSCALE_X]));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set its src before this class's fields exist.
        if (currentImageCorners == null) {
            return;
        }
        final int w = drawable != null ? drawable.getIntrinsicWidth() : 0;
        final int h = drawable != null ? drawable.getIntrinsicHeight() : 0;
        intrinsicDimensions.set(0, 0, w, h);
        System.arraycopy(new float[]{0, 0, w, 0, w, h, 0, h}, 0, initialImageCorners, 0, 8);
        initialImageCenter[0] = w / 2f;
        initialImageCenter[1] = h / 2f;
        currentMatrix.reset();
        applyMatrix();
        onDrawableSet(drawable);
        updateDrawableValues(drawable);
    }

    /**
     * Hooks run after a new drawable is set, in this order; subclasses place the image here.
     */
    protected void onDrawableSet(Drawable drawable) {
    }

    protected void updateDrawableValues(Drawable drawable) {
    }

    /**
     * Replaces the image matrix; with notify the listener hears of the angle change.
     */
    public void setImageMatrix(Matrix matrix, boolean notify) {
        final float oldAngle = getCurrentAngle();
        currentMatrix.set(matrix);
        applyMatrix();
        if (notify && transformListener != null) {
            transformListener.onAngleChanged(getCurrentAngle() - oldAngle, getCurrentAngle());
        }
    }

    /**
     * TransformImageView's name for {@link #setImageMatrix(Matrix, boolean)}.
     */
    protected void applyImageMatrix(Matrix matrix, boolean notify) {
        setImageMatrix(matrix, notify);
    }

    public void translateBy(float deltaX, float deltaY) {
        if (deltaX != 0 || deltaY != 0) {
            currentMatrix.postTranslate(deltaX, deltaY);
            applyMatrix();
        }
    }

    public void scaleBy(float scale, float focusX, float focusY) {
        if (scale != 0) {
            currentMatrix.postScale(scale, scale, focusX, focusY);
            applyMatrix();
        }
    }

    public void rotateBy(float deltaAngle, float pivotX, float pivotY) {
        rotateAround(deltaAngle, pivotX, pivotY);
    }

    public void rotateAround(float deltaAngle, float pivotX, float pivotY) {
        postRotate(deltaAngle, pivotX, pivotY, true);
    }

    /**
     * Rotation by deltaAngle about the pivot, spread over a short animation when animate is set.
     */
    public void rotateBy(final float deltaAngle, final float pivotX, final float pivotY, boolean animate) {
        if (!animate) {
            rotateBy(deltaAngle, pivotX, pivotY);
            return;
        }
        final float[] done = {0};
        ValueAnimator animator = ValueAnimator.ofFloat(0, deltaAngle);
        animator.addUpdateListener(animation -> {
            final float value = (float) animation.getAnimatedValue();
            rotateBy(value - done[0], pivotX, pivotY);
            done[0] = value;
        });
        animator.start();
    }

    protected void rotate(float deltaAngle, float pivotX, float pivotY, boolean animated) {
        rotateBy(deltaAngle, pivotX, pivotY, animated);
    }

    /**
     * Rotation about the center of the content area.
     */
    public void rotateByAngle(float deltaAngle) {
        rotateBy(deltaAngle, contentCenterX(), contentCenterY());
    }

    /**
     * Rotation about the center of the content area; without notify the listener is not told, for
     * rotations that come from the listener's own control.
     */
    public void postRotate(float deltaAngle, boolean notify) {
        postRotate(deltaAngle, contentCenterX(), contentCenterY(), notify);
    }

    private void postRotate(float deltaAngle, float pivotX, float pivotY, boolean notify) {
        if (deltaAngle != 0) {
            currentMatrix.postRotate(deltaAngle, pivotX, pivotY);
            applyMatrix();
            if (notify && transformListener != null) {
                transformListener.onAngleChanged(deltaAngle, getCurrentAngle());
            }
        }
    }

    private float contentCenterX() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float contentCenterY() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private void applyMatrix() {
        super.setImageMatrix(currentMatrix);
        currentMatrix.mapPoints(currentImageCorners, initialImageCorners);
        currentMatrix.mapPoints(currentImageCenter, initialImageCenter);
    }
}
