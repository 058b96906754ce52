/*
 * Wire record with two long times, an integer kind, three optional strings, three optional nested
 * messages and a flag. writeTo always emits fields 1 to 3, then emits fields 4 to 10 only when
 * they differ from the defaults set in reset. computeSerializedSize sums the sizes under the same
 * tests. The static getInstances supplies a shared empty array that SessionRecord uses as its
 * default list of records.
 */
package com.yandex.metrica;

import com.yandex.metrica.impl.ob.ProtoInternal;
import com.yandex.metrica.impl.ob.ProtoMessage;
import com.yandex.metrica.impl.ob.ProtoOutput;
import com.yandex.metrica.impl.ob.ProtoOutputFullException;

import java.io.UnsupportedEncodingException;

public final class EventRecord extends ProtoMessage {
    /**
     * Shared zero-length array, created lazily once. It is volatile so that a thread which sees it
     * non-null also sees the finished array.
     */
    private static volatile EventRecord[] _emptyArray;
    public long startTime;
    public long endTime;
    public int kind;
    public String category;
    public String action;
    public LocationStats location;
    public RequestEvents details;
    public String label;
    public SessionStrings info;
    public boolean enabled;

    /**
     * Double-checked locking on ProtoInternal.lazyInitLock, where the second null check inside the
     * lock stops two threads from each creating an array. Callers may share the result, since a
     * zero-length array has no elements to change.
     */
    public static EventRecord[] getInstances() {
        if (_emptyArray == null) {
            synchronized (ProtoInternal.lazyInitLock) {
                if (_emptyArray == null) {
                    _emptyArray = new EventRecord[0];
                }
            }
        }
        return _emptyArray;
    }

    public EventRecord() {
        reset();
    }

    public EventRecord reset() {
        this.startTime = 0;
        this.endTime = 0;
        // kind defaults to 1, not 0, and is always written, so a fresh record still carries field
        // 3 with the value 1.
        this.kind = 1;
        this.category = "";
        this.action = "";
        this.location = null;
        this.details = null;
        this.label = "";
        this.info = null;
        this.enabled = false;
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(ProtoOutput output) throws ProtoOutputFullException, UnsupportedEncodingException {
        output.writeInt64(1, this.startTime);
        output.writeInt64(2, this.endTime);
        output.writeInt32(3, this.kind);
        // category, action and label must not be null, because equals is called on each of them.
        // An empty string means the field is left out.
        if (!this.category.equals("")) {
            output.writeString(4, this.category);
        }
        if (!this.action.equals("")) {
            output.writeString(5, this.action);
        }
        if (this.location != null) {
            output.writeMessage(6, this.location);
        }
        if (this.details != null) {
            output.writeMessage(7, this.details);
        }
        if (!this.label.equals("")) {
            output.writeString(8, this.label);
        }
        if (this.info != null) {
            output.writeMessage(9, this.info);
        }
        // Only true is written, since false is the default and is omitted. This is why
        // computeBoolSize is added only in the matching branch of the size method.
        if (this.enabled) {
            output.writeBool(10, this.enabled);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = ((super.computeSerializedSize() + ProtoOutput.computeInt64Size(1, this.startTime)) + ProtoOutput.computeInt64Size(2, this.endTime)) + ProtoOutput.computeInt32Size(3, this.kind);
        if (!this.category.equals("")) {
            size += ProtoOutput.computeStringSize(4, this.category);
        }
        if (!this.action.equals("")) {
            size += ProtoOutput.computeStringSize(5, this.action);
        }
        if (this.location != null) {
            size += ProtoOutput.computeMessageSize(6, this.location);
        }
        if (this.details != null) {
            size += ProtoOutput.computeMessageSize(7, this.details);
        }
        if (!this.label.equals("")) {
            size += ProtoOutput.computeStringSize(8, this.label);
        }
        if (this.info != null) {
            size += ProtoOutput.computeMessageSize(9, this.info);
        }
        if (this.enabled) {
            return size + ProtoOutput.computeBoolSize(10);
        }
        return size;
    }
}
