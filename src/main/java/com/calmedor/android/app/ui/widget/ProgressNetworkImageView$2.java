/*
 * Handles the full-size image load and its failure. A synchronous response during layout is posted
 * through ProgressNetworkImageView$2$1. A delivered response cancels the pending thumbnail
 * request, hides the progress view and shows the bitmap, blurred when the blur radius is positive.
 * It then stores the bitmap's cache key as a view tag, notifies the cached-image listener and
 * marks the bitmap set before asking to send the seen message.
 */
package com.calmedor.android.app.ui.widget;

import com.android.a.a.s;
import com.android.a.a.t;
import com.android.a.ac;

class ProgressNetworkImageView$2 implements t {
   final ProgressNetworkImageView this$0;
   final boolean val$isInLayoutPass;
   final int maxHeight;
   final int maxWidth;

   ProgressNetworkImageView$2(ProgressNetworkImageView view, boolean isInLayoutPass, int maxWidth, int maxHeight) {
      this.this$0 = view;
      this.val$isInLayoutPass = isInLayoutPass;
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
   }

   public void onErrorResponse(ac error) {
      // On failure the seen message is withdrawn, and the error image is shown only when no
      // thumbnail bitmap is displayed and an error resource id is set.
      this.this$0.mIsBitmapSet = false;
      this.this$0.tryRemoveSeenMessage();
      if(this.this$0.mProgressView != null) {
         this.this$0.mProgressView.setVisibility(8);
      }

      if((this.this$0.mThumbImageContainer == null || this.this$0.mThumbImageContainer.getBitmap() == null) && this.this$0.mErrorImageId != 0) {
         this.this$0.setImageResource(this.this$0.mErrorImageId);
      }

   }

   public void onResponse(s response, boolean isImmediate) {
      if(isImmediate && this.val$isInLayoutPass) {
         // Defer until the layout pass has finished
         this.this$0.post(new ProgressNetworkImageView$2$1(this, response));
      } else {
         // For a non-immediate response, the pending thumbnail request is cancelled and the
         // progress view is hidden even when the bitmap turns out to be null.
         if(!isImmediate) {
            if(this.this$0.mThumbImageContainer != null) {
               this.this$0.mThumbImageContainer.cancelRequest();
            }

            if(this.this$0.mProgressView != null) {
               this.this$0.mProgressView.setVisibility(8);
            }
         }

         if(response.getBitmap() != null) {
            if(this.this$0.mBlurRadius > 0) {
               this.this$0.setImageBlurBitmap(response.getBitmap(), this.this$0.mBlurRadius);
            } else {
               this.this$0.setImageBitmap(response.getBitmap());
            }

            if(this.this$0.mProgressView != null) {
               this.this$0.mProgressView.setVisibility(8);
            }

            String cacheKey = this.this$0.mImageLoader.returnCacheKey(this.this$0.mUrl, this.maxWidth, this.maxHeight);
            this.this$0.setTag(2131755013, cacheKey);
            if(this.this$0.mImageCachedListener != null) {
               this.this$0.mImageCachedListener.onImageCached(this.this$0.mUrl, cacheKey);
            }

            this.this$0.mIsBitmapSet = true;
            this.this$0.trySendSeenMessage();
         } else if(this.this$0.mThumbImageContainer == null || this.this$0.mThumbImageContainer.getBitmap() == null) {
            this.this$0.setDefaultImageOrNull();
         }
      }

   }
}
