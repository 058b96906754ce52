/*
 * Keeps a floating copy of the current section header over each RecyclerView this adapter is
 * attached to. Attaching creates that copy inside the RecyclerView's parent and starts listening
 * for scrolls. Each scroll finds the nearest header row at or before the first visible child. It
 * rebinds the floating copy only when that row changes, then shifts it so the next header can push
 * it out. State for each RecyclerView lives in two maps keyed by it, and mHidingViews marks
 * headers that are fading out so a later show can cancel the fade.
 */
package com.calmedor.android.app.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class StickySectionedAdapter extends SectionedAdapter{
    private static final String TAG = "StickySectionedAdapter";
    /**
     * One floating header per RecyclerView, present only if that RecyclerView's parent was a
     * ViewGroup at attach time.
     */
    private Map<RecyclerView,SectionViewHolder> mStickyViewHolders = new HashMap<>();
    /**
     * Combined row currently bound into each floating header. Removing an entry forces the next
     * show to rebind.
     */
    private Map<RecyclerView,Integer> mStickyPositions = new HashMap<>();
    /**
     * Floating header views in the middle of a fade-out. An entry leaves when its fade ends or is
     * cancelled, when showStickySection takes over, or on release.
     */
    private final Set<View> mHidingViews = new HashSet<>();

    protected StickySectionedAdapter(@NonNull RecyclerView.Adapter<? super RecyclerView.ViewHolder> baseAdapter)
    {
        super(baseAdapter);

    }

    /**
     * One listener instance serves every attached RecyclerView, since the callback receives the
     * RecyclerView and all state is looked up by it.
     */
    private final RecyclerView.OnScrollListener
            mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            onContentScrolled(recyclerView, true);
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(mOnScrollListener);
        // The floating header stays invisible until the first scroll or setSections call finds a
        // header row.
        initStickySectionView(recyclerView);
    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnScrollListener(mOnScrollListener);
        // The floating header fades out and is then removed from its parent. The bound row is
        // dropped so a reattach starts fresh.
        releaseStickySectionView(recyclerView);
        mStickyPositions.remove(recyclerView);
    }
    @Override
    public void setSections(Section[] sections)
    {
        super.setSections(sections);

        // clearItems also reaches this, passing null. Visible headers are then hidden at once,
        // with no fade.
        if (sections == null || sections.length == 0) {
            for (RecyclerView recyclerView : mStickyViewHolders.keySet()) {
                SectionViewHolder holder = mStickyViewHolders.get(recyclerView);
                if (holder != null && holder.itemView.getVisibility() == View.VISIBLE) {
                    hideStickySection(recyclerView, false);
                }
            }
        } else {
            // Clearing the bound rows makes every floating header rebind, since header rows may
            // now sit at different positions.
            mStickyPositions.clear();
            for (RecyclerView recyclerView : mStickyViewHolders.keySet()) {
                onContentScrolled(recyclerView, false);
            }
        }
    }

    protected void onContentScrolled(RecyclerView recyclerView,boolean shouldAnimate)
    {
        SectionViewHolder holder = mStickyViewHolders.get(recyclerView);
        // With no floating header or no laid-out children there is nothing to follow, so the
        // header is hidden.
        if (holder == null || recyclerView.getChildCount() == 0) {
            hideStickySection(recyclerView, shouldAnimate);
            return;
        }

        final int current = mStickyPositions.containsKey(recyclerView)
                ? mStickyPositions.get(recyclerView) : RecyclerView.NO_POSITION;
        final int position = getSectionPosition(recyclerView, RecyclerView.NO_POSITION);
        if (position >= 0 && position < recyclerView.getAdapter().getItemCount()) {
            // Showing always asks for the fade-in; shouldAnimate only decides how hiding happens.
            showStickySection(recyclerView, true);
            // Binding is skipped while the same header row stays current, so scrolling within one
            // section only moves the view.
            if (current != position) {
                updateStickySection(recyclerView, position);
            }
            translateStickySection(recyclerView, position);
        } else {
            hideStickySection(recyclerView, shouldAnimate);
        }
    }

    private void initStickySectionView(RecyclerView recyclerView)
    {
        // Built with view type 0 (SECTION_ITEM_TYPE1), with the RecyclerView as the parent passed
        // for inflation, and kept invisible until a header row is found.
        SectionViewHolder holder = onCreateSectionViewHolder(recyclerView, 0);
        holder.itemView.setVisibility(View.INVISIBLE);

        ViewParent parent = recyclerView.getParent();
        if (parent instanceof ViewGroup) {
            // The sticky header is placed in the RecyclerView's parent
            ((ViewGroup) parent).addView(holder.itemView);
            mStickyViewHolders.put(recyclerView, holder);
        }
    }

    private void releaseStickySectionView(RecyclerView recyclerView)
    {
        // Dropped from both collections so no later scroll or hide touches this view.
        SectionViewHolder holder = mStickyViewHolders.remove(recyclerView);

        if (holder != null) {
            mHidingViews.remove(holder.itemView);
            final ViewParent parent = holder.itemView.getParent();

            if (parent instanceof ViewGroup) {
                ViewCompat.animate(holder.itemView)
                        .alpha(0f)
                        .setListener(new  ViewPropertyAnimatorListenerAdapter(){

                            private void removeView(View view) {
                                // The listener is cleared first so the removal does not run twice.
                                // Any exception from removeView is ignored.
                                ViewCompat.animate(view).setListener(null);

                                try {
                                    ((ViewGroup) parent).removeView(view);
                                } catch (Throwable ignored) {
                                }
                            }
                            @Override
                            public void onAnimationEnd(View view) {
                                removeView(view);
                            }
                            @Override
                            public void onAnimationCancel(View view) {
                                removeView(view);
                            }
                        })
                        .start();
            }
        }
    }

    private void updateStickySection(RecyclerView recyclerView, int position)
    {
        // Recording the row before binding lets onContentScrolled skip rebinding while it stays
        // the same.
        mStickyPositions.put(recyclerView, position);
        onBindSectionViewHolder(mStickyViewHolders.get(recyclerView), position);
    }

    private void translateStickySection(RecyclerView recyclerView, int position)
    {
        SectionViewHolder holder = mStickyViewHolders.get(recyclerView);
        if (holder == null) {
            return;
        }

        int translateX = 0;
        int translateY = 0;

        // Children are walked from the leading edge. The first header row after the current one
        // that lies within one header length pushes the floating header back by the overlap.
        // Example: a header 48 pixels high and a next header row with its top at 30 give
        // translateY = 30 - 48 = -18.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child == null) {
                continue;
            }

            if (getOrientation(recyclerView) == LinearLayoutManager.HORIZONTAL) {
                final int headerSize = holder.itemView.getMeasuredWidth();

                if (child.getLeft() > headerSize) {
                    break; // This child is not close to the header
                }

                // Rows at or before the current header row, including that row itself, cannot push
                // it.
                if (recyclerView.getChildAdapterPosition(child) <= position) {
                    continue;
                }

                if (recyclerView.getChildViewHolder(child) instanceof SectionViewHolder) {
                    // A header row whose edge is at or before 0 leaves the translation at 0.
                    if (child.getLeft() > 0) {
                        translateX = Math.min(child.getLeft() - headerSize, 0);
                    }
                    break;
                }
            } else {
                final int headerSize = holder.itemView.getMeasuredHeight();

                if (child.getTop() > headerSize) {
                    break; // This child is not close to the header
                }

                if (recyclerView.getChildAdapterPosition(child) <= position) {
                    continue;
                }

                if (recyclerView.getChildViewHolder(child) instanceof SectionViewHolder) {
                    if (child.getTop() > 0) {
                        translateY = Math.min(child.getTop() - headerSize, 0);
                    }
                    break;
                }
            }
        }
        // Both axes are written on every call, so a header that is no longer pushed returns to 0.
        ViewCompat.setTranslationX(holder.itemView, translateX);
        ViewCompat.setTranslationY(holder.itemView, translateY);
    }

    private void showStickySection(RecyclerView recyclerView, boolean shouldAnimate)
    {
        SectionViewHolder holder = mStickyViewHolders.get(recyclerView);
        if (holder == null) {
            return;
        }

        // Acts only when hidden or fading out, so repeated scroll callbacks do not restart the
        // fade-in.
        final boolean fadingOut = mHidingViews.remove(holder.itemView);
        if (fadingOut || holder.itemView.getVisibility() != View.VISIBLE) {
            // Cancelling with the listener removed keeps a pending fade-out from making the view
            // invisible after it has been shown.
            ViewCompat.animate(holder.itemView).setListener(null).cancel();
            holder.itemView.setVisibility(View.VISIBLE);
            if (shouldAnimate) {
                ViewCompat.animate(holder.itemView).alpha(1f).start();
            } else {
                ViewCompat.setAlpha(holder.itemView, 1f);
            }
        }
    }

    private void hideStickySection(RecyclerView recyclerView, boolean shouldAnimate)
    {
        // The bound row is forgotten even when there is no floating header, so the next show
        // always rebinds.
        mStickyPositions.remove(recyclerView);

        SectionViewHolder holder = mStickyViewHolders.get(recyclerView);
        if (holder == null) {
            return;
        }

        // Only a visible header is hidden. On the animated path it is marked in mHidingViews until
        // the fade ends or is cancelled.
        if (holder.itemView.getVisibility() == View.VISIBLE) {
            if (shouldAnimate) {
                mHidingViews.add(holder.itemView);
                ViewCompat.animate(holder.itemView)
                        .alpha(0f)
                        .setListener(new  ViewPropertyAnimatorListenerAdapter(){

                            private void hideView(View view) {
                                mHidingViews.remove(view);
                                // Alpha stays at 0 here; showStickySection restores it to 1.
                                ViewCompat.animate(view).setListener(null);
                                view.setVisibility(View.INVISIBLE);
                            }
                            @Override
                            public void onAnimationEnd(View view) {
                                hideView(view);
                            }
                            @Override
                            public void onAnimationCancel(View view) {
                                hideView(view);
                            }
                        })
                        .start();
            } else {
                holder.itemView.setVisibility(View.INVISIBLE);
            }
        }

    }

    private int getSectionPosition(RecyclerView recyclerView, int position)
    {
        if (position == RecyclerView.NO_POSITION) {
            // When the first child has no adapter position, its layout position is used instead.
            View child = recyclerView.getChildAt(0);
            position = recyclerView.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                position = recyclerView.getChildLayoutPosition(child);
            }
        }
        // Scans back to the nearest header row; with header rows at 0 and 4 and a first child at
        // 6, the result is 4. If no header row lies at or before it, or no position was found,
        // NO_POSITION comes back and the caller hides the header.
        for (int i = position; i >= 0; i--) {
            if (isSectionPosition(i)) {
                return i;
            }
        }

        return RecyclerView.NO_POSITION;
    }


    private static int getOrientation(RecyclerView recyclerView)
    {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        // Layout managers that are neither LinearLayoutManager (which includes GridLayoutManager)
        // nor StaggeredGridLayoutManager count as horizontal. Both classes use 0 for HORIZONTAL,
        // so the comparison in translateStickySection works for either.
        int orientation = LinearLayoutManager.HORIZONTAL;
        if (lm instanceof LinearLayoutManager) {
            orientation = ((LinearLayoutManager) lm).getOrientation();
        } else if (lm instanceof StaggeredGridLayoutManager) {
            orientation = ((StaggeredGridLayoutManager) lm).getOrientation();
        }
        return orientation;
    }

}
