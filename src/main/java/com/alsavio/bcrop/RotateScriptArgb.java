/*
 * Runs the ARGB_8888 rotate kernel, with forEach calling rotate, which launches with no input
 * allocation.
 */
package com.alsavio.bcrop;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

public class RotateScriptArgb extends RotateArgbScript {

    public RotateScriptArgb(RenderScript rs) {
        super(rs);
    }

    public static void forEach(RotateScriptArgb script, Allocation out) {
        rotate(script, out);
    }
}
