/*
 * Shows an image through a fixed square crop window centred in the view, and lets the user pan
 * with one finger, pinch to zoom and double-tap to toggle zoom. It then reports which image pixels
 * lie inside the window. Measuring fits the drawable so its shorter side fills the window and sets
 * minScale. Each gesture path edits one shared Matrix, calls constrainTransition so the window
 * stays covered, then applies the matrix. Double-tap zoom is driven by a Zoomer stepped from
 * computeScroll, and onDraw paints a thick translucent band whose inner edge is the crop square.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.view.Zoomer;

public class CropImageView extends ImageView {

    private static final String TAG = CropImageView.class.getSimpleName();

    /**
     * ZOOM_FACTOR times minScale is the double-tap zoom-in target, and MAX_ZOOM_FACTOR times
     * minScale is the upper bound enforced by pinch and by the animated zoom.
     */
    private static final float ZOOM_FACTOR = 2.5f;
    private static final float MAX_ZOOM_FACTOR = 5.0f;

    /**
     * Default crop side in dp, converted to pixels in the constructor when the layout supplies no
     * size.
     */
    private static final int UNSCALED_CROP_DIMENSION = 240;

    /***
     * Current touch interaction mode.
     */
    interface State {
        /**
         * mode becomes DRAG when a finger goes down, ZOOM during a pinch or double-tap, and NONE
         * when a pinch ends. onScroll pans only in DRAG, so after a pinch there is no panning
         * until the next down event.
         */
        int NONE = 0;
        int DRAG = 1;
        int ZOOM = 2;
    }

    /**
     * Crop square in view coordinates, recomputed in onSizeChanged. getConstrain uses its width as
     * the crop size for both axes.
     */
    private RectF mCropRect;
    private float mCropDimension;

    private GestureDetectorCompat mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private Zoomer mZoomer;

    /**
     * Intrinsic drawable size, captured in onMeasure and multiplied by the matrix scale to get the
     * displayed image size.
     */
    private int origWidth;
    private int origHeight;

    private Paint mOverlayPaint;

    private float minScale; // Minimum allowed scale
    Matrix mMatrix;
    /**
     * Scratch array reused for every read of mMatrix, so gestures and animation frames allocate
     * nothing.
     */
    float[] mMatrixValues;
    int mode = State.NONE;

    /**
     * Focus point of the latest double tap; computeScroll scales about it on every animation
     * frame.
     */
    float xDoubleTap;
    float yDoubleTap;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CropImage, defStyleAttr, 0);

        // Index 0 of the CropImage styleable gives the crop side length. Without it, the 240dp
        // default is converted to pixels using the display density.
        mCropDimension = a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, UNSCALED_CROP_DIMENSION, getResources().getDisplayMetrics()));

        a.recycle();

        init(context);
    }

    private void init(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, mScaleGestureListener);
        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);

        mZoomer = new Zoomer(context);

        mCropRect = new RectF();

        mMatrixValues = new float[9];

        mMatrix = new Matrix();
        // Installing the matrix together with the MATRIX scale type means later setImageMatrix
        // calls fully control where the image is placed.
        setImageMatrix(mMatrix);
        setScaleType(ScaleType.MATRIX);

        mOverlayPaint = new Paint();
        mOverlayPaint.setAntiAlias(true);
        mOverlayPaint.setColor(Color.argb(0x90, 0xc8, 0xc8, 0xc8));
        // Stroke style, with the width set in onSizeChanged, turns the frame into a wide band that
        // covers the area outside the crop square.
        mOverlayPaint.setStyle(Paint.Style.STROKE);
    }

    // Constrains the matrix so we don't move too far out out of bounds on the left/right and
    // top/bottom edges.
    final void constrainTransition() {
        // Gets the current values
        mMatrix.getValues(mMatrixValues);

        constrainTransition(mMatrixValues);
    }

    private void constrainTransition(float[] values) {
        float scaleX = values[Matrix.MSCALE_X];
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];

        // Each axis is corrected separately. The height also uses the X scale, which works because
        // every scale this class applies is uniform.
        float dx = getConstrain(transX, mCropRect.left, mCropRect.right, origWidth * scaleX);
        float dy = getConstrain(transY, mCropRect.top, mCropRect.bottom, origHeight * scaleX);

        if (dx != 0 || dy != 0) {
            mMatrix.postTranslate(dx, dy);
        }
    }

    /**
     * Returns the shift to add to trans so the image stays within bounds on this axis. Example: a
     * crop from 100 to 400 with a 600px image allows translations from -200 to 100, so trans 150
     * returns -50, which puts the image's left edge on the crop's left edge.
     */
    private float getConstrain(float trans, float min, float max, float dimen) {
        float minTrans;
        float maxTrans;

        if (dimen <= mCropRect.width()) {   // image is not larger than the crop, so keep it inside the crop
            minTrans = min;
            maxTrans = max - dimen;
        } else {
            // An image larger than the crop must cover it: its start may not pass the crop start,
            // and its end may not fall short of the crop end.
            minTrans = max - dimen;
            maxTrans = min;
        }

        if (trans < minTrans) {
            return -trans + minTrans;
        }

        if (trans > maxTrans) {
            return -trans + maxTrans;
        }

        return 0.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A stroke is centred on its path, so growing the rect by half the stroke width puts the
        // stroke's inner edge exactly on the crop square; a 600px stroke grows the rect by 300 on
        // each side.
        float inset = mOverlayPaint.getStrokeWidth() / 2;

        canvas.drawRect(mCropRect.left - inset,
                mCropRect.top - inset,
                mCropRect.right + inset,
                mCropRect.bottom + inset, mOverlayPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The non-short-circuit | makes both detectors and the base view see every event, even
        // after one of them reports it handled.
        return mScaleDetector.onTouchEvent(event)
                | mGestureDetector.onTouchEvent(event)
                | super.onTouchEvent(event);
    }

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any running double-tap zoom, so the drag starts from a settled
            // matrix.
            mZoomer.forceFinished(true);
            mode = State.DRAG;

            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Returning true claims the double tap; the zoom itself is started in
            // onDoubleTapEvent.
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            mZoomer.forceFinished(true);
            mode = State.ZOOM;

            mMatrix.getValues(mMatrixValues);

            xDoubleTap = e.getX();
            yDoubleTap = e.getY();

            float scale = mMatrixValues[Matrix.MSCALE_X];

            // At or above 1.2 times minScale the zoom goes back out to minScale; otherwise it goes
            // in to 2.5 times minScale. Example: minScale 0.5 gives a 0.6 threshold, so scale 0.55
            // targets 1.25 and scale 0.8 targets 0.5.
            if (scale >= 1.2 * minScale) {
                mZoomer.startZoom(scale, minScale);
            } else {
                mZoomer.startZoom(scale, ZOOM_FACTOR * minScale);
            }

            // Starts the frame loop in which computeScroll advances the zoom.
            ViewCompat.postInvalidateOnAnimation(CropImageView.this);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mode == State.DRAG) {
                // Scroll distances are the old position minus the new one, so they are negated to
                // move the image with the finger.
                mMatrix.postTranslate(-distanceX, -distanceY);

                constrainTransition();

                setImageMatrix(mMatrix);

            } else {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            return true;
        }
    };

    final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            super.onScaleBegin(detector);

            mode = State.ZOOM;

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            super.onScale(detector);

            float scaleFactor = detector.getScaleFactor();

            mMatrix.getValues(mMatrixValues);

            float scale = mMatrixValues[Matrix.MSCALE_X];

            float maxScale = MAX_ZOOM_FACTOR * minScale;

            // If the scale after scaling is out of range, limit the factor
            // so the result becomes the min or max scale
            float adjustScale = scale * scaleFactor;

            // A factor that would cross a bound is reduced so the scale lands exactly on it.
            // Example: minScale 0.5 gives a maximum of 2.5, so scale 2.0 with factor 1.5 becomes
            // factor 1.25.
            if (adjustScale > maxScale) {
                scaleFactor = maxScale / scale;

            } else if (adjustScale < minScale) {
                scaleFactor = minScale / scale;
            }

            // Scale the matrix
            mMatrix.postScale(scaleFactor, scaleFactor,
                    detector.getFocusX(), detector.getFocusY());

            // Constrain matrix so that its not translating outside of the crop bounds
            constrainTransition();

            setImageMatrix(mMatrix);

            return true;
        }


        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);

            mode = State.NONE;
        }
    };

    @Override
    public void computeScroll() {
        super.computeScroll();

        boolean update = false;

        // Runs on each frame while the zoomer has a step. The matrix is rescaled so its scale
        // equals the zoomer's current value, clamped to the range from minScale to five times
        // minScale.
        if (mZoomer.computeZoom()) {
            mMatrix.getValues(mMatrixValues);

            float scale = mMatrixValues[Matrix.MSCALE_X];

            float maxScale = MAX_ZOOM_FACTOR * minScale;

            float curZoom = mZoomer.getCurrZoom();

            float adjustedScale;

            if (curZoom > maxScale) {
                adjustedScale = maxScale;

            } else if (curZoom < minScale) {
                adjustedScale = minScale;

            } else {
                adjustedScale = curZoom;
            }

            // Dividing the target by the current scale turns the absolute zoom into the relative
            // factor that postScale needs. Scaling about the double-tap point keeps that spot
            // fixed on screen.
            float factor = adjustedScale / scale;

            mMatrix.postScale(factor, factor, xDoubleTap, yDoubleTap);

            update = true;

            // Runs after scaling, so zooming out near an edge is pulled back to keep the crop
            // covered.
            constrainTransition();
        }

        if (update) {
            setImageMatrix(mMatrix);

            // Posting another frame keeps the animation going; once computeZoom returns false,
            // nothing more is posted from here.
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int widthSize = w - getPaddingLeft() - getPaddingRight();
        int heightSize = h - getPaddingTop() - getPaddingBottom();

        mCropRect.set((widthSize - mCropDimension) / 2, (heightSize - mCropDimension) / 2, (widthSize + mCropDimension) / 2, (heightSize + mCropDimension) / 2);

        // Half the larger gap between the view size and the crop size. Example: a 1080x1920 view
        // with a 720 crop gets a 600px stroke, which reaches from the crop edge out to the top and
        // bottom of the view.
        mOverlayPaint.setStrokeWidth(Math.max(w - mCropDimension, (h - mCropDimension)) / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // we want to get the size of the available area
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // get the size of the drawable
        Drawable drawable = getDrawable();

        // Without a drawable, or with a zero intrinsic size, no scale can be derived, so
        // origWidth, minScale and the matrix keep their earlier values.
        if (drawable == null
                || drawable.getIntrinsicWidth() == 0
                || drawable.getIntrinsicHeight() == 0) {
            return;     // nothing to do
        }

        // Original image dimensions
        origWidth = drawable.getIntrinsicWidth();
        origHeight = drawable.getIntrinsicHeight();

        // Set the minimum scale needed for image to fill the entire crop area
        minScale = Math.max((float) mCropDimension / (float) origWidth, (float) mCropDimension / (float) origHeight);

        // setScale replaces the whole matrix, so each measure pass discards any pan or zoom and
        // starts again fitted and centred.
        mMatrix.setScale(minScale, minScale);

        // After scaling the image, if the image dimension is smaller than the view dimensions, center the image before applying it

        float scaledWidth = minScale * origWidth;
        float scaledHeight = minScale * origHeight;

        float dx = widthSize - scaledWidth;
        float dy = heightSize - scaledHeight;

        // Half of the leftover space, which may be negative, centres the scaled image in the
        // measured area.
        mMatrix.postTranslate(dx / 2, dy / 2);

        setImageMatrix(mMatrix);
    }

    /**
     * Maps the crop square back to drawable pixels by removing the translation and then dividing
     * by the scale; the int casts truncate toward zero. Example: crop left 180, translation -60
     * and scale 0.75 give a left edge of (180+60)/0.75 = 320.
     */
    public Rect getCropArea() {
        mMatrix.getValues(mMatrixValues);

        float matrixScale = mMatrixValues[Matrix.MSCALE_X];

        float cropXOffset = ((mCropRect.left) - mMatrixValues[Matrix.MTRANS_X]) / matrixScale;
        float cropYOffset = ((mCropRect.top) - mMatrixValues[Matrix.MTRANS_Y]) / matrixScale;

        return new Rect((int) cropXOffset, (int) cropYOffset, (int) (cropXOffset + (mCropRect.width() / matrixScale)), (int) (cropYOffset + (mCropRect.height() / matrixScale)));
    }

}
