/*
 * Draws a filled red heart, scaled to the smaller side of its bounds and centred in them. The
 * constructor calls start(). From then on run() reposts itself on the view every 16 ms and
 * invalidates the drawable, until three beat periods (3000 ms) have passed; then stop() leaves the
 * heart at rest size. draw() derives the scale from elapsed uptime through HeartInterpolator, not
 * from a frame count, so late frames do not slow the beat. mRunning and mStartTime are shared
 * between start, stop, run and draw.
 */
package com.calmedor.android.app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.view.HeartInterpolator;

/**
 * A red heart filling the bounds that beats a few times from the moment it is created, then
 * rests. Frames are posted on the given view.
 */
public class AnimatedHeartDrawable extends Drawable implements Animatable, Runnable {
    /**
     * One beat lasts 1000 ms, so the whole animation runs BEATS * BEAT_DURATION = 3000 ms.
     */
    private static final long BEAT_DURATION = 1000;
    private static final int BEATS = 3;
    /**
     * About 60 frames a second.
     */
    private static final long FRAME_DELAY = 16;
    /**
     * At rest the heart fills 80% of the smaller bounds side; a pulse grows it from 0.8 up to 1.0.
     */
    private static final float REST_SCALE = 0.8f;

    private final View mView;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * mUnitHeart is built once in unit coordinates. mHeart and mMatrix are reused on every draw,
     * so no path or matrix is allocated per frame.
     */
    private final Path mUnitHeart = new Path();
    private final Path mHeart = new Path();
    private final Matrix mMatrix = new Matrix();
    private final HeartInterpolator mInterpolator = new HeartInterpolator();
    private boolean mRunning;
    private long mStartTime;

    public AnimatedHeartDrawable(View view) {
        mView = view;
        mPaint.setColor(ContextCompat.getColor(view.getContext(), R.color.red));
        mPaint.setStyle(Paint.Style.FILL);
        // Heart in a unit square, point at the bottom.
        mUnitHeart.moveTo(0.5f, 0.95f);
        // The left half runs from the bottom point up to the top of the left lobe and into the
        // notch at (0.5, 0.18); the last three curves mirror it around x = 0.5.
        mUnitHeart.cubicTo(0.15f, 0.7f, 0f, 0.45f, 0f, 0.3f);
        mUnitHeart.cubicTo(0f, 0.12f, 0.14f, 0.02f, 0.28f, 0.02f);
        mUnitHeart.cubicTo(0.38f, 0.02f, 0.46f, 0.08f, 0.5f, 0.18f);
        mUnitHeart.cubicTo(0.54f, 0.08f, 0.62f, 0.02f, 0.72f, 0.02f);
        mUnitHeart.cubicTo(0.86f, 0.02f, 1f, 0.12f, 1f, 0.3f);
        mUnitHeart.cubicTo(1f, 0.45f, 0.85f, 0.7f, 0.5f, 0.95f);
        mUnitHeart.close();
        // The animation begins at construction, so mView must already be set and not null.
        start();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // With zero width or height there is nothing to scale to.
        if (bounds.isEmpty()) {
            return;
        }
        float scale = REST_SCALE;
        if (mRunning) {
            // HeartInterpolator pulses from 1 up to 1.5625 and back in the first half of a beat.
            float t = ((SystemClock.uptimeMillis() - mStartTime) % BEAT_DURATION) / (float) BEAT_DURATION;
            // With the range stated above, this maps 1..1.5625 onto 0..1. At the peak of 1.5625,
            // pulse is 1 and scale is 0.8 + 0.2 * 1 = 1.0; at 1, scale stays 0.8.
            float pulse = (mInterpolator.getInterpolation(t) - 1f) / 0.5625f;
            scale = REST_SCALE + (1f - REST_SCALE) * pulse;
        }
        // For example, 200 x 100 bounds at rest give a heart 100 * 0.8 = 80 px across.
        final float size = Math.min(bounds.width(), bounds.height()) * scale;
        mMatrix.setScale(size, size);
        // The translation is applied after the scale so the scaled unit square is centred. For 200
        // x 100 bounds at (0, 0) and size 80, the offset is (100 - 40, 50 - 40) = (60, 10).
        mMatrix.postTranslate(bounds.exactCenterX() - size / 2, bounds.exactCenterY() - size / 2);
        mUnitHeart.transform(mMatrix, mHeart);
        canvas.drawPath(mHeart, mPaint);
    }

    @Override
    public void start() {
        // This guard stops a second start() from resetting the clock or posting a second frame
        // chain.
        if (!mRunning) {
            mRunning = true;
            mStartTime = SystemClock.uptimeMillis();
            mView.postDelayed(this, FRAME_DELAY);
        }
    }

    @Override
    public void stop() {
        if (mRunning) {
            mRunning = false;
            // Pending frames are removed, and the redraw then uses REST_SCALE because mRunning is
            // already false.
            mView.removeCallbacks(this);
            invalidateSelf();
        }
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void run() {
        if (!mRunning) {
            return;
        }
        // After 3000 ms the chain ends. A later start() begins a fresh three-beat run from a new
        // mStartTime.
        if (SystemClock.uptimeMillis() - mStartTime >= BEATS * BEAT_DURATION) {
            stop();
            return;
        }
        invalidateSelf();
        mView.postDelayed(this, FRAME_DELAY);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The anti-aliased heart leaves transparent corners in its bounds.
        return PixelFormat.TRANSLUCENT;
    }
}
