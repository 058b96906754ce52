package com.alsavio.bcrop;

import android.renderscript.RenderScript;

/**
 * The scale kernel for RGB_565 allocations (raw scalergb565).
 */
public class ScaleRgb565Script extends ScaleArgbScript {

    public ScaleRgb565Script(RenderScript rs) {
        super(rs, R.raw.scalergb565);
    }
}
