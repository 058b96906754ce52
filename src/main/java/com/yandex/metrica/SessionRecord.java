/*
 * Wire session with a long timestamp always written as field 1, an optional AppDetails as field 2,
 * and a list of EventRecord entries written one by one as field 3. getInstances supplies the
 * shared empty array that RootMessage uses as its default session list. reset uses EventRecord's
 * shared empty array for records.
 */
package com.yandex.metrica;

import com.yandex.metrica.impl.ob.ProtoInternal;
import com.yandex.metrica.impl.ob.ProtoMessage;
import com.yandex.metrica.impl.ob.ProtoOutput;
import com.yandex.metrica.impl.ob.ProtoOutputFullException;

import java.io.UnsupportedEncodingException;

public final class SessionRecord extends ProtoMessage {
    private static volatile SessionRecord[] _emptyArray;
    public long timestamp;
    public AppDetails meta;
    public EventRecord[] records;

    /**
     * Lazily creates one zero-length array under ProtoInternal.lazyInitLock. It rechecks inside
     * the lock, so concurrent first calls still publish a single instance.
     */
    public static SessionRecord[] getInstances() {
        if (_emptyArray == null) {
            synchronized (ProtoInternal.lazyInitLock) {
                if (_emptyArray == null) {
                    _emptyArray = new SessionRecord[0];
                }
            }
        }
        return _emptyArray;
    }

    public SessionRecord() {
        reset();
    }

    public SessionRecord reset() {
        this.timestamp = 0;
        this.meta = null;
        this.records = EventRecord.getInstances();
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(ProtoOutput output) throws ProtoOutputFullException, UnsupportedEncodingException {
        // The timestamp is written even when it is 0, so a reset session still emits field 1.
        output.writeInt64(1, this.timestamp);
        if (this.meta != null) {
            output.writeMessage(2, this.meta);
        }
        // Null entries in records are skipped here and in the size loop below, which keeps the two
        // in step. An empty array writes no field 3 at all.
        if (this.records != null && this.records.length > 0) {
            for (int i = 0; i < this.records.length; i++) {
                EventRecord element = this.records[i];
                if (element != null) {
                    output.writeMessage(3, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize() + ProtoOutput.computeInt64Size(1, this.timestamp);
        if (this.meta != null) {
            size += ProtoOutput.computeMessageSize(2, this.meta);
        }
        if (this.records != null && this.records.length > 0) {
            for (int i = 0; i < this.records.length; i++) {
                EventRecord element = this.records[i];
                if (element != null) {
                    size += ProtoOutput.computeMessageSize(3, element);
                }
            }
        }
        return size;
    }
}
