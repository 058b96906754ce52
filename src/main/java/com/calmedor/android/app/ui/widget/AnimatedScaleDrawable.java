/*
 * Draws the wrapped drawable under a canvas scale recomputed from the uptime clock on each draw,
 * so the only animation state kept is the start time and the running flag. A self-rescheduling
 * runnable drives the frames: start posts it through scheduleSelf, each run invalidates and posts
 * the next one, and stop or hiding unschedules it. Bounds, alpha, colour filter, opacity and
 * intrinsic size pass through to the wrapped drawable. Its own invalidation and scheduling
 * requests are routed back out through this drawable's callback.
 */
package com.calmedor.android.app.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Wraps a drawable and scales it about its centre between two scales, repeating every duration
 * while running. The interpolator's output over one cycle is normalised to its own range, so any
 * curve (a heart beat, for instance) maps onto the from-to span; with invert set, the span is
 * walked from the from scale toward the to scale at the curve's peaks.
 */
public class AnimatedScaleDrawable extends Drawable implements Animatable, Runnable, Drawable.Callback {
    /**
     * Roughly 60 frames a second; each frame only invalidates, because the scale is derived from
     * elapsed time rather than counted steps.
     */
    private static final long FRAME_DELAY = 16;
    /**
     * 64 even steps give 65 samples of the interpolator, 0 and 1 included, when finding its output
     * range.
     */
    private static final int SAMPLES = 64;

    private final Drawable mDrawable;
    private long mDuration = 1000;
    /**
     * From and to both default to 1, so nothing is scaled until at least one of them is set.
     */
    private float mFromScale = 1f;
    private float mToScale = 1f;
    private boolean mInvertTransformation;
    private Interpolator mInterpolator = new LinearInterpolator();
    /**
     * Range of the linear default interpolator, so the normalisation leaves its values unchanged
     * until setInterpolator is called.
     */
    private float mMinValue = 0f;
    private float mMaxValue = 1f;
    private boolean mRunning;
    private long mStartTime;

    /**
     * A null drawable is accepted: draw then does nothing and the intrinsic size is reported as
     * -1.
     */
    public AnimatedScaleDrawable(Drawable drawable) {
        mDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }
    }

    public void setDuration(long duration) {
        // Clamped to at least 1 ms because currentScale both divides by it and takes a remainder
        // by it.
        mDuration = Math.max(1, duration);
    }

    public void setFromScale(float fromScale) {
        mFromScale = fromScale;
    }

    public void setToScale(float toScale) {
        mToScale = toScale;
    }

    public void setInvertTransformation(boolean invert) {
        mInvertTransformation = invert;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        // Seeded with opposite extremes so the first sample sets both bounds.
        mMinValue = Float.MAX_VALUE;
        mMaxValue = -Float.MAX_VALUE;
        for (int i = 0; i <= SAMPLES; i++) {
            float v = interpolator.getInterpolation(i / (float) SAMPLES);
            mMinValue = Math.min(mMinValue, v);
            mMaxValue = Math.max(mMaxValue, v);
        }
    }

    /**
     * When stopped, returns the scale the curve's lowest point maps to in either mode. Example:
     * linear curve, from 1, to 1.5, not inverted, 250 ms into a 1000 ms cycle gives f 0.25,
     * flipped to 0.75, so the scale is 1 + 0.5 * 0.75 = 1.375.
     */
    private float currentScale() {
        if (!mRunning) {
            return mInvertTransformation ? mFromScale : mToScale;
        }
        // Phase within the current cycle, in [0, 1); the remainder repeats the cycle without
        // resetting the start time, so 2600 ms after start with duration 1000 gives 0.6.
        float t = ((SystemClock.uptimeMillis() - mStartTime) % mDuration) / (float) mDuration;
        float range = mMaxValue - mMinValue;
        // A flat interpolator has zero range; the factor is then fixed at 0 instead of dividing by
        // zero.
        float f = range > 0 ? (mInterpolator.getInterpolation(t) - mMinValue) / range : 0;
        if (!mInvertTransformation) {
            f = 1 - f;
        }
        return mFromScale + (mToScale - mFromScale) * f;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mDrawable == null) {
            return;
        }
        final Rect bounds = getBounds();
        final float scale = currentScale();
        // Saving and restoring keeps the scale from affecting later drawing on the same canvas.
        final int save = canvas.save();
        canvas.scale(scale, scale, bounds.exactCenterX(), bounds.exactCenterY());
        mDrawable.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mDrawable != null) {
            mDrawable.setBounds(bounds);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable != null ? mDrawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable != null ? mDrawable.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        if (mDrawable != null) {
            mDrawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (mDrawable != null) {
            mDrawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return mDrawable != null ? mDrawable.getOpacity() : android.graphics.PixelFormat.TRANSPARENT;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Becoming visible starts the loop only when visibility actually changed or a restart is
        // asked for. If it is already running, start returns early, so a restart does not reset
        // the phase.
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            if (changed || restart) {
                start();
            }
        } else {
            stop();
        }
        return changed;
    }

    @Override
    public void start() {
        // The guard keeps a second runnable from being posted and keeps the phase when start is
        // called again.
        if (!mRunning) {
            mRunning = true;
            mStartTime = SystemClock.uptimeMillis();
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        if (mRunning) {
            mRunning = false;
            // Removes the pending frame, then redraws once at the resting scale.
            unscheduleSelf(this);
            invalidateSelf();
        }
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void run() {
        // A run that arrives after stop sees the flag cleared and does not reschedule, which ends
        // the loop.
        if (mRunning) {
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    /**
     * Forwarding these three callbacks lets the wrapped drawable's own redraws and animations go
     * through this drawable's host.
     */
    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
