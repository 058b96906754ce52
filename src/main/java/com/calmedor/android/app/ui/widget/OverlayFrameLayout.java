/*
 * A ShadowFrameLayout that draws one extra drawable in onDraw after the superclass drawing, sized
 * to the whole view. The drawable comes from the first styleable attribute, from setOverlay or
 * from setOverlayColor. It is kept at full size, given this view's drawable state and registered
 * with the view as its callback. setWillNotDraw is switched on and off so that onDraw runs while
 * an overlay exists.
 */
package com.calmedor.android.app.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

import com.calmedor.android.app.R;

public class OverlayFrameLayout extends ShadowFrameLayout {

	private Drawable mOverlay;
	/**
	 * Holds the last color passed to setOverlayColor; because it starts as transparent, a first
	 * call with Color.TRANSPARENT does nothing.
	 */
	private int mOverlayColor = Color.TRANSPARENT;

	public OverlayFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public OverlayFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	public OverlayFrameLayout(Context context) {
		this(context, null);
	}

	public OverlayFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs) {
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.OverlayFrameLayout, 0, 0);
		mOverlay = array.getDrawable(0);
		if (mOverlay != null) {
			// The callback lets an animated or state-driven overlay invalidate and schedule on
			// this view.
			mOverlay.setCallback(this);
		}
		array.recycle();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOverlay != null) {
			mOverlay.setBounds(0, 0, w, h);
		}
	}
	
	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mOverlay != null) {
			mOverlay.draw(canvas);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (mOverlay != null && mOverlay.isStateful()) {
			mOverlay.setState(getDrawableState());
		}
	}

	@Override
	public void setShadowVisible(boolean isShow, boolean invalidate) {
		super.setShadowVisible(isShow, invalidate);
		// Reapplied after the superclass call so drawing stays enabled while an overlay exists.
		setWillNotDraw(mOverlay == null);
	}

	public void setOverlayColor(int color) {
		if (mOverlayColor == color) {
			return;
		}
		mOverlayColor = color;
		// Below Honeycomb a new ColorDrawable is always installed. On later versions an existing
		// ColorDrawable is mutated so the new color is not shared with other users of the same
		// constant state, and it is redrawn on the next frame without a layout pass.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setOverlay(new ColorDrawable(color));
		} else {
			if (mOverlay instanceof ColorDrawable) {
				((ColorDrawable) mOverlay.mutate()).setColor(color);
				ViewCompat.postInvalidateOnAnimation(this);
			} else {
				setOverlay(new ColorDrawable(color));
			}
		}
	}

	public void setOverlay(Drawable overlay) {
		if (mOverlay != overlay) {
			if (mOverlay != null) {
				// Removing the old callback and its scheduled work stops the old overlay from
				// invalidating this view.
				mOverlay.setCallback(null);
				unscheduleDrawable(mOverlay);
			}
			boolean drawableChanged = true;
			if (overlay != null) {
				setWillNotDraw(false);
				overlay.setCallback(this);
				// Before the first layout the size is zero; onSizeChanged resizes the overlay
				// later.
				overlay.setBounds(0, 0, getWidth(), getHeight());
				if (overlay.isStateful()) {
					overlay.setState(getDrawableState());
				}
				// A layout is requested only when the minimum size differs, so swapping one
				// ColorDrawable for another with equal minimum sizes only invalidates.
				if (mOverlay != null && mOverlay.getMinimumHeight() == overlay.getMinimumHeight()
						&& mOverlay.getMinimumWidth() == overlay.getMinimumWidth()) {
					drawableChanged = false;
				}
			} else {
				// When the overlay is removed, the superclass decides whether drawing is still
				// needed.
				setWillNotDraw(shouldWillNotDraw());
			}
			mOverlay = overlay;
			if (drawableChanged) {
				requestLayout();
			}
			invalidate();
		}
	}
}
