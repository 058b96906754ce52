package com.calmedor.android.app.ui.view;

import android.view.View;

/**
 * Interface definition for a callback to be invoked when an view is being seen.
 * 
 */
public interface SeenListener {
  /**
   * Called if this view is being seen.
   * 
   * @param view
   *          The view being seen.
   */
  public void onSeen(View view);
}
