/*
 * Wire timing record in which time (field 1) and kind (signed field 2) are always written.
 * Duration is written as unsigned 64-bit field 3 only when it is nonzero. AppDetails and
 * RootMessage embed this message as a nested field.
 */
package com.yandex.metrica;

import com.yandex.metrica.impl.ob.ProtoMessage;
import com.yandex.metrica.impl.ob.ProtoOutput;
import com.yandex.metrica.impl.ob.ProtoOutputFullException;

import java.io.UnsupportedEncodingException;

public final class ProtoTimings extends ProtoMessage {
    public long time;
    public int kind;
    public long duration;

    public ProtoTimings() {
        reset();
    }

    public ProtoTimings reset() {
        this.time = 0;
        this.kind = 0;
        this.duration = 0;
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(ProtoOutput output) throws ProtoOutputFullException, UnsupportedEncodingException {
        output.writeInt64(1, this.time);
        output.writeSInt32(2, this.kind);
        // A duration of 0 is omitted. Any nonzero long, negative values included, goes through
        // writeUInt64 and the matching computeUInt64Size.
        if (this.duration != 0) {
            output.writeUInt64(3, this.duration);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = (super.computeSerializedSize() + ProtoOutput.computeInt64Size(1, this.time)) + ProtoOutput.computeSInt32Size(2, this.kind);
        if (this.duration != 0) {
            return size + ProtoOutput.computeUInt64Size(3, this.duration);
        }
        return size;
    }
}
