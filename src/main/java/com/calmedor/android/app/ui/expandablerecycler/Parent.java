package com.calmedor.android.app.ui.expandablerecycler;

import java.util.List;

/**
 * A row of an {@link ExpandableRecyclerAdapter} that can show its children below it.
 */
public interface Parent<C> {
    List<C> getChildList();

    boolean isInitiallyExpanded();
}
