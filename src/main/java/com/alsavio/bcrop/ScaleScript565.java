/*
 * Runs the RGB_565 scale kernel, with setScale and forEach as typed aliases.
 */
package com.alsavio.bcrop;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

public class ScaleScript565 extends ScaleRgb565Script {

    public ScaleScript565(RenderScript rs) {
        super(rs);
    }

    /**
     * The value goes to global 3 as given, with no inversion.
     */
    public void setScale(float scale) {
        setInverseScale(scale);
    }

    public static void forEach(ScaleScript565 script, Allocation in, Allocation out) {
        scale(script, in, out);
    }
}
