package com.alsavio.bcrop.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.Interpolator;

import com.alsavio.bcrop.task.MatrixUtils;
import com.alsavio.bcrop.ui.gesture.RotationGestureDetector;

/**
 * Image view with drag, pinch, rotate, double-tap zoom and fling. Gestures may go past the min/max
 * scale up to the super limits and past the view by maxOverScroll. When a gesture ends,
 * centerImage animates back within minScale/maxScale and the view bounds.
 */
public class TransformImageView extends BaseImageView {

    static final Interpolator INTERPOLATOR = new EaseOutQuintInterpolator();

    /**
     * The child gesture detectors.
     */
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private RotationGestureDetector rotateDetector;

    /**
     * Animator instances.
     */
    private ZoomAnimator zoomRunnable;
    private MoveAnimator moveRunnable;
    private FlingAnimator flingRunnable;
    private RotateAnimator rotateRunnable;

    /**
     * Stores the current allowed minimum and maximum scale factor values.
     */
    private float minScale;
    private float maxScale;

    /**
     * Stores the current allowed super minimum and super maximum scale factor values.
     */
    private float superMinScale;

    /**
     * The margin in which over-scroll is allowed.
     */
    private float maxOverScroll;
    private float superMaxScale;

    /**
     * The default scale factor values.
     */
    private float maxScaleMultiplier = 8f;
    private float superMinScaleMultiplier = 0.75f;
    private float superMaxScaleMultiplier = 1.5f;

    /**
     * Duration for animations.
     */
    int doubleTapZoomDuration = 300;
    private int constraintDuration = 500;

    /**
     * Number of steps for double tap to zoom.
     */
    private int doubleTapScaleSteps = 2;

    /**
     * Flags to enabled/disable gestures and other features.
     */
    boolean oneGestureEnabled = false;
    private boolean scaleEnabled = true;
    boolean scrollAlwaysEnabled = false;
    private boolean rotateEnabled = true;

    /**
     * Set after a rotation in fit mode so that the minimum scale is recomputed.
     */
    private boolean needsCenter = false;

    /**
     * Stores the current transform state.
     */
    TransformState state = TransformState.NONE;

    /**
     * These RectF instances are frequently used for calculations.
     */
    protected final RectF viewRect = new RectF();
    protected final RectF imageRect = new RectF();
    protected final RectF tempRect = new RectF();

    protected final Matrix matrix = new Matrix();

    protected final float[] matrixPoints = new float[8];

    public TransformImageView(Context context) {
        this(context, null);
    }

    public TransformImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransformImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setRotateEnabled(boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
    }

    public void setOneGestureEnabled(boolean oneGestureEnabled) {
        this.oneGestureEnabled = oneGestureEnabled;
    }

    public void setScrollAlwaysEnabled(boolean scrollAlwaysEnabled) {
        this.scrollAlwaysEnabled = scrollAlwaysEnabled;
    }

    public void setDoubleTapScaleSteps(@IntRange(from = 1) int doubleTapScaleSteps) {
        if (doubleTapScaleSteps <= 0) {
            throw new IllegalArgumentException("Double tap scale steps cannot be negative value or zero.");
        }
        this.doubleTapScaleSteps = doubleTapScaleSteps;
    }

    public int getDoubleTapScaleSteps() {
        return doubleTapScaleSteps;
    }

    /**
     * Duration for double tap to zoom animation.
     *
     * @param doubleTapZoomDuration the duration
     */
    public void setDoubleTapZoomDuration(@IntRange(from = 100) int doubleTapZoomDuration) {
        if (doubleTapZoomDuration <= 0) {
            throw new IllegalArgumentException("Animation duration cannot be negative value or zero.");
        }
        this.doubleTapZoomDuration = doubleTapZoomDuration;
    }

    /**
     * Duration for re-centering animation.
     *
     * @param constraintDuration the duration
     */
    public void setConstraintDuration(@IntRange(from = 100) int constraintDuration) {
        if (constraintDuration <= 0) {
            throw new IllegalArgumentException("Animation duration cannot be negative value or zero.");
        }
        this.constraintDuration = constraintDuration;
    }

