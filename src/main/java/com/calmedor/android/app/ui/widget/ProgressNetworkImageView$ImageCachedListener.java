/*
 * Callback receiving an image URL and the cache key it was stored under.
 */
package com.calmedor.android.app.ui.widget;

public interface ProgressNetworkImageView$ImageCachedListener {
   void onImageCached(String url, String cacheKey);
}
