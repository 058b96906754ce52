/*
 * Contract for an adapter that wraps another RecyclerView adapter and converts view types between
 * its own numbering and the wrapped adapter's.
 */
package com.calmedor.android.app.ui.adapter;

import android.support.v7.widget.RecyclerView;

public interface WrapperRecyclerAdapter {

    RecyclerView.Adapter getWrappedAdapter();

    boolean isWrappedViewType(int viewType);

    int wrappedViewTypeToViewType(int wrappedViewType);

    int viewTypeToWrappedViewType(int viewType);
}
