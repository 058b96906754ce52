/*
 * Draws a span's text inside a rounded, stroked frame of one color. As a line background span, it
 * records the width of the line it sits on, and getSize then caps the measured text at that width.
 * draw reuses the width that getSize stored, so getSize must run before draw.
 */
package com.calmedor.android.app.ui.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.LineBackgroundSpan;
import android.text.style.ReplacementSpan;

import com.calmedor.android.app.util.LogUtils;

public class FrameColorSpan extends ReplacementSpan implements LineBackgroundSpan {

    private final Paint mPaint = new Paint();
    private final RectF mRectF;
    private final float mMargin;
    private final float mPadding;
    private final float mRadius;

    /**
     * Zero until the first drawBackground call; both fields are overwritten on every pass.
     */
    private int mLineWidth;
    private int mWidth;

    public FrameColorSpan(int color, float strokeWidth, float padding, float margin, float radius) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(color);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(strokeWidth);

            mRectF = new RectF();
            mPadding = padding;
            mMargin = margin;
            mRadius = radius;
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lnum) {
        mLineWidth = right - left;
        LogUtils.dt("FrameColorSpan", "drawBackground: mLineWidth=" + mLineWidth);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        LogUtils.dt("FrameColorSpan", "getSize: mLineWidth=" + mLineWidth);
        // Before any background pass the full text width is used; afterwards breakText keeps only
        // as much text as fits the line.
        if (mLineWidth > 0) {
            float width[] = new float[1];
            paint.breakText(text, start, end, true, mLineWidth, width);
            // Padding is added on both sides: 100 pixels of text with padding 8 gives a width of
            // 116.
            mWidth = (int) (width[0] + mPadding * 2);
        } else {
            float width = paint.measureText(text, start, end);
            mWidth = (int) (width + mPadding * 2);
        }
        return mWidth;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

        float strokeWidth = mPaint.getStrokeWidth();
        float margin = mMargin + mPaint.getStrokeWidth() / 2;
        float padding = mPadding;

        LogUtils.dt("FrameColorSpan", "draw: text=" + text + ", start=" + start + ", end=" + end + ", x=" + x + ", y=" + y + ", top=" + top + ", bottom=" + bottom);
        // The frame is inset by half the stroke width so the stroke stays within the span width,
        // and inset vertically by the margin as well.
        mRectF.set(x + strokeWidth / 2, top + margin, x + mWidth - strokeWidth / 2, bottom - margin);
        canvas.drawRoundRect(mRectF, mRadius, mRadius, mPaint);
        // draw the text inside the frame
        int centerOfText = (end - start) / 2;
        // Text starts after the left padding on the line's baseline, drawn with the caller's paint
        // rather than the frame paint.
        canvas.drawText(text, start, end, x + padding, y, paint);
    }
}