    /**
     * Maximum allowed scale factor
     *
     * @param maxScaleMultiplier amount of max scale
     */
    public void setMaxScaleMultiplier(float maxScaleMultiplier) {
        // Takes effect only at the next setupImage; maxScale is not recomputed here.
        this.maxScaleMultiplier = maxScaleMultiplier;
    }

    public void setSuperMaxScaleMultiplier(@FloatRange(from = 1, to = 2) float superMaxScaleMultiplier) {
        // Clamped to 1..2, and superMaxScale is updated at once from the current maxScale.
        this.superMaxScaleMultiplier = Math.min(2, Math.max(1, superMaxScaleMultiplier));
        this.superMaxScale = this.maxScale * this.superMaxScaleMultiplier;
    }

    public void setSuperMinScaleMultiplier(@FloatRange(from = 0.1, to = 1) float superMinScaleMultiplier) {
        // Clamped to 0.1..1, and superMinScale is updated at once from the current minScale.
        this.superMinScaleMultiplier = Math.min(1, Math.max(0.1f, superMinScaleMultiplier));
        this.superMinScale = this.minScale * this.superMinScaleMultiplier;
    }

    /**
     * Set the amount in which over-scroll is allowed.
     *
     * @param maxOverScroll the max over-scroll amount
     */
    public void setMaxOverScroll(@FloatRange(from = 0) float maxOverScroll) {
        this.maxOverScroll = Math.max(0, maxOverScroll);
    }

    public float getMaxScale() {
        return this.maxScale;
    }

    public float getMinScale() {
        return this.minScale;
    }

    /**
     * Scale to the given factor, around the view center.
     *
     * @param scale new scale factor
     */
    public void zoomToCenter(float scale) {
        zoomTo(scale, viewRect.centerX(), viewRect.centerY());
    }

    /**
     * Scale to the given factor, around a point on the image.
     *
     * @param scale   new scale factor
     * @param centerX the x axis scaling center
     * @param centerY the y axis scaling center
     */
    public void zoomTo(float scale, float centerX, float centerY) {
        // Converts the absolute target to a relative factor: current 2, target 3 gives 1.5.
        // scaleBy may still drop it at the super limits.
        scaleBy(scale / getCurrentScale(), centerX, centerY);
    }

    /**
     * Set the new angle.
     *
     * @param angle the new angle
     */
    public void rotateTo(float angle) {
        rotateAround(angle - getCurrentAngle(), viewRect.centerX(), viewRect.centerY());
    }

    /**
     * Rotate the current by the given angle.
     *
     * @param deltaAngle the delta angle
     */
    public void rotateBy(float deltaAngle, boolean animated) {
        rotate(deltaAngle, viewRect.centerX(), viewRect.centerY(), animated);
    }

    @Override
    public void rotateAround(float deltaAngle, float pivotX, float pivotY) {
        super.rotateAround(deltaAngle, pivotX, pivotY);

        // Rotation changes the bounding box, so in fit mode minScale is recomputed on the next
        // centerImage.
        if (isFitMode()) {
            needsCenter = true;
        }
    }

    /**
     * Animates a rotation by the given angle when no scale or rotate gesture is active.
     *
     * @param byAngle delta angle
     */
    public void rotateByAnimated(float byAngle) {
        // Ignored while a scale or rotate gesture is running; reuses the double-tap duration.
        if (state == TransformState.NONE || state == TransformState.DRAG) {
            rotateAnimated(getCurrentAngle() + byAngle, doubleTapZoomDuration);
        }
    }

    /**
     * Scroll by the given delta values.
     * A delta value of 1.0 means scrolling by 1 pixel.
     *
     * @param deltaX delta x
     * @param deltaY delta y
     */
    @Override
    public void translateBy(float deltaX, float deltaY) {
        MatrixUtils.mapCornersToRect(currentImageCorners, imageRect);

        RectF rect = viewRect;

        // In fit mode an image smaller than the view is measured against a rect of its own size
        // centered in the view. Example: view 1000 wide, image 600 gives an inset of 200 per side.
        if (isFitMode()) {
            final float imageWidth = imageRect.width();
            final float imageHeight = imageRect.height();
            final float viewWidth = viewRect.width();
            final float viewHeight = viewRect.height();

            if (imageHeight < viewHeight || imageWidth < viewWidth) {
                rect = tempRect;
                rect.set(viewRect);
                rect.inset(
                        imageWidth < viewWidth ? (viewWidth - imageWidth) / 2 : 0,
                        imageHeight < viewHeight ? (viewHeight - imageHeight) / 2 : 0
                );
            }
        }

        // Movement that would push further past the margin is zeroed for that axis; movement back
        // toward the view is kept.
        deltaX = clampOverScrollX(deltaX, imageRect, rect);
        deltaY = clampOverScrollY(deltaY, imageRect, rect);

        super.translateBy(deltaX, deltaY);
    }

