/*
 * Draws optional top and bottom shadow drawables over or under the children of a
 * CoordinatorLayout. Construction reads the shadow resources, heights, offsets, side mask and
 * visibility from XML attributes, loads the drawables for the enabled sides, and decides whether
 * the layout needs its own drawing pass. Size changes and the offset, height and resource setters
 * recompute the drawable bounds. draw or onDraw then paints them with a shared alpha, depending on
 * whether the shadow sits above or behind the children. Visibility changes go through a strategy
 * picked once by API level, which on Honeycomb and later fades the shadow in by animating the
 * alpha property.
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
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

import com.calmedor.android.app.R;

public class ShadowCoordinatorLayout extends CoordinatorLayout {

    @SuppressWarnings("unused")
    private static final String TAG = "ShadowCoordinatorLayout";

    /**
     * In dp; init converts it to whole pixels when no height attribute is given.
     */
    private static final int DEFAULT_SHADOW_HEIGHT = 4;

    /**
     * Assigned once in the constructor by API level; every visibility change goes through it.
     */
    private final ShadowCompatImpl IMPL;
    private @DrawableRes int mShadowTop;
    private @DrawableRes int mShadowBottom;
    /**
     * Stays -1 until init resolves it; zero or negative disables that side's drawable.
     */
    private int mShadowTopHeight = -1;
    private int mShadowBottomHeight = -1;
    private Drawable mShadowTopDrawable;
    private Drawable mShadowBottomDrawable;
    private int mShadowTopOffset;
    private int mShadowBottomOffset;
    /**
     * Multiplied by 255 for each drawable at draw time; the animator writes it through
     * setShadowAlpha.
     */
    private float mShadowAlpha = 1.0f;
    private boolean mShadowVisible;
    /**
     * Bit mask of enabled sides as used by initDrawablesIfNeeded; the attribute default of 1
     * enables only the top side.
     */
    private int mShadowType;
    /**
     * When true the shadows are painted in onDraw, beneath the children; otherwise in draw, above
     * them.
     */
    private boolean mShadowOnBackground;
    /**
     * Fade-in length in ms; outside edit mode it is replaced by the platform medium animation
     * time.
     */
    private int mDuration = 400;

    public ShadowCoordinatorLayout(Context context) {
        this(context, null);
    }

    public ShadowCoordinatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            IMPL = new HCShadowCompatImpl();
        } else {
            IMPL = new BaseShadowCompatImpl();
        }
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The layout preview skips attribute reading and gets no drawables, so nothing is drawn
        // there.
        if (isInEditMode()) {
            mShadowTopDrawable = null;
            mShadowBottomDrawable = null;
        } else {
            mDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
            // Attributes are read by index from the ShadowDrawer styleable, and the array is
            // recycled once all reads are done.
            final TypedArray styleArr = context.obtainStyledAttributes(attrs, R.styleable.ShadowDrawer, 0, 0);

            mShadowTop = styleArr.getResourceId(6, R.drawable.below_shadow);
            mShadowBottom = styleArr.getResourceId(1, R.drawable.above_shadow);
            // A shared height is the fallback for each side's own height and stays -1 when neither
            // is given.
            int shadowHeight = styleArr.getDimensionPixelSize(4, -1);
            mShadowTopHeight = styleArr.getDimensionPixelSize(7, shadowHeight);
            mShadowBottomHeight = styleArr.getDimensionPixelSize(2, shadowHeight);
            mShadowTopOffset = styleArr.getDimensionPixelOffset(8, 0);
            mShadowBottomOffset = styleArr.getDimensionPixelOffset(3, 0);
            mShadowVisible = styleArr.getBoolean(9, true);
            mShadowOnBackground = styleArr.getBoolean(5, false);
            mShadowType = styleArr.getInt(0, 1);

            final float density = context.getResources().getDisplayMetrics().density;
            // Unset heights become 4dp rounded to pixels, e.g. density 2.0 gives 4 * 2.0 + 0.5 =
            // 8.5, truncated to 8, and density 0.75 gives 3.
            if (mShadowTopHeight == -1) {
                mShadowTopHeight = (int) (DEFAULT_SHADOW_HEIGHT * density + 0.5f);
            }
            if (mShadowBottomHeight == -1) {
                mShadowBottomHeight = (int) (DEFAULT_SHADOW_HEIGHT * density + 0.5f);
            }

            // Drawables load only if at least one side has a positive height; the side mask then
            // picks which ones.
            if (mShadowTopHeight > 0 || mShadowBottomHeight > 0) {
                initDrawablesIfNeeded(mShadowType);
            } else {
                mShadowTopDrawable = null;
                mShadowBottomDrawable = null;
            }

            // && binds tighter than ||, so the layout skips its own drawing when the shadow is
            // hidden or neither drawable was loaded.
            setWillNotDraw(!mShadowVisible || mShadowTopDrawable == null && mShadowBottomDrawable == null);
            styleArr.recycle();
        }
    }

    // shadowType is a bit mask: 1 = top shadow, 2 = bottom shadow
    private void initDrawablesIfNeeded(int shadowType) {
        // Existing drawables are kept, so calling this again only loads sides that are still
        // missing.
        if ((shadowType & 1) != 0 && mShadowTopHeight > 0) {
            if (mShadowTopDrawable == null)
                mShadowTopDrawable = ContextCompat.getDrawable(getContext(), mShadowTop);
        }
        if ((shadowType & 2) != 0 && mShadowBottomHeight > 0) {
            if (mShadowBottomDrawable == null)
                mShadowBottomDrawable = ContextCompat.getDrawable(getContext(), mShadowBottom);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Bounds depend on the width and height, so they are recomputed on every size change
        // before the next draw.
        updateShadowBounds();
    }

    /**
     * True when nothing would be drawn: the shadow is hidden or both drawables are absent.
     */
    protected boolean shouldWillNotDraw() {
        return !mShadowVisible || (mShadowTopDrawable == null && mShadowBottomDrawable == null);
    }

    private void updateShadowBounds() {
        if (mShadowTopDrawable != null)
            mShadowTopDrawable.setBounds(0, mShadowTopOffset, getWidth(), mShadowTopOffset + mShadowTopHeight);

        // The bottom shadow is anchored to the bottom edge: with height 100, offset 2 and shadow
        // height 8, its bounds run from 90 to 98.
        if (mShadowBottomDrawable != null) {
            final int height = getHeight();
            mShadowBottomDrawable.setBounds(0, height - mShadowBottomOffset - mShadowBottomHeight, getWidth(), height - mShadowBottomOffset);
        }
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        // Painting after super.draw puts the shadow over the children.
        if (!mShadowOnBackground && mShadowVisible) {
            if (mShadowTopDrawable != null) {
                // Alpha 0.5 gives (int) 127.5 = 127; the same alpha is applied to both sides.
                mShadowTopDrawable.setAlpha((int) (mShadowAlpha * 0xff));
                mShadowTopDrawable.draw(c);
            }
            if (mShadowBottomDrawable != null) {
                mShadowBottomDrawable.setAlpha((int) (mShadowAlpha * 0xff));
                mShadowBottomDrawable.draw(c);
            }
        }
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        // onDraw runs before the children are drawn, so here the shadow ends up beneath them.
        if (mShadowOnBackground && mShadowVisible) {
            if (mShadowTopDrawable != null) {
                mShadowTopDrawable.setAlpha((int) (mShadowAlpha * 0xff));
                mShadowTopDrawable.draw(c);
            }
            if (mShadowBottomDrawable != null) {
                mShadowBottomDrawable.setAlpha((int) (mShadowAlpha * 0xff));
                mShadowBottomDrawable.draw(c);
            }
        }
    }

    public int getShadowTopHeight() {
        return mShadowTopHeight;
    }

    public int getShadowBottomHeight(){
        return mShadowBottomHeight;
    }

    public void setShadowTop(@DrawableRes int resId) {
        if (mShadowTop != resId) {
            mShadowTop = resId;
            // Reloads the drawable only when the top side is enabled and has a height; otherwise
            // the new id is just stored.
            if (((mShadowType & 1) != 0) && mShadowTopHeight > 0)
                mShadowTopDrawable = ContextCompat.getDrawable(getContext(), mShadowTop);
            updateShadowBounds();
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setShadowBottom(@DrawableRes int resId) {
        if (mShadowBottom != resId) {
            mShadowBottom = resId;
            if (((mShadowType & 2) != 0) && mShadowBottomHeight > 0)
                mShadowBottomDrawable = ContextCompat.getDrawable(getContext(), mShadowBottom);
            updateShadowBounds();
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setShadowHeight(int shadowHeight) {
        // One height is applied to both sides, and the update runs if either side differs.
        if (mShadowTopHeight != shadowHeight || mShadowBottomHeight != shadowHeight) {
            mShadowTopHeight = shadowHeight;
            mShadowBottomHeight = shadowHeight;
            if (mShadowTopHeight > 0 || mShadowBottomHeight > 0) {
                initDrawablesIfNeeded(mShadowType);
            } else {
                // With no positive height, both drawables are dropped and unscheduled from this
                // view.
                if (mShadowTopDrawable != null) {
                    unscheduleDrawable(mShadowTopDrawable);
                    mShadowTopDrawable = null;
                }
                if (mShadowBottomDrawable != null) {
                    unscheduleDrawable(mShadowBottomDrawable);
                    mShadowBottomDrawable = null;
                }
            }
            updateShadowBounds();
            ViewCompat.postInvalidateOnAnimation(this);
            // Recomputed because drawables may have been loaded or dropped above.
            setWillNotDraw(!mShadowVisible || (mShadowTopDrawable == null && mShadowBottomDrawable == null));
        }
    }

    public void setShadowTopOffset(int offset) {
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
        // Repeat calls with the current state do nothing, so a running fade is not restarted.
        if (mShadowVisible != visible) {
            IMPL.setShadowVisible(this, visible, animate);
        }
    }

    public void setShadowAlpha(float alpha) {
        if (mShadowAlpha != alpha) {
            mShadowAlpha = alpha;
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public float getShadowAlpha() {
        return mShadowAlpha;
    }

    interface ShadowCompatImpl {
        void setShadowVisible(ShadowCoordinatorLayout drawer, boolean visible, boolean animate);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static class HCShadowCompatImpl extends BaseShadowCompatImpl {

        /**
         * One animator per layout, reused for every fade.
         */
        private final ObjectAnimator mAnimator = new ObjectAnimator();

        HCShadowCompatImpl() {
            // Calls setShadowAlpha and getShadowAlpha by reflection through this property name.
            mAnimator.setPropertyName("shadowAlpha");
        }

        @Override
        public void setShadowVisible(ShadowCoordinatorLayout drawer, boolean visible, boolean animate) {
            super.setShadowVisible(drawer, visible, animate);
            // Cancelling first stops an earlier fade from overwriting the alpha set below.
            mAnimator.cancel();
            // Fades from transparent to opaque only when showing with animation and a drawable
            // exists; hiding or an instant change sets alpha straight back to 1.
            if (visible && animate && (drawer.mShadowTopDrawable != null || drawer.mShadowBottomDrawable != null)) {
                mAnimator.setTarget(drawer);
                mAnimator.setFloatValues(0.0f, 1.0f);
                mAnimator.setDuration(drawer.mDuration);
                mAnimator.start();
            } else {
                drawer.setShadowAlpha(1.0f);
            }
        }

    }

    static class BaseShadowCompatImpl implements ShadowCompatImpl {

        @Override
        public void setShadowVisible(ShadowCoordinatorLayout drawer, boolean visible, boolean animate) {
            // Without animation support visibility switches at once and the alpha is left as it
            // was.
            drawer.mShadowVisible = visible;
            ViewCompat.postInvalidateOnAnimation(drawer);
            // Keeps the will-not-draw flag in step with visibility so the drawing methods run only
            // when there is something to paint.
            drawer.setWillNotDraw(!drawer.mShadowVisible || (drawer.mShadowTopDrawable == null && drawer.mShadowBottomDrawable == null));
        }

    }

}
