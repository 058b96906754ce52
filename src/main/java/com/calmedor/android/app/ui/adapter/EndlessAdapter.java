/*
 * Wraps another RecyclerView adapter and appends one progress row after its items until
 * setEndReached(true) is called. Base view types are shifted up by one so that type 0 is reserved
 * for the progress row. An observer re-announces every base change to this adapter's own
 * observers. The callback is asked to load more from the constructor and again when binding near
 * the end.
 */
package com.calmedor.android.app.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class EndlessAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WrapperRecyclerAdapter {

	public static final int PROGRESS_ITEM_TYPE = 0;

	private final RecyclerView.AdapterDataObserver mObserver;

	private final RecyclerView.Adapter<? super RecyclerView.ViewHolder> mBaseAdapter;
	private final EndlessScrollCallback mESCallback;

	/**
	 * Number of rows from the end within which binding a base row triggers another load.
	 */
	private int mGap = 5;
	/**
	 * False while the base adapter is empty, so no lone progress row is shown.
	 */
	private boolean mValid = true;
	private boolean mEndReached;

	protected EndlessAdapter(@NonNull RecyclerView.Adapter<? super RecyclerView.ViewHolder> baseAdapter, @NonNull EndlessScrollCallback callback) {
		mBaseAdapter = baseAdapter;
		mESCallback = callback;

		mObserver = new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyItemRangeChanged(positionStart, itemCount);
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				// If the inserted items are all the base has now, the list was empty and the
				// progress row appears too. For example, 0→20 items reports 21 inserted.
				boolean wasEmpty = mBaseAdapter.getItemCount() == itemCount;
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyItemRangeInserted(positionStart, wasEmpty && !mEndReached ? itemCount + 1 : itemCount);
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyItemRangeRemoved(positionStart, itemCount);
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyItemRangeChanged(positionStart, itemCount, payload);
			}

			@Override
			public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
				mValid = mBaseAdapter.getItemCount() > 0;
				if (itemCount == 1) {
					notifyItemMoved(fromPosition, toPosition);
				} else {
					// A multi-item move is reported as changes to both the source and target
					// ranges.
					notifyItemRangeChanged(fromPosition, itemCount);
					notifyItemRangeChanged(toPosition, itemCount);
				}
			}
		};
		mBaseAdapter.registerAdapterDataObserver(mObserver);

		// The first load is requested at once, since an empty base yields no rows whose binding
		// could request it.
		mESCallback.onLoadMore();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == PROGRESS_ITEM_TYPE) {
			return onCreateProgressViewHolder(parent);
		} else {
			return mBaseAdapter.onCreateViewHolder(parent, wrappedViewTypeToViewType(viewType));
		}
	}

	public abstract ProgressViewHolder onCreateProgressViewHolder(ViewGroup parent);

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ProgressViewHolder) {
			onBindProgressViewHolder((ProgressViewHolder) holder, position);
		} else {
			// For example, with 20 items plus progress (count 21) and a gap of 5, binding position
			// 15 gives 21-1-15 = 5, so loading is requested from 15 on. onLoadMore is called on
			// every such bind, not just once.
			if (!mEndReached && ((getItemCount() - 1 - position <= mGap) || mESCallback.shouldLoadMore(position))) {
				mESCallback.onLoadMore();
			}
			mBaseAdapter.onBindViewHolder(holder, position);
		}
	}

	public void onBindProgressViewHolder(ProgressViewHolder holder, int position) {
		// nothing to do
	}

	@Override
	public int getItemCount() {
		if (mValid) {
			int count = mBaseAdapter.getItemCount();
			// Example: 20 items give 21 rows with the progress row, or 20 once the end is reached.
			return count > 0 ? (mEndReached ? count : count + 1) : 0;
		}
		return 0;
	}

	@Override
	public long getItemId(int position) {
		if (mValid) {
			// The progress row always has id -2.
			return getItemViewType(position) == PROGRESS_ITEM_TYPE ? -2 : mBaseAdapter.getItemId(position);
		}
		return -1;
	}

	@Override
	public int getItemViewType(int position) {
		// Before the end is reached, the last position is the progress row; all others map to the
		// base type shifted by one.
		if (!mEndReached && position == getItemCount() - 1) {
			return PROGRESS_ITEM_TYPE;
		} else {
			return viewTypeToWrappedViewType(mBaseAdapter.getItemViewType(position));
		}
	}

	@Override
	public void setHasStableIds(boolean hasStableIds) {
		super.setHasStableIds(hasStableIds);

		// RecyclerView refuses to change stable ids while observers are registered, so this
		// observer is removed around the base call.
		mBaseAdapter.unregisterAdapterDataObserver(mObserver);
		mBaseAdapter.setHasStableIds(hasStableIds);
		mBaseAdapter.registerAdapterDataObserver(mObserver);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		mBaseAdapter.onAttachedToRecyclerView(recyclerView);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		mBaseAdapter.onDetachedFromRecyclerView(recyclerView);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		if (holder instanceof ProgressViewHolder) {
			super.onViewRecycled(holder);
		} else {
			mBaseAdapter.onViewRecycled(holder);
		}
	}

	@Override
	public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
		return holder instanceof ProgressViewHolder ? super.onFailedToRecycleView(holder) : mBaseAdapter.onFailedToRecycleView(holder);
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		if (holder instanceof ProgressViewHolder) {
			super.onViewAttachedToWindow(holder);
		} else {
			mBaseAdapter.onViewAttachedToWindow(holder);
		}
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		if (holder instanceof ProgressViewHolder) {
			super.onViewDetachedFromWindow(holder);
		} else {
			mBaseAdapter.onViewDetachedFromWindow(holder);
		}
	}

	@Override
	public RecyclerView.Adapter getWrappedAdapter() {
		return mBaseAdapter;
	}

	@Override
	public boolean isWrappedViewType(int viewType) {
		return viewType > 0;
	}

	@Override
	public int viewTypeToWrappedViewType(int viewType) {
		// Base type 0 becomes 1, 3 becomes 4; negative types pass through unchanged.
		// wrappedViewTypeToViewType reverses this for types above 0.
		return viewType >= 0 ? viewType + 1 : viewType;
	}

	@Override
	public int wrappedViewTypeToViewType(int wrappedViewType) {
		return isWrappedViewType(wrappedViewType) ? wrappedViewType - 1 : wrappedViewType;
	}

	public void setGap(int gap) {
		mGap = gap;
	}

	public int getGap() {
		return mGap;
	}

	public void setEndReached(boolean endReached) {
		if (mEndReached == endReached) {
			return;
		}

		// The count is read before the flag changes. With 20 items, ending removes row 20 of the
		// old 21. Resuming with a count of 20 inserts a row at 20. An empty list sends no
		// notification.
		int oldCount = getItemCount();
		mEndReached = endReached;
		if (oldCount > 0) {
			if (mEndReached) {
				notifyItemRemoved(oldCount - 1);
			} else {
				notifyItemInserted(oldCount);
			}
		}
	}

	public static class ProgressViewHolder extends RecyclerView.ViewHolder {

		public ProgressViewHolder(View itemView) {
			super(itemView);
		}
	}

	public interface EndlessScrollCallback {

		void onLoadMore();

		boolean shouldLoadMore(int position);
	}
}
