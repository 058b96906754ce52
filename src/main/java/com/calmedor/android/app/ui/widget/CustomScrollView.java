/*
 * Saves the scroll offset in its own saved state wrapped around the superclass state. On restore
 * it keeps the offset as pending until the next layout, when the restored child has its size and
 * the offset can be reached. It clears the pending value once applied, so later layouts do not
 * jump back.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scroll view that keeps its vertical scroll position across state save and restore; the position
 * is applied once the restored content has been laid out.
 */
public class CustomScrollView extends ScrollView {
    /**
     * -1 marks that no restored position is waiting.
     */
    private int mPendingScrollY = -1;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.scrollPosition = getScrollY();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state this class did not write goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mPendingScrollY = ss.scrollPosition;
        // Forces a layout so the pending position is applied even when nothing else triggers one.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mPendingScrollY >= 0) {
            // ScrollView's scrollTo clamps to the child's range, so an offset beyond shorter
            // restored content stops at the end.
            scrollTo(getScrollX(), mPendingScrollY);
            mPendingScrollY = -1;
        }
    }
}
