/*
 * A FrameLayout that can grow its smaller side to match a chosen major side. Styleable index 0
 * picks the mode: 0 leaves measuring alone, 1 makes width major and 2 makes height major.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.calmedor.android.app.R;

/**
 * A {@link android.widget.FrameLayout} that either resizes it's height based on
 * the width, or vice-versa.  The major dimension is read from the
 * {@link com.calmedor.android.app.R.styleable#SquareView} attributes.
 */
public class RectFrameLayout extends FrameLayout {

    int mMajorOrientation = 0;

    public RectFrameLayout(Context context) {
        this(context, null);
    }

    public RectFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectFrameLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        TypedArray a = context.obtainStyledAttributes(
            attrs, R.styleable.SquareView, defaultStyle, 0);
        // Without the attribute the mode stays 0, and both overrides below do nothing.
        mMajorOrientation = a.getInt(0, mMajorOrientation);
        a.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        switch (mMajorOrientation) {
            case 1: // width is the major dimension
                // Only grows the height; a 400×300 offer becomes 400×400 exactly, while a height
                // already equal or larger is left as offered.
                if (width > height) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                }
                break;
            case 2: // height is the major dimension
                if (height > width) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                }
                break;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        switch (mMajorOrientation) {
            case 1:
                // The measured major side is also kept as the minimum of the other side, so later
                // measuring does not go below it.
                setMinimumHeight(w);
                break;
            case 2:
                setMinimumWidth(h);
                break;
        }
    }
}
