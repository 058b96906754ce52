/*
 * Computes per-item offsets in a RecyclerView driven by a LinearLayoutManager or a
 * GridLayoutManager, so that items are separated by even gaps, with optional space at the outer
 * edges. getItemOffsets finds the item's position, column, row and whether it sits on the last
 * line, then splits the work by orientation: applyColumnSpaces spaces items across the lanes, and
 * applyRowSpaces spaces successive lines. View tags let single items opt out of all spacing, or
 * out of edge spacing on one axis. Edge spacing on each axis stays off until it is enabled through
 * the chaining setters.
 */
package com.calmedor.android.app.ui.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmedor.android.app.R;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private static final String TAG = "SpaceItemDecoration";
    private static final boolean DEBUG = false;

    private int mVSpaceSize;
    private int mVEdgeSpaceSize;
    private int mHSpaceSize;
    private int mHEdgeSpaceSize;

    private boolean mVEdgesSpacesEnabled;
    private boolean mHEdgesSpacesEnabled;

    public SpaceItemDecoration(int spaceSize) {
        this(spaceSize, spaceSize);
    }

    /**
     * @param verticalSpaceSize   vertical spacing in pixels between cells and lanes.
     * @param horizontalSpaceSize horizontal spacing in pixels between cells and lanes.
     */
    public SpaceItemDecoration(int verticalSpaceSize, int horizontalSpaceSize) {
        // Edge sizes start equal to the gap sizes, and no setter changes them.
        mVSpaceSize = verticalSpaceSize;
        mVEdgeSpaceSize = verticalSpaceSize;
        mHSpaceSize = horizontalSpaceSize;
        mHEdgeSpaceSize = horizontalSpaceSize;
    }

    public SpaceItemDecoration setVerticalEdgesSpacesEnabled(boolean verticalEdgesEnabled) {
        mVEdgesSpacesEnabled = verticalEdgesEnabled;
        return this;
    }

    public boolean areVerticalEdgesSpacesEnabled() {
        return mVEdgesSpacesEnabled;
    }

    public SpaceItemDecoration setHorizontalEdgesSpacesEnabled(boolean horizontalEdgesEnabled) {
        mHEdgesSpacesEnabled = horizontalEdgesEnabled;
        return this;
    }

    public boolean areHorizontalEdgesSpacesEnabled() {
        return mHEdgesSpacesEnabled;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With no positive gap, or with a no_space tag on the view, the rect is left as passed in.
        if ((mVSpaceSize <= 0 && mHSpaceSize <= 0) || view.getTag(R.id.no_space) != null) {
            return;
        }

        // Falls back to the layout position while the adapter position is unknown; if neither is
        // known, the item gets zero offsets.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            position = parent.getChildLayoutPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                outRect.set(0, 0, 0, 0);
                return;
            }
        }
        // position % 1 is always 0, so outside a grid with a span lookup every item sits in column
        // 0 with one span.
        int column = position % 1;

        // Only distinguishes the first line from the others outside of a grid
        int row;
        // Outside a grid only the first line matters: row 0 may get the leading edge, and every
        // other row gets a half gap before it.
        if (position == 0) {
            row = 0;
        } else {
            row = 1;
        }

        int lastPosition = state.getItemCount() - 1;
        boolean lastLine = position == lastPosition;

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int spanSize = 1;
        int spanCount = 1;
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager castLayoutManager = (GridLayoutManager) layoutManager;
            GridLayoutManager.SpanSizeLookup lookup = castLayoutManager.getSpanSizeLookup();
            if (lookup != null) {
                spanSize = lookup.getSpanSize(position);

                spanCount = castLayoutManager.getSpanCount();

                column = lookup.getSpanIndex(position, spanCount);
                row = lookup.getSpanGroupIndex(position, spanCount);
                // An item is on the last line when it lies within spanCount of the last position
                // and shares the last item's span group; with 3 spans and 7 single-span items,
                // position 4 is within range but is in group 1, so only position 6 in group 2
                // qualifies.
                lastLine = lastPosition - position < spanCount
                        && row == lookup.getSpanGroupIndex(lastPosition, spanCount);
            }
        }

        // In a vertical list, columns spread across the width using the horizontal sizes and rows
        // stack using the vertical sizes; a horizontal list swaps both.
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            applyColumnSpaces(outRect, mHSpaceSize, mHEdgeSpaceSize, mHEdgesSpacesEnabled && view.getTag(R.id.no_space_horizontal) == null, true /* vertical */, spanCount, spanSize, column);
            applyRowSpaces(outRect, mVSpaceSize, mVEdgeSpaceSize, mVEdgesSpacesEnabled && view.getTag(R.id.no_space_vertical) == null, true /* vertical */, row, lastLine);
        } else {
            applyColumnSpaces(outRect, mVSpaceSize, mVEdgeSpaceSize, mVEdgesSpacesEnabled && view.getTag(R.id.no_space_vertical) == null, false /* vertical */, spanCount, spanSize, column);
            applyRowSpaces(outRect, mHSpaceSize, mHEdgeSpaceSize, mHEdgesSpacesEnabled && view.getTag(R.id.no_space_horizontal) == null, false /* vertical */, row, lastLine);
        }
    }

    /**
     * GridLayoutManager passes because it extends LinearLayoutManager; any other manager throws.
     */
    private int getOrientation(RecyclerView parent) {
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            throw new IllegalStateException(
                    "SpaceItemDecoration can only be used with a LinearLayoutManager or its descendants.");
        }
        return ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
    }

    private void applyRowSpaces(Rect outRect, int spaceSize, int edgeSpaceSize, boolean edgesEnabled, boolean vertical, int line, boolean lastLine) {
        // Each line gets half a gap on each inner side, so two neighbours add up to one gap; with
        // an odd size such as 9 the pair totals 8 because of integer division.
        int halfSpaceSize = spaceSize / 2;
        // With edges on, the first line gets the edge size on its leading side and the last line
        // on its trailing side; with edges off, those sides keep the rect's current value.
        if (edgesEnabled) {
            outRect.top = vertical && line == 0 ? edgeSpaceSize : outRect.top;
            outRect.bottom = vertical && lastLine ? edgeSpaceSize : outRect.bottom;
            outRect.left = !vertical && line == 0 ? edgeSpaceSize : outRect.left;
            outRect.right = !vertical && lastLine ? edgeSpaceSize : outRect.right;
        }
        outRect.top = vertical && line > 0 ? halfSpaceSize : outRect.top;
        outRect.bottom = vertical && !lastLine ? halfSpaceSize : outRect.bottom;
        outRect.left = !vertical && line > 0 ? halfSpaceSize : outRect.left;
        outRect.right = !vertical && !lastLine ? halfSpaceSize : outRect.right;
    }

    private void applyColumnSpaces(Rect rect, int spaceSize, int edgeSpaceSize, boolean hasEdges, boolean vertical, int spanCount, int spanSize, int spanIndex) {
        // Shares the gap so that every item in a row gets the same total spacing, with left and
        // right sized from the item's span index and span size over the span count.
        int spaceDivisor = spanCount;
        int spaceRemainder = spanIndex * spaceSize;

        // Calculate the number of spaceSize to add on the left side...
        int spaceLeft = spaceRemainder / spaceDivisor;
        // Calculate the number of spaceSize to add on the right...
        int spaceRight = spanSize * spaceSize / spaceDivisor;

        // With edges, 3 spans and a 12 px gap, column 0 gets left 12 and right 4, column 1 gets 8
        // and 8, and column 2 gets 4 and 12, so each gap and each edge is 12; without edges the
        // same grid gives 0/8, 4/4 and 8/0.
        if (hasEdges) {
            rect.left = vertical ? spaceSize - spaceLeft : rect.left;
            rect.right = vertical ? spaceLeft + spaceRight : rect.right;
            rect.top = !vertical ? spaceSize - spaceLeft : rect.top;
            rect.bottom = !vertical ? spaceLeft + spaceRight : rect.bottom;
        } else {
            rect.left = vertical ? spaceLeft : rect.left;
            rect.right = vertical ? spaceSize - (spaceLeft + spaceRight) : rect.right;
            rect.top = !vertical ? spaceLeft : rect.top;
            rect.bottom = !vertical ? spaceSize - (spaceLeft + spaceRight) : rect.bottom;
        }
    }
}
