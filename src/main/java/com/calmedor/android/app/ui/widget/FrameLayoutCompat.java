/*
 * Measures like a FrameLayout and hands measurement to the platform from Honeycomb on. On older
 * versions it runs its own pass: it measures each visible child, sizes itself to the largest child
 * plus padding, minimums and foreground, and then re-measures match_parent children against that
 * final size. mMatchParentChildrenCompat is scratch storage shared between those two steps of one
 * measure call.
 */
package com.calmedor.android.app.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class FrameLayoutCompat extends FrameLayout {
    /**
     * The list is cleared at the start of each fallback measure pass and holds only children
     * queued for re-measuring.
     */
    private final ArrayList<View> mMatchParentChildrenCompat = new ArrayList<>(1);

    public FrameLayoutCompat(Context context) {
        super(context);
    }

    public FrameLayoutCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public FrameLayoutCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Older platforms: measure like FrameLayout, then re-measure match_parent children against the final size
            int count = this.getChildCount();
            // 1073741824 is MeasureSpec.EXACTLY. When both dimensions are exact, the first
            // measurement already used the final size, so no match_parent children are queued.
            boolean measureMatchParentChildren = MeasureSpec.getMode(widthMeasureSpec) != 1073741824 || MeasureSpec.getMode(heightMeasureSpec) != 1073741824;
            this.mMatchParentChildrenCompat.clear();
            int maxWidth = 0;
            int maxHeight = 0;
            int childState = 0;

            int i;
            for (i = 0; i < count; ++i) {
                View child = this.getChildAt(i);
                // GONE children (8) take no part in sizing.
                if (child.getVisibility() != 8) {
                    this.measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
                    maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                    maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                    childState = this.combineMeasuredStatesCompat(childState, ViewCompat.getMeasuredState(child));
                    // -1 is MATCH_PARENT in either dimension.
                    if (measureMatchParentChildren && (lp.width == -1 || lp.height == -1)) {
                        this.mMatchParentChildrenCompat.add(child);
                    }
                }
            }

            // A child 100 wide with margins of 8 and 8, plus padding of 10 and 10, gives 136
            // before the minimum checks.
            maxWidth += this.getPaddingLeft() + this.getPaddingRight();
            maxHeight += this.getPaddingTop() + this.getPaddingBottom();
            maxHeight = Math.max(maxHeight, this.getSuggestedMinimumHeight());
            maxWidth = Math.max(maxWidth, this.getSuggestedMinimumWidth());
            Drawable drawable = this.getForeground();
            if (drawable != null) {
                maxHeight = Math.max(maxHeight, drawable.getMinimumHeight());
                maxWidth = Math.max(maxWidth, drawable.getMinimumWidth());
            }

            // The combined child state keeps the height bits shifted down by 16, so they are
            // shifted back up when resolving the height.
            this.setMeasuredDimension(ViewCompat.resolveSizeAndState(maxWidth, widthMeasureSpec, childState), ViewCompat.resolveSizeAndState(maxHeight, heightMeasureSpec, childState << 16));
            count = this.mMatchParentChildrenCompat.size();
            // A single match_parent child is not re-measured and keeps its first measurement.
            if (count > 1) {
                for (i = 0; i < count; ++i) {
                    View child = this.mMatchParentChildrenCompat.get(i);
                    MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                    int childWidthMeasureSpec;
                    if (lp.width == -1) {
                        // With a measured width of 300, padding of 10 and 10, and margins of 5 and
                        // 5, the child is forced to exactly 270.
                        int width = this.getMeasuredWidth() - this.getPaddingLeft() - this.getPaddingRight() - lp.leftMargin - lp.rightMargin;
                        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, 1073741824);
                    } else {
                        // A dimension that is not match_parent is measured from the parent's spec,
                        // as on the first pass.
                        childWidthMeasureSpec = this.getChildMeasureSpec(widthMeasureSpec, this.getPaddingLeft() + this.getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
                    }

                    int childHeightMeasureSpec;
                    if (lp.height == -1) {
                        int height = this.getMeasuredHeight() - this.getPaddingTop() - this.getPaddingBottom() - lp.topMargin - lp.bottomMargin;
                        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, 1073741824);
                    } else {
                        childHeightMeasureSpec = this.getChildMeasureSpec(heightMeasureSpec, this.getPaddingTop() + this.getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height);
                    }

                    child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                }
            }
        }

    }

    /**
     * Merges child measured states with a bitwise OR, so any child's too-small flag carries into
     * the result.
     */
    private int combineMeasuredStatesCompat(int curState, int newState) {
        return curState | newState;
    }
}
