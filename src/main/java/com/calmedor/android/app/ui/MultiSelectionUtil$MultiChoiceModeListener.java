/*
 * Action mode callback that is also told each item's new check state, with its position and id.
 */
package com.calmedor.android.app.ui;

import android.support.v7.view.ActionMode;

public interface MultiSelectionUtil$MultiChoiceModeListener extends ActionMode.Callback {
    void onItemCheckedStateChanged(ActionMode actionMode, int i, long j, boolean z);
}
