/*
 * Measures a FrameLayout as a square, picking one side length from the incoming measure specs and
 * passing it as an exact size for both dimensions. The attribute read in the constructor selects
 * the rule: 0 ties the choice to the device orientation, and other values choose which exact side
 * to honour first.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.calmedor.android.app.R;

public class SquareFrameLayout extends FrameLayout {

    // 0: follows the device orientation, 2: prefers the height
    int mMajorOrientation = 0;

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Only index 0 of the SquareView styleable is read, and it defaults to 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareView, defStyle, 0);
        mMajorOrientation = a.getInt(0, 0);
        a.recycle();
    }

    public SquareFrameLayout(Context context) {
        this(context, null);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int orientation = getResources().getConfiguration().orientation;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int size;
        if (mMajorOrientation == 0) {
            // In landscape the specs are left untouched, so the height spec passed to super alone
            // decides the square.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the height spec is used for both dimensions
            } else if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
                // With both specs unspecified there is no size to copy, so the progress_wheel_size
                // dimension is used as the exact size.
                size = getResources().getDimensionPixelSize(R.dimen.progress_wheel_size);
                int newMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
                widthMeasureSpec = newMeasureSpec;
                heightMeasureSpec = newMeasureSpec;
            } else {
                // Two constrained sides take the smaller size, so 300 by 200 gives 200; if one
                // side is unspecified, the larger of the two reported sizes is used.
                if (widthMode != MeasureSpec.UNSPECIFIED && heightMode != MeasureSpec.UNSPECIFIED) {
                    size = widthSize > heightSize ? heightSize : widthSize;
                } else {
                    size = widthSize <= heightSize ? heightSize : widthSize;
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
                heightMeasureSpec = widthMeasureSpec;
            }
        } else {
            size = 0;
            boolean preferMin = true;

            // Value 2 checks for an exact positive height before the width, and any other non-zero
            // value checks the width first; if neither side is exact, the smaller size is used.
            if (mMajorOrientation == 2) {
                preferMin = false;
            }

            if (preferMin) {
                if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
                    size = widthSize;
                } else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
                    size = heightSize;
                } else if (widthSize < heightSize) {
                    size = widthSize;
                } else {
                    size = heightSize;
                }
            } else {
                if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
                    size = heightSize;
                } else if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
                    size = widthSize;
                } else if (heightSize < widthSize) {
                    size = heightSize;
                } else {
                    size = widthSize;
                }
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            heightMeasureSpec = widthMeasureSpec;
        }

        // The height spec is passed for both dimensions; outside landscape every branch has
        // already made it equal to the width spec.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
