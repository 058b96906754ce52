package com.alsavio.bcrop;

import android.renderscript.RenderScript;

/**
 * The crop kernel for RGB_565 allocations (raw croprgb565).
 */
public class CropRgb565Script extends CropArgbScript {

    public CropRgb565Script(RenderScript rs) {
        super(rs, R.raw.croprgb565);
    }
}
