/*
 * Limits paging to touches that begin inside the circle inscribed in the view. The result of the
 * ACTION_DOWN test is kept in a flag until the gesture ends. While the flag is false, both
 * interception and touch handling return false without running the ViewPager logic.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager subclass that treats the scrolling area as round.
 */
public class RoundViewPager extends ViewPager {
    /**
     * Starts true so that gestures are handled before any ACTION_DOWN has been seen.
     */
    private boolean mIsInitialMotionInside = true;

    public RoundViewPager(Context context) {
        super(context);
    }

    public RoundViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        preHandleMotion(ev);
        return mIsInitialMotionInside && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        preHandleMotion(ev);
        return mIsInitialMotionInside && super.onTouchEvent(ev);
    }

    private boolean isInsideMotion(MotionEvent ev) {
        final int cx = getWidth() / 2;
        final int cy = getHeight() / 2;
        final int minR = Math.min(cx, cy);
        final int dx = (int) ev.getX() - cx;
        final int dy = (int) ev.getY() - cy;
        // The squared distance is compared with the squared radius to avoid a square root. In a
        // 200x100 view the radius is 50, so a touch at (160,50) gives 3600, which is more than
        // 2500 and so outside.
        final int distance = dx * dx + dy * dy;
        return distance <= minR * minR;
    }

    private void preHandleMotion(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mIsInitialMotionInside = isInsideMotion(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
            // Resetting on UP and CANCEL stops a rejected gesture from affecting the next one.
            case MotionEvent.ACTION_UP:
                mIsInitialMotionInside = true;
                break;
        }
    }
}
