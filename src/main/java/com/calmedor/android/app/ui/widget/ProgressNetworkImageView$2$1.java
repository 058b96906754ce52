/*
 * Applies a main-image response that arrived immediately during layout, after it was posted to the
 * view's queue.
 */
package com.calmedor.android.app.ui.widget;

import com.android.a.a.s;

class ProgressNetworkImageView$2$1 implements Runnable {
   final ProgressNetworkImageView$2 this$1;
   final s val$response;

   ProgressNetworkImageView$2$1(ProgressNetworkImageView$2 listener, s response) {
      this.this$1 = listener;
      this.val$response = response;
   }

   public void run() {
      // Unlike the direct path in the listener, the thumbnail request is not cancelled here, and
      // the progress view is hidden only when a bitmap exists.
      if(this.val$response.getBitmap() != null) {
         if(this.this$1.this$0.mBlurRadius > 0) {
            this.this$1.this$0.setImageBlurBitmap(this.val$response.getBitmap(), this.this$1.this$0.mBlurRadius);
         } else {
            this.this$1.this$0.setImageBitmap(this.val$response.getBitmap());
         }

         if(this.this$1.this$0.mProgressView != null) {
            this.this$1.this$0.mProgressView.setVisibility(8);
         }

         // The key uses the full-size URL and the bounds captured by the listener.
         String cacheKey = this.this$1.this$0.mImageLoader.returnCacheKey(this.this$1.this$0.mUrl, this.this$1.maxWidth, this.this$1.maxHeight);
         this.this$1.this$0.setTag(2131755013, cacheKey);
         if(this.this$1.this$0.mImageCachedListener != null) {
            this.this$1.this$0.mImageCachedListener.onImageCached(this.this$1.this$0.mUrl, cacheKey);
         }

         this.this$1.this$0.mIsBitmapSet = true;
         this.this$1.this$0.trySendSeenMessage();
      } else if(this.this$1.this$0.mThumbImageContainer == null || this.this$1.this$0.mThumbImageContainer.getBitmap() == null) {
         this.this$1.this$0.setDefaultImageOrNull();
      }

   }
}
