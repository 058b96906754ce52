/*
 * Wire pair of integers where each is written only when nonzero, with count as unsigned field 1
 * and level as signed field 2. A reset pair writes none of its own fields.
 */
package com.yandex.metrica;

import com.yandex.metrica.impl.ob.ProtoMessage;
import com.yandex.metrica.impl.ob.ProtoOutput;
import com.yandex.metrica.impl.ob.ProtoOutputFullException;

import java.io.UnsupportedEncodingException;

public final class NumericPair extends ProtoMessage {
    public int count;
    public int level;

    public NumericPair() {
        reset();
    }

    public NumericPair reset() {
        this.count = 0;
        this.level = 0;
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(ProtoOutput output) throws ProtoOutputFullException, UnsupportedEncodingException {
        if (this.count != 0) {
            output.writeUInt32(1, this.count);
        }
        if (this.level != 0) {
            // level uses the signed writer, matching computeSInt32Size below, so a value such as
            // -3 is sized the same way it is written.
            output.writeSInt32(2, this.level);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.count != 0) {
            size += ProtoOutput.computeUInt32Size(1, this.count);
        }
        if (this.level != 0) {
            return size + ProtoOutput.computeSInt32Size(2, this.level);
        }
        return size;
    }
}
