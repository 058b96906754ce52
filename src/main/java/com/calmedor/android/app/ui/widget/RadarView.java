/*
 * Draws concentric circles (ripples) that grow from a focus point and fade out, plus a child view
 * of coloured dots (blips) that light up when a ripple passes over them. On API 11 and later, init
 * builds an AnimatorSet of rippleCount endlessly repeating 0→1 progress animators, started at
 * evenly spaced delays. One-shot ripples from startSingleRipple are tracked in mAnimators. Each
 * frame, onDraw gathers every progress value, sorts them and draws a circle for each. Every drawn
 * radius is passed to BlipsView, which stamps blips near that radius and then fades them.
 * Animation starts and stops with visibility and window attachment.
 */
package com.calmedor.android.app.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class RadarView extends FrameLayout {
    private static final String TAG = "RadarView";

    private static final int DEFAULT_FILL_COLOR = Color.GRAY;
    private static final int DEFAULT_STROKE_COLOR = Color.BLACK;
    private static final int DEFAULT_STROKE_WIDTH = 0;
    private static final int DEFAULT_DURATION_TIME = 3000;
    private static final int DEFAULT_RIPPLE_COUNT = 2;
    /**
     * Caps how many one-shot ripples can run at once, and also adds spare room to mValues and
     * mAnimatorsArray so every running ripple has a slot.
     */
    private static final int MAX_SINGLE_RIPPLE_COUNT = 16;

    private int mFocusX;
    private int mFocusY;

    /**
     * When true, resizing leaves mFocusX, mFocusY and mMaxRadius as set, and BlipsView does not
     * regenerate blips on resize.
     */
    private boolean mUseCustomFocus = false;

    /**
     * Radius in px that a ripple reaches at progress 1; by default the distance from the centre to
     * a corner.
     */
    private float mMaxRadius;
    private float mMinRadius;
    private int mRippleDurationTime;
    private boolean mAnimationRunning = false;

    private Paint mFillPaint;
    private Paint mStrokePaint;

    private AnimatorSet mAnimatorSet;
    /**
     * One-shot ripples still running; each removes itself on end or cancel, so the size counts
     * live ripples.
     */
    private List<Animator> mAnimators = new ArrayList<Animator>();
    private Animator[] mAnimatorsArray;
    /**
     * Per-frame scratch array of ripple progress values in [0,1]; slots left at -1 mark unused
     * entries.
     */
    private float[] mValues;

    private BlipsView mBlipsView;

    /**
     * This constructor runs init without attributes, so the default values are used.
     */
    public RadarView(Context context) {
        super(context);
        init(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor nothing is set up, and onDraw returns early there for the same
        // reason.
        if (isInEditMode()) return;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RadarView);
        // Attributes are read by styleable index: 1 fill colour, 5 stroke colour, 6 stroke width,
        // 4 duration, 2 minimum radius, 3 ripple count.
        int fillColor = typedArray.getColor(1, DEFAULT_FILL_COLOR);
        int strokeColor = typedArray.getColor(5, DEFAULT_STROKE_COLOR);
        float strokeWidth = typedArray.getDimension(6, DEFAULT_STROKE_WIDTH);
        mRippleDurationTime = typedArray.getInt(4, DEFAULT_DURATION_TIME);
        mMinRadius = typedArray.getDimension(2, 0);
        int rippleCount = typedArray.getInt(3, DEFAULT_RIPPLE_COUNT);
        typedArray.recycle();
        //calculate delay
        int delayTime = mRippleDurationTime / rippleCount;
        // Room for every continuous ripple plus the most single ripples allowed, so onDraw can fit
        // every progress value.
        mValues = new float[rippleCount + MAX_SINGLE_RIPPLE_COUNT];
        //setup paints
        mFillPaint = new Paint();
        mFillPaint.setAntiAlias(true);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(fillColor);
        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(strokeColor);
        mStrokePaint.setStrokeWidth(strokeWidth);

        // Property animators need API 11, so the animators and the blip layer are built only on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mAnimatorsArray = new Animator[rippleCount + MAX_SINGLE_RIPPLE_COUNT];
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            mBlipsView = new BlipsView(getContext());
            // Index 0 puts the blips behind any children declared in XML; the ripples from onDraw
            // sit below the blips.
            addView(mBlipsView, 0, params);

            List<Animator> animators = new ArrayList<Animator>();
            // Only this first animator redraws the view; all children of the set run together, so
            // one listener per frame redraws every ripple.
            ValueAnimator animator = createFloatAnimator(0, ValueAnimator.INFINITE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    RadarView.this.invalidate();
                }
            });

            //create animations
            animators.add(animator);
            // Animator i starts i * delayTime ms late; with 3000 ms and 2 ripples the second
            // starts at 1500 ms, so the rings stay evenly spaced.
            for (int i = 1; i < rippleCount; i++) {
                animators.add(createFloatAnimator(i * delayTime, ValueAnimator.INFINITE));
            }

            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            mAnimatorSet.setDuration(mRippleDurationTime);
            mAnimatorSet.playTogether(animators);
        }
        // ViewGroups skip onDraw by default, and the ripples are drawn there.
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // center the focus point and set max radius size unless a custom focus is used
        if (!mUseCustomFocus) {
            mFocusX = width / 2;
            mFocusY = height / 2;
            // Half the diagonal, so a ripple reaches the corners: a 400×300 view gives focus
            // (200,150) and radius 250.
            mMaxRadius = (float) Math.sqrt(mFocusX * mFocusX + mFocusY * mFocusY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Nothing is drawn until the maximum radius exceeds the minimum, for example before
            // the first size change, while mMaxRadius is still 0.
            if (mMaxRadius > mMinRadius) {
                //reset animation values
                Arrays.fill(mValues, -1.0f);
                int index = 0;
                //get animation values
                for (Animator animator : mAnimatorSet.getChildAnimations()) {
                    // Every child was built by createFloatAnimator, so each is a ValueAnimator
                    // yielding a Float.
                    mValues[index] = (float) ((ValueAnimator) animator).getAnimatedValue();
                    index++;
                }
                Arrays.fill(mAnimatorsArray, null);
                // toArray puts null after the last element when the buffer is larger, which is
                // what the null check below stops on.
                mAnimatorsArray = mAnimators.toArray(mAnimatorsArray);
                for (Animator animator : mAnimatorsArray) {
                    if (index >= mValues.length)
                        break;
                    if (animator == null)
                        break;
                    mValues[index] = (float) ((ValueAnimator) animator).getAnimatedValue();
                    index++;
                }
                // Clears the buffer so finished single ripples are not kept alive between frames.
                Arrays.fill(mAnimatorsArray, null);
                // The ascending sort puts the -1 fillers first; walking from the end draws the
                // largest, faintest rings first, so smaller rings paint over them.
                Arrays.sort(mValues);
                for (int i = mValues.length - 1; i >= 0; i--) {
                    float val = mValues[i];
                    if (val < 0)
                        break;
                    drawRipple(canvas, val);
                }
                // BlipsView has no animator of its own, so it redraws only as often as the radar
                // does.
                if (mBlipsView != null)
                    mBlipsView.invalidate();
            }
        } else {
            // Below API 11 only a still outline at the minimum radius is shown.
            canvas.drawCircle(mFocusX, mFocusY, mMinRadius + 1 - mStrokePaint.getStrokeWidth(), mStrokePaint);
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE)
            startRippleAnimation();
        else
            stopRippleAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE)
            startRippleAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRippleAnimation();
        super.onDetachedFromWindow();
    }

    private void drawRipple(Canvas canvas, float percent) {
        // Progress maps linearly from the minimum to the maximum radius while alpha falls from 255
        // to 0: with min 20, max 220 and progress 0.25, the radius is 70 and alpha is
        // round(191.25) = 191.
        float radius = mMinRadius + (mMaxRadius - mMinRadius) * percent;
        int alpha = Math.max(0, Math.min(255, Math.round(255.0f * (1.0f - percent))));
        mFillPaint.setAlpha(alpha);
        mStrokePaint.setAlpha(alpha);
        //draw the ripple
        canvas.drawCircle(mFocusX, mFocusY, radius, mFillPaint);
        // The outline is inset by the stroke width so it sits inside the filled disc.
        canvas.drawCircle(mFocusX, mFocusY, radius - mStrokePaint.getStrokeWidth(), mStrokePaint);
        if (mBlipsView != null)
            mBlipsView.onRippleRadiusChanged(radius);
    }


    /**
     * Creates a FloatAnimation that controls the radius of a ripple
     *
     * @param delay  This is the delay of the animation - used to create multiple ripples
     * @param repeat This is the repeat count. Set to -1 for infinite repeats
     * @return the animation
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private ValueAnimator createFloatAnimator(int delay, int repeat) {
        // Yields progress from 0 to 1, which drawRipple turns into radius and alpha.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setRepeatCount(repeat);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setStartDelay(delay);
        animator.setDuration(mRippleDurationTime);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        return animator;
    }


    /**==========================================================================================
     * Public API
     ===========================================================================================*/

    //region public api
    /**
     * Starts a single ripple animation (non-continuous).
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startSingleRipple() {
        // Past 16 live single ripples, further calls are ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || mAnimators.size() >= MAX_SINGLE_RIPPLE_COUNT)
            return;
        ValueAnimator animator = createFloatAnimator(0, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RadarView.this.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing on both end and cancel keeps mAnimators limited to live ripples, which
                // the cap above counts.
                mAnimators.remove(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mAnimators.remove(animation);
            }
        });
        mAnimators.add(animator);
        animator.start();
    }

    /**
     * Starts the continuous animation
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startRippleAnimation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isInEditMode())
            return;
        // The flag, not the set's own state, guards against starting the set twice.
        if (!isRippleAnimationRunning()) {
            mAnimatorSet.start();
            mAnimationRunning = true;
        }
    }

    /**
     * Stops the ripple animation (single/continuous)
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void stopRippleAnimation() {
        stopRippleAnimation(true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void stopRippleAnimation(boolean finishAnimationRun) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return;
        if (isRippleAnimationRunning()) {
            if (finishAnimationRun) {
                mAnimatorSet.end(); //enable listener.onAnimationEnd
            } else {
                mAnimatorSet.cancel(); //enable listener.onAnimationCancel
            }
            // Works on a copy because end() and cancel() run the listeners that remove entries
            // from mAnimators during the loop.
            Animator[] animators = new Animator[mAnimators.size()];
            animators = mAnimators.toArray(animators);
            for (Animator animator : animators) {
                if (finishAnimationRun) {
                    animator.end();
                } else {
                    animator.cancel();
                }
            }
            mAnimationRunning = false;
        }
    }

    /**
     * Checks to see if the continuous animation is running
     *
     * @return true if the animation is running
     */
    public boolean isRippleAnimationRunning() {
        return mAnimationRunning;
    }

    /**
     * Use this to specify that you want the focus point to be customized. The default
     * focus point is the center of the view. Note that calling this will prevent
     * the focus point from being reset on layout.
     *
     * @param useCustomFocus set to true if you want to set the focus point location manually
     */
    public void setUseCustomFocus(boolean useCustomFocus) {
        mUseCustomFocus = useCustomFocus;
        // Turning custom focus off recentres at once from the current size instead of waiting for
        // the next resize.
        if (!useCustomFocus) {
            // reset and use center by default
            mFocusX = getWidth() / 2;
            mFocusY = getHeight() / 2;
            mMaxRadius = (float) Math.sqrt(mFocusX * mFocusX + mFocusY * mFocusY);
        }
    }

    /**
     * Sets the focus point. This is the center point of the ripples.
     *
     * @param x x-coord in px
     * @param y y-coord in px
     */
    public void setFocus(int x, int y) {
        mFocusX = x;
        mFocusY = y;
        // Setting a focus also turns custom focus on, so later resizes keep this point.
        mUseCustomFocus = true;
        if (mBlipsView != null)
            mBlipsView.generateBlips();
    }

    /**
     * Sets the radius of the ripples. The ripple radius will fill to this radius but never exceed it.
     * The ripple doesn't care if this destination radius is outside the view bounds or not.
     *
     * @param maxRadius the destination radius
     */
    public void setMaxRadius(float maxRadius) {
        // Unless custom focus is on, the next size change overwrites this value.
        mMaxRadius = maxRadius;
    }
    //endregion

    //draw male/female icons around the ripple
    private class Blip {
        /**
         * 0 means the blip has never been hit, which makes onDraw see it as fully faded.
         */
        long blipTime = 0; //the time that the ripple's radius intersected the blip.
        /**
         * Distance from the focus to the blip, compared against each ripple radius.
         */
        float radius;
        int x;
        int y;
        int color = 0xFF0000;
        /**
         * Starts invisible; becomes visible only after a ripple stamps blipTime.
         */
        int alpha = 0;
    }

    private class BlipsView extends View {
        List<Blip> blips;
        int femaleColor;
        int maleColor;
        Paint blipPaint;
        Random random;
        float radius;
        /**
         * A faded blip settles at alpha 255 - 224 = 31 rather than disappearing.
         */
        private static final int MAX_ALPHA_OFFSET = 224;
        /**
         * A ripple counts as touching a blip when their radii differ by at most this many px.
         */
        private static final float MAX_BLIP_RADIUS = 5.0f;

        public BlipsView(Context context) {
            super(context);
            femaleColor = ContextCompat.getColor(context, R.color.red);
            maleColor = ContextCompat.getColor(context, R.color.blue);
            blipPaint = new Paint();
            blipPaint.setAntiAlias(true);
            blipPaint.setStyle(Paint.Style.FILL);
            random = new Random();
            blips = new ArrayList<Blip>();
            // Drawn dot radius of 4dp, also added to the dead zone in generateBlips.
            radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (!mUseCustomFocus) {
                generateBlips();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            long currentTime = SystemClock.uptimeMillis();
            // blips fade out over a quarter of the ripple duration
            float fadeDuration = mRippleDurationTime / 4.0f;
            for (Blip blip : blips) {
                blipPaint.setColor(blip.color);
                // The alpha worked out below takes effect on the next frame, as this draw uses the
                // stored value.
                blipPaint.setAlpha(blip.alpha);
                canvas.drawCircle(blip.x, blip.y, radius, blipPaint);

                long dtp = currentTime - blip.blipTime;
                // The offset grows linearly with time since the hit: 375 ms into a 750 ms fade
                // gives 375*224/750 = 112, so alpha 143.
                int alphaOffset = (int) Math.min(MAX_ALPHA_OFFSET, dtp * MAX_ALPHA_OFFSET / fadeDuration);
                alphaOffset = Math.max(0, alphaOffset);
                int newAlpha = 255 - alphaOffset;
                if (newAlpha == blip.alpha) continue;
                // A blip never hit has a huge elapsed time and so the maximum offset; this keeps
                // it at 0 instead of showing it at 31.
                if (blip.alpha == 0 && alphaOffset == MAX_ALPHA_OFFSET) {
                    continue;
                }
                blip.alpha = newAlpha;
            }
        }

        void generateBlips() {
            // Blips are kept out of a band around the focus as wide as the minimum radius plus one
            // dot radius.
            int deadZone = (int) (mMinRadius + radius);
            // A custom focus halves the reach used to bound blip placement.
            int safeZone = (int) mMaxRadius / (mUseCustomFocus ? 2 : 1);
            //validate the width leaves space for the blips to be drawn
            int width = Math.min(Math.min(getWidth(), getHeight()),
                    safeZone + Math.min(mFocusX, mFocusY)) - deadZone;
            // If no room is left, the previous blips are kept unchanged.
            if (width > 0) {
                blips.clear();
                // Between 5 and 10 blips, each coloured at random from the two colours.
                int totalBlips = random.nextInt(6) + 5;
                for (int i = 0; i < totalBlips; i++) {
                    Blip blip = new Blip();
                    //get the color
                    int rv = random.nextInt(2);
                    blip.color = rv == 0 ? femaleColor : maleColor;
                    int x = random.nextInt(width);
                    int y = random.nextInt(width);
                    // Values at or past deadZone are shifted by deadZone, leaving the gap
                    // [deadZone, 2*deadZone) empty; with deadZone 8, x = 100 becomes 108.
                    if (x >= deadZone)
                        x += deadZone;
                    blip.x = x;
                    y = y < deadZone ? y : y + deadZone;
                    blip.y = y;
                    blip.radius = (float) Math.sqrt((mFocusX - blip.x) * (mFocusX - blip.x) + (mFocusY - blip.y) * (mFocusY - blip.y));
                    blips.add(blip);
                }
            }
        }

        void onRippleRadiusChanged(float radius) {
            //check and verify each blip
            long currentTime = SystemClock.uptimeMillis();
            for (Blip blip : blips) {
                if (blip == null) continue;
                float dr = radius - blip.radius;
                // Only blips whose distance is within 5 px of this ring get the current time,
                // restarting their fade from full alpha.
                if (dr < -MAX_BLIP_RADIUS || dr > MAX_BLIP_RADIUS) continue;
                blip.blipTime = currentTime;
            }
        }
    }
}
