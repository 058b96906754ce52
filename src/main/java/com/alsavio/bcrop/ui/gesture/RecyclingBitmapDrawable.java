/*
 * Reference-counts a drawable's bitmap. setInUse(true) raises the count and setInUse(false) lowers
 * it. After each call the bitmap is recycled once the count is zero or below, but only if the
 * drawable was marked in use at least once.
 */
package com.alsavio.bcrop.ui.gesture;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {
    
    private boolean hasBeenReferenced;   
    private int holdCount = 0;   
    private int refCount = 0;  
    
    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
    
    public void setInUse(boolean inUse) {
        synchronized (this) {
            if (inUse) {
                refCount++;
                hasBeenReferenced = true;
            } else {
                refCount--;
            }
        }
        recycleIfUnused();
    }
    
    private synchronized void recycleIfUnused() {
        // The hasBeenReferenced test means a drawable that was only ever released keeps its
        // bitmap. hasLiveBitmap stops a bitmap from being recycled twice.
        if (holdCount <= 0 && refCount <= 0 && hasBeenReferenced && hasLiveBitmap()) {
            getBitmap().recycle();
        }
    }
    
    private synchronized boolean hasLiveBitmap() {
        final Bitmap bitmap = getBitmap();   
        return bitmap != null && !bitmap.isRecycled();
    }
    
}
