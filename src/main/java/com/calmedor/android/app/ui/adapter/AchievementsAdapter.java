/*
 * Feeds a RecyclerView with achievements kept in a SortedList ordered by their order index,
 * optionally preceded by one header view at position 0. Each change the SortedList reports is
 * shifted by one when a header is set, and getItem undoes that shift, so adapter positions and
 * list indexes stay in step. Rows show an icon, a title and, for the "photo" and "days" types, a
 * count. Achievements with no amount are greyed out, and row clicks pass the bound achievement,
 * kept in the view tag, to Callbacks.
 */
package com.calmedor.android.app.ui.adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Achievement;

import java.util.Collection;

public class AchievementsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    /**
     * Width in pixels forced onto each row; 0 keeps the width from the item layout.
     */
    private final int mDesiredItemWidth;
    private final Callbacks mCallbacks;

    private final SortedList<Achievement> mItems;
    /**
     * Top margin in pixels for the photo count, computed lazily; -1 means not yet computed.
     */
    private int mPhotoVMargin = -1;

    /**
     * Optional view shown at position 0; when it is null, no position is reserved for it.
     */
    private View mHeader;

    public interface Callbacks {
        void onAchievementClick(View v, Achievement achievement);
    }

    public AchievementsAdapter(Callbacks callbacks, int desiredItemWidth) {
        mDesiredItemWidth = desiredItemWidth;
        mCallbacks = callbacks;

        // Ordered by getOrderIndex ascending. Items count as the same row when their types match,
        // and as unchanged when their amounts match too; changed rows are reported through
        // onChanged.
        mItems = new SortedList<>(Achievement.class, new SortedList.Callback<Achievement>() {
            @Override
            public int compare(Achievement o1, Achievement o2) {
                final int i1 = o1.getOrderIndex();
                final int i2 = o2.getOrderIndex();
                return i1 == i2 ? 0 : i1 < i2 ? -1 : 1;
            }

            @Override
            public void onInserted(int position, int count) {
                // Shifted past the header: with a header set, an insert at list index 0 is
                // reported as adapter position 1.
                notifyItemRangeInserted(position + (mHeader != null ? 1 : 0), count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position + (mHeader != null ? 1 : 0), count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition + (mHeader != null ? 1 : 0), toPosition + (mHeader != null ? 1 : 0));
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position + (mHeader != null ? 1 : 0), count);
            }

            @Override
            public boolean areContentsTheSame(Achievement oldItem, Achievement newItem) {
                // Null-tolerant comparison in which two null types count as equal.
                return (oldItem.type == null ? newItem.type == null : oldItem.type.equals(newItem.type))
                        && oldItem.amount == newItem.amount;
            }

            @Override
            public boolean areItemsTheSame(Achievement item1, Achievement item2) {
                return item1.type == null ? item2.type == null : item1.type.equals(item2.type);
            }
        });

    }

    private final class AchievementHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView iconView;
        final TextView titleView;
        final TextView countView;
        final View rootView;

        AchievementHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.img_icon);
            titleView = (TextView) itemView.findViewById(R.id.txt_title);
            countView = (TextView) itemView.findViewById(R.id.txt_count);
            rootView = itemView;
            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mCallbacks == null) {
                return;
            }
            // The tag is set in onBindViewHolder; a missing tag or null callbacks make the click a
            // no-op.
            final Achievement achievement = (Achievement) v.getTag();
            if (achievement == null) {
                return;
            }
            mCallbacks.onAchievementClick(v, achievement);
        }
    }

    private final class HeaderHolder extends RecyclerView.ViewHolder {

        HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than the header inflates a row; header holders reuse the mHeader view
        // instead of inflating one.
        if (viewType != TYPE_HEADER) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_achievement, parent, false);
            // Overrides the width only when a desired width was given and the inflated view
            // already has layout params.
            if (mDesiredItemWidth != 0) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp != null) {
                    lp.width = mDesiredItemWidth;
                }
            }
            return new AchievementHolder(view);
        }
        return new HeaderHolder(mHeader);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the type's hash. A lookup that throws, such as one on a null type,
        // falls back to RecyclerView's default id.
        if (getItemViewType(position) == TYPE_ITEM) {
            try {
                return getItem(position).type.hashCode();
            } catch (Exception e) {
                return super.getItemId(position);
            }
        } else {
            return super.getItemId(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only achievement rows are bound; the header view is left as it was given.
        if (!(holder instanceof AchievementHolder)) {
            return;
        }
        AchievementHolder h = (AchievementHolder) holder;
        final Context context = h.itemView.getContext();
        final Achievement achievement = getItem(position);

        // No filter and full alpha are set as defaults on every bind, because recycled holders may
        // still carry the grey state of an earlier row.
        ColorMatrixColorFilter filter = null;
        int alpha = 255;
        // A zero or negative amount turns the icon grey (saturation 0) and sets its alpha to 128
        // of 255, about half opaque.
        if (achievement.amount <= 0) {
            final ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            filter = new ColorMatrixColorFilter(cm);
            alpha = 128;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            h.iconView.setImageAlpha(alpha);
        } else {
            //noinspection deprecation
            h.iconView.setAlpha(alpha);
        }
        h.iconView.setColorFilter(filter);
        h.iconView.setImageResource(achievement.getImageResId(context, false));

        h.titleView.setText(achievement.getTitle(context));
        // Read back by AchievementHolder.onClick.
        h.rootView.setTag(achievement);

        if (achievement.type == null) {
            h.countView.setVisibility(View.GONE);
            return;
        }
        // Each branch resets the gravity and margins it relies on, because recycled rows keep the
        // previous layout params.
        switch (achievement.type) {
        case "photo":
            h.countView.setVisibility(View.VISIBLE);
            SpannableString str = new SpannableString(String.valueOf(achievement.amount));
            // Draws the count at 90% of the view's text size.
            str.setSpan(new RelativeSizeSpan(0.9f), 0, str.length(), 0);
            h.countView.setText(str);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) h.countView.getLayoutParams();
            if (lp != null) {
                // The photo count sits horizontally centered 17 dp from the top, which is 34 px at
                // a density of 2.0.
                initPhotoMargins(context);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                lp.topMargin = mPhotoVMargin;
                h.countView.setLayoutParams(lp);
            }
            break;
        case "days":
            h.countView.setVisibility(View.VISIBLE);
            h.countView.setText(String.valueOf(achievement.amount));
            lp = (FrameLayout.LayoutParams) h.countView.getLayoutParams();
            if (lp != null) {
                lp.gravity = Gravity.CENTER;
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                lp.topMargin = 0;
                h.countView.setLayoutParams(lp);
            }
            break;
        default:
            h.countView.setVisibility(View.GONE);
            break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 && mHeader != null ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // An empty list reports no positions at all, so the header is hidden too until there is at
        // least one achievement.
        return mItems.size() == 0 ? 0 : mItems.size() + (mHeader != null ? 1 : 0);
    }

    public void addAll(Collection<Achievement> achievements) {
        if (achievements != null) {
            mItems.addAll(achievements);
        }
    }

    public void replaceAll(Collection<Achievement> achievements) {
        // Batching groups the clear and the re-add into combined notifications. The finally block
        // ends the batch even if adding throws, so later updates are not left buffered.
        mItems.beginBatchedUpdates();
        try {
            mItems.clear();
            if (achievements != null) {
                mItems.addAll(achievements);
            }
        } finally {
            mItems.endBatchedUpdates();
        }
    }

    private Achievement getItem(int position) {
        // Converts an adapter position back to a list index by skipping the header slot.
        return mItems.get(position - (mHeader != null ? 1 : 0));
    }

    private void initPhotoMargins(Context context) {
        // TypedValue converts 17 dp to pixels using the display density; the result is cached for
        // later binds.
        if (mPhotoVMargin < 0) {
            final float dp = 17;
            mPhotoVMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }
    }

    public void setHeader(View header) {
        // Whether position 0 is notified as changed or as inserted depends only on whether a
        // header was present before this call.
        final boolean needUpdate = mHeader != null;
        mHeader = header;
        if (needUpdate) {
            notifyItemChanged(0);
        } else {
            notifyItemInserted(0);
        }
    }
}
