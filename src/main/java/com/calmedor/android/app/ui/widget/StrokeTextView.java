package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.util.LogUtils;

/**
 * Extends TextView to draw a border stroke around the view
 */
public class StrokeTextView extends TextView {

    /**
     * Default stroke width in dp, converted to pixels with the display density in the constructor.
     */
    private static final int DEFAULT_UNSCALED_STROKE_WIDTH = 1; // 1dp

    private final Paint mStrokePaint = new Paint();

    private ColorStateList mStrokeColor;
    private int mCurStrokeColor;
    /**
     * Bit mask built from StrokeLocation flags; the constructor defaults it to 0x0F, which equals
     * ALL.
     */
    private int mStrokeLocation;

    /**
     * Interface definition for the stroke locations.
     */
    public interface StrokeLocation {
        int TOP = 0x01;
        int BOTTOM = 0x02;
        int LEFT = 0x04;
        int RIGHT = 0x08;
        /**
         * START and END carry the extra 0x10 bit so they test apart from plain LEFT and RIGHT, but
         * a START mask also matches the LEFT test and an END mask the RIGHT test.
         */
        int START = LEFT | 0x10;
        int END = RIGHT | 0x10;
        /**
         * ALL covers only the four physical sides; START and END are not part of it.
         */
        int ALL = TOP | BOTTOM | LEFT | RIGHT;
    }

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mStrokePaint.setStyle(Paint.Style.STROKE);

        // A width below 1px after conversion is stored as 0, which Paint treats as a hairline, so
        // very low densities still draw a one-pixel line.
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_UNSCALED_STROKE_WIDTH, getResources().getDisplayMetrics());

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView,
                defStyleAttr, 0);

        strokeWidth = a.getDimension(R.styleable.StrokeTextView_viewStrokeWidth, strokeWidth);

        mStrokePaint.setStrokeWidth(strokeWidth < 1.0f ? 0.0f : strokeWidth);
        LogUtils.dt("StrokeTextView", "strokeWidth=" + strokeWidth);

        // Without the attribute every side is drawn.
        mStrokeLocation = a.getInt(R.styleable.StrokeTextView_strokeLocation, 0x0F);

        // The stroke falls back to the text colors, so it follows the text's state colors unless a
        // stroke color is given.
        ColorStateList strokeColor = a.getColorStateList(R.styleable.StrokeTextView_viewStrokeColor);
        if (strokeColor == null) {
            strokeColor = getTextColors();
        }
        // Recycle before setStrokeColor; the TypedArray is no longer read after this point.
        a.recycle();
        setStrokeColor(strokeColor);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A single-color list never changes with state, so it needs no refresh here.
        if (mStrokeColor != null && mStrokeColor.isStateful()) {
            updateStrokeColors();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // One pixel is taken off so the right and bottom strokes land on the last visible pixel
        // row and column instead of just outside the view.
        final int width = getWidth()-1;
        final int height = getHeight()-1;
        final boolean rtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;

        mStrokePaint.setColor(mCurStrokeColor);
        // With all four physical bits set, one rectangle replaces four lines and the START and END
        // checks are skipped.
        if ((mStrokeLocation&StrokeLocation.ALL) == StrokeLocation.ALL) {
            canvas.drawRect(0, 0, width, height, mStrokePaint);
            return;
        }
        if ((mStrokeLocation&StrokeLocation.LEFT) == StrokeLocation.LEFT
                && (mStrokeLocation&StrokeLocation.START) != StrokeLocation.START) {
            canvas.drawLine(0, 0, 0, height, mStrokePaint);
        }
        if ((mStrokeLocation&StrokeLocation.RIGHT) == StrokeLocation.RIGHT
                && (mStrokeLocation&StrokeLocation.END) != StrokeLocation.END) {
            canvas.drawLine(width, 0, width, height, mStrokePaint);
        }
        if ((mStrokeLocation&StrokeLocation.TOP) == StrokeLocation.TOP) {
            canvas.drawLine(0, 0, width, 0, mStrokePaint);
        }
        if ((mStrokeLocation&StrokeLocation.BOTTOM) == StrokeLocation.BOTTOM) {
            canvas.drawLine(0, height, width, height, mStrokePaint);
        }
        // In RTL, START maps to the right edge; the LEFT and RIGHT checks above skip START and END
        // masks, so only the mapped edge is drawn.
        if ((mStrokeLocation&StrokeLocation.START) == StrokeLocation.START) {
            if (rtl) {
                canvas.drawLine(width, 0, width, height, mStrokePaint);
            } else {
                canvas.drawLine(0, 0, 0, height, mStrokePaint);
            }
        }
        if ((mStrokeLocation&StrokeLocation.END) == StrokeLocation.END) {
            if (rtl) {
                canvas.drawLine(0, 0, 0, height, mStrokePaint);
            } else {
                canvas.drawLine(width, 0, width, height, mStrokePaint);
            }
        }
    }

    private void updateStrokeColors() {
        // Falls back to 0 (transparent) when no state in the list matches.
        int newStrokeColor = mStrokeColor.getColorForState(getDrawableState(), 0);
        // Redraws only when the resolved color really changes.
        if (newStrokeColor != mCurStrokeColor) {
            mCurStrokeColor = newStrokeColor;
            invalidate();
        }
    }

    /**
     * Set the stroke colors in the form of an integer.
     *
     * @param color The integer value of the stroke color.
     */
    public void setStrokeColor(int color) {
        mStrokeColor = ColorStateList.valueOf(color);
        updateStrokeColors();
    }

    /**
     * Sets the stroke colors
     *
     * @param strokeColors the stroke color to set
     */
    public void setStrokeColor(ColorStateList strokeColors) {
        // A null list is rejected here; the stateful checks elsewhere rely on mStrokeColor being
        // set once construction ends.
        if (strokeColors == null) {
            throw new NullPointerException();
        }
        mStrokeColor = strokeColors;
        updateStrokeColors();
    }

    /**
     * Returns the stroke colors.
     *
     * @return current stroke colors in the form of ColorStateList.
     */
    public final ColorStateList getStrokeColors() {
        return mStrokeColor;
    }

    /**
     * Sets the width for stroke.
     *
     * Value in dp
     *
     * @param strokeWidth The width of the stroke in dp.
     */
    public void setStrokeWidth(float strokeWidth) {
        setStrokeWidth(TypedValue.COMPLEX_UNIT_DIP, strokeWidth);
    }

    /**
     * Sets the width for stroke using the given formatting.
     *
     * @param unit The desired dimension unit.
     * @param size The desired size in the given units.
     */
    public void setStrokeWidth(int unit, float size) {
        Context c = getContext();
        Resources r;
        // Without a context the system resources, and so the system display metrics, are used for
        // the conversion.
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        setRawStrokeWidth(TypedValue
                .applyDimension(unit, size, r.getDisplayMetrics()));
    }

    /**
     * Gets the width of the stroke, set through either setStrokeWidth().
     *
     * @return The width of the stroke, in pixels.
     */
    public float getStrokeWidth() {
        return mStrokePaint.getStrokeWidth();
    }

    /**
     * Set the stroke width as a raw pixel value.
     */
    private void setRawStrokeWidth(float strokeWidth) {
        // The comparison uses the unclamped value, so a sub-pixel width stored as 0 is clamped and
        // invalidated again on each call.
        if (strokeWidth != mStrokePaint.getStrokeWidth()) {
            mStrokePaint.setStrokeWidth(strokeWidth < 1.0f ? 0.0f : strokeWidth);
            invalidate();
        }
    }
}
