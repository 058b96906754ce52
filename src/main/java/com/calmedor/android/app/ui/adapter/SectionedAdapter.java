/*
 * Wraps another RecyclerView adapter and places section header rows between its items, so the two
 * appear as one combined list. Headers are kept in a SparseArray keyed by their row in the
 * combined list. Each header also remembers the base-adapter position it comes before.
 * positionToSectionedPosition and sectionedPositionToPosition translate between the two numberings
 * by counting the headers that come earlier. Binding, view types, ids and lifecycle callbacks go
 * either to the subclass header hooks or to the base adapter with translated positions. A data
 * observer on the base adapter passes its change events on in combined positions.
 */
package com.calmedor.android.app.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmedor.android.app.R;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Subclasses supply only the header views, through onCreateSectionViewHolder and
 * onBindSectionViewHolder; every other row comes from the wrapped adapter.
 */
public abstract class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Cleanable, WrapperRecyclerAdapter {
    /**
     * View types 0 and 1 are reserved for headers. Base-adapter view types of zero or more are
     * shifted up by 2 so they never collide with these.
     */
    public static final int SECTION_ITEM_TYPE1 = 0;
    public static final int SECTION_ITEM_TYPE2 = 1;

    private final RecyclerView.Adapter<? super RecyclerView.ViewHolder> mBaseAdapter;

    private final RecyclerView.AdapterDataObserver mObserver;

    /**
     * Every observer callback sets this from the base adapter's item count. While it is false,
     * getItemCount reports 0 and getItemId returns -1. It starts true, so a base adapter that
     * never notifies still shows its items.
     */
    private boolean mValid = true;

    /**
     * Keyed by sectionedPosition, so key order is display order. A Section's sectionedPosition
     * field and its key must agree, which is why rekeySections runs after the fields are shifted.
     */
    private final SparseArray<Section> mSections = new SparseArray<>();

    protected SectionedAdapter(@NonNull RecyclerView.Adapter<? super RecyclerView.ViewHolder> baseAdapter) {
        mBaseAdapter = baseAdapter;

        // Each callback first recomputes mValid, then converts the base adapter's positions into
        // combined positions before notifying this adapter's own observers.
        mObserver = new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                // The end is mapped separately so the reported count covers any headers inside the
                // range. With headers at base 0 and 3, a change to base 2..3 maps to start 3 and
                // end 6, so 3 rows are notified, including the header at row 4.
                final int sectionedPositionStart = positionToSectionedPosition(positionStart);
                final int sectionedPositionEnd = positionToSectionedPosition(positionStart + itemCount);
                notifyItemRangeChanged(sectionedPositionStart, sectionedPositionEnd - sectionedPositionStart);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                final int sectionedPositionStart = positionToSectionedPosition(positionStart);
                final int sectionedPositionEnd = positionToSectionedPosition(sectionedPositionStart + itemCount);
                // A mapped span wider than itemCount is taken to mean that headers sit inside the
                // inserted range, so a full refresh replaces the precise insert.
                if (sectionedPositionEnd - sectionedPositionStart > itemCount) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeInserted(sectionedPositionStart, itemCount);
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                final int sectionedPositionStart = positionToSectionedPosition(positionStart);
                final int sectionedPositionEnd = positionToSectionedPosition(sectionedPositionStart + itemCount);
                // Same rule as for inserts: headers inside the span lead to a full refresh.
                if (sectionedPositionEnd - sectionedPositionStart > itemCount) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeRemoved(sectionedPositionStart, itemCount);
                }
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                mValid = mBaseAdapter.getItemCount() > 0;
                final int sectionedPositionStart = positionToSectionedPosition(positionStart);
                final int sectionedPositionEnd = positionToSectionedPosition(positionStart + itemCount);
                notifyItemRangeChanged(sectionedPositionStart, sectionedPositionEnd - sectionedPositionStart, payload);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;

