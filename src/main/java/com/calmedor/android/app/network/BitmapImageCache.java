/*
 * Adapts the Volley image loader's cache interface to the api object's mImageCache, so loaded
 * bitmaps are stored in and looked up from it by key.
 */
package com.calmedor.android.app.network;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

class BitmapImageCache
    implements ImageLoader.ImageCache
{

    BitmapImageCache(WMApi api)
    {
        wmApi = api;
    }

    final WMApi wmApi;

    @Override
    public void putBitmap(String s, Bitmap bitmap)
    {
        wmApi.mImageCache.put(s, bitmap);
    }

    @Override
    public Bitmap getBitmap(String s)
    {
        return (Bitmap)wmApi.mImageCache.get(s);
    }
}
