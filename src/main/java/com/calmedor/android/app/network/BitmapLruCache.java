/*
 * Bounds an LRU bitmap cache by the approximate memory its bitmaps use rather than by entry count,
 * so the capacity passed to the constructor is in the kilobyte units sizeOf returns.
 */
package com.calmedor.android.app.network;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.calmedor.android.app.util.BitmapUtils;
import com.calmedor.android.app.util.LogUtils;

class BitmapLruCache extends LruCache<String, Bitmap>
{

    BitmapLruCache(WMApi api, int i)
    {
        super(i);
        wmApi = api;
    }

    final WMApi wmApi;

    // Size in kilobytes, at least 1
    @Override
    protected int sizeOf(String s, Bitmap bitmap)
    {
        int i = BitmapUtils.getBitmapSize(bitmap) / 1024;
        LogUtils.dt("DatingAPI", (new StringBuilder()).append("Bitmap size for key = ").append(s).append(", size = ").append(i).toString());
        // Integer division gives 0 for any bitmap under 1024 bytes, for example 800 / 1024 = 0,
        // which would let small bitmaps pile up uncounted.
        if(i == 0)
        {
            return 1;
        } else
        {
            return i;
        }
    }
}
