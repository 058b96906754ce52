/*
 * Wire message with an optional NumericPair as field 1 and a list of ExtraField entries, each
 * written as its own field 2 message. Null array entries are skipped in both writeTo and
 * computeSerializedSize, so the size matches what is written.
 */
package com.yandex.metrica;

import com.yandex.metrica.impl.ob.ProtoMessage;
import com.yandex.metrica.impl.ob.ProtoOutput;
import com.yandex.metrica.impl.ob.ProtoOutputFullException;

import java.io.UnsupportedEncodingException;

public final class RequestEvents extends ProtoMessage {
    public NumericPair timing;
    public ExtraField[] events;

    public RequestEvents() {
        reset();
    }

    public RequestEvents reset() {
        this.timing = null;
        // events starts as the shared empty ExtraField array rather than null. That array has no
        // slots, so assign a new array to add events instead of writing into it.
        this.events = ExtraField.getInstances();
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(ProtoOutput output) throws ProtoOutputFullException, UnsupportedEncodingException {
        if (this.timing != null) {
            output.writeMessage(1, this.timing);
        }
        // A null or empty events array writes nothing. With three entries where the middle one is
        // null, two field 2 messages are written in array order.
        if (this.events != null && this.events.length > 0) {
            for (int i = 0; i < this.events.length; i++) {
                ExtraField element = this.events[i];
                if (element != null) {
                    output.writeMessage(2, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.timing != null) {
            size += ProtoOutput.computeMessageSize(1, this.timing);
        }
        if (this.events != null && this.events.length > 0) {
            for (int i = 0; i < this.events.length; i++) {
                ExtraField element = this.events[i];
                if (element != null) {
                    size += ProtoOutput.computeMessageSize(2, element);
                }
            }
        }
        return size;
    }
}