    /**
     * See {@link #zoomTo(float, float, float)}.
     *
     * @param byScale new scale factor
     * @param centerX the x scaling center
     * @param centerY the y scaling center
     */
    @Override
    public void scaleBy(float byScale, float centerX, float centerY) {
        // A step past the super limits is dropped whole, not clamped. A factor of exactly 1 does
        // nothing.
        if (byScale > 1 && getCurrentScale() * byScale <= superMaxScale) {
            super.scaleBy(byScale, centerX, centerY);
        } else if (byScale < 1 && getCurrentScale() * byScale >= superMinScale) {
            super.scaleBy(byScale, centerX, centerY);
        }
    }

    /**
     * Cancel any running animations.
     */
    public void cancelAnimations() {
        if (flingRunnable != null) {
            // The fling is cancelled before its callback is removed.
            flingRunnable.cancel();
        }
        removeCallbacks(zoomRunnable);
        removeCallbacks(rotateRunnable);
        removeCallbacks(moveRunnable);
        removeCallbacks(flingRunnable);
    }

    /**
     * Ensures that the image is centered using an animation.
     *
     */
    public void center() {
        centerImage(true);
    }

    /**
     * Adjusts current scale factor and translation values to ensure that the image is
     * properly located inside the view. The methods picks a "target" position
     * first and then moves there accordingly.
     *
     * @param animate whether the adjustment is animated or applied at once
     */
    public final void centerImage(boolean animate) {
        // Fit scale from the unscaled bounding box. Example: box 800x600 at scale 2 gives 400x300;
        // view 1000x600 gives min(2.5, 2) = 2.
        if (isFitMode() && needsCenter) {
            needsCenter = false;
            MatrixUtils.mapCornersToRect(currentImageCorners, imageRect);
            float scale = getCurrentScale();
            final float imageWidth = imageRect.width();
            final float imageHeight = imageRect.height();
            minScale = computeFitScale(viewRect.width(), viewRect.height(), imageWidth / scale, imageHeight / scale);
            superMinScale = minScale * superMinScaleMultiplier;
        }

        if (needsAdjustment()) {
            final float currentScale = getCurrentScale();

            final float centerX = currentImageCenter[0];
            final float centerY = currentImageCenter[1];

            float deltaX = viewRect.centerX() - centerX;
            float deltaY = viewRect.centerY() - centerY;
            float deltaScale = 0;

            // A factor relative to the current scale; it stays 1 while the scale is within
            // minScale..maxScale.
            float targetScale = 1;

            if (currentScale > maxScale) {
                targetScale = maxScale / currentScale;
            } else if (currentScale < minScale) {
                targetScale = minScale / currentScale;
            }

            // Trial transform: recenter, then apply the corrective scale, and test the result.
            System.arraycopy(currentImageCorners, 0, matrixPoints, 0, 8);

            matrix.reset();
            matrix.setTranslate(deltaX, deltaY);
            matrix.postScale(targetScale, targetScale, centerX, centerY);

            matrix.mapPoints(matrixPoints);

            if (isFitMode()) {
                // If the trial covers the view, shift only by the gaps at the edges instead of
                // fully recentering. A positive left/top or negative right/bottom overflow is a
                // gap.
                if (isImageCoveringView(matrixPoints)) {
                    final float[] overflow = getOverflow(targetScale);
                    deltaX = -(overflow[0] + overflow[2]);
                    deltaY = -(overflow[1] + overflow[3]);
                    deltaScale = (targetScale * currentScale) - currentScale;
                } else {
                    // Retry with translation only. If the image then lies wholly inside the view,
                    // scale it to fit.
                    System.arraycopy(currentImageCorners, 0, matrixPoints, 0, 8);
                    matrix.reset();
                    matrix.setTranslate(deltaX, deltaY);
                    matrix.mapPoints(matrixPoints);

                    if (isViewInsideImage(matrixPoints)) {
                        MatrixUtils.mapCornersToRect(currentImageCorners, imageRect);
                        deltaScale = computeScaleDelta(currentScale, viewRect.width(), viewRect.height(), imageRect.width(), imageRect.height());
                    }
                }
            } else {
                if (isRotatedInside(matrixPoints)) {
                    final float[] overflow = getRotatedOverflow(targetScale);
                    deltaX = -(overflow[0] + overflow[2]);
                    deltaY = -(overflow[1] + overflow[3]);
                    deltaScale = (targetScale * currentScale) - currentScale;
                } else {
                    // Scale so the image's side lengths cover the view's box at the current angle.
                    imageRect.set(viewRect);
                    matrix.reset();
                    matrix.setRotate(getCurrentAngle());
                    matrix.mapRect(imageRect);
                    final float[] points = MatrixUtils.getSideLengths(currentImageCorners);

                    deltaScale = computeScaleDelta(currentScale, imageRect.width(), imageRect.height(), points[0], points[1]);
                }
            }

            if (animate) {
                // MoveAnimator handles translation and scale starting from currentScale.
                moveRunnable = new MoveAnimator(this, constraintDuration, deltaX, deltaY, currentScale, deltaScale);
                ViewCompat.postOnAnimation(TransformImageView.this, moveRunnable);
            } else {
                // Immediate path: translateBy still applies the over-scroll clamp, and
                // zoomToCenter the super limits.
                translateBy(deltaX, deltaY);
                if (deltaScale != 0) {
                    zoomToCenter(currentScale + deltaScale);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            final int drawableWidth = drawable.getIntrinsicWidth();
            final int drawableHeight = drawable.getIntrinsicHeight();

            // Resetting here discards the user's current zoom, pan and rotation.
            updateViewRect(drawableWidth, drawableHeight);
            setupImage(drawableWidth, drawableHeight);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }

        // Every detector sees every event. The result is true if any of them consumed it.
        boolean retVal = gestureDetector.onTouchEvent(event);

        if (scaleEnabled) {
            retVal = scaleDetector.onTouchEvent(event) || retVal;
        }

        if (rotateEnabled) {
            retVal = rotateDetector.processMotionEvent(event) || retVal;
        }

        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Recenter only when no scale or rotate state is active. Other states are left as
                // they are here.
                if (state == TransformState.NONE || state == TransformState.DRAG) {
                    setState(TransformState.NONE);
                    center();
                }
                // UP and CANCEL are always reported as consumed.
                retVal = true;
                break;
        }

        retVal = super.onTouchEvent(event) || retVal;

        return retVal;
    }

    @Override
    protected void onDrawableSet(Drawable drawable) {
        super.onDrawableSet(drawable);

        // A null drawable gives a 0x0 image, for which computeFitScale returns 1.
        float w = 0;
        float h = 0;

        if (drawable != null) {
            w = drawable.getIntrinsicWidth();
            h = drawable.getIntrinsicHeight();
        }

        updateViewRect(w, h);
        setupImage(w, h);
    }

    protected void updateViewRect(float w, float h) {
        viewRect.set(
                getPaddingLeft(),
                getPaddingTop(),
                getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom()
        );
    }

    /**
     * @return is image always centered in the view
     */
    protected boolean isFitMode() {
        // Always true here; the non-fit branches run only when a subclass returns false.
        return true;
    }

    protected void onTransformStart() {

    }

    protected void onTransformChanged() {

    }

    protected void onFlingStart() {

    }

    protected void onFlingEnd() {

    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        setState(TransformState.NONE);
        // Default over-scroll margin of 100 dp.
        maxOverScroll = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
        initGestureDetectors();
    }

    /**
     * Returns the vertical delta, or zero if it would over-scroll further than allowed.
     *
     * @param deltaY the Y axis delta distance
     * @param imageRect the rect of the displayed image
     * @param viewRect the rect of the cropping view
     */
    private float clampOverScrollY(float deltaY, RectF imageRect, RectF viewRect) {
        boolean topOverScroll = imageRect.top > viewRect.top + maxOverScroll;
        boolean bottomOverScroll = imageRect.bottom < viewRect.bottom - maxOverScroll;
        // Example: margin 100, image top 150 px below the view top. A downward delta returns 0; an
        // upward delta is kept.
        return (topOverScroll && deltaY > 0)
                || (bottomOverScroll && deltaY < 0) ? 0 : deltaY;
    }

    /**
     * Returns the horizontal delta, or zero if it would over-scroll further than allowed.
     *
     * @param deltaX    the X axis delta distance
     * @param imageRect the rect of the displayed image
     * @param viewRect  the rect of the cropping view
     */
    private float clampOverScrollX(float deltaX, RectF imageRect, RectF viewRect) {
        return (imageRect.left > viewRect.left + maxOverScroll && deltaX > 0)
                || (imageRect.right < viewRect.right - maxOverScroll && deltaX < 0) ? 0 : deltaX;
    }

    final void setState(TransformState state) {
        this.state = state;
    }

    /**
     * @return true if the current zoom is outside the allowed limits
     */
    private boolean needsAdjustment() {
        return isOutOfBounds(currentImageCorners);
    }

    /**
     * @param rect the coordinates of the current zoom
     * @return true if the current zoom is outside the allowed limits
     */
    private boolean isOutOfBounds(float[] rect) {
        final float currentScale = getCurrentScale();
        return currentScale > maxScale
                || currentScale < minScale
                || (isFitMode() ? !isImageCoveringView(rect) : !isRotatedInside(rect));
    }

    /**
     * Calculates the current scaled overflow.
     *
     * <p>Values in the result float array:
     * <li>
     * <ul>0: left overflow</ul>
     * <ul>1: top overflow</ul>
     * <ul>2: right overflow</ul>
     * <ul>3: bottom overflow</ul>
     * </li>
     * <p>
     * Note that the overflow amounts may be negative.
     *
     * @return the current scaled overflow
     */
    private float[] getRotatedOverflow(float scale) {
        // Works in the unrotated frame: the view's box rotated by -angle is compared with the
        // image corners, scaled about the view center.
        matrix.reset();
        matrix.setRotate(-getCurrentAngle());
        matrix.mapRect(tempRect, viewRect);

        System.arraycopy(currentImageCorners, 0, matrixPoints, 0, 8);

        matrix.postScale(scale, scale, viewRect.centerX(), viewRect.centerY());
        matrix.mapPoints(matrixPoints);
        MatrixUtils.mapCornersToRect(matrixPoints, imageRect);

        final float leftOverflow = imageRect.left - tempRect.left;
        final float topOverflow = imageRect.top - tempRect.top;
        final float rightOverflow = imageRect.right - tempRect.right;
        final float bottomOverflow = imageRect.bottom - tempRect.bottom;

        // Positive left/top and negative right/bottom are gaps; anything else becomes 0.
        final float[] array = new float[]{
                leftOverflow > 0 ? leftOverflow : 0,
                topOverflow > 0 ? topOverflow : 0,
                rightOverflow < 0 ? rightOverflow : 0,
                bottomOverflow < 0 ? bottomOverflow : 0
        };

        matrix.reset();
        matrix.setRotate(getCurrentAngle());
        // With no translation in this matrix, the four floats map as two vectors, (left, top) and
        // (right, bottom). They are rotated back to view axes and divided by the scale.
        matrix.postScale(1 / scale, 1 / scale);
        matrix.mapPoints(array);

        return array;
    }

    private float[] getOverflow(float scale) {
        MatrixUtils.mapCornersToRect(currentImageCorners, imageRect);
        matrix.reset();
        // Same overflow test without rotation, with the image scaled about the view center.
        matrix.setScale(scale, scale, viewRect.centerX(), viewRect.centerY());
        matrix.mapRect(imageRect);

        final float leftOverflow = imageRect.left - viewRect.left;
        final float topOverflow = imageRect.top - viewRect.top;
        final float rightOverflow = imageRect.right - viewRect.right;
        final float bottomOverflow = imageRect.bottom - viewRect.bottom;

        final float[] array = new float[]{
                leftOverflow > 0 ? leftOverflow : 0,
                topOverflow > 0 ? topOverflow : 0,
                rightOverflow < 0 ? rightOverflow : 0,
                bottomOverflow < 0 ? bottomOverflow : 0
        };

        matrix.reset();
        matrix.setScale(1 / scale, 1 / scale);
        matrix.mapPoints(array);

        return array;
    }

    /**
     * Calculates a scale factor for the given target.
     * For fit mode, a CENTER_INSIDE approach is used,
     * otherwise the scale is computed such that the image fills the view.
     *
     * @param viewWidth   the width of the viewer
     * @param viewHeight  the height of the viewer
     * @param imageWidth  the width of the image
     * @param imageHeight the height of the image
     * @return the scale factor, or 1 if the image has no size
     */
    private float computeFitScale(float viewWidth, float viewHeight, float imageWidth, float imageHeight) {
        // A zero-size image would divide by zero, so 1 is returned.
        if (imageWidth == 0 || imageHeight == 0) {
            return 1;
        }
        final float scaleX = viewWidth / imageWidth;
        final float scaleY = viewHeight / imageHeight;
        return isFitMode() ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
    }

    /**
     * Calculates a scale factor for the given target.
     * For fit mode, a CENTER_INSIDE approach is used,
     * otherwise the scale is computed such that the image fills the view.
     *
     * @param currentScale current scale
     * @param viewWidth    the width of the viewer
     * @param viewHeight   the height of the viewer
     * @param imageWidth   the width of the image
     * @param imageHeight  the height of the image
     * @return the difference between the target scale and the current scale
     */
    private float computeScaleDelta(float currentScale, float viewWidth, float viewHeight, float imageWidth, float imageHeight) {
        final float scaleX = viewWidth / imageWidth;
        final float scaleY = viewHeight / imageHeight;
        final float delta = isFitMode() ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        return delta * currentScale - currentScale;
    }

    /**
     * @return target scale for double tap
     */
    final float getDoubleTapTargetScale() {
        final float currentScale = getCurrentScale();
        // Cycles zoom. At 90% of max or more it returns to min; otherwise it multiplies by
        // (max/min)^(1/steps). Example: min 1, max 8, steps 2 goes 1 → about 2.83 → 8 → 1.
        if (currentScale / maxScale >= .9f) {
            return minScale;
        } else {
            final float extra = maxScale / minScale;
            final float next = currentScale * (float) Math.pow(extra, 1f / doubleTapScaleSteps);
            return next > maxScale ? maxScale : next;
        }
    }

    /**
     * Test if the image is shown "inside" the view, that is is does not
     * show any background.
     *
     * @return <code>true</code> if the image is rotated inside of the view.
     */
    private boolean isRotatedInside(float[] rect) {
        // Overwrites the shared matrixPoints, imageRect and tempRect; callers must not rely on
        // their earlier contents.
        System.arraycopy(rect, 0, matrixPoints, 0, 8);

        matrix.reset();
        matrix.setRotate(-getCurrentAngle());

        matrix.mapPoints(matrixPoints);
        matrix.mapRect(tempRect, viewRect);
        MatrixUtils.mapCornersToRect(matrixPoints, imageRect);

        return imageRect.contains(tempRect);
    }

    /**
     * Test if the image is big enough to cover the view.
     *
     * @return <code>true</code> if the image covers the view.
     */
    private boolean isImageCoveringView(float[] rect) {
        MatrixUtils.mapCornersToRect(rect, imageRect);
        return imageRect.contains(viewRect);
    }

    /**
     * Test if the image is small enough to be (positioned and) completely shown inside the view.
     *
     * @return <code>true</code> if the image lies inside the view.
     */
    private boolean isViewInsideImage(float[] rect) {
        MatrixUtils.mapCornersToRect(rect, imageRect);
        return viewRect.contains(imageRect);
    }

    /**
     * Zoom animated.
     *
     * @param scale        the target zoom
     * @param centerX      the animation zoom center x
     * @param centerY      the animation zoom center y
     * @param durationMs   the animation duration
     */
    void zoomAnimated(float scale, float centerX, float centerY, long durationMs) {
        final float currentScale = getCurrentScale();
        // Replaces any pending zoom animation.
        removeCallbacks(zoomRunnable);
        zoomRunnable = new ZoomAnimator(TransformImageView.this, durationMs, currentScale, scale - currentScale, centerX, centerY);
        ViewCompat.postOnAnimation(this, zoomRunnable);
    }

    /**
     * Rotate animated.
     *
     * @param targetAngle the target angle
     * @param durationMs  the animation duration
     */
    private void rotateAnimated(float targetAngle, long durationMs) {
        final float currentAngle = getCurrentAngle();
        removeCallbacks(rotateRunnable);
        rotateRunnable = new RotateAnimator(TransformImageView.this, durationMs, currentAngle, targetAngle - currentAngle);
        ViewCompat.postOnAnimation(this, rotateRunnable);
    }

    /**
     * Starts a fling animation if applicable.
     *
     * @param velocityX the detected velocity in the X axis
     * @param velocityY the detected velocity in the Y axis
     */
    void flingAnimated(int velocityX, int velocityY) {
        if (flingRunnable != null) {
            flingRunnable.cancel();
            flingRunnable = null;
        }

        float viewWidth = 0;
        float viewHeight = 0;
        float imageWidth = 0;
        float imageHeight = 0;

        int startX = 0;
        int startY = 0;

        // Outside fit mode every bound stays 0, so the check below fails and no fling starts.
        if (isFitMode()) {
            viewWidth = viewRect.width();
            viewHeight = viewRect.height();
            MatrixUtils.mapCornersToRect(currentImageCorners, imageRect);
            imageWidth = imageRect.width();
            imageHeight = imageRect.height();
            startX = (int) imageRect.left;
            startY = (int) imageRect.top;
        }

        int minX;
        int maxX;
        // Range of image left values that keep the view covered. Example: view left 0, width 1000,
        // image 1500 gives -500..0.
        if (imageWidth > viewWidth) {
            minX = (int) (viewWidth - imageWidth + viewRect.left);
            maxX = (int) viewRect.left;
        } else {
            minX = startX;
            maxX = startX;
        }

        int minY;
        int maxY;
        if (imageHeight > viewHeight) {
            minY = (int) (viewHeight - imageHeight + viewRect.top);
            maxY = (int) viewRect.top;
        } else {
            minY = startY;
            maxY = startY;
        }

        // Strict bounds per axis: a fling starts if the image lies strictly within the range on at
        // least one axis; an axis without overflow keeps an empty range and does not move.
        if ((startX < maxX && startX > minX) || (startY < maxY && startY > minY)) {
            flingRunnable = new FlingAnimator(TransformImageView.this, startX, startY, velocityX, velocityY,
                    minX, maxX, minY, maxY);

            ViewCompat.postOnAnimation(this, flingRunnable);
        }
    }

    /**
     * Initialize all available child gesture detectors.
     */
    private void initGestureDetectors() {
        gestureDetector = new GestureDetector(getContext(), new GestureHandler(this), null, true);
        // With long press off, a held finger keeps producing scroll events.
        gestureDetector.setIsLongpressEnabled(false);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleHandler(this));
        rotateDetector = new RotationGestureDetector(getContext(), new RotateHandler(this));
    }

    /**
     * Calculates limit values for the given image size and places the image centered at the minimum scale.
     *
     * @param imageWidth  the image width
     * @param imageHeight the image height
     */
    private void setupImage(float imageWidth, float imageHeight) {
        final float viewWidth = viewRect.width();
        final float viewHeight = viewRect.height();

        // All limits derive from minScale. Example: minScale 0.5 gives super min 0.375, max 4 and
        // super max 6 with the default multipliers.
        minScale = computeFitScale(viewWidth, viewHeight, imageWidth, imageHeight);
        superMinScale = minScale * superMinScaleMultiplier;
        maxScale = minScale * maxScaleMultiplier;
        superMaxScale = maxScale * superMaxScaleMultiplier;

        // Centers the image at minScale inside the padded view rect.
        final float tranX = viewWidth - minScale * imageWidth;
        final float tranY = viewHeight - minScale * imageHeight;

        final float translateX = tranX / 2f + viewRect.left;
        final float translateY = tranY / 2f + viewRect.top;

        matrix.reset();
        matrix.postScale(minScale, minScale);
        matrix.postTranslate(translateX, translateY);
        applyImageMatrix(matrix, true);
    }
}
