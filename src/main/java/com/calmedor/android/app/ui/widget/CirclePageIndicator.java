/*
 * Registers itself as the bound pager's page-change listener and draws from the page and scroll
 * offset those callbacks record. A listener set on it receives every callback after its own state
 * is updated. The dot count is read from the pager's adapter at both measure and draw time, so
 * notifyDataSetChanged only has to re-measure and redraw. Colours, stroke width, radius and gap
 * come from styled attributes, with density-based defaults.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.calmedor.android.app.R;

/**
 * Row of circles, one per page of the bound pager; the filled circle follows the current page
 * and slides between circles while the pager scrolls.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    /**
     * Fills each circle's interior; its default colour is fully transparent, and onDraw then skips
     * the interior entirely.
     */
    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRadius;
    private float mGap;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private float mPageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
        mPaintPage.setStyle(Paint.Style.FILL);
        mPaintPage.setColor(a.getColor(R.styleable.CirclePageIndicator_cpi_pageColor, 0x00000000));
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_cpi_strokeColor, 0xFFDDDDDD));
        // Default stroke width is one dp, expressed in pixels.
        mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_cpi_strokeWidth, density));
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_cpi_fillColor, 0xFFFFFFFF));
        mRadius = a.getDimension(R.styleable.CirclePageIndicator_cpi_radius, 3 * density);
        // The default gap equals the diameter, so with a 3 dp radius at density 2 the radius is 6
        // px, the gap 12 px and the centre spacing 24 px.
        mGap = a.getDimension(R.styleable.CirclePageIndicator_cpi_gap, mRadius * 2);
        a.recycle();
    }

    public void setFillColor(int fillColor) {
        mPaintFill.setColor(fillColor);
        invalidate();
    }

    /**
     * Returns 0 when no pager is bound or it has no adapter, and onDraw then draws nothing.
     */
    private int getCount() {
        PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getCount();
        if (count == 0) {
            return;
        }
        // Clamps the page in case the adapter shrank since the last page callback.
        if (mCurrentPage >= count) {
            mCurrentPage = count - 1;
        }
        final float step = mRadius * 2 + mGap;
        // Example: 3 dots of radius 6 with gap 12 give a row 36 + 24 = 60 px wide. In a 100 px
        // view with no padding, firstX = 20 + 6 = 26 and the centres are at 26, 50 and 74.
        final float rowWidth = count * mRadius * 2 + (count - 1) * mGap;
        final int left = getPaddingLeft();
        final float firstX = left + (getWidth() - left - getPaddingRight() - rowWidth) / 2 + mRadius;
        final float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The interior is inset by half the stroke so it sits inside the outline; with no stroke
        // the radii match and the outline is skipped below.
        final float pageRadius = mPaintStroke.getStrokeWidth() > 0
                ? mRadius - mPaintStroke.getStrokeWidth() / 2 : mRadius;
        for (int i = 0; i < count; i++) {
            final float cx = firstX + i * step;
            if (mPaintPage.getAlpha() > 0) {
                canvas.drawCircle(cx, cy, pageRadius, mPaintPage);
            }
            if (pageRadius != mRadius) {
                canvas.drawCircle(cx, cy, mRadius, mPaintStroke);
            }
        }
        // The fill is drawn last, at page plus offset: halfway from page 0 toward page 1 its
        // centre is at firstX + 0.5 * step.
        canvas.drawCircle(firstX + (mCurrentPage + mPageOffset) * step, cy, mRadius, mPaintFill);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getCount();
        final float stroke = mPaintStroke.getStrokeWidth();
        // Stroke width is added so the outermost outlines fit. With no pages, max keeps the gap
        // term at 0 and leaves only padding and stroke.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + count * mRadius * 2 + Math.max(0, count - 1) * mGap + stroke);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + mRadius * 2 + stroke);
        // resolveSize lets an exact or at-most parent spec override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Rebinding the same pager does nothing; otherwise the previous pager stops calling this
        // view.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        // The new pager must already have an adapter, or an IllegalStateException is thrown.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = view.getCurrentItem();
        mPageOffset = 0;
        // Re-measures because the new pager may have a different page count.
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        // The explicit position replaces the current item read during binding.
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        // Updated here as well, so the dot moves right away instead of waiting for the pager's
        // callbacks.
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While scrolling, position is the page at the left and the offset is the fraction of the
        // way toward the next page.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        // Selection clears the offset, so the dot snaps onto the selected page until the next
        // scroll callback.
        mPageOffset = 0;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only forwarded, because the drawing does not depend on the scroll state.
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
