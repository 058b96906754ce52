/*
 * Draws optional shadow drawables along the top and bottom edges of a FrameLayout, either over or
 * under the children, with an alpha that can fade in. init reads attributes into resource ids,
 * pixel heights, offsets and flags, then loads only the drawables whose bit is set in the shadow
 * type and whose height is positive. onSizeChanged and the geometry setters recompute bounds
 * through updateShadowBounds. Visibility changes go through a ShadowCompatImpl picked by platform
 * version, and the HONEYCOMB one fades the alpha from 0 to 1 with an ObjectAnimator that calls
 * setShadowAlpha. The willNotDraw flag is kept in step with visibility and drawable presence, so
 * onDraw runs only when a shadow could be painted.
 */
package com.calmedor.android.app.ui.widget;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.calmedor.android.app.R;

public class ShadowFrameLayout extends FrameLayout {

    private static final String TAG = "ShadowFrameLayout";

    /**
     * Fallback height in dp, used when no height attribute is given; at density 2.0 it becomes
     * (int) (2.0 * 4 + 0.5) = 8 px, and at 1.5 it becomes (int) 6.5 = 6 px.
     */
    private static final int DEFAULT_SHADOW_HEIGHT = 4; // dps.

    /**
     * Fade-in length in ms; outside edit mode, init replaces it with the platform medium animation
     * time.
     */
    private int mDuration = 400;

    /**
     * Drawable resource ids for the two shadows, kept even while a drawable is not loaded so that
     * initDrawablesIfNeeded can load it later.
     */
    private int mShadowTop;
    private int mShadowBottom;

    /**
     * Shadow heights in px; -1 means unset and is replaced by the dp default in init, while 0 or
     * less means that side gets no drawable.
     */
    private int mShadowTopHeight = -1;
    private int mShadowBottomHeight = -1;

    /**
     * Insets in px: the top shadow starts this far below the top edge, and the bottom shadow ends
     * this far above the bottom edge.
     */
    private int mShadowTopOffset;
    private int mShadowBottomOffset;

    /**
     * The drawable for the shadow above the container.
     */
    private Drawable mShadowTopDrawable;
    /**
     * The drawable for the shadow below the container.
     */
    private Drawable mShadowBottomDrawable;

    /**
     * When false, neither draw nor onDraw paints the shadows, and willNotDraw is set.
     */
    private boolean mShadowVisible;

    /**
     * Multiplier for the alpha of both drawables, from 0 to 1; a value of 0.5 gives setAlpha((int)
     * (255 * 0.5)) = 127.
     */
    private float mShadowAlpha = 1f;

    /**
     * True paints the shadows in onDraw, beneath the children; false paints them in draw after
     * super.draw, over the children.
     */
    private boolean mShadowOnBackground;

    /**
     * Bit mask of which shadows to load: value 1 for top, 2 for bottom, so 3 loads both; init
     * defaults it to 1.
     */
    private int mShadowType;

    /**
     * Strategy for changing visibility, chosen once per instance by platform version in the
     * constructors.
     */
    interface ShadowCompatImpl {
        void setShadowVisible(ShadowFrameLayout ShadowFrameLayout, boolean visible, boolean animate);
    }

    static class BaseShadowCompatImpl implements ShadowCompatImpl {

