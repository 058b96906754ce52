package com.alsavio.bcrop;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Wrapper of the compiled rotate kernel (raw rotateargb8888): every output cell takes the input
 * cell at its position turned by angle degrees about the center. Globals: 0 input, 1 angle;
 * kernel root (output only) in slot 0.
 */
public class RotateArgbScript extends ScriptC {

    public RotateArgbScript(RenderScript rs) {
        this(rs, R.raw.rotateargb8888);
    }

    protected RotateArgbScript(RenderScript rs, int kernel) {
        super(rs, rs.getApplicationContext().getResources(), kernel);
    }

    public void setInput(Allocation input) {
        setVar(0, input);
    }

    public void setAngle(float angle) {
        setVar(1, angle);
    }

    public static void rotate(RotateArgbScript script, Allocation out) {
        script.forEach(0, (Allocation) null, out, null);
    }
}
