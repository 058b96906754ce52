/*
 * Shows received gift records as square cells in a SortedList whose callback turns each change
 * into the matching RecyclerView notification, with identity by recordId and content compared by
 * image, time and premium flag. Whether cells react to click and long click, and whether they show
 * a pressed-state foreground, depends on whether Callbacks are set, and setCallbacks rebinds all
 * rows so that this state follows. The bound GiftInfo is kept in each row's tag, which the click
 * handlers read back. Records can be added, replaced as a batch, removed one at a time or cleared.
 */
package com.calmedor.android.app.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.GiftInfo;

import java.util.Collection;

public class GiftsInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Cleanable {

    /**
     * Side length in pixels forced on each cell's width and height; 0 keeps the layout's own size.
     */
    private final int mDesiredItemSize;

    private final SortedList<GiftInfo> mItems;
    /**
     * Not final: setCallbacks can swap or clear it, and null makes every cell inert.
     */
    private Callbacks mCallbacks;

    public GiftsInfoAdapter(Callbacks callbacks, int desiredItemSize) {
        mDesiredItemSize = desiredItemSize;
        mCallbacks = callbacks;

        mItems = new SortedList<>(GiftInfo.class, new SortedList.Callback<GiftInfo>() {
            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public int compare(GiftInfo o1, GiftInfo o2) {
                // All records compare equal, so no field decides order, and matching for
                // duplicates and removal falls to areItemsTheSame.
                return 0;
            }

            @Override
            public boolean areContentsTheSame(GiftInfo oldItem, GiftInfo newItem) {
                // A differing image, time or premium flag reports a change and rebinds that cell.
                return  (oldItem.image == null ? newItem.image == null : oldItem.image.equals(newItem.image)) &&
                        oldItem.time == newItem.time &&
                        oldItem.isPremium == newItem.isPremium;
            }

            @Override
            public boolean areItemsTheSame(GiftInfo item1, GiftInfo item2) {
                return item1.recordId == item2.recordId;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_gift_info, parent, false);

        if (mDesiredItemSize != 0) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null) {
                // For example, a desiredItemSize of 120 makes a 120x120 cell; this is skipped if
                // the inflated view has no layout params.
                layoutParams.width = layoutParams.height = mDesiredItemSize;
            }
        }

        return new GiftInfoHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof GiftInfoHolder)) return;

        GiftInfoHolder giftInfoHolder = (GiftInfoHolder) holder;
        Context context = giftInfoHolder.itemView.getContext();

        GiftInfo giftInfo = getItem(position);
        if (giftInfo != null) {
            // Selector foreground only when items are clickable
            if (mCallbacks != null) {
                // The root of item_gift_info must be a FrameLayout for this cast; the selector is
                // created only when none is set, so later binds reuse it.
                if (((FrameLayout) giftInfoHolder.itemView).getForeground() == null) {
                    ((FrameLayout) giftInfoHolder.itemView).setForeground(ContextCompat.getDrawable(context, R.drawable.rounded_square_selector));
                }
            } else {
                ((FrameLayout) giftInfoHolder.itemView).setForeground(null);
            }

            // Setting the listeners in the constructor made the cell clickable, so each bind sets
            // both flags again from mCallbacks.
            giftInfoHolder.itemView.setClickable(mCallbacks != null);
            giftInfoHolder.itemView.setLongClickable(mCallbacks != null);

            giftInfoHolder.itemView.setTag(giftInfo);
            giftInfoHolder.premiumLabel.setVisibility(giftInfo.isPremium ? View.VISIBLE : View.GONE);
            // Empty image URLs become null, so Picasso shows only the placeholder.
            Picasso.with(context)
                    .load(!TextUtils.isEmpty(giftInfo.image) ? giftInfo.image : null)
                    .fit()
                    .placeholder(R.drawable.ic_photo_default)
                    .into(giftInfoHolder.icon);
        } else {
            ((FrameLayout) giftInfoHolder.itemView).setForeground(null);
            // Out-of-range position: disable touch and clear the tag, icon and label that a
            // recycled cell may still show.
            giftInfoHolder.itemView.setClickable(false);
            giftInfoHolder.itemView.setLongClickable(false);

            giftInfoHolder.itemView.setTag(null);
            giftInfoHolder.icon.setImageBitmap(null);
            giftInfoHolder.premiumLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        GiftInfo giftInfo = getItem(position);
        // -1 stands for a position outside the list.
        return giftInfo != null ? giftInfo.recordId : -1;
    }

    @Override
    public void clearItems() {
        mItems.clear();
    }

    public void addAll(Collection<GiftInfo> giftsInfo) {
        if (giftsInfo != null) {
            // Null is ignored; records already held, matched by recordId, are merged rather than
            // added twice.
            mItems.addAll(giftsInfo);
        }
    }

    public void replaceAll(Collection<GiftInfo> giftsInfo) {
        // Clear and add run as one batch, and finally always closes it, even on an exception.
        mItems.beginBatchedUpdates();
        try {
            mItems.clear();
            if (giftsInfo != null) {
                mItems.addAll(giftsInfo);
            }
        } finally {
            mItems.endBatchedUpdates();
        }
    }

    public boolean removeItem(GiftInfo giftInfo) {
        // The SortedList lookup falls back to areItemsTheSame here, so any held record with the
        // same recordId is removed; returns false if none matches.
        return mItems.remove(giftInfo);
    }

    public void setCallbacks(Callbacks callbacks) {
        // A full rebind happens only on a real change, and it is what updates clickability and the
        // foreground of every cell.
        if (mCallbacks != callbacks) {
            mCallbacks = callbacks;
            notifyDataSetChanged();
        }
    }

    private GiftInfo getItem(int position) {
        return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
    }

    private class GiftInfoHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final ImageView icon;
        final ImageView premiumLabel;

        GiftInfoHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setTag(R.id.no_divider, Boolean.TRUE);

            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            premiumLabel = (ImageView) itemView.findViewById(R.id.iv_label);
        }

        @Override
        public void onClick(View v) {
            if (mCallbacks == null) return;

            GiftInfo giftInfo = (GiftInfo) v.getTag();
            if (giftInfo == null) return;

            mCallbacks.onGiftInfoClick(v, giftInfo);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long press unconsumed; returning true after a handled one
            // consumes it.
            if (mCallbacks == null) return false;

            GiftInfo giftInfo = (GiftInfo) v.getTag();
            if (giftInfo == null) return false;

            mCallbacks.onGiftInfoLongClick(v, giftInfo);

            return true;
        }

    }

    public interface Callbacks {

        void onGiftInfoClick(View v, GiftInfo giftInfo);
        void onGiftInfoLongClick(View v, GiftInfo giftInfo);

    }

}