        /**
         * Sets the flag, schedules a redraw, and clears willNotDraw only when the shadow is
         * visible and at least one drawable exists; the animate argument is ignored here.
         */
        @Override
        public void setShadowVisible(ShadowFrameLayout frameLayout, boolean visible, boolean animate) {
            frameLayout.mShadowVisible = visible;
            ViewCompat.postInvalidateOnAnimation(frameLayout);
            frameLayout.setWillNotDraw(!frameLayout.mShadowVisible
                    || (frameLayout.mShadowTopDrawable == null && frameLayout.mShadowBottomDrawable == null));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static class HCShadowCompatImpl extends BaseShadowCompatImpl {

        /**
         * One animator per layout instance, reused on every visibility change; its property name
         * makes it call setShadowAlpha and getShadowAlpha on the target.
         */
        private final ObjectAnimator mAnimator = new ObjectAnimator();

        HCShadowCompatImpl() {
            mAnimator.setPropertyName("shadowAlpha");
        }

        @Override
        public void setShadowVisible(ShadowFrameLayout frameLayout, boolean visible, boolean animate) {
            // The base call sets the flag and willNotDraw first, so the fade runs on a layout that
            // already draws the shadow.
            super.setShadowVisible(frameLayout, visible, animate);

            // Stops any fade in progress, so that a later animation frame cannot overwrite a hide
            // or an instant show.
            mAnimator.cancel();

            // Hiding leaves the alpha as it is, since draw skips hidden shadows; an instant show
            // resets the alpha to full.
            if (!visible || !animate) {
                if (visible) {
                    frameLayout.setShadowAlpha(1f);
                }
                return;
            }

            // Fades from 0 to full alpha only when there is a drawable to fade; with none, the
            // alpha is left unchanged.
            if (frameLayout.mShadowTopDrawable != null || frameLayout.mShadowBottomDrawable != null) {
                mAnimator.setTarget(frameLayout);
                mAnimator.setFloatValues(0, 1f);
                mAnimator.setDuration(frameLayout.mDuration);
                mAnimator.start();
            }
        }
    }

    /**
     * Assigned in every constructor; the four-argument constructor targets API 21, so it takes the
     * animated variant without a version check.
     */
    private final ShadowCompatImpl IMPL;

    public ShadowFrameLayout(Context context) {
        this(context, null);
    }

    public ShadowFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // ObjectAnimator exists only from HONEYCOMB on, so on older platforms visibility changes
        // apply without a fade.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            IMPL = new HCShadowCompatImpl();
        } else {
            IMPL = new BaseShadowCompatImpl();
        }
        init(context, attrs);
    }

    @TargetApi(21)
    public ShadowFrameLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        IMPL = new HCShadowCompatImpl();
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout preview no attributes are read and no drawables are loaded, so no shadows
        // are drawn there.
        if (isInEditMode()) {
            mShadowTopDrawable = null;
            mShadowBottomDrawable = null;
            return;
        }

        mDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);

        final int[] attrsArray = R.styleable.ShadowDrawer;
        // Attributes are read by index into the ShadowDrawer styleable, so the indices must match
        // that styleable's order; the array is recycled at the end of init.
        TypedArray a = context.obtainStyledAttributes(attrs, attrsArray, 0, 0);
        mShadowTop = a.getResourceId(6, R.drawable.below_shadow); // top shadow drawable
        mShadowBottom = a.getResourceId(1, R.drawable.above_shadow); // bottom shadow drawable
        // The common height defaults to -1 and each side falls back to it, so a side with no
        // height given keeps -1 and gets the dp default below.
        int shadowHeight = a.getDimensionPixelSize(4, -1); // common shadow height
        mShadowTopHeight = a.getDimensionPixelSize(7, shadowHeight);
        mShadowBottomHeight = a.getDimensionPixelSize(2, shadowHeight);
        mShadowTopOffset = a.getDimensionPixelOffset(8, 0);
        mShadowBottomOffset = a.getDimensionPixelOffset(3, 0);
        mShadowVisible = a.getBoolean(9, true);
        mShadowOnBackground = a.getBoolean(5, false);
        mShadowType = a.getInt(0, 1); // bit 1: top shadow, bit 2: bottom shadow

        final float density = context.getResources().getDisplayMetrics().density;
        // Only the -1 sentinel gets the default; an explicit 0 stays 0 and leaves that side
        // without a drawable.
        if (mShadowTopHeight == -1) {
            mShadowTopHeight = (int) (density * DEFAULT_SHADOW_HEIGHT + 0.5f);
        }
        if (mShadowBottomHeight == -1) {
            mShadowBottomHeight = (int) (density * DEFAULT_SHADOW_HEIGHT + 0.5f);
        }

        // initDrawablesIfNeeded still checks each side's own height and type bit, so one positive
        // side does not load the other.
        if (mShadowTopHeight > 0 || mShadowBottomHeight > 0) {
            initDrawablesIfNeeded(mShadowType);
        } else {
            mShadowTopDrawable = null;
            mShadowBottomDrawable = null;
        }

        // This must run after the drawables are loaded, because the flag depends on whether any
        // drawable exists.
        setWillNotDraw(!mShadowVisible || (mShadowTopDrawable == null && mShadowBottomDrawable == null));
        a.recycle();
    }

    /**
     * Loads only missing drawables: a side is loaded when its type bit is set, its height is
     * positive and its drawable is still null, so existing drawables are kept.
     */
    private void initDrawablesIfNeeded(int shadowType) {
        if ((shadowType & 1) != 0) {
            if (mShadowTopHeight > 0 && mShadowTopDrawable == null) {
                mShadowTopDrawable = ContextCompat.getDrawable(getContext(), mShadowTop);
            }
        }
        if ((shadowType & (1 << 1)) != 0) {
            if (mShadowBottomHeight > 0 && mShadowBottomDrawable == null) {
                mShadowBottomDrawable = ContextCompat.getDrawable(getContext(), mShadowBottom);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bounds depend on the width and height, so they are recomputed on each size change.
        updateShadowBounds();
    }

    /**
     * Returns the same test that the setters pass to setWillNotDraw: true when hidden or when no
     * drawable exists.
     */
    protected boolean shouldWillNotDraw() {
        return !mShadowVisible || (mShadowTopDrawable == null && mShadowBottomDrawable == null);
    }

    /**
     * The top shadow spans from the top offset down by the top height, and the bottom shadow spans
     * up from the bottom edge less its offset; in a 100 px tall view with bottom offset 0 and
     * height 8, it covers y 92 to 100 across the full width.
     */
    private void updateShadowBounds() {
        if (mShadowTopDrawable != null) {
            mShadowTopDrawable.setBounds(0, mShadowTopOffset, getWidth(), mShadowTopOffset + mShadowTopHeight);
        }
        if (mShadowBottomDrawable != null) {
            final int height = getHeight();
            mShadowBottomDrawable.setBounds(0, height - mShadowBottomOffset - mShadowBottomHeight, getWidth(), height
                    - mShadowBottomOffset);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw paints the background, content and children first, so shadows painted after
        // it lie on top of the children.
        super.draw(canvas);
        if (mShadowOnBackground || !mShadowVisible) {
            return;
        }
        if (mShadowTopDrawable != null) {
            // Alpha is applied at draw time, so each animation frame that changes mShadowAlpha and
            // invalidates shows the new value.
            mShadowTopDrawable.setAlpha((int) (255 * mShadowAlpha));
            mShadowTopDrawable.draw(canvas);
        }
        if (mShadowBottomDrawable != null) {
            mShadowBottomDrawable.setAlpha((int) (255 * mShadowAlpha));
            mShadowBottomDrawable.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw runs before the children are drawn, so shadows painted here lie beneath them; it
        // is only called while willNotDraw is false.
        super.onDraw(canvas);
        if (!mShadowOnBackground || !mShadowVisible) {
            return;
        }
        if (mShadowTopDrawable != null) {
            mShadowTopDrawable.setAlpha((int) (255 * mShadowAlpha));
            mShadowTopDrawable.draw(canvas);
        }
        if (mShadowBottomDrawable != null) {
            mShadowBottomDrawable.setAlpha((int) (255 * mShadowAlpha));
            mShadowBottomDrawable.draw(canvas);
        }
    }

    public int getShadowTopHeight() {
        return mShadowTopHeight;
    }

    public int getShadowBottomHeight() {
        return mShadowBottomHeight;
    }

    /**
     * Set the drawable that will be drawn above the top content view. This can be
     * any type of drawable including color drawables for flat-colored shadows.
     *
     * @param resId The resource ID of the drawable to use as the top shadow.
     */
    public void setShadowTop(@DrawableRes final int resId) {
        // A new id replaces the top drawable only when the top bit is set and the height is
        // positive; otherwise only the id is stored for a later load.
        if (mShadowTop != resId) {
            mShadowTop = resId;
            if ((mShadowType & 1) != 0) {
                if (mShadowTopHeight > 0) {
                    mShadowTopDrawable = ContextCompat.getDrawable(getContext(), mShadowTop);
                }
            }
            updateShadowBounds();
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Set the drawable that will be drawn above the bottom content view. This can be
     * any type of drawable including color drawables for flat-colored shadows.
     *
     * @param resId The resource ID of the drawable to use as the bottom shadow.
     */
    public void setShadowBottom(@DrawableRes int resId) {
        // Works like setShadowTop for the bottom side, using bit value 2 and the bottom height.
        if (mShadowBottom != resId) {
            mShadowBottom = resId;
            if ((mShadowType & (1 << 1)) != 0) {
                if (mShadowBottomHeight > 0) {
                    mShadowBottomDrawable = ContextCompat.getDrawable(getContext(), mShadowBottom);
                }
            }
            updateShadowBounds();
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setShadowHeight(int height) {
        // Sets both sides to one height: a positive height loads any missing drawables, while 0 or
        // less unschedules and drops both, and then bounds, redraw and willNotDraw are refreshed.
        if (mShadowTopHeight != height || mShadowBottomHeight != height) {
            mShadowTopHeight = height;
            mShadowBottomHeight = height;
            if (mShadowTopHeight > 0 || mShadowBottomHeight > 0) {
                initDrawablesIfNeeded(mShadowType);
            } else {
                if (mShadowTopDrawable != null) {
                    this.unscheduleDrawable(mShadowTopDrawable);
                    mShadowTopDrawable = null;
                }
                if (mShadowBottomDrawable != null) {
                    this.unscheduleDrawable(mShadowBottomDrawable);
                    mShadowBottomDrawable = null;
                }
            }
            updateShadowBounds();
            ViewCompat.postInvalidateOnAnimation(this);
            setWillNotDraw(!mShadowVisible || (mShadowTopDrawable == null && mShadowBottomDrawable == null));
        }
    }

    public void setShadowBottomHeight(int height) {
        // A positive height loads the bottom drawable if it is missing, though
        // initDrawablesIfNeeded may also load a missing top drawable whose conditions hold; 0 or
        // less drops only the bottom drawable.
        if (mShadowBottomHeight != height) {
            mShadowBottomHeight = height;
            if (mShadowBottomHeight > 0) {
                initDrawablesIfNeeded(mShadowType);
            } else {
                if (mShadowBottomDrawable != null) {
                    this.unscheduleDrawable(mShadowBottomDrawable);
                    mShadowBottomDrawable = null;
                }
            }
            updateShadowBounds();
            ViewCompat.postInvalidateOnAnimation(this);
            setWillNotDraw(!mShadowVisible || (mShadowTopDrawable == null && mShadowBottomDrawable == null));
        }
    }

    public void setShadowTopHeight(int height) {
        // Mirror of setShadowBottomHeight for the top side.
        if (mShadowTopHeight != height) {
            mShadowTopHeight = height;
            if (mShadowTopHeight > 0) {
                initDrawablesIfNeeded(mShadowType);
            } else {
                if (mShadowTopDrawable != null) {
                    this.unscheduleDrawable(mShadowTopDrawable);
                    mShadowTopDrawable = null;
                }
            }
            updateShadowBounds();
            ViewCompat.postInvalidateOnAnimation(this);
            setWillNotDraw(!mShadowVisible || (mShadowTopDrawable == null && mShadowBottomDrawable == null));
        }
    }

    public void setShadowTopOffset(int offset) {
        // Offsets only move the bounds, so no drawable is loaded or dropped.
        if (mShadowTopOffset != offset) {
            mShadowTopOffset = offset;
            updateShadowBounds();
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setShadowBottomOffset(int offset) {
        if (mShadowBottomOffset != offset) {
            mShadowBottomOffset = offset;
            updateShadowBounds();
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setShadowVisible(boolean visible, boolean animate) {
        // Passing the current state does nothing, so a second show does not restart a running
        // fade.
        if (mShadowVisible != visible) {
            IMPL.setShadowVisible(this, visible, animate);
        }
    }

    /**
     * Target of the animator's shadowAlpha property; an equal value skips the redraw.
     */
    @SuppressWarnings("unused") // Called via reflection
    public void setShadowAlpha(float alpha) {
        if (mShadowAlpha != alpha) {
            mShadowAlpha = alpha;
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public float getShadowAlpha() {
        return mShadowAlpha;
    }

}
