/*
 * Adds a checked flag to a floating action button and reports it as state_checked in its drawable
 * state, so icon selectors and tints switch with it. A change only refreshes the drawable state;
 * no listener is told.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * Floating action button with a checked state, so its checkable icon selector can follow it.
 */
public class CheckableFAB extends FloatingActionButton implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;

    public CheckableFAB(Context context) {
        super(context);
    }

    public CheckableFAB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableFAB(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Only an actual change triggers a refresh, so repeated calls with the same value do
        // nothing.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One slot beyond the caller's request is reserved, and mergeDrawableStates writes
        // state_checked into that free space.
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
