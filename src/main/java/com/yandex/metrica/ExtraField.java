/*
 * Wire triple of a name, an index and a value. The name is always written as field 1, while index
 * and value are written only when nonzero or non-empty. getInstances hands out one shared empty
 * array that RequestEvents uses as its default event list.
 */
package com.yandex.metrica;

import com.yandex.metrica.impl.ob.ProtoInternal;
import com.yandex.metrica.impl.ob.ProtoMessage;
import com.yandex.metrica.impl.ob.ProtoOutput;
import com.yandex.metrica.impl.ob.ProtoOutputFullException;

import java.io.UnsupportedEncodingException;

public final class ExtraField extends ProtoMessage {
    private static volatile ExtraField[] _emptyArray;
    public String name;
    public int index;
    public String value;

    /**
     * Lazily builds the shared empty array under ProtoInternal.lazyInitLock. It checks for null
     * again inside the lock, so only one array is ever published.
     */
    public static ExtraField[] getInstances() {
        if (_emptyArray == null) {
            synchronized (ProtoInternal.lazyInitLock) {
                if (_emptyArray == null) {
                    _emptyArray = new ExtraField[0];
                }
            }
        }
        return _emptyArray;
    }

    public ExtraField() {
        reset();
    }

    public ExtraField reset() {
        this.name = "";
        this.index = 0;
        this.value = "";
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(ProtoOutput output) throws ProtoOutputFullException, UnsupportedEncodingException {
        output.writeString(1, this.name);
        if (this.index != 0) {
            // The signed-integer writer is paired with computeSInt32Size below. Changing one
            // without the other would make the computed size disagree with the bytes written for
            // values such as -1.
            output.writeSInt32(2, this.index);
        }
        // value must not be null, because equals is called on it here and in the size method.
        if (!this.value.equals("")) {
            output.writeString(3, this.value);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize() + ProtoOutput.computeStringSize(1, this.name);
        if (this.index != 0) {
            size += ProtoOutput.computeSInt32Size(2, this.index);
        }
        if (!this.value.equals("")) {
            return size + ProtoOutput.computeStringSize(3, this.value);
        }
        return size;
    }
}
