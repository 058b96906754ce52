/*
 * In bottom mode, an upward drag past the end of the child slides the child up, and a release far
 * enough along starts a refresh. Top mode hands each touch event to the superclass unchanged.
 * onInterceptTouchEvent records where the finger went down and claims the gesture once it has
 * moved up by more than the touch slop. onTouchEvent then moves the child and decides on release,
 * and the two handlers share mInitialY and mDragging.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Swipe-to-refresh layout that refreshes either on a pull down at the top of its child (direction
 * {@link #DIRECTION_TOP}, the default) or on a pull up at the bottom of its child
 * ({@link #DIRECTION_BOTTOM}).
 */
public class UpDownSwipeRefreshLayout extends SwipeRefreshLayout {
    public static final int DIRECTION_TOP = 0;
    public static final int DIRECTION_BOTTOM = 1;
    /**
     * Half the finger travel becomes pull, so a release needs twice mTriggerDistance of upward
     * movement.
     */
    private static final float DRAG_RATE = .5f;

    private final View mCircle;
    private final int mTouchSlop;
    /**
     * 64 dp in pixels; at density 2.0 that is 128 px, which takes 256 px of finger travel to
     * reach.
     */
    private final float mTriggerDistance;
    private int mDirection = DIRECTION_TOP;
    /**
     * Kept here because bottom mode calls the listener itself instead of going through the
     * superclass.
     */
    private OnRefreshListener mRefreshListener;
    private float mInitialY;
    private boolean mDragging;

    public UpDownSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public UpDownSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The progress circle is the only child added by the constructor.
        mCircle = getChildCount() > 0 ? getChildAt(0) : null;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = 64 * getResources().getDisplayMetrics().density;
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    public int getDirection() {
        return mDirection;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        super.setOnRefreshListener(listener);
    }

    /**
     * Returns the first child that is not the progress circle, or null when there is none.
     */
    protected View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mCircle) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean canChildScrollUp() {
        // A bottom layout never starts the pull-down refresh.
        return mDirection == DIRECTION_BOTTOM || super.canChildScrollUp();
    }

    public boolean canChildScrollDown() {
        View target = getTarget();
        return target != null && target.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDirection != DIRECTION_BOTTOM) {
            return super.onInterceptTouchEvent(ev);
        }
        // While the child can still scroll toward its end, the drag belongs to the child and is
        // not intercepted.
        if (!isEnabled() || isRefreshing() || canChildScrollDown()) {
            mDragging = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only an upward move counts, since mInitialY minus the current y is positive when
                // the finger goes up.
                if (mInitialY - ev.getY() > mTouchSlop) {
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDirection != DIRECTION_BOTTOM) {
            return super.onTouchEvent(ev);
        }
        if (!isEnabled() || isRefreshing()) {
            return false;
        }
        final View target = getTarget();
        // Clamped at 0 when the finger is below its start point; on ACTION_DOWN this uses the old
        // start point and goes unused.
        final float pull = Math.max(0, (mInitialY - ev.getY()) * DRAG_RATE);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && mInitialY - ev.getY() > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging && target != null) {
                    // Moves the child up by the pull, capped at the trigger distance: 300 px of
                    // travel at density 2 gives pull 150, shown as -128.
                    target.setTranslationY(-Math.min(pull, mTriggerDistance));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (target != null) {
                    // The child animates back on both release and cancel, whether or not a refresh
                    // starts.
                    target.animate().translationY(0).setDuration(200).start();
                }
                // A cancel never refreshes; at a 128 px trigger, 256 px of upward travel is the
                // least that starts one.
                if (mDragging && ev.getActionMasked() == MotionEvent.ACTION_UP && pull >= mTriggerDistance) {
                    setRefreshing(true);
                    if (mRefreshListener != null) {
                        mRefreshListener.onRefresh();
                    }
                }
                mDragging = false;
                return false;
        }
        return true;
    }
}
