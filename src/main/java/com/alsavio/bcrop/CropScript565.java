/*
 * Runs the RGB_565 crop kernel, with forEach as a typed alias for crop, which fills out from in.
 */
package com.alsavio.bcrop;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

public class CropScript565 extends CropRgb565Script {

    public CropScript565(RenderScript rs) {
        super(rs);
    }

    public static void forEach(CropScript565 script, Allocation in, Allocation out) {
        crop(script, in, out);
    }
}
