/*
 * Wire message with an integer type and an optional nested DisplayInfo. Type is always written as
 * field 1, and display is written as field 2 only when it is set. The size method follows the same
 * conditions.
 */
package com.yandex.metrica;

import com.yandex.metrica.impl.ob.ProtoMessage;
import com.yandex.metrica.impl.ob.ProtoOutput;
import com.yandex.metrica.impl.ob.ProtoOutputFullException;

import java.io.UnsupportedEncodingException;

public final class DeviceInfo2 extends ProtoMessage {
    public int type;
    public DisplayInfo display;

    public DeviceInfo2() {
        reset();
    }

    public DeviceInfo2 reset() {
        this.type = 0;
        this.display = null;
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(ProtoOutput output) throws ProtoOutputFullException, UnsupportedEncodingException {
        // Type is written even when it is 0, unlike the zero-skipping fields in the other messages
        // here.
        output.writeInt32(1, this.type);
        if (this.display != null) {
            output.writeMessage(2, this.display);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize() + ProtoOutput.computeInt32Size(1, this.type);
        if (this.display != null) {
            return size + ProtoOutput.computeMessageSize(2, this.display);
        }
        return size;
    }
}
