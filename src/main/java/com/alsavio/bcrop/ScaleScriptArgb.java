/*
 * Runs the ARGB_8888 scale kernel, with setScale and forEach as typed aliases.
 */
package com.alsavio.bcrop;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

public class ScaleScriptArgb extends ScaleArgbScript {

    public ScaleScriptArgb(RenderScript rs) {
        super(rs);
    }

    /**
     * @param scale input pixels per output pixel
     */
    public void setScale(float scale) {
        // Stored in global 3 exactly as given, with no inversion applied.
        setInverseScale(scale);
    }

    public static void forEach(ScaleScriptArgb script, Allocation in, Allocation out) {
        scale(script, in, out);
    }
}
