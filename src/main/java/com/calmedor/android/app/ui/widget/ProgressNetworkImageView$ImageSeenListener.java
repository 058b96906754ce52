/*
 * Callback told the list position of an image that was seen.
 */
package com.calmedor.android.app.ui.widget;

public interface ProgressNetworkImageView$ImageSeenListener {
   void onImageSeen(int position);
}
