package com.calmedor.android.app.ui.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Animates a zoom level from a start value to an end value over a short time, in the manner of
 * a Scroller: call {@link #computeZoom()} on each frame and read {@link #getCurrZoom()}.
 */
public class Zoomer {
    private final Interpolator mInterpolator = new DecelerateInterpolator();
    private final long mAnimationDurationMillis;
    private boolean mFinished = true;
    private float mStartZoom;
    private float mEndZoom;
    private float mCurrentZoom;
    private long mStartRTC;

    public Zoomer(Context context) {
        mAnimationDurationMillis = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Stops (true) or resumes (false) the animation, leaving the current zoom as it is.
     */
    public void forceFinished(boolean finished) {
        mFinished = finished;
    }

    public void startZoom(float startZoom, float endZoom) {
        mStartRTC = SystemClock.elapsedRealtime();
        mStartZoom = startZoom;
        mEndZoom = endZoom;
        mCurrentZoom = startZoom;
        mFinished = false;
    }

    /**
     * Updates the current zoom; returns false once the animation has finished.
     */
    public boolean computeZoom() {
        if (mFinished) {
            return false;
        }
        long elapsed = SystemClock.elapsedRealtime() - mStartRTC;
        if (elapsed >= mAnimationDurationMillis) {
            mFinished = true;
            mCurrentZoom = mEndZoom;
            return true;
        }
        float t = mInterpolator.getInterpolation(elapsed / (float) mAnimationDurationMillis);
        mCurrentZoom = mStartZoom + (mEndZoom - mStartZoom) * t;
        return true;
    }

    public float getCurrZoom() {
        return mCurrentZoom;
    }
}
