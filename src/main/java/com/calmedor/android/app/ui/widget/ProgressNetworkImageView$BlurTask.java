/*
 * Builds a blurred, downscaled copy of a bitmap off the main thread and sets it on an ImageView.
 * The view and the source bitmap are both held through weak references. If the bitmap is gone,
 * nothing is produced, and if the view is gone, nothing is shown. Cancellation is checked after
 * scaling and again after blurring, and intermediate bitmaps are recycled as soon as they have
 * been drawn.
 */
package com.calmedor.android.app.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.calmedor.android.app.util.BitmapUtils;

import java.lang.ref.WeakReference;

class ProgressNetworkImageView$BlurTask extends AsyncTask<Integer, Void, Bitmap> {
   private final WeakReference<Bitmap> bitmapReference;
   private final WeakReference<ImageView> imageViewReference;

   public ProgressNetworkImageView$BlurTask(ImageView imageView, Bitmap bitmap) {
      this.imageViewReference = new WeakReference(imageView);
      this.bitmapReference = new WeakReference(bitmap);
   }

   protected Bitmap doInBackground(Integer... params) {
      int radius;
      // The radius comes from the first execute argument, or is 10 when none or null is passed.
      if(params.length > 0 && params[0] != null) {
         radius = params[0].intValue();
      } else {
         radius = 10;
      }

      Bitmap source = (Bitmap)this.bitmapReference.get();
      Bitmap result;
      if(source != null) {
         // Blur a small copy to keep the work cheap
         Object scaled;
         // Any side over 50 pixels forces a 50 by 50 bitmap regardless of aspect ratio, so 400 by
         // 200 becomes 50 by 50. Smaller sources are copied, so recycling the working bitmap never
         // touches the original.
         if(source.getWidth() > 50 || source.getHeight() > 50) {
            scaled = Bitmap.createScaledBitmap(source, 50, 50, true);
         } else {
            scaled = source.copy(source.getConfig(), true);
         }

         if(!this.isCancelled() && scaled != null) {
            // The RGB_565 output drops any alpha in the blurred result.
            Bitmap output = Bitmap.createBitmap(((Bitmap)scaled).getWidth(), ((Bitmap)scaled).getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(output);
            Bitmap blurred = BitmapUtils.stackBlur((Bitmap)scaled, radius);
            if(scaled != source) {
               ((Bitmap)scaled).recycle();
            }

            if(blurred != null) {
               canvas.drawBitmap(blurred, 0.0F, 0.0F, new Paint());
               blurred.recycle();
               if(this.isCancelled()) {
                  output.recycle();
                  result = null;
               } else {
                  result = output;
               }
            } else {
               result = null;
            }
         } else {
            result = null;
            if(scaled != null && scaled != source) {
               ((Bitmap)scaled).recycle();
            }
         }
      } else {
         result = null;
      }

      return result;
   }

   protected void onPostExecute(Bitmap bitmap) {
      if(bitmap != null) {
         if(this.isCancelled()) {
            // A result that arrives after cancellation is recycled instead of shown.
            bitmap.recycle();
         } else if(this.imageViewReference != null) {
            ImageView imageView = (ImageView)this.imageViewReference.get();
            if(imageView != null) {
               imageView.setImageBitmap(bitmap);
            }
         }
      }

   }
}
