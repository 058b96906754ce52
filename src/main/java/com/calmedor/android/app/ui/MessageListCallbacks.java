/*
 * Lets the chat list screen push title and subtitle changes to its host.
 */
package com.calmedor.android.app.ui;

interface MessageListCallbacks {
    void onUpdateTitle(int titleResId, CharSequence titleText);

    void onUpdateSubtitle(int subtitleResId, CharSequence subtitleText);
}
