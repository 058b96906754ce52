/*
 * Reloads the chat message loader whenever the observed content changes; onChange runs through the
 * handler given at construction.
 */
package com.calmedor.android.app.ui;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.content.Loader;

class ChatMessagesObserver extends ContentObserver {
    final MessageListFragment fragment;

    ChatMessagesObserver(MessageListFragment fragment, Handler handler) {
        super(handler);
        this.fragment = fragment;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Skipped while the fragment is detached; if no loader with id 13 exists, the change is
        // ignored as well.
        if (fragment.isAdded()) {
            Loader<Cursor> loader = fragment.getLoaderManager().getLoader(13);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    }
}
