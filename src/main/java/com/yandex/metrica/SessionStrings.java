/*
 * Wire triple of strings in which key is always written as field 1, while value and comment are
 * written as fields 2 and 3 only when non-empty. computeSerializedSize uses the same tests.
 * EventRecord embeds this message as field 9.
 */
package com.yandex.metrica;

import com.yandex.metrica.impl.ob.ProtoMessage;
import com.yandex.metrica.impl.ob.ProtoOutput;
import com.yandex.metrica.impl.ob.ProtoOutputFullException;

import java.io.UnsupportedEncodingException;

public final class SessionStrings extends ProtoMessage {
    public String key;
    public String value;
    public String comment;

    public SessionStrings() {
        reset();
    }

    public SessionStrings reset() {
        this.key = "";
        this.value = "";
        this.comment = "";
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(ProtoOutput output) throws ProtoOutputFullException, UnsupportedEncodingException {
        output.writeString(1, this.key);
        // value and comment must not be null, because equals is called on them here and in the
        // size method. The key is written even when it is empty.
        if (!this.value.equals("")) {
            output.writeString(2, this.value);
        }
        if (!this.comment.equals("")) {
            output.writeString(3, this.comment);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize() + ProtoOutput.computeStringSize(1, this.key);
        if (!this.value.equals("")) {
            size += ProtoOutput.computeStringSize(2, this.value);
        }
        if (!this.comment.equals("")) {
            return size + ProtoOutput.computeStringSize(3, this.comment);
        }
        return size;
    }
}
