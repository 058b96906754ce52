/*
 * Draws a rounded-rectangle outline over the image after the normal drawing. The stroke color
 * comes from a ColorStateList and is re-resolved whenever the drawable state changes. The outline
 * rectangle is inset by half the stroke width because the stroke is centered on the path. It is
 * recomputed both on size changes and when the stroke width is set.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.calmedor.android.app.R;

public class StrokeForegroundImageView extends CheckableImageView {
    private Paint mStrokePaint;
    private int mCurStrokeColor;
    private ColorStateList mStrokeColor;

    private float mRadius;
    private RectF mRectF;

    public StrokeForegroundImageView(Context context) {
        this(context, null);
    }

    public StrokeForegroundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrokeForegroundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokeForegroundImageView, 0, 0);
        // One pixel less than the attribute value; with no attribute the radius is -1.
        mRadius = a.getDimension(R.styleable.StrokeForegroundImageView_radius, 0) - 1;
        mRectF = new RectF();
        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);
        // mCurStrokeColor is still 0 here; setStrokeColor below resolves the real color.
        mStrokePaint.setColor(mCurStrokeColor);
        mStrokePaint.setStrokeWidth(a.getDimension(R.styleable.StrokeForegroundImageView_strokeWidth, 0));
        ColorStateList strokeColor = a.getColorStateList(R.styleable.StrokeForegroundImageView_strokeColor);
        // With no attribute, the stroke is gray in every state.
        if (strokeColor == null)
            strokeColor = new ColorStateList(new int[][]{EMPTY_STATE_SET}, new int[]{Color.GRAY});
        a.recycle();

        setStrokeColor(strokeColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float strokeWidth = mStrokePaint.getStrokeWidth();
        // Example: a 4 px stroke on a 100 by 60 view gives the rect (2, 2, 98, 58). A zero width
        // uses a 0.5 inset instead.
        float halfWidth = strokeWidth > 0 ? strokeWidth / 2 : 0.5f;
        mRectF.set(halfWidth, halfWidth, w - halfWidth, h - halfWidth);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can change color with the state.
        if (mStrokeColor != null && mStrokeColor.isStateful())
            updateStrokeColors();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // A zero width would draw a one-pixel hairline, so nothing is drawn then.
        if (mStrokePaint.getStrokeWidth() > 0)
            canvas.drawRoundRect(mRectF, mRadius, mRadius, mStrokePaint);
    }

    private void updateStrokeColors() {
        // Resolves to 0 (transparent) if no state in the list matches.
        int color = mStrokeColor.getColorForState(getDrawableState(), 0);
        // Redraws only when the resolved color actually changes.
        if (color != mCurStrokeColor) {
            mCurStrokeColor = color;
            mStrokePaint.setColor(mCurStrokeColor);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setStrokeColor(int color) {
        mStrokeColor = ColorStateList.valueOf(color);
        updateStrokeColors();
    }

    public void setStrokeColor(ColorStateList color) {
        if (color == null) {
            // Null is rejected, since updateStrokeColors dereferences the list.
            throw new NullPointerException();
        }
        mStrokeColor = color;
        updateStrokeColors();
    }

    public final ColorStateList getStrokeColors() {
        return mStrokeColor;
    }

    public void setStrokeWidth(float width) {
        // The value is taken as dp, so 2 at a density of 2.0 becomes a 4 px stroke.
        setStrokeWidth(TypedValue.COMPLEX_UNIT_DIP, width);
    }

    public void setStrokeWidth(int unit, float width) {
        Context c = getContext();
        // Falls back to system display metrics when there is no context.
        Resources r = c == null ? Resources.getSystem() : c.getResources();
        float value = TypedValue.applyDimension(unit, width, r.getDisplayMetrics());
        setRawStrokeWidth(value);
    }

    private void setRawStrokeWidth(float strokeWidth) {
        // Setting the same width again does nothing and triggers no redraw.
        if (strokeWidth != mStrokePaint.getStrokeWidth()) {
            mStrokePaint.setStrokeWidth(strokeWidth);

            // A non-positive width gives no inset here, unlike the 0.5 used in onSizeChanged.
            float circleDiameter = strokeWidth > 0 ? strokeWidth / 2 : 0;
            circleDiameter = Math.max(circleDiameter, 0);
            // Before layout, getWidth and getHeight are 0, and onSizeChanged recomputes the rect
            // once the size is known.
            mRectF.set(circleDiameter, circleDiameter, getWidth() - circleDiameter, getHeight() - circleDiameter);

            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public float getStrokeWidth() {
        return mStrokePaint.getStrokeWidth();
    }
}
