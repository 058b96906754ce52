/*
 * Wire pair of strings, both always written as fields 1 and 2 even when empty. The size method
 * adds exactly those two string sizes to the base size. getInstances provides the shared empty
 * array that RootMessage uses as its default list of pairs.
 */
package com.yandex.metrica;

import com.yandex.metrica.impl.ob.ProtoInternal;
import com.yandex.metrica.impl.ob.ProtoMessage;
import com.yandex.metrica.impl.ob.ProtoOutput;
import com.yandex.metrica.impl.ob.ProtoOutputFullException;

import java.io.UnsupportedEncodingException;

public final class KeyValuePair extends ProtoMessage {
    private static volatile KeyValuePair[] _emptyArray;
    public String name;
    public String value;

    /**
     * Double-checked lazy creation under ProtoInternal.lazyInitLock, so every call after the first
     * returns the same zero-length array.
     */
    public static KeyValuePair[] getInstances() {
        if (_emptyArray == null) {
            synchronized (ProtoInternal.lazyInitLock) {
                if (_emptyArray == null) {
                    _emptyArray = new KeyValuePair[0];
                }
            }
        }
        return _emptyArray;
    }

    public KeyValuePair() {
        reset();
    }

    public KeyValuePair reset() {
        this.name = "";
        this.value = "";
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(ProtoOutput output) throws ProtoOutputFullException, UnsupportedEncodingException {
        output.writeString(1, this.name);
        output.writeString(2, this.value);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        return (super.computeSerializedSize() + ProtoOutput.computeStringSize(1, this.name)) + ProtoOutput.computeStringSize(2, this.value);
    }
}
