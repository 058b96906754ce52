/*
 * Runs the ARGB_8888 crop kernel, with forEach as a typed alias for crop, which fills out from in.
 */
package com.alsavio.bcrop;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

public class CropScriptArgb extends CropArgbScript {

    public CropScriptArgb(RenderScript rs) {
        super(rs);
    }

    public static void forEach(CropScriptArgb script, Allocation in, Allocation out) {
        crop(script, in, out);
    }
}
