package com.calmedor.android.app.ui.widget;

/**
 * Receives the URL and cache key after a fetched bitmap has been displayed.
 */
public interface RoundNetworkImageView$ImageCachedListener {
    /**
     * Called with the URL of the image which was fetched and its cache key.
     * @param cacheKey The cache key of the bitmap request.
     */
    public void onImageCached(String url, String cacheKey);
}
