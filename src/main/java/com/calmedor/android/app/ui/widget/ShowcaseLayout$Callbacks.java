/*
 * Listener told of each target switch, receiving both the old and the new target.
 */
package com.calmedor.android.app.ui.widget;

public interface ShowcaseLayout$Callbacks {
    void onChangeTarget(ShowcaseLayout$Target oldTarget, ShowcaseLayout$Target newTarget);
}
