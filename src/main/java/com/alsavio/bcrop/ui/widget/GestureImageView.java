package com.alsavio.bcrop.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.Interpolator;

import com.alsavio.bcrop.cropper.Easing;
import com.alsavio.bcrop.cropper.GeometryUtils;
import com.alsavio.bcrop.ui.gesture.RotationGestureDetector;

import java.lang.ref.WeakReference;

/**
 * This class provides base logic for setting up all gestures (rotate, scale, scroll, fling) and it's handling.
 */
public class GestureImageView extends BaseImageView {

    private static final String TAG = "GestureImageView";

    private static final float DEFAULT_MAX_SCALE_MULTIPLIER = 8.0f;
    private static final float DEFAULT_SUPER_MIN_SCALE_MULTIPLIER = .75f;
    private static final float DEFAULT_SUPER_MAX_SCALE_MULTIPLIER = 1.5f;
    private static final int DEFAULT_DOUBLE_TAP_SCALE_STEPS = 2;
    private static final float DEFAULT_MAX_OVER_SCROLL_UNSCALED = 100.0f;

    private static final int DEFAULT_DOUBLE_TAP_ZOOM_DURATION = 300;
    private static final int DEFAULT_CONSTRAINT_DURATION = 500;

    /**
     * Computes f(x) = (x - 1)^5 + 1, so f(0) = 0, f(1) = 1 and f(0.5) = 1 - 1/32 ≈ 0.97. The fling
     * scroller therefore covers most of its distance early in the animation.
     */
    private static final Interpolator sInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            return (float) Math.pow(input - 1, 5) + 1.0f;
        }
    };

    /**
     * Only NONE and DRAG let smoothScaleTo and smoothRotateBy run, and in one-gesture mode only
     * these two let a pinch or rotation start. The ANIMATE_* and FLING states are set by the
     * runnable constructors.
     */
    private enum GestureState {
        NONE, DRAG, ZOOM, ROTATE, FLING, ANIMATE_ZOOM, ANIMATE_ROTATE, ANIMATE_CONSTRAINT
    }

    // *************** Gesture detectors and listeners ***************

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private RotationGestureDetector mRotateDetector;

    // *************** Current state ***************

    private GestureState mState = GestureState.NONE;

    // *************** Flags and constraints ***************

    private float mMinScale;
    /**
     * mMinScale and mMaxScale are the hard limits that applyConstraint snaps back to.
     * mSuperMinScale and mSuperMaxScale are wider limits that scaleBy refuses to cross, so a pinch
     * can overshoot into the band between them. For example, min 0.5 with the default multipliers
     * gives super min 0.375, max 4 and super max 6.
     */
    private float mMaxScale;
    private float mSuperMinScale;
    private float mSuperMaxScale;
    /**
     * Distance in pixels that the image edge may travel past the viewport edge. init sets it from
     * 100 dp.
     */
    private float mMaxOverScroll;
    private float mSuperMinScaleMultiplier = DEFAULT_SUPER_MIN_SCALE_MULTIPLIER;
    private float mSuperMaxScaleMultiplier = DEFAULT_SUPER_MAX_SCALE_MULTIPLIER;
    /**
     * Changing mMaxScaleMultiplier has no effect until setupImagePosition runs again. The two
     * super multipliers recompute their limits in their setters.
     */
    private float mMaxScaleMultiplier = DEFAULT_MAX_SCALE_MULTIPLIER;

    private int mDoubleTapZoomDuration = DEFAULT_DOUBLE_TAP_ZOOM_DURATION;
    private int mDoubleTapScaleSteps = DEFAULT_DOUBLE_TAP_SCALE_STEPS;
    private int mConstraintDuration = DEFAULT_CONSTRAINT_DURATION;

    private boolean mIsRotateEnabled = true;
    private boolean mIsScaleEnabled = true;
    private boolean mIsScrollAlwaysEnabled = false;
    private boolean mIsOneGestureEnabled = false;
    /**
     * Set by the three-argument rotateBy in wrap mode, because rotation changes the image's
     * bounding box. The next applyConstraint reads it and clears it.
     */
    private boolean mRecalculateMinScale = false;

    // *************** Runnables ***************

    private ZoomRunnable mZoomRunnable;
    /**
     * Each runnable is kept in a field so that cancelAllAnimations can remove it from the view's
     * queue. A new smooth call replaces the previous instance.
     */
    private RotateRunnable mRotateRunnable;
    private ConstraintRunnable mConstraintRunnable;
    private FlingRunnable mFlingRunnable;

    // *************** Only reference fields ***************

    protected final RectF mViewportRect = new RectF();
    /**
     * These scratch objects are shared by most helpers, and many helpers overwrite them. A value
     * read from one of them must be used before any other helper that writes the same object is
     * called. mTempPoints holds four corners as x,y pairs.
     */
    protected final RectF mTempRect = new RectF();
    protected final RectF mTempRect2 = new RectF();
    protected final Matrix mTempMatrix = new Matrix();
    protected final float[] mTempPoints = new float[8];

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs after the parent constructor and sets the initial state, the over-scroll distance
        // and the detectors.
        init(context, attrs, defStyle);
    }

    // *************** Api ***************

    /**
     * Setting scaling enabled state. If set to false currently applied scale and min/max scale values will continue to work.
     * Children may want to override this method to provide custom behavior.
     *
     * @param scaleEnabled - scaling enabled state
     */
    public void setScaleEnabled(boolean scaleEnabled) {
        mIsScaleEnabled = scaleEnabled;
    }

    /**
     * Returns current scale enabled state. By default scaling is enabled.
     *
     * @return - current scale enabled state.
     */
    public boolean isScaleEnabled() {
        return mIsScaleEnabled;
    }

    /**
     * Setting rotation enabled state. If set to false currently applied image angle will continue to work.
     * Children may want to override this method to provide custom behavior.
     *
     * @param rotateEnabled - rotation enabled state
     */
    public void setRotateEnabled(boolean rotateEnabled) {
        mIsRotateEnabled = rotateEnabled;
    }

    /**
     * Returns current rotation enabled state. By default rotation is enabled.
     *
     * @return - current rotation enabled state.
     */
    public boolean isRotateEnabled() {
        return mIsRotateEnabled;
    }

    /**
     * If this flag set to tru than all gesture events return true only if no other gesture is processing.
     * This flags means that only one move type allowed at one time - dragging, ZOOM, rotating, flinging or animation.
     *
     * @param oneGestureEnabled - true if only one zoom gesture must be running.
     */
    public void setOneGestureEnabled(boolean oneGestureEnabled) {
        mIsOneGestureEnabled = oneGestureEnabled;
    }

    /**
     * Returns current one gesture enabled flag.
     *
     * @return - one gesture enabled or not
     */
    public boolean isOneGestureEnabled() {
        return mIsOneGestureEnabled;
    }

    /**
     * This flag tells that you always can scroll current image even it is fits viewport bounds.
     * Disabled by default.
     *
     * @param scrollAlwaysEnabled - scrolling always enabled or not.
     */
    public void setScrollAlwaysEnabled(boolean scrollAlwaysEnabled) {
        mIsScrollAlwaysEnabled = scrollAlwaysEnabled;
    }

    /**
     * Returns current scroll always enabled flag.
     *
     * @return - true if image always canm be scrolled.
     */
    public boolean isScrollAlwaysEnabled() {
        return mIsScrollAlwaysEnabled;
    }

    /**
     * Setting up double tap scale steps count (numbers of relative steps from min scale to max scale)
     *
     * @param steps - scale steps count
     */
    public void setDoubleTapScaleSteps(@IntRange(from = 1)int steps) {
        // Zero and negative values throw. The count is used as a root in getDoubleTapTargetScale,
        // so 0 would produce an infinite exponent.
        if (steps <= 0) {
            throw new IllegalArgumentException("Double tap scale steps cannot be negative value or zero.");
        }
        mDoubleTapScaleSteps = steps;
    }

    /**
     * Returns configured double tap scale steps value
     *
     * @return - double tap scale steps count
     */
    public int getDoubleTapScaleSteps() {
        return mDoubleTapScaleSteps;
    }

    /**
     * Setting up animation duration for double tap to zoom event.
     *
     * @param duration - duration in milliseconds
     */
    public void setDoubleTapZoomDuration(@IntRange(from = 100)int duration) {
        // Only zero and negative values throw here. Any positive value is stored and later passed
        // to ZoomRunnable and RotateRunnable.
        if (duration <= 0) {
            throw new IllegalArgumentException("Animation duration cannot be negative value or zero.");
        }
        mDoubleTapZoomDuration = duration;
    }

    /**
     * Setting up animation duration for constraint applying event.
     *
     * @param duration - duration in milliseconds
     */
    public void setConstraintDuration(@IntRange(from = 100)int duration) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Animation duration cannot be negative value or zero.");
        }
        mConstraintDuration = duration;
    }

    /**
     * Setting maximum image scale relative to minimum image scale.
     *
     * @param maxScaleMultiplier - max scale multiplier
     */
    public void setMaxScaleMultiplier(float maxScaleMultiplier) {
        // The value is not clamped, and mMaxScale is not recomputed until the next
        // setupImagePosition.
        mMaxScaleMultiplier = maxScaleMultiplier;
    }

    /**
     * Setting "super" maximum image scale relative to maxScale value.
     * mSuperMaxScale = mMaxScale * multiplier
     *
     * @param maxScaleMultiplier - "super" multiplier
     */
    public void setSuperMaxScaleMultiplier(@FloatRange(from = 1.0f, to = 4.0f)float maxScaleMultiplier) {
        // Clamps the value into 1..4, so 5 becomes 4 and 0.5 becomes 1. The super max is then
        // recomputed from the current mMaxScale.
        mSuperMaxScaleMultiplier = Math.min(4.0f, Math.max(1.0f, maxScaleMultiplier));
        mSuperMaxScale = mMaxScale * mSuperMaxScaleMultiplier;
    }

    /**
     * Setting "super" minimum image scale relative to minScale value.
     * mSuperMinScale = mMinScale * multiplier
     *
     * @param minScaleMultiplier - "super" multiplier
     */
    public void setSuperMinScaleMultiplier(@FloatRange(from = 0.1f, to = 1.0f)float minScaleMultiplier) {
        // Clamps the value into 0.1..1, so 0.05 becomes 0.1. The super min is then recomputed from
        // the current mMinScale.
        mSuperMinScaleMultiplier = Math.min(1.0f, Math.max(0.1f, minScaleMultiplier));
        mSuperMinScale = mMinScale * mSuperMinScaleMultiplier;
    }

    /**
     * Setting up max over scroll distance in pixels. This parameter indicates how far from bounds user can scroll image.
     *
     * @param maxOverScroll - maximum over scroll in pixels
     */
    public void setMaxOverScroll(@FloatRange(from = 0)float maxOverScroll) {
        // Negative input becomes 0. At 0 the drag damping in fixDeltaX and fixDeltaY switches off,
        // because it requires mMaxOverScroll > 0, and the edges become hard stops.
        mMaxOverScroll = Math.max(0.0f, maxOverScroll);
    }

    /**
     * Returns current max scale value.
     *
     * @return - current max scale value
     */
    public float getMaxScale() {
        return mMaxScale;
    }

    /**
     * Returns min image scale value.
     *
     * @return - current min scale value
     */
    public float getMinScale() {
        return mMinScale;
    }

    /**
     * Setting up current scale of image.
     *
     * @param scale - scale value
     */
    public void scaleTo(float scale) {
        // Uses the viewport centre as the focus point.
        scaleTo(scale, mViewportRect.centerX(), mViewportRect.centerY());
    }

    /**
     * Method allows to scale image to specific scale relative to specific point.
     *
     * @param scale - scale value
     * @param focusX - by x coordinate
     * @param focusY - by y coordinate
     */
    public void scaleTo(float scale, float focusX, float focusY) {
        // Turns an absolute scale into a ratio. For example, current 2 and target 3 give
        // scaleBy(1.5). scaleBy drops the whole step if the result would leave the super band.
        scaleBy(scale / getCurrentScale(), focusX, focusY);
    }

    /**
     * Setting up image rotation angle.
     *
     * @param angle - angle in degrees
     */
    public void rotateTo(float angle) {
        // Turns an absolute angle into a delta. For example, current 30 and target 90 rotate by 60
        // around the viewport centre.
        rotateBy(angle - getCurrentAngle(), mViewportRect.centerX(), mViewportRect.centerY());
    }

    /**
     * Applying angle delta to current image angle.
     *
     * @param delta - rotation angle delta in degrees
     */
    public void rotateBy(float delta) {
        // Always asks for the animated path.
        this.rotateBy(delta, true);
    }

    /**
     * Rotates image by angle delta relative to specific point
     *
     * @param delta - angle in degrees
     * @param focusX - point by x coordinate
     * @param focusY - point by y coordinate
     */
    @Override
    public void rotateBy(float delta, float focusX, float focusY) {
        // The rotation goes to the parent first. Recalculating the minimum scale is deferred to
        // the next applyConstraint.
        super.rotateBy(delta, focusX, focusY);
        if (isViewportCanWrapImageBounds()) {
            // if it is possible to wrap image bounds we need to recalculate minimum possible image scale after rotation
            mRecalculateMinScale = true;
        }
    }

    /**
     * Rotation image angle by specific value.
     *
     * @param delta - rotation angle delta in degrees
     * @param animate - true if we want to animate delta
     */
    public void rotateBy(float delta, boolean animate) {
        // Delegates to the four-argument overload, using the viewport centre as the focus.
        rotateBy(delta, mViewportRect.centerX(), mViewportRect.centerY(), animate);
    }

    @Override
    public void translateBy(float deltaX, float deltaY) {
        // Both delta clamps measure against the axis-aligned bounding box of the current corners,
        // which is stored in mTempRect. The clamp helpers do not touch mTempRect, so imageRect
        // stays valid throughout.
        GeometryUtils.getBoundingRect(mCurrentImageCorners, mTempRect);
        final RectF imageRect = mTempRect;
        RectF viewportRect = mViewportRect;
        if (isViewportCanWrapImageBounds()) {
            final float imageHeight = imageRect.height();
            final float imageWidth = imageRect.width();
            final float viewportHeight = mViewportRect.height();
            final float viewportWidth = mViewportRect.width();
            // On any axis where the image box is smaller than the viewport, the effective viewport
            // is shrunk equally from both sides to the image's size. Over-scroll limits then apply
            // around the image's centred position. For example, viewport width 1000 and image
            // width 600 inset each side by 200, leaving 200..800.
            if (imageHeight < viewportHeight || imageWidth < viewportWidth) {
                viewportRect = mTempRect2;
                viewportRect.set(mViewportRect);
                final float horizontalIndent, verticalIndent;
                if (imageWidth < viewportWidth) {
                    horizontalIndent = (viewportWidth - imageWidth) / 2.0f;
                } else {
                    horizontalIndent = 0.0f;
                }
                if (imageHeight < viewportHeight) {
                    verticalIndent = (viewportHeight - imageHeight) / 2.0f;
                } else {
                    verticalIndent = 0.0f;
                }
                viewportRect.inset(horizontalIndent, verticalIndent);
            }
        }
        // The clamps read mState, so damping applies only during DRAG. Flings and constraint
        // animations get hard limits without damping.
        final float fixedDeltaX = fixDeltaX(deltaX, imageRect, viewportRect);
        final float fixedDeltaY = fixDeltaY(deltaY, imageRect, viewportRect);
        super.translateBy(fixedDeltaX, fixedDeltaY);
    }

    @Override
    public void scaleBy(float scale, float focusX, float focusY) {
        // A factor of exactly 1 does nothing. A step that would cross a super limit is dropped
        // entirely rather than clamped. For example, current 5.5 with super max 6 and factor 1.2
        // would give 6.6, so the image stays at 5.5.
        if (scale > 1.0f) {
            /// ZOOM-IN -> Check max scale bounds
            if (getCurrentScale() * scale <= mSuperMaxScale) {
                super.scaleBy(scale, focusX, focusY);
            }
        } else if (scale < 1.0f) {
            /// ZOOM-OUT -> Check min scale bounds
            if (getCurrentScale() * scale >= mSuperMinScale) {
                super.scaleBy(scale, focusX, focusY);
            }
        }
    }

    /**
     * Applying angle delta to current image angle with smooth rotation
     *
     * @param delta - rotation angle delta in degrees
     */
    public void smoothRotateBy(float delta) {
        // The call is silently ignored while zooming, rotating, flinging or animating. It reuses
        // the double-tap duration.
        if (mState == GestureState.NONE || mState == GestureState.DRAG) {
            smoothRotateTo(getCurrentAngle() + delta, mDoubleTapZoomDuration);
        }
    }

    /**
     * Setting up current scale of image with smooth transition.
     *
     * @param scale - scale value
     */
    public void smoothScaleTo(float scale) {
        // Has the same state gate as smoothRotateBy and zooms around the viewport centre.
        if (mState == GestureState.NONE || mState == GestureState.DRAG) {
            smoothScaleTo(scale, mViewportRect.centerX(), mViewportRect.centerY(), mDoubleTapZoomDuration);
        }
    }

    /**
     * Check is it possible to scroll image to left to right. If param direction is postive then this method returns
     * true if it possible to scroll image to right. If param direction is negative then this method returns
     * true if it possible to scroll image to left.
     *
     * @param direction - scroll direction
     * @return - true if image can be scrolled in the given direction.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // Uses the same inset-viewport rule as translateBy, but only on the x axis. The one-pixel
        // margin keeps sub-pixel overlaps from counting as scrollable. A direction of 0 falls
        // through to the parent.
        final RectF imageRect = GeometryUtils.getBoundingRect(mCurrentImageCorners, mTempRect);
        RectF viewportRect = mViewportRect;
        // if we can wrap image bounds we need to check whether it can actually
        // fit in viewport or not.
        if (isViewportCanWrapImageBounds()) {
            final float imageWidth = imageRect.width();
            final float viewportWidth = mViewportRect.width();
            if (imageWidth < viewportWidth) {
                viewportRect = mTempRect2;
                viewportRect.set(mViewportRect);
                // Inside this branch the condition always holds, so the inset centres the
                // effective viewport on the image width.
                float horizontalIndent = (imageWidth < viewportWidth) ? (viewportWidth - imageWidth) / 2 : 0;
                viewportRect.inset(horizontalIndent, 0);
            }
        }
        if (direction > 0) {
            return imageRect.right - 1 > viewportRect.right;
        } else if (direction < 0) {
            return imageRect.left + 1 < viewportRect.left;
        }
        return super.canScrollHorizontally(direction);
    }

    /**
     * Canceling all animation runnables.
     */
    public void cancelAllAnimations() {
        // The fling scroller is aborted before its runnable is removed, so a frame that still runs
        // stops at the finished check.
        if (mFlingRunnable != null) {
            mFlingRunnable.cancel();
        }
        removeCallbacks(mZoomRunnable);
        removeCallbacks(mRotateRunnable);
        removeCallbacks(mConstraintRunnable);
        removeCallbacks(mFlingRunnable);
        // State becomes NONE even if nothing was running. onDown relies on this before it sets
        // DRAG.
        setState(GestureState.NONE);
    }

    /**
     * Uses the animated path.
     */
    public void applyConstraint() {
        applyConstraint(true);
    }

    // ********************************* Interface for gesture listener *********************************

    protected void onGestureScaleBegin() {
    }

    /**
     * An empty hook, called by ScaleListener after the state has returned to NONE. ScaleListener
     * calls onGestureScaleBegin after setting ZOOM.
     */
    protected void onGestureScaleEnd() {
    }

    /**
     * An empty hook, called after a rotation is accepted and the state is set to ROTATE.
     * onGestureRotateEnd follows the reset to NONE.
     */
    protected void onGestureRotateBegin() {
    }

    protected void onGestureRotateEnd() {
    }

    /**
     * Sticks image borders to view bounds if needed, either animated by a posted runnable or immediately.
     */
    public final void applyConstraint(boolean animate) {
        // Dividing the box by the current scale gives the unscaled size of the rotated bounding
        // box. For example, an 800x600 box at scale 2 becomes 400x300; in a 1000x900 viewport that
        // gives min(2.5, 3) = 2.5.
        if (isViewportCanWrapImageBounds() && mRecalculateMinScale) {
            mRecalculateMinScale = false;
            // recalculate minimum image scale if we can wrap image inside viewport
            final RectF imageRect = GeometryUtils.getBoundingRect(mCurrentImageCorners, mTempRect);
            final float scale = getCurrentScale();
            final float imageWidth = imageRect.width() / scale;
            final float imageHeight = imageRect.height() / scale;
            mMinScale = calculateMinScale(mViewportRect.width(), mViewportRect.height(), imageWidth, imageHeight);
            mSuperMinScale = mMinScale * mSuperMinScaleMultiplier;
        }
        // When nothing is out of bounds, no runnable is posted and the state is left as it is.
        if (isConstraintNeeded()) {
            final float currentX = mCurrentImageCenter[0];
            final float currentY = mCurrentImageCenter[1];
            final float currentScale = getCurrentScale();

            // These deltas would move the image centre onto the viewport centre.
            final float deltaX = mViewportRect.centerX() - currentX;
            final float deltaY = mViewportRect.centerY() - currentY;
            float targetScale, deltaScale;
            // The target is the current scale clamped into [min, max], expressed here as a ratio.
            // For example, current 5 with max 4 gives 0.8.
            if (currentScale > mMaxScale) {
                targetScale = mMaxScale;
                deltaScale = targetScale / currentScale;
            } else if (currentScale < mMinScale) {
                targetScale = mMinScale;
                deltaScale = targetScale / currentScale;
            } else {
                targetScale = currentScale;
                deltaScale = 1.0f;
            }
            // Simulates the full correction on a copy of the corners: first centre the image, then
            // scale it around its new centre. The branches below test where that would leave it.
            System.arraycopy(mCurrentImageCorners, 0, mTempPoints, 0, 8);
            mTempMatrix.reset();
            mTempMatrix.setTranslate(deltaX, deltaY);
            mTempMatrix.postScale(deltaScale, deltaScale, currentX + deltaX, currentY + deltaY);
            mTempMatrix.mapPoints(mTempPoints);
            float resultX, resultY;
            if (isViewportCanWrapImageBounds()) {
                // If the centred, rescaled box would cover the viewport, only the gaps are closed.
                // Each result is minus the sum of the left and right gaps (or top and bottom); at
                // most one of each pair is non-zero. deltaScale turns from a ratio into an
                // additive change, so 0.8 at current 5 becomes -1.
                if (isImageBoundsWrapViewport(mTempPoints)) {
                    final float[] deltaIndents = calculateImageBoundsIndents(deltaScale);
                    resultX = -(deltaIndents[0] + deltaIndents[2]);
                    resultY = -(deltaIndents[1] + deltaIndents[3]);
                    deltaScale = deltaScale * currentScale - currentScale;
                } else {
                    // Tests whether translation alone, without scaling, would place the box fully
                    // inside the viewport.
                    System.arraycopy(mCurrentImageCorners, 0, mTempPoints, 0, 8);
                    mTempMatrix.reset();
                    mTempMatrix.setTranslate(deltaX, deltaY);
                    mTempMatrix.mapPoints(mTempPoints);
                    if (isViewportWrapImageBounds(mTempPoints)) {
                        // result - translate to delta, scale to delta
                        resultX = deltaX;
                        resultY = deltaY;
                        GeometryUtils.getBoundingRect(mCurrentImageCorners, mTempRect);
                        deltaScale = calculateDeltaScale(currentScale, mViewportRect.width(), mViewportRect.height(),
                                mTempRect.width(), mTempRect.height());
                    } else {
                        // In the mixed case, the gaps are closed on the axis where the image is
                        // larger than the viewport, and the other axis is centred.
                        GeometryUtils.getBoundingRect(mCurrentImageCorners, mTempRect);
                        final float[] deltaIndents = calculateImageBoundsIndents(deltaScale);
                        if (mTempRect.width() > mViewportRect.width()) {
                            // 1. over by x
                            resultX = -(deltaIndents[0] + deltaIndents[2]);
                            resultY = deltaY;
                        } else if (mTempRect.height() > mViewportRect.height()) {
                            // 2. over by y
                            resultX = deltaX;
                            resultY = -(deltaIndents[1] + deltaIndents[3]);
                        } else {
                            resultX = deltaX;
                            resultY = deltaY;
                        }
                        deltaScale = deltaScale * currentScale - currentScale;
                    }
                }
            } else {
                // In fill mode the image must cover the viewport. Gaps are measured in the image's
                // unrotated frame and then rotated back.
                if (isImageWrapViewportBounds(mTempPoints)) {
                    final float[] deltaIndents = calculateImageIndents(deltaScale);
                    resultX = -(deltaIndents[0] + deltaIndents[2]);
                    resultY = -(deltaIndents[1] + deltaIndents[3]);
                    deltaScale = deltaScale * currentScale - currentScale;
                } else {
                    // just scale delta
                    resultX = deltaX;
                    resultY = deltaY;
                    // The viewport is rotated by the current angle and its bounding box taken. The
                    // larger of the two side ratios then gives the scale at which the image's true
                    // side lengths cover it.
                    mTempRect.set(mViewportRect);
                    mTempMatrix.reset();
                    mTempMatrix.setRotate(getCurrentAngle());
                    mTempMatrix.mapRect(mTempRect);
                    // image side lengths taken from its corners
                    final float[] imageSize = GeometryUtils.getRectSides(mCurrentImageCorners);
                    deltaScale = calculateDeltaScale(currentScale, mTempRect.width(), mTempRect.height(), imageSize[0], imageSize[1]);
                }
            }
            // The ConstraintRunnable constructor sets ANIMATE_CONSTRAINT. In the immediate path,
            // the translation still passes through translateBy's clamps, and scaleTo scales around
            // the viewport centre.
            if (animate) {
                mConstraintRunnable = new ConstraintRunnable(this, mConstraintDuration, resultX, resultY,
                        currentScale, deltaScale);
                ViewCompat.postOnAnimation(this, mConstraintRunnable);
            } else {
                translateBy(resultX, resultY);
                if (deltaScale != 0) {
                    scaleTo(currentScale + deltaScale); // result scale not delta
                }
            }
        }
    }

    // ********************************* Internal logic *********************************

    @Override
    protected void onSizeChanged(int viewWidth, int viewHeight, int oldViewWidth, int oldViewHeight) {
        // Rebuilds the viewport and resets the image to a scale-and-translate matrix with no
        // rotation term, passed to setImageMatrix.
        super.onSizeChanged(viewWidth, viewHeight, oldViewWidth, oldViewHeight);

        // Check if image was set and init viewport and current image position
        Drawable drawable = getDrawable();
        if (drawable != null) {
            final int imageWidth = drawable.getIntrinsicWidth();
            final int imageHeight = drawable.getIntrinsicHeight();
            setupViewPortBounds(imageWidth, imageHeight);
            setupImagePosition(imageWidth, imageHeight);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false without a drawable, so none of the detectors sees the event.
        boolean handled = false;
        if (getDrawable() == null) {
            // If there is no drawable to work - do nothing
            return false;
        }

        // Detect Move event
        handled |= mGestureDetector.onTouchEvent(event);

        // Detect Pinch event
        if (mIsScaleEnabled) {
            handled |= mScaleDetector.onTouchEvent(event);
        }

        // Detect Rotation event
        if (mIsRotateEnabled) {
            handled |= mRotateDetector.processMotionEvent(event);
        }
        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // if we stop drag gesture than we need to set state to none and post constraint runnable
                // to stick page borders if needed
                if (mState == GestureState.NONE || mState == GestureState.DRAG) {
                    // ScaleGestureDetector ends its gesture on ACTION_UP or ACTION_CANCEL before
                    // this switch runs, and onScaleEnd sets NONE. The constraint is therefore
                    // still applied after a pinch. Animation states skip this step because their
                    // runnables apply the constraint themselves.
                    setState(GestureState.NONE);
                    applyConstraint();
                }
                handled = true;
                break;
        }
        // The parent still sees every event. Up and cancel always report as handled.
        return super.onTouchEvent(event) | handled;
    }

    @Override
    protected void updateDrawableValues(Drawable drawable) {
        super.updateDrawableValues(drawable);
        // A null drawable leaves both sizes at 0, and calculateMinScale returns 1 for zero sizes.
        float imageWidth = 0;
        float imageHeight = 0;
        if (drawable != null) {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
        }
        setupViewPortBounds(imageWidth, imageHeight);
        setupImagePosition(imageWidth, imageHeight);
    }

    protected void setupViewPortBounds(float imageWidth, float imageHeight) {
        // Before layout getWidth() is 0, so with padding the viewport can have negative width.
        final float viewWidth = getWidth() - getPaddingRight() - getPaddingLeft();
        final float viewHeight = getHeight() - getPaddingBottom() - getPaddingTop();
        mViewportRect.set(0, 0, viewWidth, viewHeight);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        setState(GestureState.NONE);

        // Converts 100 dp to pixels using the display density; for example, density 2 gives 200
        // px.
        mMaxOverScroll = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_MAX_OVER_SCROLL_UNSCALED,
                context.getResources().getDisplayMetrics());

        setupGestureListeners();
    }

    /**
     * A positive delta moves the image down. If the top would pass viewTop + mMaxOverScroll, the
     * delta is cut so the top lands exactly there. For example, viewTop 0, max 100, top 80 and
     * delta 50 give deltaTop 130 and overhead 30, so the delta becomes 20.
     */
    private float fixDeltaY(float deltaY, float imageTop, float imageBottom, float viewTop, float viewBottom) {
        if (deltaY > 0) {
            final float deltaTop = imageTop + deltaY;
            final float overhead = deltaTop - (mMaxOverScroll + viewTop);
            if (overhead > 0) {
                deltaY = deltaY - overhead;
            } else {
                if (mState == GestureState.DRAG && mMaxOverScroll > 0) {
                    final float top = deltaTop - viewTop;
                    if (top > 1) {
                        // While dragging, once the new top is more than 1 px below the viewport
                        // top, the delta is divided by 1 + 4·top/max. For example, top 50 with max
                        // 100 divides it by 3. The damping uses the position after the undamped
                        // move.
                        deltaY = deltaY / (1 + top / mMaxOverScroll * 4);
                    }
                }
            }
        } else if (deltaY < 0) {
            // The mirror case: the bottom may not rise above viewBottom - mMaxOverScroll. Damping
            // applies when the new bottom is less than 1 px below the viewport bottom, which
            // includes any gap above it.
            final float deltaBottom = imageBottom + deltaY;
            final float overhead = deltaBottom - (viewBottom - mMaxOverScroll);
            if (overhead < 0) {
                deltaY = deltaY - overhead;
            } else {
                if (mState == GestureState.DRAG && mMaxOverScroll > 0) {
                    final float bottom = deltaBottom - viewBottom;
                    if (bottom < 1) {
                        deltaY = deltaY / (1 + Math.abs(bottom) / mMaxOverScroll * 4);
                    }
                }
            }
        }
        return deltaY;
    }

    private float fixDeltaY(float deltaY, RectF imageRect, RectF viewportRect) {
        return fixDeltaY(deltaY, imageRect.top, imageRect.bottom, viewportRect.top, viewportRect.bottom);
    }

    /**
     * Has the same rules as fixDeltaY on the x axis. For example, viewLeft 0, max 100, left 90 and
     * delta 30 give overhead 20, so the delta becomes 10 and the left edge stops at 100.
     */
    private float fixDeltaX(float deltaX, float imageLeft, float imageRight, float viewLeft, float viewRight) {
        if (deltaX > 0) {
            final float deltaLeft = imageLeft + deltaX;
            final float overhead = deltaLeft - (mMaxOverScroll + viewLeft);
            if (overhead > 0) {
                deltaX = deltaX - overhead;
            } else {
                if (mState == GestureState.DRAG && mMaxOverScroll > 0) {
                    final float left = deltaLeft - viewLeft;
                    if (left > 1) {
                        deltaX = deltaX / (1 + left / mMaxOverScroll * 4);
                    }
                }
            }
        } else if (deltaX < 0) {
            final float deltaRight = imageRight + deltaX;
            final float overhead = deltaRight - (viewRight - mMaxOverScroll);
            if (overhead < 0) {
                deltaX = deltaX - overhead;
            } else {
                if (mState == GestureState.DRAG && mMaxOverScroll > 0) {
                    final float right = deltaRight - viewRight;
                    if (right < 1) {
                        deltaX = deltaX / (1 + Math.abs(right) / mMaxOverScroll * 4);
                    }
                }
            }
        }
        return deltaX;
    }

    private float fixDeltaX(float deltaX, RectF imageRect, RectF viewportRect) {
        return fixDeltaX(deltaX, imageRect.left, imageRect.right, viewportRect.left, viewportRect.right);
    }

    /**
     * The only writer of mState.
     */
    private void setState(GestureState state) {
        mState = state;
    }

    /**
     * An out-of-range scale always needs correcting. In wrap mode, a box that covers the viewport
     * needs nothing.
     */
    private boolean isConstraintNeeded() {
        float scale = getCurrentScale();
        if (scale > mMaxScale || scale < mMinScale) {
            // scale mismatch
            return true;
        }
        if (isViewportCanWrapImageBounds()) {
            if (isImageBoundsWrapViewport(mCurrentImageCorners)) {
                // no constraints needed
                return false;
            }
            RectF imageRect = GeometryUtils.getBoundingRect(mCurrentImageCorners, mTempRect);
            // by x
            if (imageRect.left > mViewportRect.left || imageRect.right < mViewportRect.right) {
                // by x is mismatch
                return imageRect.width() > mViewportRect.width() || mCurrentImageCenter[0] != mViewportRect.centerX();
            }
            // by y
            return imageRect.height() > mViewportRect.height() || mCurrentImageCenter[1] != mViewportRect.centerY();
        } else {
            // In fill mode, correction is needed whenever the image does not cover the viewport in
            // the image's unrotated frame.
            return !isImageWrapViewportBounds(mCurrentImageCorners);
        }
    }

    /**
     * Rotates both the viewport and the corners by minus the angle about the origin; the corners
     * are then scaled by the candidate scale around the viewport centre. The indents are the gaps
     * between the two boxes: left and top are kept only when positive, right and bottom only when
     * negative, and any other value becomes 0.
     */
    private float[] calculateImageIndents(float scale) {
        float[] imageIndents = new float[4];
        mTempMatrix.reset();
        mTempMatrix.setRotate(-getCurrentAngle());
        mTempMatrix.mapRect(mTempRect2, mViewportRect);
        // map image corners into the unrotated frame, scaled around the viewport center
        System.arraycopy(mCurrentImageCorners, 0, mTempPoints, 0, 8);
        mTempMatrix.postScale(scale, scale, mViewportRect.centerX(), mViewportRect.centerY());
        mTempMatrix.mapPoints(mTempPoints);
        GeometryUtils.getBoundingRect(mTempPoints, mTempRect);
        imageIndents[0] = mTempRect.left - mTempRect2.left;
        imageIndents[1] = mTempRect.top - mTempRect2.top;
        imageIndents[2] = mTempRect.right - mTempRect2.right;
        imageIndents[3] = mTempRect.bottom - mTempRect2.bottom;
        for (int i = 0; i < 2; i++) {
            imageIndents[i] = imageIndents[i] > 0 ? imageIndents[i] : 0;
        }
        for (int i = 2; i < imageIndents.length; i++) {
            imageIndents[i] = imageIndents[i] < 0 ? imageIndents[i] : 0;
        }
        // mapPoints treats the four indents as the two points (left, top) and (right, bottom).
        // Each is rotated back to screen orientation and divided by the scale. Callers sum the two
        // x values and the two y values.
        mTempMatrix.reset();
        mTempMatrix.setRotate(getCurrentAngle());
        mTempMatrix.postScale(1 / scale, 1 / scale);
        mTempMatrix.mapPoints(imageIndents);
        return imageIndents;
    }

    /**
     * The axis-aligned counterpart of calculateImageIndents. For example, viewport 0..1000 and
     * scaled box 100..1200 give a left gap of 100 and clear the right one to 0, so at scale 1 the
     * caller moves the image by -100.
     */
    private float[] calculateImageBoundsIndents(float scale) {
        float[] imageIndents = new float[4];
        GeometryUtils.getBoundingRect(mCurrentImageCorners, mTempRect);
        mTempMatrix.reset();
        mTempMatrix.setScale(scale, scale, mViewportRect.centerX(), mViewportRect.centerY());
        mTempMatrix.mapRect(mTempRect);
        imageIndents[0] = mTempRect.left - mViewportRect.left;
        imageIndents[1] = mTempRect.top - mViewportRect.top;
        imageIndents[2] = mTempRect.right - mViewportRect.right;
        imageIndents[3] = mTempRect.bottom - mViewportRect.bottom;
        for (int i = 0; i < 2; i++) {
            imageIndents[i] = imageIndents[i] > 0 ? imageIndents[i] : 0;
        }
        for (int i = 2; i < imageIndents.length; i++) {
            imageIndents[i] = imageIndents[i] < 0 ? imageIndents[i] : 0;
        }
        mTempMatrix.reset();
        mTempMatrix.setScale(1 / scale, 1 / scale);
        mTempMatrix.mapPoints(imageIndents);
        return imageIndents;
    }

    /**
     * Zero image sizes return 1. Wrap mode takes the smaller ratio so the image fits inside; fill
     * mode takes the larger so it covers. For example, viewport 1000x800 and image 2000x1000 give
     * 0.5 and 0.8.
     */
    private float calculateMinScale(float viewportWidth, float viewportHeight, float bitmapWidth, float bitmapHeight) {
        if (bitmapWidth == 0 || bitmapHeight == 0) {
            return 1;
        }
        final float minScaleX = viewportWidth / bitmapWidth;
        final float minScaleY = viewportHeight / bitmapHeight;
        return isViewportCanWrapImageBounds() ? Math.min(minScaleX, minScaleY) : Math.max(minScaleX, minScaleY);
    }

    /**
     * Returns an additive change, ratio·scale - scale, rather than a ratio. There is no zero guard
     * here.
     */
    private float calculateDeltaScale(float scale, float viewportWidth, float viewportHeight, float bitmapWidth, float bitmapHeight) {
        final float deltaMinScale = isViewportCanWrapImageBounds() ?
                Math.min(viewportWidth / bitmapWidth, viewportHeight / bitmapHeight) :
                Math.max(viewportWidth / bitmapWidth, viewportHeight / bitmapHeight);
        return deltaMinScale * scale - scale;
    }

    /**
     * With several steps, each tap multiplies the scale by (max/min)^(1/steps), capped at max, and
     * returns to min once the scale reaches 90% of max. For min 1, max 8 and 2 steps: 1 → 2.83 → 8
     * → 1.
     */
    private float getDoubleTapTargetScale() {
        final float currentScale = getCurrentScale();
        float doubleTapTargetScale;
        if (mDoubleTapScaleSteps > 1) {
            if (currentScale / mMaxScale >= 0.9f) {
                doubleTapTargetScale = mMinScale;
            } else {
                doubleTapTargetScale = currentScale * (float) Math.pow(mMaxScale / mMinScale, 1.0f / mDoubleTapScaleSteps);
                if (doubleTapTargetScale > mMaxScale) {
                    doubleTapTargetScale = mMaxScale;
                }
            }
        } else {
            // With one step, the image jumps to min once the current scale is at least about 1.11
            // times min, and to max otherwise.
            if (mMinScale / currentScale <= 0.9f) {
                doubleTapTargetScale = mMinScale;
            } else {
                doubleTapTargetScale = mMaxScale;
            }
        }
        return doubleTapTargetScale;
    }

    /**
     * Moves the corners and the viewport into the image's unrotated frame with the same matrix,
     * then checks that the adjusted image box contains the adjusted viewport box. This overwrites
     * mTempPoints, mTempRect, mTempRect2 and mTempMatrix.
     */
    private boolean isImageWrapViewportBounds(float[] bounds) {
        System.arraycopy(bounds, 0, mTempPoints, 0, 8);
        mTempMatrix.reset();
        mTempMatrix.setRotate(-getCurrentAngle());
        mTempMatrix.mapPoints(mTempPoints);
        GeometryUtils.getBoundingRect(mTempPoints, mTempRect);
        GeometryUtils.adjustImageBounds(mTempRect);
        mTempMatrix.mapRect(mTempRect2, mViewportRect);
        GeometryUtils.adjustViewportBounds(mTempRect2);
        return mTempRect.contains(mTempRect2);
    }

    /**
     * Checks that the axis-aligned image box, after adjustImageBounds, covers the viewport.
     */
    private boolean isImageBoundsWrapViewport(float[] bounds) {
        GeometryUtils.getBoundingRect(bounds, mTempRect);
        GeometryUtils.adjustImageBounds(mTempRect);
        return mTempRect.contains(mViewportRect);
    }

    /**
     * Checks that the adjusted image box lies fully inside the viewport.
     */
    private boolean isViewportWrapImageBounds(float[] bounds) {
        GeometryUtils.getBoundingRect(bounds, mTempRect);
        GeometryUtils.adjustImageBounds(mTempRect);
        return mViewportRect.contains(mTempRect);
    }

    /**
     * Any pending zoom is removed first. The runnable gets the start scale and an additive delta;
     * for example, current 1 and target 2.83 give a delta of 1.83.
     */
    private void smoothScaleTo(float targetScale, float focusX, float focusY, long duration) {
        final float currentScale = getCurrentScale();
        removeCallbacks(mZoomRunnable);
        mZoomRunnable = new ZoomRunnable(this, duration, currentScale, targetScale - currentScale, focusX, focusY);
        ViewCompat.postOnAnimation(this, mZoomRunnable);
    }

    /**
     * The target is absolute. For example, current 10 with smoothRotateBy(90) gives target 100 and
     * delta 90.
     */
    private void smoothRotateTo(float degrees, long duration) {
        final float currentAngle = getCurrentAngle();
        removeCallbacks(mRotateRunnable);
        mRotateRunnable = new RotateRunnable(this, duration, currentAngle, degrees - currentAngle);
        ViewCompat.postOnAnimation(this, mRotateRunnable);
    }

    private void fling(int velocityX, int velocityY) {
        // A running fling is aborted, so a new one starts from the image's present position.
        if (mFlingRunnable != null) {
            mFlingRunnable.cancel();
            mFlingRunnable = null;
        }
        int startX = 0;
        int startY = 0;
        int minX;
        int maxX;
        int minY;
        int maxY;
        float viewportWidth = 0;
        float viewportHeight = 0;
        float bitmapWidth = 0;
        float bitmapHeight = 0;
        if (isViewportCanWrapImageBounds()) {
            viewportWidth = mViewportRect.width();
            viewportHeight = mViewportRect.height();
            GeometryUtils.getBoundingRect(mCurrentImageCorners, mTempRect);
            bitmapWidth = mTempRect.width();
            bitmapHeight = mTempRect.height();
            startX = (int) mTempRect.left;
            startY = (int) mTempRect.top;
        }
        if (bitmapWidth > viewportWidth) {
            // Scroller positions track the image box's left and top edges. For example, with
            // viewport 0..1000 and a 1500-wide image, x ranges from -500 (right edges aligned) to
            // 0 (left edges aligned).
            minX = (int) (viewportWidth - bitmapWidth + mViewportRect.left);
            maxX = (int) mViewportRect.left;
        } else {
            minX = startX;
            maxX = startX;
        }
        if (bitmapHeight > viewportHeight) {
            minY = (int) (viewportHeight - bitmapHeight + mViewportRect.top);
            maxY = (int) mViewportRect.top;
        } else {
            minY = startY;
            maxY = startY;
        }
        // The fling is posted when at least one axis has a range to move in; an axis that fits
        // the viewport stays fixed. Outside wrap mode every value stays 0, so no fling is ever
        // started.
        if (minX < maxX || minY < maxY) {
            mFlingRunnable = new FlingRunnable(this, startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
            ViewCompat.postOnAnimation(this, mFlingRunnable);
        }
    }

    private void setupGestureListeners() {
        // Long press is switched off, so a held finger produces no extra callback.
        mGestureDetector = new GestureDetector(getContext(), new GestureListener(), null, true);
        mGestureDetector.setIsLongpressEnabled(false);
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mRotateDetector = new RotationGestureDetector(getContext(), new RotateListener());
    }

    private void setupImagePosition(float imageWidth, float imageHeight) {
        final float viewportWidth = mViewportRect.width();
        final float viewportHeight = mViewportRect.height();
        // Sets every scale limit from the fitted scale. For example, viewport 1000x800 and image
        // 2000x1000 in wrap mode give min 0.5, super min 0.375, max 4 and super max 6.
        mMinScale = calculateMinScale(viewportWidth, viewportHeight, imageWidth, imageHeight);
        mSuperMinScale = mMinScale * mSuperMinScaleMultiplier;
        mMaxScale = mMinScale * mMaxScaleMultiplier;
        mSuperMaxScale = mMaxScale * mSuperMaxScaleMultiplier;
        // Centres the scaled image in the viewport. In the example above, 1000x500 gives offsets 0
        // and 150.
        final float deltaX = (viewportWidth - imageWidth * mMinScale) / 2 + mViewportRect.left;
        final float deltaY = (viewportHeight - imageHeight * mMinScale) / 2 + mViewportRect.top;
        mTempMatrix.reset();
        mTempMatrix.setScale(mMinScale, mMinScale);
        mTempMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(mTempMatrix, true);
    }

    /**
     * Returning true means the image may sit inside the viewport with gaps; returning false means
     * it must cover the viewport. Both the constraint logic and flinging branch on this result.
     */
    protected boolean isViewportCanWrapImageBounds() {
        return true;
    }

    // *************** Just inner classes initialisation ***************

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Reset on every down. The first scroll afterwards adds the offset between the down event
         * and the current event to the reported distances.
         */
        private boolean firstScroll;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Returning false leaves all double-tap handling to onDoubleTapEvent.
            return false;
        }

        /**
         * Runs for the events of the second tap; only its lift starts the zoom from the current
         * scale toward the next target. In one-gesture mode, only the DRAG state lets it through.
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            if (!mIsOneGestureEnabled || mState == GestureState.DRAG) {
                if (MotionEventCompat.getActionMasked(e) != MotionEvent.ACTION_UP) {
                    return true;
                }
                // Zooms around the tapped point. ZoomRunnable applies the constraint when it
                // finishes.
                smoothScaleTo(getDoubleTapTargetScale(), e.getX(), e.getY(), mDoubleTapZoomDuration);
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Touching during any animation, including the snap-back, stops it where it is, and
            // the touch becomes a drag.
            cancelAllAnimations();
            setState(GestureState.DRAG);
            firstScroll = false;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean processed = false;
            // check state
            if (!mIsOneGestureEnabled && mIsScrollAlwaysEnabled || mState == GestureState.NONE || mState == GestureState.DRAG) {
                if (mState == GestureState.NONE) {
                    setState(GestureState.DRAG);
                }
                if (!firstScroll) {
                    firstScroll = true;
                    distanceX += e2.getX() - e1.getX();
                    distanceY += e2.getY() - e1.getY();
                }
                // Negated, because the detector reports distances as previous position minus
                // current.
                translateBy(-distanceX, -distanceY);
                processed = true;
            }
            return processed;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean processed = false;
            // Flings only start in wrap mode, and fling() itself finds no range otherwise.
            if (isViewportCanWrapImageBounds()) {
                fling((int) velocityX, (int) velocityY);
                processed = true;
            }
            return processed;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Accepted only when one-gesture mode is off, or when the view is idle or dragging.
            if (!mIsOneGestureEnabled || mState == GestureState.NONE || mState == GestureState.DRAG) {
                setState(GestureState.ZOOM);
                onGestureScaleBegin();
                return true;
            }
            return false;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            setState(GestureState.ZOOM);
            // The factor is the ratio since the previous event. While the state is ZOOM, drag
            // damping is off.
            scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            // Resets to NONE, so the final up in onTouchEvent applies the constraint.
            setState(GestureState.NONE);
            onGestureScaleEnd();
        }
    }

    private class RotateListener extends RotationGestureDetector.RotateGestureListener {

        @Override
        public boolean onRotationBegin(RotationGestureDetector rotationDetector) {
            if (!mIsOneGestureEnabled || mState == GestureState.NONE || mState == GestureState.DRAG) {
                setState(GestureState.ROTATE);
                onGestureRotateBegin();
                return true;
            }
            return false;
        }

        @Override
        public boolean onRotationUpdate(RotationGestureDetector rotationDetector) {
            setState(GestureState.ROTATE);
            // Goes through the three-argument rotateBy, which flags the minimum scale for
            // recalculation.
            rotateBy(rotationDetector.getRotationDegrees(), rotationDetector.getFocusX(), rotationDetector.getFocusY());
            return true;
        }

        @Override
        public void onRotationEnd(RotationGestureDetector rotationDetector) {
            super.onRotationEnd(rotationDetector);
            setState(GestureState.NONE);
            onGestureRotateEnd();
        }
    }

    // *************** Internal classes for runnables ***************

    private static class ConstraintRunnable implements Runnable {

        /**
         * The weak reference means a queued frame does not keep the view reachable; if the view
         * has been collected, run returns.
         */
        private final WeakReference<GestureImageView> viewRef;
        private final long startTime;
        private final long duration;
        private final float deltaX;
        private final float deltaY;
        private final float startScale;
        private final float scaleDelta;

        /**
         * The translation and scale applied so far; each frame moves only by the difference from
         * these.
         */
        private float appliedY;
        private float appliedX;
        private float appliedScale;

        ConstraintRunnable(GestureImageView imageView, long duration, float deltaX, float deltaY, float startScale, float scaleDelta) {
            imageView.setState(GestureState.ANIMATE_CONSTRAINT);
            viewRef = new WeakReference<>(imageView);
            startTime = System.currentTimeMillis();
            this.duration = duration;
            this.deltaX = deltaX;
            this.deltaY = deltaY;
            this.startScale = startScale;
            this.scaleDelta = scaleDelta;
        }

        @Override
        public void run() {
            final GestureImageView imageView = viewRef.get();
            if (imageView == null) {
                return;
            }

            final long currentMs = System.currentTimeMillis();
            // Uses wall-clock time, capped at the duration.
            final float elapsedTime = Math.min(duration, currentMs - startTime);
            boolean finished = (elapsedTime >= duration);

            if (!finished) {
                if (scaleDelta != 0) {
                    // Sets an absolute scale around the viewport centre; scaleBy may still drop a
                    // step that leaves the super band.
                    appliedScale = Easing.interpolate(elapsedTime, 0, scaleDelta, duration);
                    imageView.scaleTo(startScale + appliedScale);
                }
                if (deltaX != 0 || deltaY != 0) {
                    // adjust x/y accordingly to scale
                    float nextX = Easing.interpolate(elapsedTime, 0, deltaX, duration);
                    float nextY = Easing.interpolate(elapsedTime, 0, deltaY, duration);
                    // Translation steps are scaled by the ratio of the applied scale change. For
                    // example, start 2 with +1 applied multiplies the step by 1.5.
                    float coefficient = 1 + (appliedScale / startScale);
                    float dx = (nextX - appliedX) * coefficient;
                    float dy = (nextY - appliedY) * coefficient;
                    appliedX = nextX;
                    appliedY = nextY;
                    imageView.translateBy(dx, dy);
                }
                // constraints achieved => stop runner
                finished = !imageView.isConstraintNeeded();
                if (!finished) {
                    ViewCompat.postOnAnimation(imageView, this);
                }
            } else {
                // The last frame scales to the exact target and applies the rest of the
                // translation, multiplied by the full scale ratio.
                if (scaleDelta != 0) {
                    imageView.scaleTo(startScale + scaleDelta);
                }
                if (deltaX != 0 || deltaY != 0) {
                    float coefficient = 1 + (scaleDelta / startScale);
                    float dx = (deltaX - appliedX) * coefficient;
                    float dy = (deltaY - appliedY) * coefficient;
                    imageView.translateBy(dx, dy);
                }
            }
            if (finished) {
                // A gesture or animation that started in the meantime keeps its own state.
                if (imageView.mState == GestureState.ANIMATE_CONSTRAINT) {
                    imageView.setState(GestureState.NONE);
                }
            }
        }
    }

    private static class ZoomRunnable implements Runnable {

        private final WeakReference<GestureImageView> viewRef;
        private final long startTime;
        private final long duration;
        private final float startScale;
        private final float scaleDelta;
        private final float focusX;
        private final float focusY;

        public ZoomRunnable(GestureImageView imageView, long duration, float startScale, float delta, float focusX, float focusY) {
            imageView.setState(GestureState.ANIMATE_ZOOM);
            viewRef = new WeakReference<>(imageView);
            startTime = System.currentTimeMillis();
            this.duration = duration;
            this.startScale = startScale;
            scaleDelta = delta;
            this.focusX = focusX;
            this.focusY = focusY;
        }

        @Override
        public void run() {
            GestureImageView imageView = viewRef.get();
            if (imageView == null) {
                return;
            }
            final long currentMs = System.currentTimeMillis();
            final float elapsedTime = Math.min(duration, currentMs - startTime);
            final float stepScale = Easing.interpolate(elapsedTime, 0, scaleDelta, duration);
            // Each frame scales around the fixed focus. The final frame applies no scale step and
            // calls applyConstraint instead.
            if (elapsedTime < duration) {
                imageView.scaleTo(startScale + stepScale, focusX, focusY);
                ViewCompat.postOnAnimation(imageView, this);
            } else {
                imageView.applyConstraint();
                // When applyConstraint posts a ConstraintRunnable, the state becomes
                // ANIMATE_CONSTRAINT, so this check leaves it alone.
                if (imageView.mState == GestureState.ANIMATE_ZOOM) {
                    imageView.setState(GestureState.NONE);
                }
            }
        }
    }

    private static class RotateRunnable implements Runnable {

        private final WeakReference<GestureImageView> viewRef;
        private final long startTime;
        private final long duration;
        private final float startAngle;
        private final float angleDelta;

        public RotateRunnable(GestureImageView imageView, long duration, float startAngle, float delta) {
            imageView.setState(GestureState.ANIMATE_ROTATE);
            viewRef = new WeakReference<>(imageView);
            startTime = System.currentTimeMillis();
            this.duration = duration;
            this.startAngle = startAngle;
            angleDelta = delta;
        }

        @Override
        public void run() {
            GestureImageView imageView = viewRef.get();
            if (imageView == null) {
                return;
            }
            final long currentMs = System.currentTimeMillis();
            final float elapsedTime = Math.min(duration, currentMs - startTime);
            final float stepAngle = Easing.interpolate(elapsedTime, 0, angleDelta, duration);
            if (elapsedTime < duration) {
                // rotateTo rotates around the viewport centre and sets the recalculation flag,
                // which the final applyConstraint consumes.
                imageView.rotateTo(startAngle + stepAngle);
                ViewCompat.postOnAnimation(imageView, this);
            } else {
                imageView.applyConstraint();
                if (imageView.mState == GestureState.ANIMATE_ROTATE) {
                    imageView.setState(GestureState.NONE);
                }
            }
        }
    }

    private static class FlingRunnable implements Runnable {

        ScrollerCompat scroller;
        /**
         * The previous scroller position; the deltas passed on are integer pixel differences.
         */
        int lastX;
        int lastY;
        private final WeakReference<GestureImageView> viewRef;

        FlingRunnable(GestureImageView imageView, int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
            imageView.setState(GestureState.FLING);
            viewRef = new WeakReference<>(imageView);
            lastX = startX;
            lastY = startY;
            scroller = ScrollerCompat.create(imageView.getContext(), sInterpolator);
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        }

        void cancel() {
            // The scroller becomes null after a normal finish, hence the check.
            if (scroller != null) {
                scroller.abortAnimation();
            }
        }

        @Override
        public void run() {
            final GestureImageView imageView = viewRef.get();
            if (imageView == null) {
                scroller.abortAnimation();
                return;
            }
            // Runs when cancel() aborted the scroller, or when it finished between frames.
            if (scroller.isFinished()) {
                scroller = null;
                imageView.applyConstraint();
                if (imageView.mState == GestureState.FLING) {
                    imageView.setState(GestureState.NONE);
                }
                return;
            }
            if (scroller.computeScrollOffset()) {
                final int newX = scroller.getCurrX();
                final int newY = scroller.getCurrY();
                final int deltaX = newX - lastX;
                final int deltaY = newY - lastY;
                lastX = newX;
                lastY = newY;
                // translateBy clamps without damping in the FLING state, so the image stops at the
                // over-scroll limit even while the scroller continues.
                imageView.translateBy(deltaX, deltaY);
                ViewCompat.postOnAnimation(imageView, this);
            } else {
                // Both the early and the late end paths hand over to the animated constraint in
                // the same way.
                imageView.applyConstraint();
                if (imageView.mState == GestureState.FLING) {
                    imageView.setState(GestureState.NONE);
                }
            }
        }
    }
}
