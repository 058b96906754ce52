/*
 * Shows gifts as a grid of icon and price cells, kept in a SortedList whose callback forwards each
 * insert, remove, move and change to the matching RecyclerView notify call. Every gift compares
 * equal, so SortedList relies on areItemsTheSame to spot a gift it already holds and on
 * areContentsTheSame to decide whether a change is reported. Binding stores the gift in the row's
 * tag, and a tap reads it back from there and passes it to Callbacks.
 */
package com.calmedor.android.app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Gift;

import java.util.Collection;

public class GiftsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Cleanable {

    /**
     * Backs every position; all changes go through it so that notifications stay in step with the
     * data.
     */
    private final SortedList<Gift> mItems;
    private final Callbacks mCallbacks;

    public GiftsAdapter(Callbacks callbacks) {
        mCallbacks = callbacks;

        mItems = new SortedList<>(Gift.class, new SortedList.Callback<Gift>() {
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
            public int compare(Gift o1, Gift o2) {
                // Every pair compares equal, so no gift field decides display order.
                return 0;
            }

            @Override
            public boolean areContentsTheSame(Gift oldItem, Gift newItem) {
                // Any difference in image, label, price or premium flag makes SortedList report a
                // change, which rebinds the row.
                return  (oldItem.image == null ? newItem.image == null : oldItem.image.equals(newItem.image)) &&
                        (oldItem.label == null ? newItem.label == null : oldItem.label.equals(newItem.label)) &&
                        oldItem.price == newItem.price &&
                        oldItem.isPremium == newItem.isPremium;
            }

            @Override
            public boolean areItemsTheSame(Gift item1, Gift item2) {
                // Identity is giftId plus image: the same id with a different image counts as a
                // separate gift.
                return  item1.giftId == item2.giftId &&
                        (item1.image == null ? item2.image == null : item1.image.equals(item2.image));
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_gift, parent, false);
        return new GiftHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof GiftHolder)) return;

        GiftHolder giftHolder = (GiftHolder) holder;
        Context context = giftHolder.itemView.getContext();

        Gift gift = getItem(position);
        if (gift != null) {
            // The tag lets onClick find the gift without looking up an adapter position.
            giftHolder.itemView.setTag(gift);
            giftHolder.price.setText(String.valueOf(gift.price));
            giftHolder.premiumLabel.setVisibility(gift.isPremium ? View.VISIBLE : View.GONE);
            // Empty image URLs become null, so Picasso shows only the placeholder.
            Picasso.with(context)
                    .load(!TextUtils.isEmpty(gift.image) ? gift.image : null)
                    .fit()
                    .placeholder(R.drawable.ic_photo_default)
                    .into(giftHolder.icon);
        } else {
            // Position out of range: clear every field a recycled row might still show.
            giftHolder.itemView.setTag(null);
            giftHolder.icon.setImageBitmap(null);
            giftHolder.price.setText(null);
            giftHolder.premiumLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        Gift gift = getItem(position);
        // -1 stands for a position outside the list.
        return gift != null ? gift.giftId : -1;
    }

    @Override
    public void clearItems() {
        mItems.clear();
    }

    public void addAll(Collection<Gift> gifts) {
        if (gifts != null) {
            // Null is ignored; SortedList.addAll merges the gifts in, matching ones already held
            // through areItemsTheSame.
            mItems.addAll(gifts);
        }
    }

    public void replaceAll(Collection<Gift> gifts) {
        // Batching merges the clear and the add into combined notifications; the finally block
        // ends the batch even if addAll throws, so the list does not stay in batch mode.
        mItems.beginBatchedUpdates();
        try {
            mItems.clear();
            if (gifts != null) {
                mItems.addAll(gifts);
            }
        } finally {
            mItems.endBatchedUpdates();
        }
    }

    private Gift getItem(int position) {
        return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
    }

    private class GiftHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView icon;
        final ImageView premiumLabel;
        final TextView price;

        GiftHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setTag(R.id.no_divider, Boolean.TRUE);

            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            premiumLabel = (ImageView) itemView.findViewById(R.id.iv_label);
            price = (TextView) itemView.findViewById(R.id.txt_price);

            Context context = itemView.getContext();

            // Coin icon sized to the price text and tinted yellow
            VectorDrawableCompat drawableCompat =
                    VectorDrawableCompat.create(context.getResources(), R.drawable.ic_coin, context.getTheme());
            if (drawableCompat != null) {
                Drawable drawableWrapHook = DrawableCompat.wrap(drawableCompat);
                drawableWrapHook.mutate();
                // The coin size follows the price text: 40px text gives round(48.0) = 48px.
                int size = Math.round(price.getTextSize() * 1.2f);
                // Bounds have to be set here because setCompoundDrawablesRelative, unlike the
                // IntrinsicBounds variant, draws with the drawable's existing bounds.
                drawableWrapHook.setBounds(0, 0, size, size);
                DrawableCompat.setTint(drawableWrapHook, ContextCompat.getColor(context, R.color.yellow));
            }

            // If the vector could not be created, null leaves the price without an end drawable.
            TextViewCompat.setCompoundDrawablesRelative(price, null, null, drawableCompat, null);
        }

        @Override
        public void onClick(View v) {
            if (mCallbacks == null) return;

            // The tag is null on blank rows, so taps on them are dropped.
            Gift gift = (Gift) v.getTag();
            if (gift == null) return;

            mCallbacks.onGiftClick(v, gift);
        }

    }

    public interface Callbacks {

        void onGiftClick(View v, Gift gift);

    }

}
