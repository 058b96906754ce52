/*
 * Handler that, on any message, reports the view's position tag to its seen listener, holding the
 * view weakly so queued messages do not keep it alive.
 */
package com.calmedor.android.app.ui.widget;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ProgressNetworkImageView$SeenHandler extends Handler {
   final WeakReference<ProgressNetworkImageView> ref;

   ProgressNetworkImageView$SeenHandler(ProgressNetworkImageView view) {
      this.ref = new WeakReference(view);
   }

   public void handleMessage(Message message) {
      ProgressNetworkImageView view = (ProgressNetworkImageView)this.ref.get();
      if(view != null && view.mImageSeenListener != null) {
         Integer position = (Integer)view.getTag(2131755021);
         // A missing position tag is reported as -1.
         view.mImageSeenListener.onImageSeen(position != null ? position.intValue() : -1);
      }

   }
}
