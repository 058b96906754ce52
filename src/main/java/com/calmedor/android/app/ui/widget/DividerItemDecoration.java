/*
 * Reserves space for and paints a divider drawable between the items of a RecyclerView whose
 * layout manager is a LinearLayoutManager, including a GridLayoutManager. getItemOffsets opens a
 * gap on the start or end edge of each item, and onDraw walks the attached children and calls
 * drawAtTop or drawAtBottom to paint the divider into that gap. The drawAbove, drawFirst and
 * drawLast flags pick which edges get a divider, and views tagged with the no_divider ids opt out.
 * Both passes call getOrientation, which throws for any other layout manager, so the decoration
 * must only be added to a linear or grid list.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmedor.android.app.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * May be null when the theme has no listDivider; then getItemOffsets reserves nothing and
     * onDraw paints nothing.
     */
    private final Drawable mDivider;
    /**
     * When true, each item carries its divider on its start edge (top or left), and only the last
     * item also gets an end divider. When false, the divider goes on the end edge, and only the
     * first item also gets a start divider.
     */
    private final boolean mDrawAbove;
    private final boolean mDrawFirst;
    private final boolean mDrawLast;

    public DividerItemDecoration(Context context) {
        // Defaults to a divider after every item, including the last one, and none before the
        // first.
        this(context, false, false, true);
    }

    public DividerItemDecoration(Context context, boolean drawAbove, boolean drawFirst, boolean drawLast) {
        // Reads the theme's list divider drawable, and the array is recycled once the drawable is
        // taken, so it must not be read after that.
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        this.mDivider = array.getDrawable(0);
        this.mDrawAbove = drawAbove;
        this.mDrawFirst = drawFirst;
        this.mDrawLast = drawLast;
        array.recycle();
    }

    public DividerItemDecoration(Drawable divider) {
        // Same defaults as the Context constructor; passing a null drawable turns the decoration
        // off.
        this(divider, false, false, true);
    }

    public DividerItemDecoration(Drawable divider, boolean drawAbove, boolean drawFirst, boolean drawLast) {
        this.mDivider = divider;
        this.mDrawAbove = drawAbove;
        this.mDrawFirst = drawFirst;
        this.mDrawLast = drawLast;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base call zeroes outRect, so items that are tagged or skipped end up with no offset.
        super.getItemOffsets(outRect, view, parent, state);
        if (this.mDivider != null && view.getTag(R.id.no_divider) == null) {
            // The adapter position is -1 for an item that is pending or removed, so the layout
            // position is tried next. If both are -1, the item keeps a zero offset.
            int itemPosition = parent.getChildAdapterPosition(view);
            if (itemPosition == -1) {
                itemPosition = parent.getChildLayoutPosition(view);
                if (itemPosition == -1) {
                    return;
                }
            }

            // The count comes from the layout State, so it matches the pass being laid out rather
            // than live adapter changes.
            int count = state.getItemCount();
            int dividerSize;
            boolean drawStart;
            boolean drawEnd;
            // Vertical: space goes above and below the item. Otherwise it goes left and right, sized
            // by the intrinsic width.
            if (this.getOrientation(parent) == LinearLayoutManager.VERTICAL) {
                dividerSize = this.mDivider.getIntrinsicHeight();
                if (this.mDrawAbove) {
                    // With drawAbove, drawFirst false and drawLast true for 3 items: item 0 has no
                    // top gap, items 1 and 2 do, and only item 2 also gets a bottom gap.
                    drawStart = this.mDrawFirst || itemPosition > 0;
                    drawEnd = this.mDrawLast && itemPosition == count - 1;
                    outRect.set(0, drawStart ? dividerSize : 0, 0, drawEnd ? dividerSize : 0);
                } else {
                    // With the defaults and 3 items, every item gets a bottom gap, because
                    // drawLast is true. If drawLast were false, item 2 would fail 2 < 2 and get
                    // none.
                    drawStart = this.mDrawFirst && itemPosition == 0;
                    drawEnd = this.mDrawLast || itemPosition < count - 1;
                    outRect.set(0, drawStart ? dividerSize : 0, 0, drawEnd ? dividerSize : 0);
                }
            } else {
                // Horizontal lists use the drawable's width and open the gaps on the left and
                // right instead.
                dividerSize = this.mDivider.getIntrinsicWidth();
                if (this.mDrawAbove) {
                    drawStart = this.mDrawFirst || itemPosition > 0;
                    drawEnd = this.mDrawLast && itemPosition == count - 1;
                    outRect.set(drawStart ? dividerSize : 0, 0, drawEnd ? dividerSize : 0, 0);
                } else {
                    drawStart = this.mDrawFirst && itemPosition == 0;
                    drawEnd = this.mDrawLast || itemPosition < count - 1;
                    outRect.set(drawStart ? dividerSize : 0, 0, drawEnd ? dividerSize : 0, 0);
                }
            }

        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // First and last here refer to attached child indices from getChildCount, not adapter
        // positions. For a vertical list the divider spans the parent's padded width, and for a
        // horizontal one its padded height, while the other axis is worked out per child.
        if (this.mDivider != null) {
            int orientation = this.getOrientation(parent);
            int childCount = parent.getChildCount();
            int dividerSize;
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            if (orientation == LinearLayoutManager.VERTICAL) {
                dividerSize = this.mDivider.getIntrinsicHeight();
                left = parent.getPaddingLeft();
                right = parent.getWidth() - parent.getPaddingRight();
            } else {
                dividerSize = this.mDivider.getIntrinsicWidth();
                top = parent.getPaddingTop();
                bottom = parent.getHeight() - parent.getPaddingBottom();
            }

            int i;
            if (this.mDrawAbove) {
                // Child 0 is skipped unless drawFirst is set.
                i = this.mDrawFirst ? 0 : 1;

                for (; i < childCount; ++i) {
                    this.drawAtTop(parent, i, orientation, left, top, right, bottom, canvas, this.mDivider, dividerSize);
                }

                // The last attached child also gets an end divider, which matches the extra bottom
                // gap reserved for the last item.
                if (this.mDrawLast && childCount > 0) {
                    this.drawAtBottom(parent, childCount - 1, orientation, left, top, right, bottom, canvas, this.mDivider, dividerSize);
                }
            } else {
                if (this.mDrawFirst && childCount > 0) {
                    this.drawAtTop(parent, 0, orientation, left, top, right, bottom, canvas, this.mDivider, dividerSize);
                }

                // i now holds how many trailing children to skip. For 4 children with drawLast
                // false, only children 0 to 2 draw a bottom divider.
                i = this.mDrawLast ? 0 : 1;

                for (int i1 = 0; i1 < childCount - i; ++i1) {
                    this.drawAtBottom(parent, i1, orientation, left, top, right, bottom, canvas, this.mDivider, dividerSize);
                }
            }

        }
    }

    private int getOrientation(RecyclerView parent) {
        // GridLayoutManager extends LinearLayoutManager, so grids pass this check.
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        } else {
            return ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
        }
    }

    /**
     * The bounds arrive by value: the cross-axis pair set by onDraw is kept, and the main-axis
     * pair is replaced here. A child tagged no_divider or no_divider_top is skipped.
     */
    private void drawAtTop(RecyclerView parent, int index, int orientation, int left, int top, int right, int bottom, Canvas canvas, Drawable divider, int dividerSize) {
        View child = parent.getChildAt(index);
        if (child != null && child.getTag(R.id.no_divider) == null && child.getTag(R.id.no_divider_top) == null) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager.SpanSizeLookup spanSizeLookup = ((GridLayoutManager) layoutManager).getSpanSizeLookup();
                int position = parent.getChildAdapterPosition(child);
                int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
                // Only the first column of a multi-column row draws the divider
                if (spanSizeLookup.getSpanSize(position) < spanCount && spanSizeLookup.getSpanIndex(position, spanCount) != 0) {
                    return;
                }
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Starting from the decorated top, minus the margin, plus the translation, keeps
                // the divider moving with the item during animations.
                top = layoutManager.getDecoratedTop(child) - params.topMargin + (int) ViewCompat.getTranslationY(child);
                bottom = top + dividerSize;
            } else {
                left = layoutManager.getDecoratedLeft(child) - params.leftMargin + (int) ViewCompat.getTranslationX(child);
                right = left + dividerSize;
            }

            divider.setBounds(left, top, right, bottom);
            // The shared drawable takes each child's alpha before every draw, so a fading item
            // fades its own divider.
            divider.setAlpha(Math.round(ViewCompat.getAlpha(child) * 255.0F));
            divider.draw(canvas);
        }
    }

    private void drawAtBottom(RecyclerView parent, int index, int orientation, int left, int top, int right, int bottom, Canvas canvas, Drawable divider, int dividerSize) {
        View child = parent.getChildAt(index);
        if (child != null && child.getTag(R.id.no_divider) == null && child.getTag(R.id.no_divider_bottom) == null) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
                int i = parent.getChildAdapterPosition(child);
                // Only span index 0 paints a bottom divider for its row. A full-span item is
                // always at index 0, so it always paints.
                if (gridManager.getSpanSizeLookup().getSpanIndex(i, gridManager.getSpanCount()) != 0) {
                    return;
                }
            }

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The divider sits flush with the child's decorated bottom plus its margin, inside
                // the gap reserved below it.
                bottom = layoutManager.getDecoratedBottom(child) + params.bottomMargin + (int) ViewCompat.getTranslationY(child);
                top = bottom - dividerSize;
            } else {
                right = layoutManager.getDecoratedRight(child) + params.rightMargin + (int) ViewCompat.getTranslationX(child);
                left = right - dividerSize;
            }

            divider.setBounds(left, top, right, bottom);
            divider.setAlpha(Math.round(ViewCompat.getAlpha(child) * 255.0F));
            divider.draw(canvas);
        }
    }
}
