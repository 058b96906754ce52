package com.alsavio.bcrop;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Wrapper of the compiled crop kernel (raw cropargb8888): every output cell (x, y) takes the input
 * cell (x + offsetX, y + offsetY). Globals: 0 input, 1 offsetX, 2 offsetY; kernel root in slot 0.
 */
public class CropArgbScript extends ScriptC {

    public CropArgbScript(RenderScript rs) {
        this(rs, R.raw.cropargb8888);
    }

    protected CropArgbScript(RenderScript rs, int kernel) {
        super(rs, rs.getApplicationContext().getResources(), kernel);
    }

    public void setInput(Allocation input) {
        setVar(0, input);
    }

    public void setOffsetX(int offsetX) {
        setVar(1, offsetX);
    }

    public void setOffsetY(int offsetY) {
        setVar(2, offsetY);
    }

    /**
     * Runs the kernel over in (which sets the launch size) into out.
     */
    public static void crop(CropArgbScript script, Allocation in, Allocation out) {
        script.forEach(0, in, out, null);
    }
}
