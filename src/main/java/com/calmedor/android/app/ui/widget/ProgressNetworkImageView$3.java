/*
 * Forwards image download progress to the view's external progress listener and mirrors it on the
 * progress view, acting on each only when it is set.
 */
package com.calmedor.android.app.ui.widget;

import com.calmedor.android.app.network.ProgressImageLoader$ProgressListener;

class ProgressNetworkImageView$3 implements ProgressImageLoader$ProgressListener {
   final ProgressNetworkImageView this$0;

   ProgressNetworkImageView$3(ProgressNetworkImageView view) {
      this.this$0 = view;
   }

   public void onChanged(long progress) {
      if(this.this$0.mProgressListener != null) {
         this.this$0.mProgressListener.onChanged(progress);
      }

      if(this.this$0.mProgressView != null) {
         this.this$0.mProgressView.setProgress(progress);
      }

   }

   /**
    * After the download ends the bar turns indeterminate; the image response listener hides it
    * later.
    */
   public void onFinish() {
      if(this.this$0.mProgressListener != null) {
         this.this$0.mProgressListener.onFinish();
      }

      if(this.this$0.mProgressView != null) {
         this.this$0.mProgressView.setIndeterminate(true);
      }

   }

   /**
    * Shows the progress view as determinate, running from 0 up to the reported total; for example,
    * a total of 2048 gives a bar that fills as onChanged reports values up to 2048.
    */
   public void onStart(long total) {
      if(this.this$0.mProgressListener != null) {
         this.this$0.mProgressListener.onStart(total);
      }

      if(this.this$0.mProgressView != null) {
         this.this$0.mProgressView.setIndeterminate(false);
         this.this$0.mProgressView.setVisibility(0);
         this.this$0.mProgressView.setProgress(0L);
         this.this$0.mProgressView.setMax(total);
      }

   }
}
