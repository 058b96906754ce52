/*
 * A LinearLayout that clips its children to a rounded rectangle covering its bounds. The corner
 * radius defaults to 8dp and can be replaced by styleable index 0. The clip path is rebuilt on
 * each size change, then applied in dispatchDraw around child drawing.
 */
package com.calmedor.android.app.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.calmedor.android.app.R;
import com.calmedor.android.app.util.LogUtils;

/**
 * Linear Layout which clips to a rounded rectangle (corner radius 8dp by default).
 * This layout doesn't affect its children's layout.
 *
 * If clipping to a path is not supported, the children are drawn without clipping.
 */
public class RoundClippingLinearLayout extends LinearLayout {

    private static final int DEFAULT_UNSCALED_CORNER_RADIUS = 8;

    private float mCornerRadius;
    private Path mClipPath;
    private RectF mBounds;
    private Paint mShaderPaint;

    public RoundClippingLinearLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundClippingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RoundClippingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoundClippingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // The 8dp default is converted to px for this screen, for example 24 px at density 3, and
        // is replaced if the attribute is given.
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_UNSCALED_CORNER_RADIUS,
            getResources().getDisplayMetrics());
        mBounds = new RectF();
        mClipPath = new Path();
        mShaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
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
        // The path is rebuilt only when the size actually differs; rewind clears it while keeping
        // its storage for reuse.
        if (w != oldw || h != oldh) {
            mBounds.set(0, 0, w, h);
            mClipPath.rewind();
            mClipPath.addRoundRect(mBounds, mCornerRadius, mCornerRadius, Path.Direction.CW);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The save is undone on both paths, so later drawing on the canvas is not left clipped.
        canvas.save();
        try {
            canvas.clipPath(mClipPath);
            super.dispatchDraw(canvas);
            canvas.restore();
        } catch (UnsupportedOperationException e) {
            LogUtils.dt("RoundClippingLL", "Can't clip path, use other approach");
            canvas.restore();
            super.dispatchDraw(canvas);
        }
    }
}
