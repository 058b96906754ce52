package com.calmedor.android.app.ui.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps another adapter and shows the views in mHeaders before its items and the views in mFooters
 * after them. Positions run headers, then wrapped items, then footers. A null wrapped adapter
 * leaves only headers and footers.
 */
public class HeaderRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WrapperRecyclerAdapter {

    private static final int ITEM_VIEW_TYPE_HEADER_OR_FOOTER = 0;

    private final List<View> mHeaders = new ArrayList<View>();
    private final List<View> mFooters = new ArrayList<View>();

    private final RecyclerView.Adapter<? super RecyclerView.ViewHolder> mWrappedAdapter;
    private final RecyclerView.AdapterDataObserver mObserver;

    /**
     * Create a new RecyclerView.Adapter that wraps the given adapter and
     * includes support for fixed views before and after the list content.
     *
     * @param wrapped The adapter to wrap with fixed header/footer support.
     */
    public HeaderRecyclerAdapter(RecyclerView.Adapter<? super RecyclerView.ViewHolder> wrapped) {
        mWrappedAdapter = wrapped;

        if (mWrappedAdapter != null) {
            // Register a data observer that observes change in the mWrappedAdapter
            // and then updates our own observers as appropriate. We need to kick out
            // notifications for our wrapped items, and include the updated position
            // for wherever the wrapped adapter thinks its items are.
            mObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    // Wrapped positions are shifted past the headers. With 2 headers, wrapped item
                    // 0 is reported as position 2.
                    notifyItemRangeChanged(positionStart + getHeadersCount(), itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart + getHeadersCount(), itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart + getHeadersCount(), itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    notifyItemRangeChanged(positionStart + getHeadersCount(), itemCount, payload);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    // A single moved item is reported as a move; larger moves are reported
                    // as changes of both the source and the target range.
                    if (itemCount == 1) {
                        notifyItemMoved(fromPosition + getHeadersCount(), toPosition + getHeadersCount());
                    } else {
                        notifyItemRangeChanged(fromPosition + getHeadersCount(), itemCount);
                        notifyItemRangeChanged(toPosition + getHeadersCount(), itemCount);
                    }
                }
            };
            mWrappedAdapter.registerAdapterDataObserver(mObserver);
            // super is used so the override below does not touch the wrapped adapter. This adapter
            // takes on the wrapped adapter's stable-id flag while still in the constructor, before
            // anything can register as an observer here.
            super.setHasStableIds(mWrappedAdapter.hasStableIds());
        } else {
            mObserver = null;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LOGD("onCreateViewHolder: viewType=" + viewType);
        // Every header and footer gets an empty frame. The actual view is put into it in
        // onBindViewHolder, so one holder can show any header or footer.
        if (viewType == ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            setLayoutParams(parent, frame);
            return new HeaderFooterViewHolder(frame);
        }

        if (mWrappedAdapter != null) {
            return mWrappedAdapter.onCreateViewHolder(parent, wrappedViewTypeToViewType(viewType));
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final boolean isHeaderOrFooter = holder instanceof HeaderFooterViewHolder;
        LOGD("onBindViewHolder: position=" + position + ", isHeaderFooter=" + isHeaderOrFooter);
        final int numHeaders = getHeadersCount();
        int positionWithoutHeaders = position - numHeaders;
        if (isHeaderOrFooter) {
            LOGD("onBindViewHolder: numHeaders=" + numHeaders);
            View replacement;
            if (position < numHeaders) {
                replacement = mHeaders.get(position);
            } else {
                final int adapterCount = (mWrappedAdapter != null) ? mWrappedAdapter.getItemCount() : 0;
                LOGD("onBindViewHolder: adapterCount=" + adapterCount + ", adjPosition=" + positionWithoutHeaders);
                // The footer index is what is left after the headers and wrapped items. With 2
                // headers and 5 wrapped items, position 8 gives 8 - 2 - 5 = 1, the second footer.
                replacement = mFooters.get(positionWithoutHeaders - adapterCount);
            }
            // A view can have only one parent. The header or footer is taken out of whatever frame
            // held it before, so the same view can be bound to a new holder.
            final ViewParent vp = replacement.getParent();
            if (vp instanceof ViewGroup) {
                ((ViewGroup) vp).removeView(replacement);
            }
            ((HeaderFooterViewHolder) holder).replaceContent(replacement);
            return;
        }
        if (mWrappedAdapter != null) {
            mWrappedAdapter.onBindViewHolder(holder, positionWithoutHeaders);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int numHeaders = getHeadersCount();
        if (mWrappedAdapter != null && position >= numHeaders) {
            int adjPosition = position - numHeaders;
            int adapterCount = mWrappedAdapter.getItemCount();
            if (adjPosition < adapterCount) {
                return viewTypeToWrappedViewType(mWrappedAdapter.getItemViewType(adjPosition));
            }
        }

        // Headers and footers share the reserved type. So does every position when there is no
        // wrapped adapter.
        return ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
    }

    @Override
    public int getItemCount() {
        if (mWrappedAdapter != null) {
            return getFootersCount() + getHeadersCount() + mWrappedAdapter.getItemCount();
        } else {
            return getFootersCount() + getHeadersCount();
        }
    }

    @Override
    public long getItemId(int position) {
        final int numHeaders = getHeadersCount();
        if (position < numHeaders) {
            // Header and footer ids come from a Long tag under R.id.obj_id. Without one they get
            // -1, the value RecyclerView uses for no id.
            Object id = mHeaders.get(position).getTag(R.id.obj_id);
            return (id instanceof Long) ? (long) id : -1;
        }

        final int adapterCount = mWrappedAdapter != null ? mWrappedAdapter.getItemCount() : 0;
        int adjPosition = position - numHeaders;
        if (adjPosition < adapterCount) {
            if (mWrappedAdapter != null) {
                return mWrappedAdapter.getItemId(adjPosition);
            }
        }

        Object id = mFooters.get(adjPosition - adapterCount).getTag(R.id.obj_id);
        return (id instanceof Long) ? (long) id : -1;
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // RecyclerView.Adapter throws if setHasStableIds is called while observers are registered.
        // Our own observer is taken off the wrapped adapter for the call and put back afterwards.
        super.setHasStableIds(hasStableIds);
        if (mWrappedAdapter != null) {
            mWrappedAdapter.unregisterAdapterDataObserver(mObserver);
            mWrappedAdapter.setHasStableIds(hasStableIds);
            mWrappedAdapter.registerAdapterDataObserver(mObserver);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (mWrappedAdapter != null) {
            mWrappedAdapter.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (mWrappedAdapter != null) {
            mWrappedAdapter.onDetachedFromRecyclerView(recyclerView);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Header and footer holders belong to this adapter. Only the wrapped adapter's own holders
        // are handed to it.
        if (mWrappedAdapter != null && !(holder instanceof HeaderFooterViewHolder)) {
            mWrappedAdapter.onViewRecycled(holder);
        } else {
            super.onViewRecycled(holder);
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        if (mWrappedAdapter != null && !(holder instanceof HeaderFooterViewHolder)) {
            return mWrappedAdapter.onFailedToRecycleView(holder);
        } else {
            return super.onFailedToRecycleView(holder);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (mWrappedAdapter != null && !(holder instanceof HeaderFooterViewHolder)) {
            mWrappedAdapter.onViewAttachedToWindow(holder);
        } else {
            super.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (mWrappedAdapter != null && !(holder instanceof HeaderFooterViewHolder)) {
            mWrappedAdapter.onViewDetachedFromWindow(holder);
        } else {
            super.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public RecyclerView.Adapter getWrappedAdapter() {
        return mWrappedAdapter;
    }

    /**
     * Add a fixed view to appear at the top of the items in the
     * adapter. If addHeaderView is called more than once, the views will
     * appear in the order they were added.
     *
     * @param view The view to add.
     */
    public void addHeaderView(View view) {
        int index = mHeaders.indexOf(view);
        // A view already present is not added twice; its row is only reported as changed.
        if (index == -1) {
            mHeaders.add(view);
            // The new header is the last one, at position getHeadersCount() - 1 after adding.
            notifyItemInserted(getHeadersCount() - 1);
        } else {
            notifyItemChanged(index);
        }
    }

    public void removeHeaderView(View view) {
        if (view != null && mHeaders.contains(view)) {
            // The index is read before removal so the notification points at the old position.
            int index = mHeaders.indexOf(view);
            mHeaders.remove(view);
            notifyItemRemoved(index);
        }
    }

    public void removeHeaderView(int index) {
        if (index >= 0 && index < getHeadersCount()) {
            View child = mHeaders.get(index);
            mHeaders.remove(child);
            notifyItemRemoved(index);
        }
    }

    public void addFooterView(View view) {
        int index = mFooters.indexOf(view);
        if (index == -1) {
            mFooters.add(view);
            // The new footer is the last row of the whole list.
            notifyItemInserted(getItemCount() - 1);
        } else {
            notifyItemChanged(getItemCount() - getFootersCount() + index);
        }
    }

    public void removeFooterView(View view) {
        if (view != null && mFooters.contains(view)) {
            // The position is computed before removal, while getItemCount() still counts the view.
            int index = getItemCount() - getFootersCount() + mFooters.indexOf(view);
            mFooters.remove(view);
            notifyItemRemoved(index);
        }
    }

    public void removeFooterView(int index) {
        if (index >= 0 && index < getFootersCount()) {
            View child = mFooters.get(index);
            mFooters.remove(child);

            // getItemCount() and getFootersCount() both dropped by one, so this still gives the
            // removed footer's old position. With 2 headers, 5 items and 3 footers, footer 1 is
            // position 8 both before and after.
            index = getItemCount() - getFootersCount() + index;
            notifyItemRemoved(index);
        }
    }

    /**
     * When an index is passed to an HeaderRecyclerAdapter, the item at that index may be a header,
     * a footer, or an item from the wrapped adapter.
     * Use this method to get the adjusted position for an index
     * that will be passed to the wrapped adapter.
     *
     * @param position An index in the range [0, getItemCount()).
     * @return The index minus the number of headers. It is negative for
     * headers and not less than the wrapped item count for footers.
     */
    public final int getAdjustedPosition(int position) {
        return position - getHeadersCount();
    }

    /**
     * @return the number of header views
     */
    public int getHeadersCount() {
        return mHeaders.size();
    }

    public int getFootersCount() {
        return mFooters.size();
    }

    // Header and footer frames fill the list's cross axis when it uses a LinearLayoutManager.
    private void setLayoutParams(ViewGroup parent, View view) {
        if (parent instanceof RecyclerView) {
            RecyclerView.LayoutManager lm = ((RecyclerView) parent).getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                final int orientation = ((LinearLayoutManager) lm).getOrientation();
                if (orientation == LinearLayoutManager.VERTICAL) {
                    view.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    view.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
                return;
            }
        }

        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static void LOGD(final String msg) {
    }

    // View type ITEM_VIEW_TYPE_HEADER_OR_FOOTER is reserved for headers and footers;
    // non-negative view types of the wrapped adapter are shifted by one.
    @Override
    public boolean isWrappedViewType(int viewType) {
        return (viewType > ITEM_VIEW_TYPE_HEADER_OR_FOOTER);
    }

    /**
     * Example: wrapped types 0 and 2 become 1 and 3. Negative types pass through unchanged.
     */
    @Override
    public int viewTypeToWrappedViewType(int viewType) {
        //reserve getItemViewType == ITEM_VIEW_TYPE_HEADER_OR_FOOTER only for headers/footers
        return viewType >= 0 ? viewType + 1 : viewType;
    }

    /**
     * Inverse of viewTypeToWrappedViewType: 1 and 3 map back to 0 and 2.
     */
    @Override
    public int wrappedViewTypeToViewType(int wrappedViewType) {
        //reserve getItemViewType == ITEM_VIEW_TYPE_HEADER_OR_FOOTER only for headers/footers
        return wrappedViewType > ITEM_VIEW_TYPE_HEADER_OR_FOOTER ? wrappedViewType - 1 : wrappedViewType;
    }

    public static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        public HeaderFooterViewHolder(ViewGroup v) {
            super(v);
        }

        /**
         * Clears whatever view the frame held from an earlier bind before adding the new one.
         */
        public void replaceContent(View v) {
            ((ViewGroup) itemView).removeAllViews();
            ((ViewGroup) itemView).addView(v);
        }
    }
}
