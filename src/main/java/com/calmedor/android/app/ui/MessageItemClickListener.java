/*
 * Offers a one-item remove dialog when a chat message row is tapped, for rows whose cursor column
 * 9 equals 1. The fragment is the dialog's listener and receives the choice.
 */
package com.calmedor.android.app.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ContextDialogFragment;

class MessageItemClickListener implements AdapterView.OnItemClickListener {
    final MessageListFragment fragment;

    MessageItemClickListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = fragment.mMessageAdapter.getItem(position);
        // The adapter item is expected to be a Cursor on the tapped row; other items are ignored,
        // and so are closed cursors, since reading a closed cursor fails.
        if (object != null && object instanceof Cursor) {
            Cursor cursor = (Cursor) object;
            if (!cursor.isClosed()) {
                int readStatus = cursor.getInt(9);
                boolean isMyMessage = readStatus == 1;
                if (isMyMessage) {
                    ContextDialogFragment dialog = ContextDialogFragment.getInstance(position, null,
                            new String[]{fragment.getString(R.string.title_remove)});
                    dialog.setListener(fragment);
                    // Using the child fragment manager ties the dialog to this fragment's
                    // lifecycle.
                    dialog.show(fragment.getChildFragmentManager(), "contextDialog");
                }
            }
        }
    }
}
