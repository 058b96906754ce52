package com.alsavio.bcrop;

import android.renderscript.RenderScript;

/**
 * The rotate kernel for RGB_565 allocations (raw rotatergb565).
 */
public class RotateRgb565Script extends RotateArgbScript {

    public RotateRgb565Script(RenderScript rs) {
        super(rs, R.raw.rotatergb565);
    }
}
