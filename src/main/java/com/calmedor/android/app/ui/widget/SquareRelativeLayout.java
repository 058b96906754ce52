/*
 * Measures a RelativeLayout as a square by choosing one side length and passing it as an exact
 * spec for both dimensions, so the children are laid out inside that square.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.calmedor.android.app.R;

public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context) {
        this(context, null);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int size;
        if (widthMode == MeasureSpec.UNSPECIFIED
                && heightMode == MeasureSpec.UNSPECIFIED) {
            // Without any constraint, fall back to the progress wheel size.
            size = getResources().getDimensionPixelSize(R.dimen.progress_wheel_size);
        } else {
            // One unspecified side takes the larger reported size, and two constrained sides take
            // the smaller, so AT_MOST 300 wide and EXACTLY 200 high gives 200.
            if (widthMode == MeasureSpec.UNSPECIFIED
                    || heightMode == MeasureSpec.UNSPECIFIED) {
                size = widthSize <= heightSize ? heightSize : widthSize;
            } else {
                size = widthSize > heightSize ? heightSize : widthSize;
            }
        }

        // Both dimensions get the same EXACTLY spec, whichever rule chose the size.
        int newMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        super.onMeasure(newMeasureSpec, newMeasureSpec);
    }

}
