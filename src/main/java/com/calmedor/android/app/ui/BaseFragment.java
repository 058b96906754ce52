package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.calmedor.android.app.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Keeps the last window insets across recreation and applies the bottom one as padding to the
 * fragment's scroll content.
 */
public class BaseFragment extends Fragment {

    /**
     * Scroll content view that needs to be aligned with system windows.
     */
    private View mScrollContent;

    protected int mInsetTop;

    protected int mInsetBottom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored insets let onViewCreated pad the new view before the host sends fresh insets.
        if (savedInstanceState != null) {
            mInsetTop = savedInstanceState.getInt("state_inset_top");
            mInsetBottom = savedInstanceState.getInt("state_inset_bottom");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A scroll_content view is preferred and a scroller view is the fallback. With neither,
        // insets are stored but have no effect.
        mScrollContent = view.findViewById(R.id.scroll_content);
        if (mScrollContent == null) {
            mScrollContent = view.findViewById(R.id.scroller);
        }

        // Apply stored insets
        applyWindowsInsetInternal(mInsetTop, mInsetBottom);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("state_inset_top", mInsetTop);
        outState.putInt("state_inset_bottom", mInsetBottom);
    }

    /**
     * Stores the given insets and applies them.
     */
    public final void applyWindowsInset(int top, int bottom) {
        // The insets are stored first, so a view created later still receives them in
        // onViewCreated.
        mInsetBottom = bottom;
        mInsetTop = top;
        applyWindowsInsetInternal(top, bottom);
    }

    /**
     * Returns null when the host is not a BaseActivity.
     */
    public String getAppStoreName() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            return ((BaseActivity) activity).getAppStoreName();
        }

        return null;
    }

    @NonNull
    public Collection<String> getLocalBroadcastActions() {
        return Collections.emptyList();
    }

    public void onReceiveLocalBroadcast(Context context, Intent intent) {
        // no-op
    }

    /**
     * Applies window insets to fragment's scroll content view.
     *
     * @param top    top inset
     * @param bottom bottom inset
     */
    protected void applyWindowsInsetInternal(int top, int bottom) {
        // Only the bottom inset is used here; the top one is stored for subclasses that override
        // this.
        applyWindowsInsetInternal(bottom);
    }

    /**
     * Stores the bottom inset and applies it, keeping the stored top inset.
     */
    public final void applyWindowsInset(int bottom) {
        applyWindowsInset(mInsetTop, bottom);
    }

    /**
     * Applies the bottom inset to the scroll content.
     */
    protected void applyWindowsInsetInternal(int bottom) {
        applyWindowsInsetToView(mScrollContent, bottom);
    }

    /**
     * Applies new padding to view's content.
     * Will not do anything if {@code content} is {@code null}.
     *
     * @param bottom bottom padding
     */
    protected final void applyWindowsInsetToView(View content, int bottom) {
        if (content != null) {
            // The bottom padding is replaced, not added to, so repeated calls do not accumulate.
            content.setPadding(content.getPaddingLeft(),
                    content.getPaddingTop(),
                    content.getPaddingRight(),
                    bottom);
        }
    }

    protected final boolean isFragmentsResumed() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            // With a BaseActivity host, both the fragment and the host must report resumed.
            return isResumed() && ((BaseActivity) activity).isFragmentsResumed();
        } else {
            return isResumed();
        }
    }
}
