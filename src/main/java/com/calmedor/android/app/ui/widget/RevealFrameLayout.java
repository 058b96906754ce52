/*
 * A checkable frame layout that, on API 21 and later with attributes given, can animate a circular
 * reveal when its checked state changes. When the reveal option is on, init adds a full-size child
 * at index 0 behind the other children. onTouchEvent stores each touch-down point as the reveal
 * centre. On an animated check change, that child grows as a circle from the touch point, showing
 * the reveal background for the new state. When the animation ends, the child is hidden and the
 * layout's own background is set to the final state.
 */
package com.calmedor.android.app.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.calmedor.android.app.R;

/**
 * Checkable frame layout that can show a circular reveal of its background,
 * starting at the last touch point, when the checked state changes.
 */
public class RevealFrameLayout extends CheckableFrameLayout implements Checkable {

    private int mBackgroundOn;
    private int mBackgroundOff;
    private int mRevealBackgroundOn;
    private int mRevealBackgroundOff;
    private View mRevealView;
    private Animator mRevealAnimator;
    private float mHotSpotX;
    private float mHotSpotY;

    public RevealFrameLayout(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RevealFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Below API 21, or without attributes, mRevealView stays null, so setChecked never starts
        // a reveal and touches are not tracked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RevealCheckable,
                defStyleAttr, defStyleRes);
            // Styleable indexes: 2 turns the reveal on, 1 and 0 are the on and off backgrounds,
            // and 4 and 3 are the reveal backgrounds for on and off.
            boolean withReveal = ta.getBoolean(2, false);
            mBackgroundOn = ta.getResourceId(1, 0);
            mBackgroundOff = ta.getResourceId(0, 0);
            mRevealBackgroundOn = ta.getResourceId(4, 0);
            mRevealBackgroundOff = ta.getResourceId(3, 0);
            ta.recycle();

            if (withReveal) {
                // The starting background matches the current checked state.
                setBackgroundResource(isChecked() ? mBackgroundOn : mBackgroundOff);
                mRevealView = new View(context);
                mRevealView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                addView(mRevealView, 0);
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // The plain Checkable call never animates; use the two-argument form to get the reveal.
        setChecked(checked, false);
    }

    public void setChecked(boolean checked, boolean animate) {
        super.setChecked(checked);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mRevealView != null) {
            startReveal(animate);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startReveal(boolean animate) {
        mRevealView.clearAnimation();
        if (mRevealAnimator != null) {
            // The field is cleared before cancel, because cancel also fires onAnimationEnd, which
            // re-enters setChecked and startReveal and would otherwise cancel the same animator
            // again.
            Animator running = mRevealAnimator;
            mRevealAnimator = null;
            running.cancel();
        }
        if (animate) {
            float xMax = Math.max(mHotSpotX, getWidth() - mHotSpotX);
            float yMax = Math.max(mHotSpotY, getHeight() - mHotSpotY);
            // The radius reaches the farthest corner from the touch point: in a 300×100 view
            // touched at (50,20), xMax is 250, yMax is 80 and the radius is about 262.
            float maxRadius = (float) Math.sqrt(xMax * xMax + yMax * yMax);
            Animator anim =
                ViewAnimationUtils.createCircularReveal(mRevealView, (int) mHotSpotX, (int) mHotSpotY, 0, maxRadius);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mRevealView.setVisibility(VISIBLE);
                    // The reveal background follows the checked state at the moment the animation
                    // starts.
                    mRevealView.setBackgroundResource(isChecked() ? mRevealBackgroundOn : mRevealBackgroundOff);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Ending runs the non-animated path, which hides the reveal view and moves the
                    // final background onto the layout.
                    RevealFrameLayout.this.setChecked(RevealFrameLayout.this.mChecked, false);
                }
            });
            mRevealAnimator = anim;
            anim.start();
        } else {
            mRevealView.setVisibility(GONE);
            setBackgroundResource(isChecked() ? mBackgroundOn : mBackgroundOff);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (mRevealView != null) {
            int action = event.getActionMasked();
            // Only the press position is kept, so the reveal starts where the touch began, not
            // where it lifted.
            if (action == MotionEvent.ACTION_DOWN) {
                mHotSpotX = event.getX();
                mHotSpotY = event.getY();
            }
        }
        return super.onTouchEvent(event);
    }
}
