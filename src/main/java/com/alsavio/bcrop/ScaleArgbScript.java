package com.alsavio.bcrop;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Wrapper of the compiled scale kernel (raw scaleargb8888): every output cell (x, y) samples the
 * input at (x, y) * inverseScale, clamped to inputWidth x inputHeight. Globals: 0 input,
 * 1 inputWidth, 2 inputHeight, 3 inverseScale; kernel root in slot 0.
 */
public class ScaleArgbScript extends ScriptC {

    public ScaleArgbScript(RenderScript rs) {
        this(rs, R.raw.scaleargb8888);
    }

    protected ScaleArgbScript(RenderScript rs, int kernel) {
        super(rs, rs.getApplicationContext().getResources(), kernel);
    }

    public void setInput(Allocation input) {
        setVar(0, input);
    }

    public void setInputWidth(int width) {
        setVar(1, width);
    }

    public void setInputHeight(int height) {
        setVar(2, height);
    }

    public void setInverseScale(float inverseScale) {
        setVar(3, inverseScale);
    }

    public static void scale(ScaleArgbScript script, Allocation in, Allocation out) {
        script.forEach(0, in, out, null);
    }
}
