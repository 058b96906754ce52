package com.calmedor.android.app.ui.widget;

import com.android.volley.toolbox.ImageLoader.ImageContainer;

class ProgressNetworkImageView$1$1 implements Runnable {
   final ProgressNetworkImageView$1 this$1;
   final ImageContainer val$response;

   ProgressNetworkImageView$1$1(ProgressNetworkImageView$1 listener, ImageContainer response) {
      this.this$1 = listener;
      this.val$response = response;
   }

   /**
    * Replays the response as non-immediate, so the listener applies it instead of posting again.
    */
   public void run() {
      this.this$1.onResponse(this.val$response, false);
   }
}
