/*
 * Runs the RGB_565 rotate kernel, with forEach calling rotate, which launches with no input
 * allocation.
 */
package com.alsavio.bcrop;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

public class RotateScript565 extends RotateRgb565Script {

    public RotateScript565(RenderScript rs) {
        super(rs);
    }

    public static void forEach(RotateScript565 script, Allocation out) {
        rotate(script, out);
    }
}
