/*
 * Handles the thumbnail load. A response that arrives synchronously during layout is posted for
 * later. Otherwise a non-null bitmap is shown, blurred when the view's blur radius is positive,
 * and its cache key is stored as a view tag and reported to the cached-image listener.
 */
package com.calmedor.android.app.ui.widget;

import com.android.a.a.s;
import com.android.a.a.t;
import com.android.a.ac;

class ProgressNetworkImageView$1 implements t {
   final ProgressNetworkImageView this$0;
   final boolean val$isInLayoutPass;
   final int val$maxHeight;
   final int val$maxWidth;

   ProgressNetworkImageView$1(ProgressNetworkImageView view, boolean isInLayoutPass, int maxWidth, int maxHeight) {
      this.this$0 = view;
      this.val$isInLayoutPass = isInLayoutPass;
      this.val$maxWidth = maxWidth;
      this.val$maxHeight = maxHeight;
   }

   public void onErrorResponse(ac error) {
   }

   public void onResponse(s response, boolean isImmediate) {
      // Immediate results inside a layout pass must not touch the view yet; the posted runnable
      // calls back here with isImmediate false.
      if(isImmediate && this.val$isInLayoutPass) {
         // Defer until the layout pass has finished
         this.this$0.post(new ProgressNetworkImageView$1$1(this, response));
      } else if(response.getBitmap() != null) {
         if(this.this$0.mBlurRadius > 0) {
            this.this$0.setImageBlurBitmap(response.getBitmap(), this.this$0.mBlurRadius);
         } else {
            this.this$0.setImageBitmap(response.getBitmap());
         }

         String cacheKey = this.this$0.mImageLoader.returnCacheKey(this.this$0.mThumbUrl, this.val$maxWidth, this.val$maxHeight);
         this.this$0.setTag(2131755013, cacheKey);
         if(this.this$0.mImageCachedListener != null) {
            this.this$0.mImageCachedListener.onImageCached(this.this$0.mThumbUrl, cacheKey);
         }
      }
   }
}
