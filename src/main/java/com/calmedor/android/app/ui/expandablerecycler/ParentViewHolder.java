package com.calmedor.android.app.ui.expandablerecycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * View holder of a parent row. A click on the row toggles the expansion unless
 * {@link #shouldItemViewClickToggleExpansion()} says otherwise; {@link #onExpansionToggled(boolean)}
 * gets the state before the toggle.
 */
public class ParentViewHolder<P extends Parent<C>, C> extends RecyclerView.ViewHolder
        implements View.OnClickListener {
    P mParent;
    ExpandableRecyclerAdapter mExpandableAdapter;
    private boolean mExpanded;

    public ParentViewHolder(View itemView) {
        super(itemView);
    }

    public P getParent() {
        return mParent;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    /**
     * Called when the row is toggled; expanded is the state before the toggle.
     */
    public void onExpansionToggled(boolean expanded) {
    }

    public boolean shouldItemViewClickToggleExpansion() {
        return true;
    }

    void setMainItemClickToExpand() {
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mExpanded) {
            collapseView();
        } else {
            expandView();
        }
    }

    protected void expandView() {
        setExpanded(true);
        onExpansionToggled(false);
        final int flatPosition = getAdapterPosition();
        if (mExpandableAdapter != null && flatPosition != RecyclerView.NO_POSITION) {
            mExpandableAdapter.parentExpandedFromViewHolder(flatPosition);
        }
    }

    protected void collapseView() {
        setExpanded(false);
        onExpansionToggled(true);
        final int flatPosition = getAdapterPosition();
        if (mExpandableAdapter != null && flatPosition != RecyclerView.NO_POSITION) {
            mExpandableAdapter.parentCollapsedFromViewHolder(flatPosition);
        }
    }
}
