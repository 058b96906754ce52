/*
 * TextView that draws a scrollable ruler of tick marks to the left and right of its single
 * centered line of text, plus a colored center mark. Horizontal drags, or calls to scrollBy, add
 * to an offset. onDraw uses that offset to shift the tick pattern and redraws after each change. A
 * WheelChangeListener receives started, changed and ended callbacks. Ticks shrink and fade toward
 * the edges and are left out where the text sits.
 */
package com.alsavio.bcrop.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.alsavio.bcrop.R;

public class HorizontalWheelView extends TextView {

    private final Rect clipRect = new Rect();

    private final Paint linePaint = new Paint();

    /**
     * Running scroll total in pixels; it moves opposite to the finger and is reset to 0 when a
     * gesture ends.
     */
    private float offset;

    private boolean isDragging;

    private int lineWidth;

    private int lineHeight;

    private int lineMargin;

    private int lineColor;

    private int lineMarkColor;

    private WheelChangeListener wheelChangeListener;

    private float lastX;

    public HorizontalWheelView(Context context) {
        this(context, null);
    }

    public HorizontalWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public HorizontalWheelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setOnWheelChangeListener(WheelChangeListener wheelChangeListener) {
        this.wheelChangeListener = wheelChangeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Each gesture starts again from offset 0. isDragging is cleared and the end
                // callback sent only when a listener is set.
                offset = lastX = 0;
                if (wheelChangeListener != null) {
                    isDragging = false;
                    wheelChangeListener.onRotateEnded();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement since the previous event; lastX is updated below, so each MOVE reports
                // only its own step.
                final float dx = event.getX() - lastX;
                if (dx != 0) {
                    if (!isDragging) {
                        isDragging = true;
                        if (wheelChangeListener != null) {
                            wheelChangeListener.onRotateStarted();
                        }
                    }
                    offset -= dx;
                    lastX = event.getX();

                    postInvalidate();

                    if (wheelChangeListener != null) {
                        // A finger moving right by 10px gives dx=10, offset falls by 10, and the
                        // listener receives -10 along with the new total.
                        wheelChangeListener.onRotateChanged(-dx, offset);
                    }
                }
                break;
        }
        // Always consumes the event so the view keeps getting the rest of the gesture.
        return true;
    }

