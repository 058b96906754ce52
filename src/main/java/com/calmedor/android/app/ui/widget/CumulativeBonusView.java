/*
 * Draws a five-column staircase of boxes rising from left to right, where column n holds n boxes.
 * It fills the column chosen by the coin count and labels it "+count" above its top box. The text
 * bounds of "+5" set the minimum box width, and that width divided by four sets the minimum box
 * height. onMeasure turns these into a preferred size, and onSizeChanged stretches the boxes to
 * fill the final size. setTextSize and setNumCoins update this state and request a new layout or a
 * redraw.
 */
package com.calmedor.android.app.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class CumulativeBonusView extends View {

    private static final String TAG = "CumulativeBonusView";

    /**
     * Number of columns and of rows, and also the upper bound for the coin count.
     */
    private static final int COUNT = 5;
    /**
     * Integer division of the label width by this value gives the minimum box height.
     */
    private static final int RATIO = 4;      // width/height

    private static final int UNSCALED_DEFAULT_TEXT_SIZE = 14;
    private static final int UNSCALED_DEFAULT_VERTICAL_SPACE = 2;
    private static final int UNSCALED_DEFAULT_HORIZONTAL_SPACE = 8;
    private static final int UNSCALED_DEFAULT_STROKE_WIDTH = 1;
    private static final int UNSCALED_DEFAULT_TEXT_SPACE = 12;

    /**
     * Number of bonus coins
     */
    private int mNumCoins;

    private int mVerticalSpace;         // between coins
    private int mHorizontalSpace;       // between coins
    private int mTextSpace;             // between text and coins

    /**
     * Total width and height of each coin including padding
     */
    private int mCoinWidth;
    private int mCoinHeight;

    private Paint mCoinPaint;
    private Paint mTextPaint;

    private Rect mTextBounds;

    public CumulativeBonusView(Context context) {
        this(context, null);
    }

    public CumulativeBonusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CumulativeBonusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CumulativeBonusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(context);
    }

    private void init(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, UNSCALED_DEFAULT_TEXT_SIZE, metrics);
        float verticalSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, UNSCALED_DEFAULT_VERTICAL_SPACE, metrics);
        float horizontalSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, UNSCALED_DEFAULT_HORIZONTAL_SPACE, metrics);
        float coinStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, UNSCALED_DEFAULT_STROKE_WIDTH, metrics);
        float textSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, UNSCALED_DEFAULT_TEXT_SPACE, metrics);

        mVerticalSpace = (int) Math.ceil(verticalSpace);
        mHorizontalSpace = (int) Math.ceil(horizontalSpace);
        mTextSpace = (int) Math.ceil(textSpace);

        mCoinPaint = new Paint();
        mCoinPaint.setColor(Color.WHITE);
        mCoinPaint.setStyle(Paint.Style.STROKE);
        mCoinPaint.setStrokeWidth(coinStrokeWidth);

        mTextPaint = new Paint();
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setAntiAlias(true);

        mTextBounds = new Rect();
        // "+5" is measured as the label text. right is widened to the larger of the advance width
        // and the glyph width, so the label fits within a box.
        mTextPaint.getTextBounds("+5", 0, "+5".length(), mTextBounds);
        mTextBounds.right = (int) Math.ceil(Math.max(mTextPaint.measureText("+5"), mTextBounds.width()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int specHeight = MeasureSpec.getSize(heightMeasureSpec);

        int widthSize;
        int heightSize;

        // Each column needs the label width, the stroke and one gap, with one extra gap at the
        // end. Example: label 40, stroke 3 and gap 24 give (40+3+24)*5+24 = 359.
        widthSize = (int) Math.ceil((mTextBounds.width() + mCoinPaint.getStrokeWidth() + mHorizontalSpace) * COUNT + mHorizontalSpace);

        // AT_MOST caps the preferred size, EXACTLY takes the spec size, and UNSPECIFIED keeps the
        // preferred size.
        if (widthSpecMode == MeasureSpec.AT_MOST) {
            if (specWidth < widthSize) {
                widthSize = specWidth;
            }


        } else if (widthSpecMode == MeasureSpec.EXACTLY) {
            widthSize = specWidth;
        }


        // Five rows of minimum box height plus gaps, then room for the label and its spacing above
        // the tallest column.
        heightSize = (int) Math.ceil((mTextBounds.width() / RATIO + mCoinPaint.getStrokeWidth() + mVerticalSpace) * COUNT + mVerticalSpace) +
                mTextBounds.height() + mTextSpace;

        if (heightSpecMode == MeasureSpec.AT_MOST) {
            if (specHeight < heightSize) {
                heightSize = specHeight;
            }

        } else if (heightSpecMode == MeasureSpec.EXACTLY) {
            heightSize = specHeight;
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Splits the final width into five boxes with gaps, but never narrower than the label.
        // Example: w 359 and gap 24 give 335/5 - 24 = 43, which is kept because it exceeds 40.
        mCoinWidth = (int) Math.ceil(Math.max((w - mHorizontalSpace) / (float) COUNT - mHorizontalSpace, mTextBounds.width()));
        mCoinHeight = (int) Math.ceil(Math.max((h - mVerticalSpace - mTextBounds.height() - mTextSpace) / (float) COUNT - mVerticalSpace, mTextBounds.width() / RATIO));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Row i counts up from the bottom and is drawn only in columns i through 4, so column j
        // ends up with j+1 boxes.
        for (int i = 0; i < COUNT; i++) {
            for (int j = i; j < COUNT; j++) {
                float padding = 0;

                // Only the column at index mNumCoins-1 is filled; with zero coins no column
                // matches, so none is filled.
                if (j == mNumCoins - 1) {    // filled coin
                    mCoinPaint.setStyle(Paint.Style.FILL);

                } else {
                    mCoinPaint.setStyle(Paint.Style.STROKE);

                    // Outlines are inset by half the stroke so the stroke stays inside the box;
                    // filled boxes use the full rect.
                    padding = mCoinPaint.getStrokeWidth() / 2;
                }

                float start_x = (mCoinWidth + mHorizontalSpace) * j + mHorizontalSpace;
                float start_y = getHeight() - (mCoinHeight + mVerticalSpace) * (i + 1);

                canvas.drawRect(start_x + padding, start_y + padding, start_x + mCoinWidth - padding, start_y + mCoinHeight - padding, mCoinPaint);
            }
        }

        if (mNumCoins > 0 && mNumCoins <= 5) {
            // The label's x is the filled column's left edge. Its baseline sits one vertical gap
            // plus the text space above that column's top box, and that column is mNumCoins boxes
            // high.
            canvas.drawText("+" + mNumCoins, (mCoinWidth + mHorizontalSpace) * (mNumCoins - 1) + mHorizontalSpace,
                    (getHeight() - (mCoinHeight + mVerticalSpace) * mNumCoins - mVerticalSpace - mTextSpace), mTextPaint);
        }
    }

    public void setTextSize(float size) {
        if (mTextPaint.getTextSize() != size) {
            mTextPaint.setTextSize(size);

            // The text bounds drive both the measured size and the box sizes, so they are
            // recomputed and a new layout is requested.
            mTextPaint.getTextBounds("+5", 0, "+5".length(), mTextBounds);
            mTextBounds.right = (int) Math.ceil(Math.max(mTextPaint.measureText("+5"), mTextBounds.width()));

            requestLayout();
        }
    }

    public float getTextSize() {
        return mTextPaint.getTextSize();
    }

    /**
     * Clamped to 0..COUNT. The view is redrawn with the new count.
     */
    public void setNumCoins(int numCoins) {
        if (numCoins < 0) {
            numCoins = 0;

        } else if (numCoins > COUNT) {
            numCoins = COUNT;
        }

        mNumCoins = numCoins;
        invalidate();
    }

    public int getNumCoins() {
        return mNumCoins;
    }

}