                // A single moved item maps to one move in combined positions. A larger block is
                // reported as two changed ranges, one at the source and one at the destination.
                if (itemCount == 1) {
                    final int from = positionToSectionedPosition(fromPosition);
                    final int to = positionToSectionedPosition(toPosition);
                    notifyItemMoved(from, to);
                } else {
                    onItemRangeChanged(fromPosition, itemCount);
                    onItemRangeChanged(toPosition, itemCount);
                }
            }
        };

        // Registered for the lifetime of this wrapper. setHasStableIds is the only place it is
        // unregistered, and it is registered again there.
        mBaseAdapter.registerAdapterDataObserver(mObserver);
    }

    public abstract SectionViewHolder onCreateSectionViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindSectionViewHolder(SectionViewHolder holder, int position);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both reserved types produce a header holder from the subclass. Any other type is turned
        // back into the base adapter's own view type before delegating.
        if ((viewType == SECTION_ITEM_TYPE1) || (viewType == SECTION_ITEM_TYPE2)) {
            return onCreateSectionViewHolder(parent, viewType);
        } else {
            return mBaseAdapter.onCreateViewHolder(parent, wrappedViewTypeToViewType(viewType));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by holder class, not by position. Header holders get the combined
        // position; base holders get the translated base position.
        if (holder instanceof SectionViewHolder) {
            onBindSectionViewHolder((SectionViewHolder) holder, position);
        } else {
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;

        if (mValid) {
            int baseItemCount = mBaseAdapter.getItemCount();
            if (baseItemCount > 0) {
                int sectionCount = mSections.size();
                if (sectionCount > 0) {
                    // 去除不可见的section
                    while ((sectionCount > 0) && (mSections.keyAt(sectionCount - 1) >= sectionCount - 1 + baseItemCount)) {
                        sectionCount--;
                    }
                }

                // Trailing headers whose firstPosition is at or past the base item count have no
                // items after them and are left out. Example: headers at base 0 and 3 (keys 0 and
                // 4) with 3 base items. Key 4 is not below 1 + 3, so only one header counts and
                // the total is 4.
                count = sectionCount + baseItemCount;
            }
        }

        return count;
    }

    @Override
    public long getItemId(int position) {
        // -1 is the value of RecyclerView.NO_ID.
        if (!mValid) {
            return -1;
        }

        if (isSectionPosition(position)) {
            // Header ids come from Section.id, which is NO_ID for sections built with the
            // single-argument constructor.
            return mSections.get(position).id;
        } else {
            return mBaseAdapter.getItemId(sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionPosition(position)) {
            // Every header row reports SECTION_ITEM_TYPE1.
            return SECTION_ITEM_TYPE1;
        } else {
            return viewTypeToWrappedViewType(mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)));
        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
        // RecyclerView.Adapter.setHasStableIds throws while observers are registered, so this
        // wrapper's observer is removed around the call on the base adapter.
        mBaseAdapter.unregisterAdapterDataObserver(mObserver);
        mBaseAdapter.setHasStableIds(hasStableIds);
        mBaseAdapter.registerAdapterDataObserver(mObserver);
    }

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

    @SuppressWarnings("unchecked")
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        // Header holders get the default RecyclerView.Adapter handling; every other holder belongs
        // to the base adapter and is passed to it.
        if (viewHolder instanceof SectionViewHolder) {
            super.onViewRecycled(viewHolder);
        } else {
            mBaseAdapter.onViewRecycled(viewHolder);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof SectionViewHolder) {
            return super.onFailedToRecycleView(viewHolder);
        } else {
            return mBaseAdapter.onFailedToRecycleView(viewHolder);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof SectionViewHolder) {
            super.onViewAttachedToWindow(holder);
        } else {
            mBaseAdapter.onViewAttachedToWindow(holder);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof SectionViewHolder) {
            super.onViewDetachedFromWindow(holder);
        } else {
            mBaseAdapter.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void clearItems() {
        // Goes through setSections, so a subclass override of it also runs here.
        setSections(null);
        if (mBaseAdapter instanceof Cleanable) {
            ((Cleanable) mBaseAdapter).clearItems();
        }
    }

    @Override
    public RecyclerView.Adapter getWrappedAdapter() {
        return mBaseAdapter;
    }

    @Override
    public int viewTypeToWrappedViewType(int viewType) {
        if (viewType >= 0) {
            // Base type 0 becomes 2 and base type 5 becomes 7. Negative types pass through
            // unchanged and map back to themselves.
            return viewType + 2;
        } else {
            return viewType;
        }
    }

    @Override
    public int wrappedViewTypeToViewType(int wrappedViewType) {
        if (isWrappedViewType(wrappedViewType)) {
            return wrappedViewType - 2;
        } else {
            return wrappedViewType;
        }
    }

    @Override
    public boolean isWrappedViewType(int viewType) {
        // Anything above the two reserved header types is a shifted base type.
        return viewType > 1;
    }

    public void setSections(Section[] sections) {
        mSections.clear();

        if (sections != null && sections.length > 0) {
            // Sorting by firstPosition makes the running offset equal the number of headers before
            // each one. With firstPositions 3 and 0, the sorted headers get keys 0 and 4.
            Arrays.sort(sections, new Comparator<Section>() {
                @Override
                public int compare(Section leftSection, Section rightSection) {
                    return leftSection.firstPosition == rightSection.firstPosition ? 0
                            : (leftSection.firstPosition < rightSection.firstPosition ? -1 : 1);
                }
            });

            int offset = 0;
            for (Section section : sections) {
                // Null entries are skipped and do not advance the offset.
                if (section != null) {
                    section.sectionedPosition = section.firstPosition + offset;
                    mSections.append(section.sectionedPosition, section);
                    offset += 1;
                }
            }
        }

        notifyDataSetChanged();
    }

    // 插入一个section标题
    public void addSection(@NonNull Section section) {
        // Existing headers at or before the new one's firstPosition add to its offset, while later
        // ones move down one row. A header with the same id is not counted, so re-adding it at the
        // same firstPosition lands on its old key and put replaces it. Example: headers at base 0
        // and 5 (keys 0 and 6) plus a new one at base 3 give keys 0, 4 and 7.
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            Section s = mSections.valueAt(i);
            if (s.firstPosition <= section.firstPosition) {
                if (section.id != s.id) {
                    offset++;
                }
            } else {
                s.sectionedPosition += 1;
            }
        }
        section.sectionedPosition = section.firstPosition + offset;
        // The shifted fields are written back as keys before the new header is put, because
        // SparseArray keys do not follow the changed fields.
        rekeySections();

        Log.d("SectionedAdapter", "addSection: id=" + section.id + ", firstPosition=" + section.firstPosition
                + ", sectionedPosition=" + section.sectionedPosition);

        mSections.put(section.sectionedPosition, section);
        notifyDataSetChanged();
    }

    public Section getSection(int sectionedPosition) {
        // SparseArray.get returns null for a row that is not a header.
        return mSections.get(sectionedPosition);
    }

    private void rekeySections() {
        // Values are copied out first, because clearing and re-putting while iterating by index
        // would mix old and new keys.
        Section[] sections = new Section[mSections.size()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = mSections.valueAt(i);
        }
        mSections.clear();
        for (Section s : sections) {
            mSections.put(s.sectionedPosition, s);
        }
    }

    public void deleteSection(int sectionedPosition) {
        if (isSectionPosition(sectionedPosition)) {
            // Headers below the removed one move up one row, then the keys are rebuilt from the
            // updated fields. A non-header row is ignored.
            mSections.delete(sectionedPosition);
            for (int i = 0; i < mSections.size(); i++) {
                if (mSections.keyAt(i) > sectionedPosition) {
                    mSections.valueAt(i).sectionedPosition -= 1;
                }
            }
            rekeySections();

            Log.d("SectionedAdapter", "deleteSection: sectionedPosition=" + sectionedPosition);
            notifyDataSetChanged();
        }
    }

    public final int positionToSectionedPosition(int position) {
        // Counts headers whose firstPosition is at or before position, in key order, and stops at
        // the first later one. With headers at base 0 and 3, base 2 maps to 3 and base 3 maps to
        // 5.
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition <= position) {
                offset += 1;
            } else {
                break;
            }
        }
        return position + offset;
    }

    public final int sectionedPositionToPosition(int sectionedPosition) {
        // Header rows have no base position and return NO_POSITION.
        if (isSectionPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        // Subtracts one for each header at or above the row. With headers at keys 0 and 4, row 5
        // maps back to base 3.
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition <= sectionedPosition) {
                offset -= 1;
            } else {
                break;
            }
        }
        return sectionedPosition + offset;
    }

    public final boolean isSectionPosition(int sectionedPosition) {
        return mSections.get(sectionedPosition) != null;
    }

    public static class Section {
        /**
         * This header's row in the combined list. setSections, addSection and deleteSection write
         * it, and it is mirrored as the header's key in mSections.
         */
        int sectionedPosition;
        public final long id;
        /**
         * Base-adapter position of the first item shown under this header.
         */
        final int firstPosition;

        public Section(int firstPosition) {
            this(RecyclerView.NO_ID, firstPosition);
        }

        public Section(long id, int firstPosition) {
            this.id = id;
            this.firstPosition = firstPosition;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public SectionViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class SimpleSectionHolder extends SectionViewHolder {
        public final TextView text;

        public SimpleSectionHolder(View itemView) {
            super(itemView);
            // findViewById gives null if the item layout has no view with R.id.text.
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

    public static class SimpleSection extends Section {
        public final CharSequence text;

        public SimpleSection(long id, int firstPosition, CharSequence text) {
            super(id, firstPosition);
            this.text = text;
        }
    }
}
