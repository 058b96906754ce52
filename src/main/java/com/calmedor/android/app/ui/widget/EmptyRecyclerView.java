/*
 * Extends RecyclerView so that it swaps visibility with a separate empty view according to the
 * adapter's item count. An observer attached to the current adapter re-runs the check on change,
 * insert and remove events, and setAdapter moves that observer from the old adapter to the new
 * one. setContentTopClearance changes only the top padding.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class EmptyRecyclerView extends RecyclerView {
    private View mEmptyView;
    private int mContentTopClearance = 0;
    /**
     * Item-range changes and moves are not overridden, since they leave the item count unchanged.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        public void onChanged() {
            EmptyRecyclerView.this.checkAdapterIsEmpty();
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
            EmptyRecyclerView.this.checkAdapterIsEmpty();
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
            EmptyRecyclerView.this.checkAdapterIsEmpty();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = this.getAdapter();
        // Unregistering first keeps the old adapter from toggling visibility after it is replaced.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(this.mObserver);
        }

        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(this.mObserver);
        }

        // Checks right away so visibility matches the new adapter's current count.
        this.checkAdapterIsEmpty();
    }

    private void checkAdapterIsEmpty() {
        // Nothing changes until both an empty view and an adapter are set. With 0 items, the empty
        // view becomes VISIBLE (0) and this list becomes GONE (8), and the reverse otherwise.
        if (this.mEmptyView != null && this.getAdapter() != null) {
            boolean emptyViewVisible = this.getAdapter().getItemCount() == 0;
            this.mEmptyView.setVisibility(emptyViewVisible ? 0 : 8);
            this.setVisibility(emptyViewVisible ? 8 : 0);
        }

    }

    public void setEmptyView(View emptyView) {
        // Passing the current view again does nothing. A replaced empty view is hidden with GONE
        // before the new one is checked.
        if (this.mEmptyView != emptyView) {
            if (this.mEmptyView != null) {
                this.mEmptyView.setVisibility(8);
            }

            this.mEmptyView = emptyView;
            this.checkAdapterIsEmpty();
        }
    }

    public void setContentTopClearance(int clearance) {
        // An unchanged value skips setPadding, and the left, right and bottom padding are kept as
        // they are.
        if (this.mContentTopClearance != clearance) {
            this.mContentTopClearance = clearance;
            this.setPadding(this.getPaddingLeft(), this.mContentTopClearance, this.getPaddingRight(), this.getPaddingBottom());
        }
    }
}
