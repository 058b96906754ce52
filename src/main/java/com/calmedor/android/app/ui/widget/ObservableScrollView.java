/*
 * A ScrollView that passes its scroll offsets and touch gestures to a single OnScrollListener and
 * also reports a coarse scroll direction. onScrollChanged compares each new offset with the offset
 * at which a direction was last decided, and the touch handlers compare finger Y positions in the
 * same way. Both paths feed reportScrollDirectionChanged, which shares mScrollDirection. That
 * field is reset to 0 on down, up and cancel, so each gesture reports its first direction again.
 * Nothing is tracked or reported while no listener is set.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView implements Scrollable {

	/**
	 * Density-scaled touch slop, read once from the view's context; movements smaller than this
	 * never change the direction.
	 */
	private int mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	private OnScrollListener mOnScrollListener;
	private float mLastMotionY;

	/**
	 * 0 means no direction yet, -1 means toward a smaller scrollY (finger moving down), and 1
	 * means toward a larger scrollY.
	 */
	private int mScrollDirection;
	/**
	 * Only moves when a delta passes the slop, so slow scrolling adds up until it crosses the
	 * threshold; with a slop of 8, four steps of 3 pixels report on the third.
	 */
	private int mLastScrollY;
	
	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(mOnScrollListener != null){
			mOnScrollListener.onScrollChanged(l, t);
			// The delta is negative when the offset grows, for example from 100 to 120 gives -20,
			// which reports direction 1.
			if (reportScrollDirectionChanged(mLastScrollY - t)) {
				mLastScrollY = t;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mOnScrollListener != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Clearing the direction on down makes the new gesture report its first direction
				// even if it matches the previous one.
				mScrollDirection = 0;
				mLastMotionY = ev.getY();
				mOnScrollListener.onDownMotionEvent();
				break;
			case MotionEvent.ACTION_MOVE:
				final float y = ev.getY();
				if (reportScrollDirectionChanged(y - mLastMotionY)) {
					mLastMotionY = y;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mScrollDirection = 0;
				break;
			}
		}
		// The listener calls do not change whether the event is intercepted; that is left to
		// ScrollView.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mOnScrollListener != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				final float y = ev.getY();
				if (reportScrollDirectionChanged(y - mLastMotionY)) {
					mLastMotionY = y;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mScrollDirection = 0;
				// Only this path tells the listener that the gesture ended; the intercept path
				// just resets the direction.
				mOnScrollListener.onUpOrCancelMotionEvent();
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		// Resyncs the reference offset with the restored position, so the next delta is measured
		// from there.
		mLastScrollY = getScrollY();
	}

	@Override
	public int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		this.mOnScrollListener = listener;
	}

	@Override
	public void scrollToValue(int scrollY) {
		// Animates to the offset, keeping the horizontal position at 0.
		smoothScrollTo(0, scrollY);
	}

	@Override
	public int getScrollValue() {
		return getScrollY();
	}


	// Returns true once the movement exceeds the touch slop (halved threshold while no direction is set yet).
	private boolean reportScrollDirectionChanged(final float delta) {
		float averageDelta = mScrollDirection == 0 ? delta / 2 : delta;
		if (Math.abs(averageDelta) > mTouchSlop) {
			if (delta >= 0) {
				if (mScrollDirection >= 0) {
					mScrollDirection = -1;
					mOnScrollListener.onScrollDirectionChanged(-1);
				}
				return true;
			}
			if (mScrollDirection <= 0) {
				mScrollDirection = 1;
				mOnScrollListener.onScrollDirectionChanged(1);
			}
			return true;
		}
		return false;
	}
}
