/*
 * Draws a circular progress indicator in two modes that share the progress field: a still bar that
 * grows clockwise from the top, or a 90-degree arc that turns by itself. setProgress and
 * stopSpinning both leave spinning mode and remove the frame runnable. spin starts the runnable,
 * which advances progress 6 degrees every 16 ms and redraws until mSpinning is cleared.
 * onSizeChanged computes the square bounds that onDraw draws into. Detaching removes queued frames
 * but keeps the flag, so attaching again resumes the spin.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calmedor.android.app.R;

/**
 * Circular progress: a rim with an arc of {@link #progress} degrees (0-360) and an optional text
 * in the middle. While spinning, a fixed-length arc turns around instead.
 */
public class ProgressWheel extends View {
    private static final int SPIN_ARC = 90;
    private static final int SPIN_STEP = 6;
    private static final int FRAME_DELAY = 16;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBounds = new RectF();
    private String mText = "";
    private boolean mSpinning;
    /** Degrees of the bar, 0 to 360; while spinning, the start angle of the turning arc. */
    int progress;

    private final Runnable mSpinRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSpinning) {
                // Wraps at 360: from 354 the next frame gives 0, so the start angle stays within 0
                // to 359.
                progress = (progress + SPIN_STEP) % 360;
                invalidate();
                // Re-posting from inside run keeps a single frame chain going; it ends as soon as
                // the flag is cleared or the callback is removed.
                postDelayed(this, FRAME_DELAY);
            }
        }
    };

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel, defStyle, 0);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setColor(a.getColor(R.styleable.ProgressWheel_pw_barColor, 0xFF17BCE2));
        // Default widths are 4 dp converted to pixels by the display density, for example 8 px at
        // density 2.
        mBarPaint.setStrokeWidth(a.getDimension(R.styleable.ProgressWheel_pw_barWidth, 4 * density));
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setColor(a.getColor(R.styleable.ProgressWheel_pw_rimColor, 0x33000000));
        mRimPaint.setStrokeWidth(a.getDimension(R.styleable.ProgressWheel_pw_rimWidth, 4 * density));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(a.getColor(R.styleable.ProgressWheel_pw_textColor, 0xFF000000));
        mTextPaint.setTextSize(a.getDimension(R.styleable.ProgressWheel_pw_textSize, 20 * density));
        // Read into a local before recycle, because the TypedArray must not be used once recycled;
        // setText then turns a missing attribute (null) into an empty string.
        String text = a.getString(R.styleable.ProgressWheel_pw_text);
        a.recycle();
        setText(text);
    }

    public void setBarColor(int color) {
        mBarPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setText(String text) {
        mText = text != null ? text : "";
        invalidate();
    }

    /**
     * Leaves spinning mode first, so the value is drawn as a still bar from the top. The value is
     * not clamped here; onDraw skips the bar for 0 or less.
     */
    public void setProgress(int degrees) {
        mSpinning = false;
        removeCallbacks(mSpinRunnable);
        progress = degrees;
        invalidate();
    }

    public void spin() {
        // A call while already spinning does nothing, and the current progress becomes the first
        // start angle.
        if (!mSpinning) {
            mSpinning = true;
            // A frame still queued from an earlier spin would start a second chain once the flag
            // is set again, doubling the speed; removing it first prevents that.
            removeCallbacks(mSpinRunnable);
            post(mSpinRunnable);
        }
    }

    public void stopSpinning() {
        mSpinning = false;
        removeCallbacks(mSpinRunnable);
        // Set back to 0 so that no bar is left drawn.
        progress = 0;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A stroke is centred on its path, so half the thicker stroke is inset on every side to
        // keep it from being clipped at the view's edges.
        final float inset = Math.max(mBarPaint.getStrokeWidth(), mRimPaint.getStrokeWidth()) / 2;
        // Largest square that fits inside the padding; for example w 200 and h 120 with no padding
        // give size 120 and left 40, which centres the circle horizontally.
        final float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        final float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        final float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        mCircleBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(mCircleBounds, 360, 360, false, mRimPaint);
        if (mSpinning) {
            // Subtracting 90 moves angle 0 from the 3 o'clock position Canvas uses to 12 o'clock.
            canvas.drawArc(mCircleBounds, progress - 90, SPIN_ARC, false, mBarPaint);
        } else if (progress > 0) {
            // The still bar sweeps clockwise from the top by progress degrees; for example 90
            // fills the quarter down to 3 o'clock.
            canvas.drawArc(mCircleBounds, -90, progress, false, mBarPaint);
        }
        if (mText.length() > 0) {
            // ascent is negative and descent positive, so half their sum is the offset from the
            // baseline to the middle of the glyphs; subtracting it centres the text vertically.
            final float y = mCircleBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(mText, mCircleBounds.centerX(), y, mTextPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Frames removed on detach are resumed here if spinning was not stopped in the meantime.
        if (mSpinning) {
            removeCallbacks(mSpinRunnable);
            post(mSpinRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes queued frames so no redraw loop runs while detached; mSpinning is kept for
        // onAttachedToWindow.
        removeCallbacks(mSpinRunnable);
        super.onDetachedFromWindow();
    }
}
