/*
 * Vertical nested scroll view that sends scroll offsets, touch down and up, and scroll direction
 * changes to one listener set through setOnScrollListener. The direction comes from two sources
 * that share mScrollDirection: offset changes in onScrollChanged and finger moves in the touch
 * handlers. Each source keeps its own baseline, which moves only after a change passes the slop.
 * While no listener is set, nothing is reported and no baseline moves.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ObservableNestedScrollView extends NestedScrollView implements Scrollable {

    private OnScrollListener mOnScrollListener;
    /**
     * Scroll offset at the last change that passed the slop; the baseline for offset-based
     * direction.
     */
    private int mLastScrollY;
    private int mTouchSlop;
    /**
     * 1 while the offset grows (finger moving up), -1 while it shrinks, 0 after a down, up or
     * cancel.
     */
    private int mScrollDirection;
    /**
     * Finger y at the last move that passed the slop; the baseline for touch-based direction.
     */
    private float mLastMotionY;
    
    public ObservableNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Paging touch slop in pixels, the smallest movement counted toward a direction.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledPagingTouchSlop();
    }

    public ObservableNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledPagingTouchSlop();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged(l, t);
            // A growing offset gives a negative delta and so direction 1.
            if (reportScrollDirectionChanged(mLastScrollY - t)) {
                mLastScrollY = t;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mOnScrollListener != null) {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts with no direction, so its first move needs twice the slop.
                mScrollDirection = 0;
                mLastMotionY = event.getY();
                mOnScrollListener.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // A finger moving down gives a positive delta and direction -1, matching a
                // shrinking offset.
                if (reportScrollDirectionChanged(y - mLastMotionY)) {
                    mLastMotionY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mScrollDirection = 0;
                break;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnScrollListener != null) {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                if (reportScrollDirectionChanged(y - mLastMotionY)) {
                    mLastMotionY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mScrollDirection = 0;
                // The listener hears about up and cancel only from onTouchEvent; the intercept
                // path just clears the direction.
                mOnScrollListener.onUpOrCancelMotionEvent();
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    // Reports -1 for a non-negative delta and 1 for a negative one, once per direction change;
    // the slop check is doubled while no direction has been set yet.
    private boolean reportScrollDirectionChanged(float delta) {
        float diff = Math.abs(delta);
        if (mScrollDirection == 0) {
            // With slop 16 and no direction yet, a delta of -40 halves to 20, passes, and reports
            // 1.
            diff = diff / 2;
        }
        boolean reported = false;
        if (diff > mTouchSlop) {
            if (delta >= 0) {
                if (mScrollDirection >= 0) {
                    mScrollDirection = -1;
                    mOnScrollListener.onScrollDirectionChanged(-1);
                }
            } else {
                if (mScrollDirection <= 0) {
                    mScrollDirection = 1;
                    mOnScrollListener.onScrollDirectionChanged(1);
                }
            }
            // This is true whenever the slop is passed, even with no direction change, so callers
            // still move their baseline. With direction 1, a later delta of -40 moves it but
            // reports nothing.
            reported = true;
        }
        return reported;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // The restored position becomes the offset baseline, so the next change isn't measured
        // from a stale value.
        mLastScrollY = getScrollY();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    @Override
    public void scrollToValue(int t) {
        // Scrolls with animation; the horizontal offset is kept at 0.
        smoothScrollTo(0, t);
    }

    @Override
    public int getScrollValue() {
        return getScrollY();
    }
}
