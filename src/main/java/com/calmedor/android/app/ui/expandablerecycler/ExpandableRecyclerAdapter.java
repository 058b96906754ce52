/*
 * Flattens a list of parents and their children into the single row sequence a RecyclerView
 * expects, and keeps it in step with expand and collapse. mExpanded holds one flag per parent, in
 * the same order as the parent list, seeded from isInitiallyExpanded. buildRows turns the parents
 * and those flags into mRows, where the index is the adapter position. A click on a parent holder
 * calls parentExpandedFromViewHolder or parentCollapsedFromViewHolder; these map the row back to a
 * parent index, flip the flag, rebuild the rows, notify the inserted or removed child range and
 * then tell the listener. collapseParent follows the same path from code, and also updates any
 * visible parent holder in the attached RecyclerViews.
 */
package com.calmedor.android.app.ui.expandablerecycler;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler adapter over a list of parents, each followed by its children while expanded.
 * Positions given to the bind methods and the listener are indices in the parent list and the
 * child list; adapter positions count every visible row.
 */
public abstract class ExpandableRecyclerAdapter<P extends Parent<C>, C, PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_PARENT = 0;
    public static final int TYPE_CHILD = 1;

    /**
     * Receives parent-list indices and fires only for toggles that come from a parent view holder;
     * collapseParent changes state without calling it.
     */
    public interface ExpandCollapseListener {
        void onParentExpanded(int parentPosition);

        void onParentCollapsed(int parentPosition);
    }

    /** One visible row: a parent (childIndex -1) or one of its children. */
    private static final class Row {
        final int parentIndex;
        final int childIndex;

        Row(int parentIndex, int childIndex) {
            this.parentIndex = parentIndex;
            this.childIndex = childIndex;
        }
    }

    /**
     * Rows refer to parents by index into this list, and mExpanded is sized from it once here.
     */
    private final List<P> mParentList;
    private final List<Boolean> mExpanded = new ArrayList<>();
    /**
     * One entry per visible row, rebuilt in full by buildRows after every change in expansion.
     */
    private final List<Row> mRows = new ArrayList<>();
    /**
     * Every RecyclerView this adapter is attached to, so collapseParent can find on-screen
     * holders.
     */
    private final List<RecyclerView> mRecyclerViews = new ArrayList<>();
    private ExpandCollapseListener mExpandCollapseListener;

    public ExpandableRecyclerAdapter(@NonNull List<P> parentList) {
        mParentList = parentList;
        for (P parent : parentList) {
            mExpanded.add(parent.isInitiallyExpanded());
        }
        // Rows must exist before the RecyclerView first asks for getItemCount.
        buildRows();
    }

    @NonNull
    public abstract PVH onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType);

    @NonNull
    public abstract CVH onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType);

    public abstract void onBindParentViewHolder(@NonNull PVH parentViewHolder, int parentPosition, @NonNull P parent);

    public abstract void onBindChildViewHolder(@NonNull CVH childViewHolder, int parentPosition, int childPosition, @NonNull C child);

    /**
     * Overriding this to return other values also needs isParentViewType to recognise them;
     * otherwise onCreateViewHolder builds child holders for parent rows.
     */
    public int getParentViewType(int parentPosition) {
        return TYPE_PARENT;
    }

    public int getChildViewType(int parentPosition, int childPosition) {
        return TYPE_CHILD;
    }

    public boolean isParentViewType(int viewType) {
        return viewType == TYPE_PARENT;
    }

    public void setExpandCollapseListener(ExpandCollapseListener listener) {
        mExpandCollapseListener = listener;
    }

    @NonNull
    public List<P> getParentList() {
        return mParentList;
    }

    /**
     * Example: parent 0 expanded with two children and parent 1 collapsed give rows (0,-1), (0,0),
     * (0,1), (1,-1). A null child list adds no child rows.
     */
    private void buildRows() {
        mRows.clear();
        for (int i = 0; i < mParentList.size(); i++) {
            mRows.add(new Row(i, -1));
            if (mExpanded.get(i)) {
                List<C> children = mParentList.get(i).getChildList();
                for (int c = 0; children != null && c < children.size(); c++) {
                    mRows.add(new Row(i, c));
                }
            }
        }
    }

    /**
     * Linear scan over the visible rows; an index outside the parent list matches nothing and
     * yields NO_POSITION.
     */
    private int flatPositionOfParent(int parentPosition) {
        for (int i = 0; i < mRows.size(); i++) {
            Row row = mRows.get(i);
            if (row.parentIndex == parentPosition && row.childIndex < 0) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Maps any row, parent or child, to its parent index. In the example above, flat positions 1
     * and 2 both give 0.
     */
    int getNearestParentPosition(int flatPosition) {
        return flatPosition >= 0 && flatPosition < mRows.size() ? mRows.get(flatPosition).parentIndex
                : RecyclerView.NO_POSITION;
    }

    private int childCount(int parentPosition) {
        List<C> children = mParentList.get(parentPosition).getChildList();
        return children != null ? children.size() : 0;
    }

    /**
     * Expands or collapses a parent; returns false when it already was in that state.
     */
    private boolean setParentExpanded(int parentPosition, boolean expanded) {
        // A NO_POSITION index (-1) from an unbound holder fails the range check, so no state
        // changes and no listener call follow.
        if (parentPosition < 0 || parentPosition >= mParentList.size() || mExpanded.get(parentPosition) == expanded) {
            return false;
        }
        // A parent's own row does not move when its children toggle, so its children always occupy
        // flat + 1 onward. Example: parent at flat 3 with two children inserts rows 4 and 5.
        final int flat = flatPositionOfParent(parentPosition);
        mExpanded.set(parentPosition, expanded);
        buildRows();
        final int count = childCount(parentPosition);
        // A parent without children still records its new state and returns true, but has no rows
        // to announce.
        if (count > 0) {
            if (expanded) {
                notifyItemRangeInserted(flat + 1, count);
            } else {
                notifyItemRangeRemoved(flat + 1, count);
            }
        }
        return true;
    }

    protected void parentExpandedFromViewHolder(int flatParentPosition) {
        final int parentPosition = getNearestParentPosition(flatParentPosition);
        if (setParentExpanded(parentPosition, true) && mExpandCollapseListener != null) {
            mExpandCollapseListener.onParentExpanded(parentPosition);
        }
    }

    protected void parentCollapsedFromViewHolder(int flatParentPosition) {
        final int parentPosition = getNearestParentPosition(flatParentPosition);
        if (setParentExpanded(parentPosition, false) && mExpandCollapseListener != null) {
            mExpandCollapseListener.onParentCollapsed(parentPosition);
        }
    }

    /**
     * Collapses a parent from code; its shown row is updated too.
     */
    public void collapseParent(int parentPosition) {
        // Read before the change; an invalid index gives NO_POSITION here, and the guard below
        // returns first.
        final int flat = flatPositionOfParent(parentPosition);
        if (!setParentExpanded(parentPosition, false)) {
            return;
        }
        // Only the child range was notified, so a bound parent row would keep showing expanded; it
        // is updated by hand and toggled with the prior state true, as a click would be.
        for (RecyclerView recyclerView : mRecyclerViews) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(flat);
            if (holder instanceof ParentViewHolder && ((ParentViewHolder) holder).isExpanded()) {
                ((ParentViewHolder) holder).setExpanded(false);
                ((ParentViewHolder) holder).onExpansionToggled(true);
            }
        }
    }

    /**
     * Rebinds the row of a parent.
     */
    public void notifyParentChanged(int parentPosition) {
        // Parents always have a row, so NO_POSITION only arises for an index outside the parent
        // list.
        final int flat = flatPositionOfParent(parentPosition);
        if (flat != RecyclerView.NO_POSITION) {
            notifyItemChanged(flat);
        }
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public int getItemViewType(int position) {
        Row row = mRows.get(position);
        return row.childIndex < 0 ? getParentViewType(row.parentIndex)
                : getChildViewType(row.parentIndex, row.childIndex);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Both holder kinds receive the adapter so they can turn their adapter position back into
        // a parent index.
        if (isParentViewType(viewType)) {
            PVH holder = onCreateParentViewHolder(viewGroup, viewType);
            holder.mExpandableAdapter = this;
            return holder;
        }
        CVH holder = onCreateChildViewHolder(viewGroup, viewType);
        holder.mExpandableAdapter = this;
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The row says which parent and, for children, which child index, so no position
        // arithmetic is needed here.
        Row row = mRows.get(position);
        P parent = mParentList.get(row.parentIndex);
        if (row.childIndex < 0) {
            PVH parentHolder = (PVH) holder;
            parentHolder.mParent = parent;
            // The holder's flag is reset from mExpanded on every bind, because recycled holders
            // keep the flag from their previous row.
            parentHolder.setExpanded(mExpanded.get(row.parentIndex));
            if (parentHolder.shouldItemViewClickToggleExpansion()) {
                // The click listener is installed on each bind, and a holder that opts out never
                // gets one.
                parentHolder.setMainItemClickToExpand();
            }
            onBindParentViewHolder(parentHolder, row.parentIndex, parent);
        } else {
            CVH childHolder = (CVH) holder;
            // The child is read from the parent's current list using the index recorded when rows
            // were last built.
            C child = parent.getChildList().get(row.childIndex);
            childHolder.mChild = child;
            onBindChildViewHolder(childHolder, row.parentIndex, row.childIndex, child);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Each attached view is tracked so collapseParent can reach its holders; it is removed
        // again on detach.
        mRecyclerViews.add(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerViews.remove(recyclerView);
    }
}
