/*
 * Scroll view that, in landscape orientation, measures using the height spec for both dimensions
 * and otherwise measures normally.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

public class VNestedScrollView extends ObservableNestedScrollView {

    public VNestedScrollView(Context context) {
        this(context, null);
    }

    public VNestedScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Passing heightMeasureSpec as the width spec makes the available width equal the
            // available height, so a 1920x1080 offer is measured within 1080x1080.
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
