/*
 * Draws concentric ripples that grow from a focus point and fade out, and hosts a BlipsView
 * underneath them. init reads the style attributes and builds an AnimatorSet of looping 0..1
 * animators, staggered evenly over one period. startSingleRipple can add up to 16 one-shot
 * animators. Each frame, onDraw gathers the values of every animator, sorts them and draws one
 * circle per value, passing each radius to BlipsView. Attach, detach and visibility changes start
 * and stop the looping set. The focus is the view's centre unless setFocus switches to a
 * caller-set focus.
 */
package com.calmedor.android.app.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RadarView2 extends FrameLayout {

	private static final String TAG = "RadarView";

	private static final int DEFAULT_FILL_COLOR = Color.GRAY;
	private static final int DEFAULT_STROKE_COLOR = Color.BLACK;
	private static final int DEFAULT_STROKE_WIDTH = 0;
	private static final int DEFAULT_DURATION_TIME = 3000;
	private static final int DEFAULT_RIPPLE_COUNT = 2;
	private static final int MAX_SINGLE_RIPPLE_COUNT = 16; // Equals the max animation count.

	private Paint mStrokePaint;
	private Paint mFillPaint;
	/**
	 * BlipsView reads the focus and radii below directly.
	 */
	int mFocusX;
	int mFocusY;
	int mRippleDurationTime;
	float mMaxRadius;
	float mMinRadius;
	private BlipsView mBlipsView;

	/**
	 * When true, onSizeChanged leaves the focus and max radius alone and the caller sets them.
	 */
	boolean mUseCustomFocus = false;

	/**
	 * One slot per ripple value, filled and sorted on each draw.
	 */
	private float[] mValues;
	private AnimatorSet mAnimatorSet;
	private Animator[] mAnimatorsArray;
	private boolean mAnimationRunning = false;
	/**
	 * One-shot ripples from startSingleRipple; SingleRippleListener removes each one when it ends.
	 */
	List<Animator> mAnimators = new ArrayList<Animator>();

	public RadarView2(Context context) {
		super(context);
		init(context, null);
	}

	public RadarView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RadarView2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	@SuppressWarnings("ResourceType")
	private void init(Context context, AttributeSet attrs) {

		// In the layout editor nothing is set up and drawing stays off.
		if (!isInEditMode()) {
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadarView2);

			final int fillColor = a.getColor(R.styleable.RadarView2_fillColor, DEFAULT_FILL_COLOR);
			final int strokeColor = a.getColor(R.styleable.RadarView2_strokeColor, DEFAULT_STROKE_COLOR);
			final float strokeWidth = a.getDimension(R.styleable.RadarView2_strokeWidth, DEFAULT_STROKE_WIDTH);
			mRippleDurationTime = a.getInt(R.styleable.RadarView2_rippleDuration, DEFAULT_DURATION_TIME);
			mMinRadius = a.getDimension(R.styleable.RadarView2_rippleInitialRadius, 0);
			final int rippleCount = a.getInt(R.styleable.RadarView2_rippleCount, DEFAULT_RIPPLE_COUNT);

			a.recycle();

			// Ripples are spaced evenly over one period: the default 3000 ms over 2 ripples starts
			// the second one 1500 ms after the first. rippleCount must be nonzero.
			final int rippleDelay = mRippleDurationTime / rippleCount;
			// Room for every looping ripple plus the most single ripples startSingleRipple allows.
			mValues = new float[rippleCount + MAX_SINGLE_RIPPLE_COUNT];

			mFillPaint = new Paint();
			mFillPaint.setAntiAlias(true);
			mFillPaint.setStyle(Paint.Style.FILL);
			mFillPaint.setColor(fillColor);

			mStrokePaint = new Paint();
			mStrokePaint.setAntiAlias(true);
			mStrokePaint.setStyle(Paint.Style.STROKE);
			mStrokePaint.setColor(strokeColor);
			mStrokePaint.setStrokeWidth(strokeWidth);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mAnimatorsArray = new Animator[rippleCount + MAX_SINGLE_RIPPLE_COUNT];
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.CENTER;
				mBlipsView = new BlipsView(this, getContext());
				// Index 0 keeps the blips beneath any other children.
				addView(mBlipsView, 0, params);

				List<Animator> animatorList = new ArrayList<>();
				ValueAnimator rippleAnimator = createFloatAnimator(0, ValueAnimator.INFINITE);
				// Only the first animator invalidates; all run in step, so one redraw per frame
				// covers every looping ripple.
				rippleAnimator.addUpdateListener(new RippleUpdateListener(this));
				animatorList.add(rippleAnimator);

				for (int i = 1; i < rippleCount; ++i) {
					rippleAnimator = createFloatAnimator(i * rippleDelay, ValueAnimator.INFINITE);
					animatorList.add(rippleAnimator);
				}

				mAnimatorSet = new AnimatorSet();
				mAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
				mAnimatorSet.setDuration(mRippleDurationTime);
				mAnimatorSet.playTogether(animatorList);
			}

			// FrameLayout skips onDraw by default; this turns drawing on.
			setWillNotDraw(false);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// maxRadius is the half-diagonal, so ripples reach the corners: a 300 x 400 view gives
		// focus (150, 200) and radius 250.
		if (!mUseCustomFocus) {
			mFocusX = w / 2;
			mFocusY = h / 2;
			mMaxRadius = (float) Math.sqrt(mFocusX * mFocusX + mFocusY * mFocusY);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// This covers the time before the first size change, when mMaxRadius is still 0.
			if (mMaxRadius <= mMinRadius) {
				return;
			}

			// -1 marks unused slots; animated values lie in 0..1, so they sort above it.
			Arrays.fill(mValues, -1);

			int i = 0;

			for (Animator object : mAnimatorSet.getChildAnimations()) {
				ValueAnimator animator = (ValueAnimator) object;
				mValues[i++] = (Float) animator.getAnimatedValue();
			}

			// Here we add the animations which are created and start dynamically and need to be drawn too.
			Arrays.fill(mAnimatorsArray, null);
			// The list fits because startSingleRipple caps it at 16, so toArray fills this array
			// and puts null after the last element, which ends the loop below.
			mAnimatorsArray = mAnimators.toArray(mAnimatorsArray);
			for (Animator animator : mAnimatorsArray) {
				if (i >= mValues.length) break;
				if (animator == null) break;

				mValues[i++] = (Float) ((ValueAnimator) animator).getAnimatedValue();
			}
			// Clearing again drops references to animators that may since have ended.
			Arrays.fill(mAnimatorsArray, null);

			// Ascending sort; drawing from the end paints the widest, faintest ripple first, with
			// smaller ones over it.
			Arrays.sort(mValues);

			for (int j = mValues.length - 1; j >= 0; --j) {
				if (mValues[j] < 0) break;
				drawRipple(canvas, mValues[j]);
			}

			if (mBlipsView != null) {
				// Blips are redrawn every frame so their fades advance.
				mBlipsView.invalidate();
			}
		} else {
			// Without animator support, only a still outline at the start radius is drawn.
			canvas.drawCircle(mFocusX, mFocusY, mMinRadius + 1 - mStrokePaint.getStrokeWidth(), mStrokePaint);
		}
	}

	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Any other visibility stops the looping ripples and cancels single ones.
		if (visibility == VISIBLE) {
			startRippleAnimation();
		} else {
			stopRippleAnimation();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (getVisibility() == VISIBLE) {
			startRippleAnimation();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The infinite animators would otherwise keep running after the view leaves the window.
		stopRippleAnimation();

		super.onDetachedFromWindow();
	}

	private void drawRipple(Canvas canvas, float currentTime) {
		// currentTime is the animator's 0..1 fraction. With min 20, max 220 and 0.5, the radius is
		// 120 and the alpha is 128.
		float radius = mMinRadius + (mMaxRadius - mMinRadius) * currentTime;
		int alpha = Math.min(255, Math.round(255 * (1 - currentTime)));
		alpha = Math.max(0, alpha);

		mFillPaint.setAlpha(alpha);
		mStrokePaint.setAlpha(alpha);

		canvas.drawCircle(mFocusX, mFocusY, radius, mFillPaint);
		// The outline is inset by its stroke width.
		canvas.drawCircle(mFocusX, mFocusY, radius - mStrokePaint.getStrokeWidth(), mStrokePaint);

		if (mBlipsView != null) {
			// Each drawn ripple may stamp blips near its edge.
			mBlipsView.onRippleRadiusChanged(radius);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private ValueAnimator createFloatAnimator(int delay, int repeatCount) {
		// Each ripple animates a 0..1 fraction that drawRipple maps to radius and alpha.
		ValueAnimator ret = ValueAnimator.ofFloat(0.f, 1.f);
		ret.setRepeatCount(repeatCount);
		ret.setRepeatMode(ValueAnimator.RESTART);
		ret.setStartDelay(delay);
		ret.setDuration(mRippleDurationTime);
		ret.setInterpolator(new AccelerateDecelerateInterpolator());

		return ret;
	}

	@SuppressWarnings("unused")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void startSingleRipple() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			// At most 16 single ripples run at once; extra calls are ignored.
			if (mAnimators.size() >= MAX_SINGLE_RIPPLE_COUNT) {
				return;
			}

			// A repeat count of 0 runs it once; SingleRippleListener removes it from mAnimators on
			// end or cancel.
			ValueAnimator animator = createFloatAnimator(0, 0);
			animator.addUpdateListener(new RippleUpdateListener(this));
			animator.addListener(new SingleRippleListener(this));
			mAnimators.add(animator);
			animator.start();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void startRippleAnimation() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			// The flag keeps repeated attach and visibility callbacks from restarting the set.
			if (!isRippleAnimationRunning()) {
				mAnimatorSet.start();
				mAnimationRunning = true;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void stopRippleAnimation() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			// Single ripples are cancelled only when the looping set was running.
			if (isRippleAnimationRunning()) {
				mAnimatorSet.end();

				// cancel triggers SingleRippleListener, which removes from mAnimators, so
				// iterating a copy avoids changing the list mid-iteration.
				Animator[] copy = new Animator[mAnimators.size()];
				copy = mAnimators.toArray(copy);
				for (Animator l : copy) {
					l.cancel();
				}

				mAnimationRunning = false;
			}
		}
	}

	public boolean isRippleAnimationRunning() {

		return mAnimationRunning;
	}

	public void setUseCustomFocus(boolean useCustomFocus) {
		this.mUseCustomFocus = useCustomFocus;

		// Switching back recentres on the current size; the blips are not regenerated here.
		if (!mUseCustomFocus) {
			mFocusX = getWidth() / 2;
			mFocusY = getHeight() / 2;
			mMaxRadius = (float) Math.sqrt(mFocusX * mFocusX + mFocusY * mFocusY);
		}
	}

	public void setFocus(int x, int y) {
		this.mFocusX = x;
		this.mFocusY = y;

		// generateBlips reads mMaxRadius, so set it with setMaxRadius before calling this. With a
		// custom focus, blips spread over only half that radius.
		mUseCustomFocus = true;

		if (mBlipsView != null) {
			mBlipsView.generateBlips();
		}
	}

	public void setMaxRadius(float value) {
		// No redraw is requested; the new radius shows on the next animation frame.
		this.mMaxRadius = value;
	}
}
