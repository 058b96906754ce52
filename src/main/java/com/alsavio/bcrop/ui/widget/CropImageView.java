/*
 * Extends GestureImageView into a crop view. A viewport rectangle is sized to a target aspect
 * ratio and centred in the padded area, everything outside it is dimmed, and an optional grid and
 * frame are drawn over it. setupViewPortBounds rebuilds the viewport, the cached grid line arrays
 * and the crop path, and onDraw reads those caches. Touch and gesture hooks fade the grid, extra
 * grid and dim paints through animateOverlays, which posts a CropAnimator that steps each paint's
 * alpha every frame. getCropRect maps the viewport back into image pixels by undoing the current
 * rotation and scale.
 */
package com.alsavio.bcrop.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.alsavio.bcrop.cropper.Easing;
import com.alsavio.bcrop.cropper.GeometryUtils;

import java.lang.ref.WeakReference;

public class CropImageView extends GestureImageView {

    private Paint           dimPaint;
    /**
     * Starts fully transparent (see initPaints), so the main grid stays invisible until a fade
     * raises its alpha.
     */
    private Paint           gridPaint;
    /**
     * Draws the extra grid lines in gridColor, but its alpha is faded separately under the
     * EXTRA_GRID flag.
     */
    private Paint           secondaryGridPaint;
    private Paint           framePaint;
    /**
     * Oval inscribed in the padded viewport, rebuilt on every viewport setup.
     */
    private Path            cropPath;
    /**
     * The pending overlay fade. animateOverlays removes its callbacks before posting a new one, so
     * two fades never step the paints at once.
     */
    private CropAnimator    animator;

    /**
     * Viewport width divided by height. Zero or NaN makes setupViewPortBounds fall back to the
     * image's own ratio.
     */
    private float                       targetAspectRatio;
    private OnCropBoundsChangeListener  cropBoundsChangeListener;

    /**
     * Flat x0,y0,x1,y1 groups for Canvas.drawLines, in view coordinates (viewport shifted by
     * padding). Null when the viewport is empty or the grid is 1x1.
     */
    private float[] gridLines = null;
    private float[] extraGridLines = null;

