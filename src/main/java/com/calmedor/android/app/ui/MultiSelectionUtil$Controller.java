/*
 * Adds a contextual action mode for multi-selection to a ListView in an AppCompat activity. A long
 * press records the pressed item and starts the mode. Creating the mode switches the list to
 * multiple choice, routes item clicks to this controller, checks the recorded items and reports
 * each one to the listener. Each later click reports its new check state and ends the mode once
 * nothing is checked. Destroying the mode unchecks all items, restores the earlier click listener
 * and posts the reset to no choice mode. Checked ids can be saved to a Bundle and later matched
 * back to positions through the adapter, which restarts the mode.
 */
package com.calmedor.android.app.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calmedor.android.app.R;

import java.util.HashSet;

public class MultiSelectionUtil$Controller implements ActionMode.Callback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private ActionMode mActionMode;
    private boolean mIsColorized;
    /**
     * Holds position and id pairs that are checked and reported when the action mode is next
     * created.
     */
    private HashSet<Pair<Integer, Long>> mItemsToCheck;
    private final Handler mHandler;
    ListView mListView;
    private AdapterView.OnItemClickListener mOldItemClickListener;
    private MultiSelectionUtil$MultiChoiceModeListener mListener;
    /**
     * Holds ids read from saved state, kept until an adapter holding at least one of them is
     * present.
     */
    private HashSet<Long> mTempIdsToCheckOnRestore;
    private AppCompatActivity mActivity;
    private final Runnable mSetChoiceModeNoneRunnable;
    private final Runnable mColorizeCloseModeRunnable;

    class SetChoiceModeNoneRunnable implements Runnable {
        SetChoiceModeNoneRunnable() {
        }

        public void run() {
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
    }

    class ColorizeCloseModeRunnable implements Runnable {
        ColorizeCloseModeRunnable() {
        }

        public void run() {
            colorizeCloseModeIfNecessary();
        }
    }

    private MultiSelectionUtil$Controller() {
        this.mListView = null;
        this.mActivity = null;
        this.mListener = null;
        this.mHandler = new Handler();
        this.mIsColorized = false;
        this.mSetChoiceModeNoneRunnable = new SetChoiceModeNoneRunnable();
        this.mColorizeCloseModeRunnable = new ColorizeCloseModeRunnable();
    }

    /**
     * Installs only the long-click listener; the click listener is swapped in just while the mode
     * is active.
     */
    public static MultiSelectionUtil$Controller attach(ListView listView, AppCompatActivity activity, MultiSelectionUtil$MultiChoiceModeListener modeListener) {
        MultiSelectionUtil$Controller controller = new MultiSelectionUtil$Controller();
        controller.mListView = listView;
        controller.mActivity = activity;
        controller.mListener = modeListener;
        listView.setOnItemLongClickListener(controller);
        return controller;
    }

    /**
     * A missing or empty id array leaves the pending set null, so nothing is restored.
     */
    private void readInstanceState(Bundle savedInstanceState) {
        this.mTempIdsToCheckOnRestore = null;
        if (savedInstanceState != null) {
            long[] ids = savedInstanceState.getLongArray(getStateKey());
            if (ids != null && ids.length > 0) {
                this.mTempIdsToCheckOnRestore = new HashSet();
                for (long id : ids) {
                    this.mTempIdsToCheckOnRestore.add(Long.valueOf(id));
                }
            }
        }
    }

    public void tryRestoreInstanceState(Bundle savedInstanceState) {
        readInstanceState(savedInstanceState);
        tryRestoreInstanceState();
    }

    public void finish() {
        if (this.mActionMode != null) {
            this.mActionMode.finish();
        }
    }

    /**
     * If no adapter is set yet or no id matches, the pending ids are kept so a later call, for
     * example after setting the adapter, can retry.
     */
    public void tryRestoreInstanceState() {
        if (this.mTempIdsToCheckOnRestore != null && this.mListView.getAdapter() != null) {
            Adapter adapter = this.mListView.getAdapter();
            boolean found = false;
            // Matching uses adapter item ids, so a restored id finds its item even if positions
            // have shifted.
            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                if (this.mTempIdsToCheckOnRestore.contains(Long.valueOf(adapter.getItemId(i)))) {
                    found = true;
                    if (this.mItemsToCheck == null) {
                        this.mItemsToCheck = new HashSet();
                    }
                    this.mItemsToCheck.add(new Pair(Integer.valueOf(i), Long.valueOf(adapter.getItemId(i))));
                }
            }
            if (found) {
                this.mTempIdsToCheckOnRestore = null;
                this.mActionMode = this.mActivity.startSupportActionMode(this);
            }
        }
    }

    /**
     * Saves only while a mode is active and the adapter has stable ids; getCheckedItemIds relies
     * on stable ids, and the result tells the caller whether anything was saved.
     */
    public boolean saveInstanceState(Bundle outState) {
        boolean ideal = false;
        if (this.mActionMode != null && this.mListView.getAdapter().hasStableIds()) {
            outState.putLongArray(getStateKey(), this.mListView.getCheckedItemIds());
            ideal = true;
        }
        return ideal;
    }

    /**
     * The key includes the list's view id, so two lists in one activity save separately; a list
     * with id 42 uses "MultiSelectionUtil_42".
     */
    private String getStateKey() {
        return MultiSelectionUtil.class.getSimpleName() + "_" + this.mListView.getId();
    }

    /**
     * Looks up the framework's close-button id and falls back to the app's own id when the
     * framework has none. The view's second child is treated as the label and recolored. Any
     * failure is swallowed, leaving mIsColorized false.
     */
    final void colorizeCloseModeIfNecessary() {
        if (!this.mIsColorized) {
            try {
                int closeButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
                if (closeButtonId == 0) {
                    closeButtonId = R.id.action_mode_close_button;
                }
                View view = this.mActivity.findViewById(closeButtonId);
                if (view != null) {
                    LinearLayout parent = (LinearLayout) view;
                    if (parent.getChildCount() > 1 && parent.getChildAt(1) != null) {
                        ((TextView) parent.getChildAt(1)).setTextColor(ContextCompat.getColor(this.mActivity, R.color.white));
                    }
                    this.mIsColorized = true;
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * If the listener refuses, the method returns before touching the list, so no listener is
     * swapped and nothing is checked.
     */
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (!this.mListener.onCreateActionMode(mode, menu)) {
            return false;
        }
        this.mActionMode = mode;
        this.mOldItemClickListener = this.mListView.getOnItemClickListener();
        this.mListView.setOnItemClickListener(this);
        // The removal cancels a reset-to-none still pending from a previous mode's destroy.
        this.mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        this.mHandler.removeCallbacks(this.mSetChoiceModeNoneRunnable);
        if (this.mItemsToCheck != null) {
            for (Pair<Integer, Long> pair : this.mItemsToCheck) {
                this.mListView.setItemChecked(pair.first, true);
                this.mListener.onItemCheckedStateChanged(this.mActionMode, pair.first, pair.second, true);
            }
        }
        // Recoloring is posted rather than called, so the view lookup happens after this callback
        // has returned.
        this.mHandler.post(this.mColorizeCloseModeRunnable);
        return true;
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (!this.mListener.onPrepareActionMode(mode, menu)) {
            return false;
        }
        this.mActionMode = mode;
        return true;
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return this.mListener.onActionItemClicked(mode, item);
    }

    /**
     * Each checked position is cleared before the old click listener is restored. The reset to no
     * choice mode is posted, and any recolor still pending is cancelled.
     */
    public void onDestroyActionMode(ActionMode mode) {
        this.mListener.onDestroyActionMode(mode);
        SparseBooleanArray checkedItemPositions = this.mListView.getCheckedItemPositions();
        if (checkedItemPositions != null) {
            for (int i = 0; i < checkedItemPositions.size(); i++) {
                this.mListView.setItemChecked(checkedItemPositions.keyAt(i), false);
            }
        }
        this.mListView.setOnItemClickListener(this.mOldItemClickListener);
        this.mActionMode = null;
        this.mIsColorized = false;
        this.mHandler.post(this.mSetChoiceModeNoneRunnable);
        this.mHandler.removeCallbacks(this.mColorizeCloseModeRunnable);
    }

    /**
     * The ListView has already toggled the item's check when this runs, so checked is the new
     * state.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        boolean checked = this.mListView.isItemChecked(position);
        this.mListener.onItemCheckedStateChanged(this.mActionMode, position, id, checked);
        SparseBooleanArray positions = this.mListView.getCheckedItemPositions();
        int selected = 0;
        // Only true values are counted, because the array can keep positions that are now
        // unchecked. Unchecking the last checked item gives 0 and finishes the mode.
        if (positions != null) {
            for (int i = 0; i < positions.size(); i++) {
                if (positions.valueAt(i)) {
                    selected++;
                }
            }
        }
        if (selected <= 0) {
            this.mActionMode.finish();
        }
    }

    /**
     * While a mode is active this returns false, so the long press is not consumed. Otherwise it
     * starts a fresh set holding only the pressed item.
     */
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (this.mActionMode != null) {
            return false;
        }
        this.mItemsToCheck = new HashSet();
        this.mItemsToCheck.add(new Pair(Integer.valueOf(position), Long.valueOf(id)));
        this.mActionMode = this.mActivity.startSupportActionMode(this);
        return true;
    }
}
