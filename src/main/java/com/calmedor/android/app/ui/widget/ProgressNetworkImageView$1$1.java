/*
 * Replays a deferred thumbnail response through its listener once the view's message queue reaches
 * it.
 */
package com.calmedor.android.app.ui.widget;

import com.android.a.a.s;

class ProgressNetworkImageView$1$1 implements Runnable {
   final ProgressNetworkImageView$1 this$1;
   final s val$response;

   ProgressNetworkImageView$1$1(ProgressNetworkImageView$1 listener, s response) {
      this.this$1 = listener;
      this.val$response = response;
   }

   public void run() {
      // Passing false stops onResponse from posting the same response again.
      this.this$1.onResponse(this.val$response, false);
   }
}