    @Override
    public void setGravity(int gravity) {
        // The argument is ignored; onDraw measures the text gap from a single centered line.
        super.setGravity(Gravity.CENTER);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.getClipBounds(clipRect);

        linePaint.setColor(lineColor);
        final int alpha = Color.alpha(lineColor);

        // Phase of the repeating tick pattern: with lineMargin 6 and lineWidth 2 the period is 8,
        // so an offset of -20 gives 20 % 8 = 4 and shifts the ticks 4px right.
        final float dx = -offset % (lineMargin + lineWidth);

        // Both limits start at the center, so with no single-line layout there is no text gap.
        // With text, the gap spans the line plus a third of the text size on each side.
        float leftLimit = clipRect.centerX();
        float rightLimit = clipRect.centerX();

        float yTop = clipRect.centerY();
        float yBottom = clipRect.centerY();

        Layout layout = getLayout();
        if (layout != null && layout.getLineCount() == 1) {
            Paint paint = layout.getPaint();
            float padding = paint.getTextSize() / 3;
            leftLimit = layout.getLineLeft(0) - padding;
            rightLimit = layout.getLineRight(0) + padding;
            yBottom += layout.getHeight() / 2;
            yTop -= layout.getHeight() / 2;
        }

        float startX = clipRect.centerX() + dx;
        final float _width = (clipRect.right - clipRect.centerX());
        while (startX < clipRect.right) {
            // Weight is 1 near the center and falls to 0.25 at the right edge. It scales tick
            // width, spacing and alpha. Height uses the ease-out quintic of weight: at 0.25,
            // (-0.75)^5 + 1 ≈ 0.76.
            final float weight = Math.min(0.25f + (clipRect.right - startX) / _width, 1f);

            final float sy = (float) Math.pow(weight - 1, 5) + 1;

            final float lWidth = lineWidth * weight;
            // Ticks under the text are skipped, but the position still advances so spacing stays
            // even.
            if (startX < rightLimit) {
                startX += lWidth + lineMargin * weight;
                continue;
            }
            float side = lineHeight * sy / 2;
            float sTop = clipRect.centerY() - side;
            float sBottom = clipRect.centerY() + side;

            linePaint.setAlpha((int) (alpha * weight));
            linePaint.setStrokeWidth(lWidth);
            canvas.drawLine(startX, sTop, startX, sBottom, linePaint);
            startX += lWidth + lineMargin * weight;
        }

        float endX = clipRect.centerX() + dx;
        final float _width2 = (clipRect.centerX() - clipRect.left);
        while (endX > clipRect.left) {
            final float weight = Math.min(0.25f + (endX - clipRect.left) / _width2, 1f);
            final float sy = (float) Math.pow(weight - 1, 5) + 1;
            final float lWidth = lineWidth * weight;

            // This side moves one step before drawing, so the tick at center+dx is left to the
            // right-hand loop.
            endX -= lWidth + lineMargin * weight;
            if (endX > leftLimit) {
                continue;
            }

            float side = lineHeight * sy / 2;
            float sTop = clipRect.centerY() - side;
            float sBottom = clipRect.centerY() + side;

            linePaint.setAlpha((int) (weight * alpha));
            linePaint.setStrokeWidth(lWidth);
            canvas.drawLine(endX, sTop, endX, sBottom, linePaint);
        }

        // Restores full alpha and base width. When there is no text, yTop equals yBottom, so the
        // two segments form one mark 2*lineHeight long.
        linePaint.setAlpha(alpha);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setColor(lineMarkColor);
        canvas.drawLine(clipRect.centerX(), clipRect.centerY() - lineHeight, clipRect.centerX(), yTop, linePaint);
        canvas.drawLine(clipRect.centerX(), yBottom, clipRect.centerX(), clipRect.centerY() + lineHeight, linePaint);
    }

    /**
     * changed=false moves the wheel without notifying the listener, so a caller can sync it to an
     * outside value without an echo.
     */
    public void scrollBy(float dx, boolean changed) {
        offset -= dx;
        postInvalidate();

        if (changed && wheelChangeListener != null) {
            wheelChangeListener.onRotateChanged(-dx, offset);
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setGravity(Gravity.CENTER);
        setMaxLines(1);

        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Defaults in dp converted to px. Attributes, when given, override them.
        final int lWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, dm));
        final int lHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm));
        final int lMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm));

        lineWidth = lWidth;
        lineHeight = lHeight;
        lineMargin = lMargin;
        // The alpha of lineColor is the maximum tick alpha; onDraw multiplies it by each tick's
        // weight.
        lineColor = 0xFF606060;
        lineMarkColor = 0xFF20FF20;

        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.bcrop_HorizontalWheelView, defStyleAttr, defStyleRes);
            lineWidth = a.getDimensionPixelSize(R.styleable.bcrop_HorizontalWheelView_bcrop_lineWidth, lWidth);
            lineHeight = a.getDimensionPixelSize(R.styleable.bcrop_HorizontalWheelView_bcrop_lineHeight, lHeight);
            lineMargin = a.getDimensionPixelSize(R.styleable.bcrop_HorizontalWheelView_bcrop_lineMargin, lMargin);
            lineColor = a.getColor(R.styleable.bcrop_HorizontalWheelView_bcrop_lineColor, 0xFF606060);
            lineMarkColor = a.getColor(R.styleable.bcrop_HorizontalWheelView_bcrop_lineMarkColor, 0xFF20FF20);
            // Recycled right after reading, because the TypedArray is not used again.
            a.recycle();
        }

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        // This base width is overridden for each tick in onDraw and restored for the center mark.
        linePaint.setStrokeWidth(lineWidth);
    }

}
