/*
 * A RelativeLayout that clips its children to a rounded rectangle covering its bounds, with a
 * default 8dp corner radius that styleable index 0 can replace. The path is rebuilt when the size
 * changes and applied in dispatchDraw. If the canvas cannot clip to a path, children are drawn
 * without clipping.
 */
package com.calmedor.android.app.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.calmedor.android.app.R;

public class RoundClippingRelativeLayout extends RelativeLayout {

    private static final int DEFAULT_UNSCALED_CORNER_RADIUS = 8;

    private float mCornerRadius;
    private Path mClipPath;
    private RectF mBounds;

    public RoundClippingRelativeLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundClippingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundClippingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoundClippingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // The dp default is converted to px first, so it stays in effect when no attribute is
        // given.
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_UNSCALED_CORNER_RADIUS,
            getResources().getDisplayMetrics());
        mBounds = new RectF();
        mClipPath = new Path();
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundClippingLayout,
                defStyleAttr, 0);
            mCornerRadius = a.getDimension(0, mCornerRadius);
            a.recycle();
        }
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The clip path is rebuilt only for a real size change, reusing the same Path and RectF
        // objects.
        if (w != oldw || h != oldh) {
            mBounds.set(0, 0, w, h);
            mClipPath.rewind();
            mClipPath.addRoundRect(mBounds, mCornerRadius, mCornerRadius, Path.Direction.CW);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving before clipping lets restore drop the clip on either path through this method.
        canvas.save();
        try {
            canvas.clipPath(mClipPath);
            super.dispatchDraw(canvas);
            canvas.restore();
        } catch (UnsupportedOperationException ignore) {
            canvas.restore();
            super.dispatchDraw(canvas);
        }
    }

}
