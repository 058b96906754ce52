/*
 * Top of the serialized tree, holding an optional ProtoTimings header, a list of SessionRecord
 * entries, a version number and a list of KeyValuePair entries. writeTo emits them as fields 1, 3,
 * 6 and 7 in that order, with one message per non-null array element. computeSerializedSize walks
 * the same arrays with the same null checks. Each session in turn nests AppDetails and EventRecord
 * messages, so sizing the root walks the whole tree.
 */
package com.yandex.metrica;

import com.yandex.metrica.impl.ob.ProtoMessage;
import com.yandex.metrica.impl.ob.ProtoOutput;
import com.yandex.metrica.impl.ob.ProtoOutputFullException;

import java.io.UnsupportedEncodingException;

public final class RootMessage extends ProtoMessage {
    public ProtoTimings header;
    public SessionRecord[] sessions;
    public int version;
    public KeyValuePair[] pairs;

    public RootMessage() {
        reset();
    }

    public RootMessage reset() {
        this.header = null;
        // Both lists start as the shared empty arrays from SessionRecord and KeyValuePair. Replace
        // them with new arrays rather than filling them.
        this.sessions = SessionRecord.getInstances();
        this.version = 0;
        this.pairs = KeyValuePair.getInstances();
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(ProtoOutput output) throws ProtoOutputFullException, UnsupportedEncodingException {
        if (this.header != null) {
            output.writeMessage(1, this.header);
        }
        // Sessions are written before version and pairs. With sessions {s1, null, s2}, two field 3
        // messages come out, s1 then s2.
        if (this.sessions != null && this.sessions.length > 0) {
            for (int i = 0; i < this.sessions.length; i++) {
                SessionRecord element = this.sessions[i];
                if (element != null) {
                    output.writeMessage(3, element);
                }
            }
        }
        // A version of 0 is omitted. Nonzero values go through the unsigned writer, matched by
        // computeUInt32Size below.
        if (this.version != 0) {
            output.writeUInt32(6, this.version);
        }
        if (this.pairs != null && this.pairs.length > 0) {
            for (int i2 = 0; i2 < this.pairs.length; i2++) {
                KeyValuePair element2 = this.pairs[i2];
                if (element2 != null) {
                    output.writeMessage(7, element2);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Each check here mirrors one in writeTo. Adding a field to one method without the other
        // makes the computed size disagree with the bytes written.
        int size = super.computeSerializedSize();
        if (this.header != null) {
            size += ProtoOutput.computeMessageSize(1, this.header);
        }
        if (this.sessions != null && this.sessions.length > 0) {
            for (int i = 0; i < this.sessions.length; i++) {
                SessionRecord element = this.sessions[i];
                if (element != null) {
                    size += ProtoOutput.computeMessageSize(3, element);
                }
            }
        }
        if (this.version != 0) {
            size += ProtoOutput.computeUInt32Size(6, this.version);
        }
        if (this.pairs != null && this.pairs.length > 0) {
            for (int i2 = 0; i2 < this.pairs.length; i2++) {
                KeyValuePair element2 = this.pairs[i2];
                if (element2 != null) {
                    size += ProtoOutput.computeMessageSize(7, element2);
                }
            }
        }
        return size;
    }
}
