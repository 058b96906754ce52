/*
 * Runnable that refreshes the chat messages, skipping the call once the fragment is no longer
 * attached.
 */
package com.calmedor.android.app.ui;

class RefreshMessagesTask implements Runnable {
    final MessageListFragment fragment;

    RefreshMessagesTask(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.isAdded()) {
            fragment.refreshMessages();
        }
    }
}
