/*
 * Wire message holding a nested ProtoTimings, a name, a nested DeviceInfo2 and an integer kind.
 * writeTo emits fields 1, 2, 4 and 5 in that order. computeSerializedSize adds the sizes of the
 * same fields under the same conditions, so the two methods must be changed together.
 */
package com.yandex.metrica;

import com.yandex.metrica.impl.ob.ProtoMessage;
import com.yandex.metrica.impl.ob.ProtoOutput;
import com.yandex.metrica.impl.ob.ProtoOutputFullException;

import java.io.UnsupportedEncodingException;

public final class AppDetails extends ProtoMessage {
    public ProtoTimings timing;
    public String name;
    public DeviceInfo2 device;
    public int kind;

    public AppDetails() {
        reset();
    }

    /**
     * After a reset the nested messages are null and kind is 0, so only field 2, holding the empty
     * name, is written.
     */
    public AppDetails reset() {
        this.timing = null;
        this.name = "";
        this.device = null;
        this.kind = 0;
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(ProtoOutput output) throws ProtoOutputFullException, UnsupportedEncodingException {
        if (this.timing != null) {
            output.writeMessage(1, this.timing);
        }
        // The name is written even when it is empty, unlike the optional strings in the other
        // messages here.
        output.writeString(2, this.name);
        if (this.device != null) {
            output.writeMessage(4, this.device);
        }
        // A kind of 0 is left out, while any other value, negative values included, goes to field
        // 5.
        if (this.kind != 0) {
            output.writeInt32(5, this.kind);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.timing != null) {
            size += ProtoOutput.computeMessageSize(1, this.timing);
        }
        size += ProtoOutput.computeStringSize(2, this.name);
        if (this.device != null) {
            size += ProtoOutput.computeMessageSize(4, this.device);
        }
        if (this.kind != 0) {
            return size + ProtoOutput.computeInt32Size(5, this.kind);
        }
        return size;
    }
}
