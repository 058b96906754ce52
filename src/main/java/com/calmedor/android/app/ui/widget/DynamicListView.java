/*
 * The drag runs through the view's own touch handling. The long-click listener snapshots the
 * pressed row into a bitmap and hides that row. Each move repositions the bitmap, swaps items when
 * its centre lies over another row, and scrolls near the edges. Lifting or cancelling ends the
 * drag. dispatchDraw paints the bitmap over the children, and layoutChildren keeps the row at the
 * drag position hidden as rows are recycled. Positions include header rows; toIndex maps them to
 * item-list indices.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * List view whose rows can be reordered by dragging: a long press lifts the row, moving it over
 * another row moves the item within the list given to {@link #setItemList(List)}, and the
 * adapter is refreshed after each move.
 */
public class DynamicListView extends ListView {
    /**
     * The caller's list is changed in place, so moves show on screen only if the adapter reads
     * from this same list.
     */
    private List mItemList;
    /**
     * INVALID_POSITION while no drag is in progress; otherwise the list position of the dragged
     * item, which follows it as it moves.
     */
    private int mDragPosition = INVALID_POSITION;
    private Bitmap mHoverBitmap;
    private int mHoverTop;
    /**
     * Distance from the row's top to the finger when the drag began, kept so the bitmap does not
     * jump under the finger.
     */
    private int mTouchOffsetY;
    /**
     * Set on down and move events; the long click that starts a drag reads it to find the touch
     * offset.
     */
    private int mLastY;
    private final int mScrollStep;

    public DynamicListView(Context context) {
        this(context, null);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Auto-scroll distance per move event is 8 dp, so 16 px at density 2.
        mScrollStep = (int) (8 * getResources().getDisplayMetrics().density);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return startDrag(view, position);
            }
        });
    }

    public void setItemList(List itemList) {
        mItemList = itemList;
    }

    private boolean startDrag(View view, int position) {
        // Header and footer rows, or a missing list, refuse the drag, and the false return leaves
        // the long click unconsumed.
        if (mItemList == null || toIndex(position) < 0) {
            return false;
        }
        // At least 1 by 1 px, because Bitmap.createBitmap throws for a zero width or height.
        mHoverBitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(mHoverBitmap));
        mHoverTop = view.getTop();
        mTouchOffsetY = mLastY - view.getTop();
        mDragPosition = position;
        // The row itself is hidden, so only its floating copy shows while dragging.
        view.setVisibility(INVISIBLE);
        return true;
    }

    private int toIndex(int position) {
        int index = position - getHeaderViewsCount();
        // Gives -1 for header and footer positions, positions past the list, and when no list is
        // set.
        return mItemList != null && index >= 0 && index < mItemList.size() ? index : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mLastY = (int) ev.getY();
                // Moves are consumed during a drag, so the list does not scroll with the finger;
                // scrollIfNeeded does the scrolling instead.
                if (mDragPosition != INVALID_POSITION) {
                    mHoverTop = mLastY - mTouchOffsetY;
                    moveIfNeeded((int) ev.getX());
                    scrollIfNeeded();
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Items have already moved live, so ending the drag only clears its state.
                if (mDragPosition != INVALID_POSITION) {
                    endDrag();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @SuppressWarnings("unchecked")
    private void moveIfNeeded(int x) {
        // The bitmap's centre is used, so rows swap once the dragged row is half over its
        // neighbour. pointToPosition over a gap gives a position that toIndex maps to -1, and then
        // nothing moves.
        final int centerY = mHoverTop + mHoverBitmap.getHeight() / 2;
        final int target = pointToPosition(x, centerY);
        final int from = toIndex(mDragPosition);
        final int to = toIndex(target);
        if (target == mDragPosition || from < 0 || to < 0) {
            return;
        }
        // Remove-then-insert puts the item at the target's index: moving index 1 to 3 in [a, b, c,
        // d] gives [a, c, d, b].
        mItemList.add(to, mItemList.remove(from));
        mDragPosition = target;
        notifyAdapter();
    }

    private void scrollIfNeeded() {
        // One step per move event, up when the bitmap's top is above the view and down when its
        // bottom is below it, only if the list can still scroll that way.
        if (mHoverTop < 0 && canScrollVertically(-1)) {
            smoothScrollBy(-mScrollStep, 0);
        } else if (mHoverTop + mHoverBitmap.getHeight() > getHeight() && canScrollVertically(1)) {
            smoothScrollBy(mScrollStep, 0);
        }
    }

    private void endDrag() {
        mDragPosition = INVALID_POSITION;
        if (mHoverBitmap != null) {
            mHoverBitmap.recycle();
            mHoverBitmap = null;
        }
        // Every child is shown again, including the row hidden during the drag.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
        invalidate();
    }

    private void notifyAdapter() {
        ListAdapter adapter = getAdapter();
        // Header rows wrap the adapter, so it is unwrapped to reach the BaseAdapter; adapters of
        // other types are not notified.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        final int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            // Recycled views may still be INVISIBLE from an earlier layout, so each layout sets
            // every child and hides only the row at the drag position.
            getChildAt(i).setVisibility(first + i == mDragPosition ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHoverBitmap != null) {
            // Drawn after the children at left 0, so the dragged copy floats above the list.
            canvas.drawBitmap(mHoverBitmap, 0, mHoverTop, null);
        }
    }
}
