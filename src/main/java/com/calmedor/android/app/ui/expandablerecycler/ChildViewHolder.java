package com.calmedor.android.app.ui.expandablerecycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * View holder of a child row; knows the child it shows and the index of its parent.
 */
public class ChildViewHolder<C> extends RecyclerView.ViewHolder {
    C mChild;
    ExpandableRecyclerAdapter mExpandableAdapter;

    public ChildViewHolder(View itemView) {
        super(itemView);
    }

    public C getChild() {
        return mChild;
    }

    /**
     * Index of the parent in the adapter's parent list, or NO_POSITION while unbound.
     */
    public int getParentAdapterPosition() {
        final int flatPosition = getAdapterPosition();
        if (mExpandableAdapter == null || flatPosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }
        return mExpandableAdapter.getNearestParentPosition(flatPosition);
    }
}