    /**
     * Each grid cell is split this many ways for the extra grid: 3 with a 3x3 grid gives 9
     * sub-rows and 9 sub-columns. Values of 1 or less disable the extra grid.
     */
    private int   gridMultiplier = 3;
    private int   gridRowCount = 3;
    private int   gridColumnCount = 3;
    /**
     * The alpha byte of this color (0xB0 = 176) is the highest alpha the dim paint ever gets.
     */
    private int   dimmedColor = 0xB0000000;
    private int   gridColor = 0x80FFFFFF;
    private int   fadeDuration = 250;   //animation for grid and dimmed area
    private boolean showCropFrame = true;
    private boolean showCropGrid = true;
    private boolean extraGridOnRotate = true;
    private boolean extraGridOnScale = false;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context, attrs, defStyle);
    }

    public interface OnCropBoundsChangeListener {
        void onAspectRatioChanged(float aspectRatio);
    }

    /**
     * Converts the viewport into a rectangle in image pixels. Animations are cancelled and
     * applyConstraint(false) runs first, so the image is measured where it settles rather than
     * mid-animation.
     */
    public Rect getCropRect() {
        cancelAllAnimations();
        applyConstraint(false);

        mTempMatrix.reset();
        mTempMatrix.setRotate(-getCurrentAngle());
        // The viewport and the image corners are both rotated by minus the current angle. The
        // bounding box of the rotated corners then gives the unrotated image's top-left in the
        // same frame as the viewport.
        mTempMatrix.mapRect(mTempRect2, mViewportRect);
        System.arraycopy(mCurrentImageCorners, 0, mTempPoints, 0, 8);
        mTempMatrix.mapPoints(mTempPoints);
        GeometryUtils.computeBounds(mTempPoints, mTempRect);

        final float currentScale = getCurrentScale();
        // Offsets and sizes are divided by the scale and truncated. With viewport left 100, image
        // box left 40 and scale 2, left is (100 - 40) / 2 = 30 image pixels.
        final int left      = (int) ((mTempRect2.left - mTempRect.left) / currentScale);
        final int top       = (int) ((mTempRect2.top - mTempRect.top) / currentScale);
        final int width     = (int) (mTempRect2.width() / currentScale);
        final int height    = (int) (mTempRect2.height() / currentScale);

        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Target aspect ratio setter.
     * Recomputes the viewport bounds so that they fit the target aspect ratio.
     */
    public void setTargetAspectRatio(float targetAspectRatio) {
        // An unchanged ratio returns early, so the viewport is not rebuilt and the listener is not
        // notified again.
        if (this.targetAspectRatio != targetAspectRatio) {
            this.targetAspectRatio = targetAspectRatio;
            Drawable d = getDrawable();
            // With no drawable, zero sizes are passed; if the ratio is also zero or less, the
            // viewport collapses to a point.
            setupViewPortBounds(d != null ? d.getIntrinsicWidth() : 0, d != null ? d.getIntrinsicHeight() : 0);
            postInvalidate();
        }
    }

    /**
     * Getter for the target aspect ratio member.
     *
     * @return target view aspect ratio
     */
    public float getTargetAspectRatio() {
        return targetAspectRatio;
    }

    /**
     * Setter for {@link CropImageView.OnCropBoundsChangeListener} that will be invoked when the aspect ratio of the crop bounds is set up.
     *
     * @param listener - listener instance
     */
    public void setCropBoundsChangeListener(@Nullable OnCropBoundsChangeListener listener) {
        this.cropBoundsChangeListener = listener;
    }

    /**
     * Getter for {@link CropImageView.OnCropBoundsChangeListener} that will be invoked when the aspect ratio of the crop bounds is set up.
     *
     * @return - {@link CropImageView.OnCropBoundsChangeListener} instance if present
     */
    @Nullable
    public OnCropBoundsChangeListener getCropBoundsChangeListener() {
        return cropBoundsChangeListener;
    }

    /**
     * Setter for grid/frame animation duration
     *
     * @param fadeDuration - duration for grid/frame animation
     */
    public void setFadeDuration(@IntRange(from = 100) int fadeDuration) {
        // The @IntRange minimum of 100 is only an annotation. At runtime only zero or negative
        // values throw, so 50 is accepted.
        if (fadeDuration <= 0)
            throw new IllegalArgumentException("Animation duration cannot be negative value or zero.");
        this.fadeDuration = fadeDuration;
    }

    /**
     * Setter for {@link CropImageView#gridRowCount} , will recompute {@link CropImageView#gridLines}
     *
     * @param gridRowCount - crop area grid rows count
     */
    public void setGridRowCount(@IntRange(from = 1) int gridRowCount) {
        // Counts below 1 are clamped to 1 instead of being rejected.
        gridRowCount = gridRowCount < 1 ? 1 : gridRowCount;
        if (this.gridRowCount != gridRowCount) {
            this.gridRowCount = gridRowCount;
            // Grid arrays are kept in view coordinates, so the viewport is shifted by the padding
            // before they are recomputed.
            mTempRect.set(mViewportRect);
            mTempRect.offset(getPaddingLeft(), getPaddingTop());
            gridLines = computeGridLines(mTempRect, this.gridRowCount, gridColumnCount);
            extraGridLines = computeExtraGridLines(mTempRect, this.gridRowCount, gridColumnCount, this.gridMultiplier);
        }
    }

    /**
     * Setter for {@link CropImageView#gridColumnCount} , will recompute {@link CropImageView#gridLines}
     *
     * @param gridColumnCount - crop area grid columns count
     */
    public void setGridColumnCount(@IntRange(from = 1) int gridColumnCount) {
        gridColumnCount = gridColumnCount < 1 ? 1 : gridColumnCount;
        if (this.gridColumnCount != gridColumnCount) {
            this.gridColumnCount = gridColumnCount;
            mTempRect.set(mViewportRect);
            mTempRect.offset(getPaddingLeft(), getPaddingTop());
            gridLines = computeGridLines(mTempRect, gridRowCount, this.gridColumnCount);
            extraGridLines = computeExtraGridLines(mTempRect, gridRowCount, this.gridColumnCount, this.gridMultiplier);
        }
    }


    public void setGridMultiplier(@IntRange(from = 1) int gridMultiplier) {
        // Values below 1 are clamped to 1. The extra grid then computes to null and is not drawn.
        gridMultiplier = gridMultiplier < 1 ? 1 : gridMultiplier;
        if (this.gridMultiplier != gridMultiplier) {
            this.gridMultiplier = gridMultiplier;
            mTempRect.set(mViewportRect);
            mTempRect.offset(getPaddingLeft(), getPaddingTop());
            // Only the extra grid depends on the multiplier, so the main grid lines are left as
            // they are.
            extraGridLines = computeExtraGridLines(mTempRect, gridRowCount, gridColumnCount, this.gridMultiplier);
        }
    }

    /**
     * Setter for visibility of crop area frame.
     *
     * @param showCropFrame - 'true' to show frame, 'false' to hide
     */
    public void setShowCropFrame(boolean showCropFrame) {
        // Read on the next draw; no invalidate is posted here.
        this.showCropFrame = showCropFrame;
    }


    public void setShowCropGrid(boolean showCropGrid) {
        this.showCropGrid = showCropGrid;
    }

    /**
     * Setter for visibility of extra crop grid during image rotate.
     */
    public void setExtraGridOnRotateEnabled(boolean showOnRotate) {
        extraGridOnRotate = showOnRotate;
    }

    /**
     * Setter for visibility of extra crop grid during scale.
     */
    public void setExtraGridOnScaleEnabled(boolean showOnScale) {
        extraGridOnScale = showOnScale;
    }

    /**
     * Setter for crop dimmed overlay color
     *
     * @param dimmedColor - crop area dimmed overlay color
     */
    public void setDimmedColor(@ColorInt int dimmedColor) {
        // Kept in the field because applyAlpha and animateOverlays take the base alpha from
        // dimmedColor. Setting the full color also resets the paint's alpha to that base.
        this.dimmedColor = dimmedColor;
        dimPaint.setColor(this.dimmedColor);
    }

    public void setCropFrameStrokeWidth(@IntRange(from = 0) int width) {
        framePaint.setStrokeWidth(width);
    }


    public void setCropGridStrokeWidth(@IntRange(from = 0) int width) {
        gridPaint.setStrokeWidth(width);
    }


    public void setCropFrameColor(@ColorInt int color) {
        framePaint.setColor(color);
    }


    public void setCropGridColor(@ColorInt int color) {
        // Paint.setColor also sets alpha, so both grid paints jump to the color's own alpha until
        // the next fade changes it. gridColor remains the base for later fades.
        gridColor = color;
        gridPaint.setColor(gridColor);
        secondaryGridPaint.setColor(gridColor);
    }

    /**
     * Fades the grid and the dimmed overlay in on touch down and out on release.
     *
     * @param event - MotionEvent to handle
     * @return - result of the superclass handling
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass handles the gesture first. The fades only react to the action and never
        // change the returned value.
        boolean wasHandled = super.onTouchEvent(event);
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN: {
                // Only grid and dim fade in on touch down. GRID|DIM is a single entry, so both
                // paints get the same animated level.
                animateOverlays(100, fadeDuration, new int[]{GRID | DIM});
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Two entries, grid with dim and the extra grid, each fade out from its own
                // current level.
                animateOverlays(0, fadeDuration, new int[]{GRID | DIM, EXTRA_GRID});
                break;
            }
        }
        return wasHandled;
    }

    /**
     * Cancels all running animations, including the overlay fade.
     */
    @Override
    public void cancelAllAnimations() {
        super.cancelAllAnimations();
        // Also drops any posted overlay fade, which leaves the paints at whatever alpha they had
        // reached.
        removeCallbacks(animator);
    }

    public void cancelAnimations() {
        cancelAllAnimations();
    }

    /**
     * Moves and scales the image, animated, until it covers the crop frame again.
     */
    public void adjustToCropBounds() {
        applyConstraint();
    }

    /**
     * Rotation driven from outside the view (the wheel): shows the guides until endRotate.
     */
    public void startRotate() {
        // Wheel-driven rotation uses the rotate-gesture hook, so nothing fades in when
        // extraGridOnRotate is off.
        showGuidesForRotation();
    }

    public void endRotate() {
        hideGuides();
    }

    /**
     * Moves the whole view, not the image inside it; the same holds for the Y and rotation setters
     * below.
     */
    void setAnimatedX(int x) {
        setTranslationX(x);
    }

    void setAnimatedY(int y) {
        setTranslationY(y);
    }

    void setAnimatedRotation(int degrees) {
        setRotation(degrees);
    }

    public void showGuidesForRotation() {
        onGestureRotateBegin();
    }

    public void hideGuides() {
        // Same fade-out as a touch release.
        animateOverlays(0, fadeDuration, new int[]{GRID | DIM, EXTRA_GRID});
    }

    @Override
    protected void onGestureRotateBegin() {
        // The end hook below fades out only the extra grid, leaving grid and dim to the touch-up
        // fade.
        if (extraGridOnRotate)
            animateOverlays(100, fadeDuration, new int[]{GRID | DIM, EXTRA_GRID});
    }

    @Override
    protected void onGestureRotateEnd() {
        animateOverlays(0, fadeDuration, new int[]{EXTRA_GRID});
    }

    @Override
    protected void onGestureScaleBegin() {
        // Off by default (extraGridOnScale starts false), so scaling alone shows no extra grid.
        if (extraGridOnScale)
            animateOverlays(100, fadeDuration, new int[]{GRID | DIM, EXTRA_GRID});
    }

    @Override
    protected void onGestureScaleEnd() {
        animateOverlays(0, fadeDuration, new int[]{EXTRA_GRID});
    }

    /**
     * Setup a proper frame for CropImageView.
     * Frame is a zone in image view which is controlled by current aspect ration.
     */
    @Override
    protected void setupViewPortBounds(float mImageWidth, float mImageHeight) {
        // A missing or invalid ratio becomes the image's width divided by its height, or 0 if
        // either side is not positive. A 4000x3000 image gives 1.333.
        if (targetAspectRatio <= 0 || Float.isNaN(targetAspectRatio)) {
            targetAspectRatio = (mImageWidth <= 0 || mImageHeight <= 0) ? 0 : mImageWidth / mImageHeight;
        }

        // The space inside the padding. mViewportRect is kept relative to the padded origin, and
        // the padding is added back when drawing.
        int mDrawableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int mDrawableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        if (targetAspectRatio != 0) {
            // Fits to the full width first. With a 1080x1500 area and ratio 1, the height is 1080,
            // which is at most 1500, so the viewport is (0, 210, 1080, 1290).
            int height = (int) (mDrawableWidth / targetAspectRatio);
            if (height > mDrawableHeight) {
                // The height overflowed, so the viewport fits to the height instead. With a
                // 1080x1500 area and ratio 0.5: 2160 > 1500, so width = 750, halfDiff = 165, and
                // the viewport is (165, 0, 915, 1500).
                int width = (int) (mDrawableHeight * targetAspectRatio);
                int halfDiff = (mDrawableWidth - width) / 2;
                mViewportRect.set(halfDiff, 0, width + halfDiff, mDrawableHeight);
            } else {
                int halfDiff = (mDrawableHeight - height) / 2;
                mViewportRect.set(0, halfDiff, mDrawableWidth, height + halfDiff);
            }
        } else {
            // A zero ratio gives an empty rectangle at the centre, so both grid computations
            // return null.
            mViewportRect.set(mDrawableWidth / 2, mDrawableHeight / 2, mDrawableWidth / 2, mDrawableHeight / 2);
        }

        mTempRect.set(mViewportRect);
        mTempRect.offset(getPaddingLeft(), getPaddingTop());

        gridLines = computeGridLines(mTempRect, gridRowCount, gridColumnCount);
        extraGridLines = computeExtraGridLines(mTempRect, gridRowCount, gridColumnCount, gridMultiplier);
        cropPath.reset();
        cropPath.addOval(mTempRect, Path.Direction.CW);


        // Fires on every viewport setup with the ratio actually used, including one derived from
        // the image.
        if (cropBoundsChangeListener != null) {
            cropBoundsChangeListener.onAspectRatioChanged(targetAspectRatio);
        }
    }

    @Override
    protected boolean isViewportCanWrapImageBounds() {
        return false;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so dim, grid and frame are painted over it.
        super.onDraw(canvas);
        mTempRect.set(mViewportRect);
        mTempRect.offset(getPaddingLeft(), getPaddingTop());
        drawDimmedArea(canvas, mTempRect);
        drawGridAndFrame(canvas, mTempRect);
    }

    /**
     * Dims the area outside the given bounds.
     */
    protected void drawDimmedArea(@NonNull Canvas canvas, @NonNull RectF bounds) {
        dimPaint.setStyle(Paint.Style.FILL);
        boolean isOutside = false;

        // The clip path is tried only from KitKat on or before Honeycomb. Other levels go straight
        // to the four rectangles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            canvas.save();

            try {
                // clipRect returns false when the remaining clip is empty, for example when the
                // viewport covers the whole canvas. The four-rectangle path then runs instead.
                if (canvas.clipRect(bounds, Region.Op.DIFFERENCE)) {
                    canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), dimPaint);
                    isOutside = true;
                }
            } catch (UnsupportedOperationException e) {
                // clipping with DIFFERENCE is unsupported here; the four rectangles below are drawn instead
            }

            // Restoring removes the clip, so the grid and frame drawn next can appear inside the
            // viewport.
            canvas.restore();
        }

        if (!isOutside) {
            // The top and bottom bands span the full width. The side bands span only between top
            // and bottom, so no area is darkened twice.
            canvas.drawRect(0, 0, canvas.getWidth(), bounds.top, dimPaint);
            canvas.drawRect(0, bounds.bottom, canvas.getWidth(), canvas.getHeight(), dimPaint);
            canvas.drawRect(0, bounds.top, bounds.left, bounds.bottom, dimPaint);
            canvas.drawRect(bounds.right, bounds.top, canvas.getWidth(), bounds.bottom, dimPaint);
        }
    }

    /**
     * Draws the crop grid, the extra grid and the crop frame.
     */
    protected void drawGridAndFrame(@NonNull Canvas canvas, @NonNull RectF bounds) {
        if (showCropGrid) {
            // Lazily built if a setter has not done it. An empty viewport keeps this null, so it
            // is retried on every draw.
            if (gridLines == null) {
                gridLines = computeGridLines(bounds, gridRowCount, gridColumnCount);
            }
            // A zero alpha skips the draw call entirely, which is the resting state after a
            // fade-out.
            if (gridLines != null && gridPaint.getAlpha() != 0)
                canvas.drawLines(gridLines, gridPaint);
            // The extra grid is nested under showCropGrid, so hiding the grid hides both.
            if (gridMultiplier > 1) {
                if (extraGridLines == null) {
                    extraGridLines = computeExtraGridLines(bounds, gridRowCount, gridColumnCount, gridMultiplier);
                }
                if (extraGridLines != null  && secondaryGridPaint.getAlpha() != 0 )
                    canvas.drawLines(extraGridLines, secondaryGridPaint);
            }
        }
        if(showCropFrame){
            // framePaint is a stroke, so the frame line is centred on the viewport edge.
            canvas.drawRect(bounds, framePaint);
        }
    }

    private void initPaints(Context context, AttributeSet attrs, int defStyle) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Stroke widths of 1.5 dp for the frame and 1 dp for the grid are converted to pixels for
        // the current density.
        float frameStrokeWeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, displayMetrics);
        float guidelinesStrokeWeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, displayMetrics);

        dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dimPaint.setColor(dimmedColor);

        gridPaint = new Paint();
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(guidelinesStrokeWeight);
        gridPaint.setAlpha(0);

        secondaryGridPaint = new Paint();
        secondaryGridPaint.setColor(gridColor);
        secondaryGridPaint.setStrokeWidth(guidelinesStrokeWeight);
        secondaryGridPaint.setAlpha(0);

        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(frameStrokeWeight);

        cropPath = new Path();

    }

    /**
     * @return - array of points to draw crop guidelines
     */
    private float[] computeGridLines(RectF bounds, int rows, int cols) {
        // Needs a non-empty viewport and more than one row or column. A 3x3 grid has 2 horizontal
        // and 2 vertical lines, so 16 floats.
        if (!bounds.isEmpty() && !(rows <= 1 && cols <= 1)) {
            int rowLines = rows - 1;
            int columnLines = cols - 1;
            float[] lines = new float[rowLines * 4 + columnLines * 4];

            float colWidth = bounds.width() / cols;
            float rowHeight = bounds.height() / rows;

            int index = 0;
            for (int i = 1; i <= rowLines; i++) {
                // Row line i sits at top + i * height / rows. For height 900 with 3 rows, that is
                // at 300 and 600 below the top.
                final float y = i * rowHeight + bounds.top;
                lines[index++] = bounds.left;
                lines[index++] = y;
                lines[index++] = bounds.right;
                lines[index++] = y;
            }
            for (int i = 1; i <= columnLines; i++) {
                final float x = i * colWidth + bounds.left;
                lines[index++] = x;
                lines[index++] = bounds.top;
                lines[index++] = x;
                lines[index++] = bounds.bottom;
            }
            return lines;
        }
        return null;
    }

    private float[] computeExtraGridLines(RectF bounds, int rows, int cols, int multiplier) {
        if (!bounds.isEmpty() && multiplier > 1) {
            final int extRows = rows * multiplier;
            final int extCols = cols * multiplier;
            // The multiplier-grid lines that coincide with main grid lines are left out, so there
            // are extRows - rows lines per direction. With 3 rows and multiplier 3, that is 9 - 3
            // = 6, giving 48 floats for both directions.
            float[] lines = new float[(extRows - rows) * 4 + (extCols - cols) * 4];

            int rowLines = extRows - 1;
            int columnLines = extCols - 1;
            float colWidth = bounds.width() / extCols;
            float rowHeight = bounds.height() / extRows;

            int index = 0;
            for (int i = 1; i <= rowLines; i++) {
                // Every multiplier-th position lies on a main grid line, so it is skipped. With
                // multiplier 3, i = 3 and 6 are skipped and 1, 2, 4, 5, 7, 8 are drawn.
                if (i % multiplier != 0) {
                    final float y = i * rowHeight + bounds.top;
                    lines[index++] = bounds.left;
                    lines[index++] = y;
                    lines[index++] = bounds.right;
                    lines[index++] = y;
                }
            }
            for (int i = 1; i <= columnLines; i++) {
                if (i % multiplier != 0) {
                    final float x = i * colWidth + bounds.left;
                    lines[index++] = x;
                    lines[index++] = bounds.top;
                    lines[index++] = x;
                    lines[index++] = bounds.bottom;
                }
            }
            return lines;
        }
        return null;
    }


    // alpha is in percentage points from 0 to 100
    private void setDimmedAlpha(float alpha) {
        // Dim fades inversely, with a factor of 2.5. At 0 percent the paint has the full base
        // alpha; at 100 percent it has 1 - 0.4 = 60 percent of it, so base 176 becomes 106.
        // Touching therefore lightens the dim.
        applyAlpha(dimPaint, dimmedColor, alpha, 2.5f, true);
    }


    private void setGridAlpha(float alpha) {
        // With a factor of 1, 100 percent maps to the full alpha of gridColor and 0 percent to
        // transparent.
        applyAlpha(gridPaint, gridColor, alpha, 1f, false);
    }

    private void setExtraGridAlpha(float alpha) {
        applyAlpha(secondaryGridPaint, gridColor, alpha, 1f, false);
    }

    /**
     * applies passed alpha to specified paint, and factor for that alpha
     * based on passed color
     */
    private void applyAlpha(Paint paint, int baseColor, float alpha, float maxAlphaFactorPoints, boolean inverse) {
        int baseAlpha = Color.alpha(baseColor);
        // Converts percentage points into a fraction of the base alpha. The two clamps below keep
        // the result between 0 and the base, whatever percent is passed.
        alpha = alpha / maxAlphaFactorPoints / 100f;
        int newAlpha = Math.round(inverse ? (1 - alpha) * baseAlpha : alpha * baseAlpha);
        newAlpha = Math.max(0, newAlpha);
        newAlpha = Math.min(baseAlpha, newAlpha);
        paint.setAlpha(newAlpha);
    }


    /**
     * Bit flags that can be OR-ed into one entry, so several paints share a single animated value.
     */
    private static final int GRID = 0x0001;
    private static final int DIM = 0x0002;
    private static final int EXTRA_GRID = 0x0004;

    /**
     * newValuePercents is the target level. Each entry's start is read from its paint's current
     * alpha as a percent of the base, and valuesTo holds the change from that start, not the end
     * value.
     */
    private void animateOverlays(int newValuePercents, long duration, int[] flags) {
        int[] valuesFrom = new int[flags.length];
        int[] valuesTo = new int[flags.length];
        for (int i = 0; i < flags.length; i++) {
            int baseAlpha;
            int currentAlpha;
            // GRID is tested first, so a GRID|DIM entry takes its start level from the grid paint
            // alone. The dim paint then follows that same level.
            if ((flags[i] & GRID) == GRID) {
                baseAlpha = Color.alpha(gridColor);
                currentAlpha = gridPaint.getAlpha();
            } else {
                if ((flags[i] & EXTRA_GRID) == EXTRA_GRID) {
                    baseAlpha = Color.alpha(gridColor);
                    currentAlpha = secondaryGridPaint.getAlpha();
                } else {
                    baseAlpha = Color.alpha(dimmedColor);
                    currentAlpha = dimPaint.getAlpha();
                }
            }
            // A grid alpha of 64 with base 128 gives a start of 50; fading to 100 then stores a
            // change of 50.
            valuesFrom[i] = Math.round(100f * currentAlpha / baseAlpha);
            valuesTo[i] = newValuePercents - valuesFrom[i];
        }
        // Cancels the pending fade so the new one starts from the current levels instead of racing
        // the old one.
        removeCallbacks(animator);
        animator = new CropAnimator(this, duration, valuesFrom, valuesTo, flags);
        ViewCompat.postOnAnimation(this, animator);
    }

    private static class CropAnimator implements Runnable {

        /**
         * Held weakly so a posted runnable does not keep a discarded view alive; a cleared
         * reference ends the loop.
         */
        private final WeakReference<CropImageView> viewRef;

        private final long startTime;
        private final long duration;
        private final int[] startValues;
        private final int[] endValues;
        private final int[] targetFlags;

        public CropAnimator(CropImageView cropImageView, long duration, int[] valuesFrom, int[] valuesTo, int[] flags) {
            viewRef = new WeakReference<>(cropImageView);
            // Wall-clock start time. Elapsed time, not the frame count, decides progress, so
            // dropped frames only skip steps.
            startTime = System.currentTimeMillis();
            this.duration = duration;
            startValues = valuesFrom;
            endValues = valuesTo;
            targetFlags = flags;
        }

        @Override
        public void run() {
            CropImageView view = viewRef.get();
            if (view == null) {
                return;
            }
            long currentMs = System.currentTimeMillis();
            // Elapsed time is capped at the duration, so a late last frame still lands exactly on
            // the end.
            float currentTime = Math.min(duration, currentMs - startTime);
            for (int i = 0; i < targetFlags.length; i++) {
                // The offset from the start comes from Easing.ease with elapsed time, a base of 0,
                // the change and the duration. On the final frame the exact change replaces it, so
                // rounding cannot leave the alpha short.
                int value = Math.round(Easing.ease(currentTime, 0, endValues[i], duration));
                boolean finished = !(currentTime < duration);
                if (finished) {
                    value = endValues[i];
                }
                // Turns the offset back into an absolute percent before it is applied.
                value += startValues[i];
                if ((targetFlags[i] & GRID) == GRID) {
                    view.setGridAlpha(value);
                }
                if ((targetFlags[i] & DIM) == DIM) {
                    view.setDimmedAlpha(value);
                }
                if ((targetFlags[i] & EXTRA_GRID) == EXTRA_GRID) {
                    view.setExtraGridAlpha(value);
                }
            }
            // Requests a redraw so onDraw picks up the new paint alphas.
            view.postInvalidate();
            // Reposts itself each frame until elapsed time reaches the duration; the frame that
            // reaches it is the last.
            if (currentTime < duration) {
                ViewCompat.postOnAnimation(view, this);
            }
        }
    }
}
