/*
 * Draws a horizontal bar with evenly spaced ticks and two round thumbs joined by a thicker line,
 * and lets the user drag either thumb to choose a range of tick indices. Tick positions are
 * computed from the current width between barLeft and barRight, which are inset by the thumb
 * radius so a thumb at either end stays inside the padding. The indices are the stored state.
 * mLeftX and mRightX are pixel positions that follow the finger during a drag and are snapped back
 * to the ticks on a size change, on release and in setThumbIndices. setThumbIndices notifies the
 * listener on every call, while a drag notifies it only when an index changes.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calmedor.android.app.R;

/**
 * Horizontal bar with a number of ticks and two thumbs that pick a range of tick indices. The
 * thumbs snap to the ticks; every change of either index is reported to the listener.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
    }

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mConnectingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;
    /**
     * Defaults give two ticks with the thumbs at both ends; the constructor overwrites them from
     * attributes.
     */
    private int mTickCount = 2;
    private int mLeftIndex;
    private int mRightIndex = 1;
    /**
     * -1 until onSizeChanged or setThumbIndices places the thumbs from the width.
     */
    private float mLeftX = -1;
    private float mRightX = -1;
    /** -1 while no thumb is dragged, 0 for the left thumb, 1 for the right one. */
    private int mDragged = -1;
    private OnRangeBarChangeListener mListener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar, defStyle, 0);
        mBarPaint.setColor(a.getColor(R.styleable.RangeBar_rb_barColor, 0xFFCCCCCC));
        mBarPaint.setStrokeWidth(a.getDimension(R.styleable.RangeBar_rb_barWeight, 2 * density));
        mConnectingPaint.setColor(a.getColor(R.styleable.RangeBar_rb_connectingLineColor, 0xFF17BCE2));
        mConnectingPaint.setStrokeWidth(a.getDimension(R.styleable.RangeBar_rb_connectingLineWeight, 4 * density));
        mConnectingPaint.setStrokeCap(Paint.Cap.ROUND);
        mThumbPaint.setColor(a.getColor(R.styleable.RangeBar_rb_thumbColor, 0xFF17BCE2));
        mThumbRadius = a.getDimension(R.styleable.RangeBar_rb_thumbRadius, 10 * density);
        int tickCount = a.getInt(R.styleable.RangeBar_rb_tickCount, 2);
        a.recycle();
        // A count below 2 from XML is raised to 2, whereas setTickCount throws; at least 2 is
        // needed because tickX divides by mTickCount - 1.
        mTickCount = Math.max(2, tickCount);
        mRightIndex = mTickCount - 1;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    /**
     * Sets the number of ticks (at least 2) and moves the thumbs to the two ends.
     */
    public void setTickCount(int tickCount) {
        if (tickCount < 2) {
            throw new IllegalArgumentException("tickCount must be at least 2: " + tickCount);
        }
        mTickCount = tickCount;
        // Moves both thumbs to the ends, which also notifies the listener.
        setThumbIndices(0, tickCount - 1);
    }

    /**
     * Indices are clamped to the ticks, and the left one to the right one.
     */
    public void setThumbIndices(int leftThumbIndex, int rightThumbIndex) {
        // The right index is clamped first so that it can cap the left one: (5, 2) with 4 ticks
        // gives right 2 and left 2.
        mRightIndex = Math.max(0, Math.min(mTickCount - 1, rightThumbIndex));
        mLeftIndex = Math.max(0, Math.min(mRightIndex, leftThumbIndex));
        // Before the first layout getWidth is 0 and these positions are meaningless; onSizeChanged
        // recomputes them from the indices.
        mLeftX = tickX(mLeftIndex);
        mRightX = tickX(mRightIndex);
        invalidate();
        // Called even when neither index changed.
        notifyListener();
    }

    public int getLeftIndex() {
        return mLeftIndex;
    }

    public int getRightIndex() {
        return mRightIndex;
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onIndexChangeListener(this, mLeftIndex, mRightIndex);
        }
    }

    private float barLeft() {
        return getPaddingLeft() + mThumbRadius;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - mThumbRadius;
    }

    private float tickX(int index) {
        // Linear spacing: with barLeft 10, barRight 310 and 4 ticks, index 2 lands at 10 + 300 * 2
        // / 3 = 210.
        return barLeft() + (barRight() - barLeft()) * index / (mTickCount - 1);
    }

    private int nearestIndex(float x) {
        final float length = barRight() - barLeft();
        // A bar with no length, in a view narrower than the padding plus two thumb radii, maps
        // every x to index 0 instead of dividing by a zero length.
        if (length <= 0) {
            return 0;
        }
        // Rounds to the nearest tick: on the bar above, x 170 gives 160 / 300 * 3 = 1.6, which
        // rounds to 2 and is then clamped into range.
        final int index = Math.round((x - barLeft()) / length * (mTickCount - 1));
        return Math.max(0, Math.min(mTickCount - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height wraps the thumb diameter plus vertical padding, while the width takes what
        // the parent offers.
        int height = (int) Math.ceil(mThumbRadius * 2 + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mLeftX = tickX(mLeftIndex);
        mRightX = tickX(mRightIndex);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(barLeft(), cy, barRight(), cy, mBarPaint);
        // Tick marks reach a third of the thumb radius above and below the bar.
        final float tickHalf = mThumbRadius / 3;
        for (int i = 0; i < mTickCount; i++) {
            final float x = tickX(i);
            canvas.drawLine(x, cy - tickHalf, x, cy + tickHalf, mBarPaint);
        }
        canvas.drawLine(mLeftX, cy, mRightX, cy, mConnectingPaint);
        canvas.drawCircle(mLeftX, cy, mThumbRadius, mThumbPaint);
        canvas.drawCircle(mRightX, cy, mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        final float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on a tie the one on the side of the touch.
                final float dl = Math.abs(x - mLeftX);
                final float dr = Math.abs(x - mRightX);
                // With both thumbs at x 100, a touch at 90 gives dl == dr and picks the left
                // thumb, and a touch at 110 picks the right one, so stacked thumbs can be pulled
                // apart in either direction.
                mDragged = dl < dr || (dl == dr && x < mLeftX) ? 0 : 1;
                // Keeps a scrolling parent from taking the gesture while a thumb is held; this is
                // undone on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen thumb jumps to the touch at once instead of waiting for the first
                // move.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Ignores moves when no thumb was taken on the down event.
                if (mDragged >= 0) {
                    moveThumb(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragged >= 0) {
                    mDragged = -1;
                    // Snaps the released thumbs from the finger position back onto their ticks.
                    mLeftX = tickX(mLeftIndex);
                    mRightX = tickX(mRightIndex);
                    invalidate();
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
        }
        // Reached for other actions, such as extra pointers.
        return super.onTouchEvent(event);
    }

    private void moveThumb(float x) {
        if (mDragged == 0) {
            // The left thumb is bounded by the bar start and the right thumb, and the right thumb
            // by the left thumb and the bar end, so the two can meet but never cross.
            mLeftX = Math.max(barLeft(), Math.min(mRightX, x));
        } else {
            mRightX = Math.min(barRight(), Math.max(mLeftX, x));
        }
        final int left = nearestIndex(mLeftX);
        final int right = nearestIndex(mRightX);
        invalidate();
        // The listener hears only changes of index, not every pixel of movement.
        if (left != mLeftIndex || right != mRightIndex) {
            mLeftIndex = left;
            mRightIndex = right;
            notifyListener();
        }
    }
}
