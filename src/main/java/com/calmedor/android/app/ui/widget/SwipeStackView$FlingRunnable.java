package com.calmedor.android.app.ui.widget;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.ScrollerCompat;
import android.view.animation.OvershootInterpolator;

/**
 * Drives swipe-out and settle-back animations. Each frame feeds the position change to
 * trackMotionScroll while mTouchState is 3 or 4.
 */
class SwipeStackView$FlingRunnable implements Runnable {
    private int mLastFlingX;
    private int mLastFlingY;
    private final ScrollerCompat mScrollerOut;
 	private final ScrollerCompat mScrollerBack;
    private ScrollerCompat mScroller;
    private boolean mNotifyListener;
    
    final SwipeStackView swipeStackView;
    
    SwipeStackView$FlingRunnable(SwipeStackView swipeStackView) {
    	this.swipeStackView = swipeStackView;
		mNotifyListener = true;
		
        mScrollerOut = ScrollerCompat.create(swipeStackView.getContext(), new FastOutSlowInInterpolator());
		mScrollerBack = ScrollerCompat.create(swipeStackView.getContext(), new OvershootInterpolator(1.5F));
		mScroller = mScrollerOut;
	}

    void startScroll(int distanceX, int distanceY, int duration) {
        int initX = 0;
		int initY = 0;
		// The old scroller is stopped before switching, because endFling aborts only the current
		// one.
		mScroller.abortAnimation();
		mScroller = mScrollerOut;
		// Negative runs start at Integer.MAX_VALUE, so coordinates stay non-negative and start
		// plus distance cannot overflow. Only differences are used.
		if (distanceY < 0) {
		    initY = Integer.MAX_VALUE;
		}
		if (distanceX < 0) {
		    initX = Integer.MAX_VALUE;
		}
		mLastFlingX = initX;
		mLastFlingY = initY;
		mNotifyListener = true;
		// Example: distanceX 200 with a first frame at x 50 gives deltaX = 0 - 50 = -50.
		mScroller.startScroll(initX, initY, distanceX, distanceY, duration);
		swipeStackView.mTouchState = 4;
		ViewCompat.postOnAnimation(swipeStackView, this);
    }
    
    void startScrollBack(int distanceX, int distanceY, int duration) {
    	startScrollBack(distanceX, distanceY, duration, true);
    }
    
    /**
     * Same as startScroll, but uses the overshoot scroller. notifyListener is passed through to
     * trackMotionScroll.
     */
    void startScrollBack(int distanceX, int distanceY, int duration, boolean notifyListener) {
        int initX = 0;
		int initY = 0;
		mScroller.abortAnimation();
		mScroller = mScrollerBack;
		if (distanceY < 0) {
		    initY = Integer.MAX_VALUE;
		}
		if (distanceX < 0) {
		    initX = Integer.MAX_VALUE;
		}
		mLastFlingX = initX;
		mLastFlingY = initY;
		mNotifyListener = notifyListener;
		mScroller.startScroll(initX, initY, distanceX, distanceY, duration);
		swipeStackView.mTouchState = 4;
		ViewCompat.postOnAnimation(swipeStackView, this);
    }
    
    /**
     * Resets the state to -1, drops queued frames, reports IDLE, and makes listener notification
     * the default again.
     */
    void endFling() {  
    	swipeStackView.mTouchState = -1;  
    	swipeStackView.removeCallbacks(this);  
       
    	swipeStackView.reportScrollStateChange(SwipeStackView$OnScrollListener.SCROLL_STATE_IDLE);
        
        mScroller.abortAnimation();  
        mNotifyListener = true;
    } 
    
    boolean isFinished() {
    	return mScroller.isFinished();
    }

    @Override
    public void run() {
    	switch (swipeStackView.mTouchState) {
    	// If not finished, state 3 falls through into the state 4 frame handling.
    	case 3:
    		if (mScroller.isFinished()) {
    			return;
    		}
    	case 4: {
    		if (swipeStackView.mDataChanged) {
            	swipeStackView.layoutChildren();
            } 
    		// With no items or no children there is nothing to move, so the animation ends.
    		if (swipeStackView.mItemCount == 0 || swipeStackView.getChildCount() == 0) {
            	endFling();
            	return;
            }
    		final ScrollerCompat scroller = mScroller;

    		boolean more = scroller.computeScrollOffset();
    		final int y = scroller.getCurrY();
    		final int x = scroller.getCurrX();

    		int deltaY = mLastFlingY - y;
    		int deltaX = mLastFlingX - x;

    		// Note the argument order: Y before X.
    		swipeStackView.trackMotionScroll(deltaY, deltaX, mNotifyListener);

    		if (more) {
    			mLastFlingY = y;
    			mLastFlingX = x;
    			ViewCompat.postOnAnimation(swipeStackView, this);

    		} else {
    			endFling();
    		}
    		break;
        }
    	// Any other state, for example a new touch, stops the animation.
    	default:
        	endFling();
            break;
        }
    }
    
}
