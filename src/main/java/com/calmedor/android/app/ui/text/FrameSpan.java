/*
 * Draws a rounded-rectangle frame, optionally filled, behind the characters from mStart to mEnd,
 * one segment on each line the range touches. The layout calls drawBackground once per line. It
 * measures where the frame starts on that line and how wide the framed text there is. It then
 * insets the rectangle by half the stroke width on both sides, and vertically by the margin as
 * well.
 */
package com.calmedor.android.app.ui.text;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.LineBackgroundSpan;

public class FrameSpan implements LineBackgroundSpan {
    private final Paint mStrokePaint = new Paint();
    private final Paint mFillPaint;
    private final RectF mRectF;

    private final float mPadding;
    private final float mMargin;
    private final float mRadius;

    //todo:考虑多次替换
    private int mStart;
    /**
     * mStart and mEnd are character indices into the text passed to drawBackground, and the frame
     * covers [mStart, mEnd).
     */
    private int mEnd;

    public FrameSpan(int color, float width, float padding, float margin, float radius, int start,
                     int end) {
        // A fill color of 0 equals Color.TRANSPARENT, so this constructor gives an outline with no
        // fill.
        this(color, 0, width, padding, margin, radius, start, end);
    }

    public FrameSpan(int strokeColor, int fillColor, float width, float padding,
              float margin, float radius, int start, int end) {
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(strokeColor);
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStrokeWidth(width);

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(fillColor);
        mFillPaint.setAntiAlias(true);

        mRectF = new RectF();

        mPadding = padding;
        mMargin = margin;
        mRadius = radius;
        mStart = start;
        mEnd = end;
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline,
                               int bottom, CharSequence text, int lineStart, int lineEnd, int lineNumber) {
        // A stroke is centered on the rectangle edge, so insetting by half its width keeps the
        // outer edge on the measured text; with width 4 the inset is 2 on each side.
        float offset = mStrokePaint.getStrokeWidth() / 2;
        float margin = mMargin + offset;
        // Offset from the line start to the frame start; zero if the frame began on an earlier line
        float leftPadding = lineStart > mStart ? 0 : p.measureText(text, lineStart, mStart);
        // Despite its name, this holds the width of the framed part of the text on this line, and
        // it is added to leftPadding to find the right edge.
        float rightPadding;

        // The range began on an earlier line and ends on this one, so the width runs from the line
        // start to mEnd.
        if (lineStart > mStart && mEnd <= lineEnd) {
            rightPadding = p.measureText(text, lineStart, mEnd);
        } else if (lineStart <= mStart && mEnd <= lineEnd) {
            rightPadding = p.measureText(text, mStart, mEnd);
        } else if (lineStart <= mStart && mEnd > lineEnd) {
            rightPadding = p.measureText(text, mStart, lineEnd);
        } else {
            rightPadding = p.measureText(text, lineStart, lineEnd);
        }

        mRectF.set(left + leftPadding + offset, top + margin, left + leftPadding + rightPadding - offset, bottom - margin);

        // Fill is drawn first so that the stroke paints over its edge.
        if (mFillPaint.getColor() != Color.TRANSPARENT) {
            c.drawRoundRect(mRectF, mRadius, mRadius, mFillPaint);
        }

        c.drawRoundRect(mRectF, mRadius, mRadius, mStrokePaint);
    }

}
