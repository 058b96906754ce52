/*
 * Wire location sample in which latitude and longitude are always written as doubles in fields 1
 * and 2. Timestamp, type, status, count and flags follow in fields 3 to 7, each only when it is
 * nonzero. computeSerializedSize checks the same conditions, so a change to one test must also be
 * made in the other.
 */
package com.yandex.metrica;

import com.yandex.metrica.impl.ob.ProtoMessage;
import com.yandex.metrica.impl.ob.ProtoOutput;
import com.yandex.metrica.impl.ob.ProtoOutputFullException;

import java.io.UnsupportedEncodingException;

public final class LocationStats extends ProtoMessage {
    public double latitude;
    public double longitude;
    public long timestamp;
    public int type;
    public int status;
    public int count;
    public int flags;

    public LocationStats() {
        reset();
    }

    public LocationStats reset() {
        this.latitude = 0.0d;
        this.longitude = 0.0d;
        this.timestamp = 0;
        this.type = 0;
        this.status = 0;
        this.count = 0;
        this.flags = 0;
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(ProtoOutput output) throws ProtoOutputFullException, UnsupportedEncodingException {
        // Coordinates are written even at 0.0, so a reset sample still carries two double fields.
        output.writeDouble(1, this.latitude);
        output.writeDouble(2, this.longitude);
        if (this.timestamp != 0) {
            output.writeInt64(3, this.timestamp);
        }
        if (this.type != 0) {
            output.writeUInt32(4, this.type);
        }
        if (this.status != 0) {
            output.writeUInt32(5, this.status);
        }
        if (this.count != 0) {
            output.writeUInt32(6, this.count);
        }
        if (this.flags != 0) {
            // flags uses the signed int32 writer, while type, status and count use the unsigned
            // one. The size method pairs each field with the same kind.
            output.writeInt32(7, this.flags);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // computeDoubleSize takes only the field number, so the size of these two fields does not
        // depend on the coordinate values.
        int size = (super.computeSerializedSize() + ProtoOutput.computeDoubleSize(1)) + ProtoOutput.computeDoubleSize(2);
        if (this.timestamp != 0) {
            size += ProtoOutput.computeInt64Size(3, this.timestamp);
        }
        if (this.type != 0) {
            size += ProtoOutput.computeUInt32Size(4, this.type);
        }
        if (this.status != 0) {
            size += ProtoOutput.computeUInt32Size(5, this.status);
        }
        if (this.count != 0) {
            size += ProtoOutput.computeUInt32Size(6, this.count);
        }
        if (this.flags != 0) {
            return size + ProtoOutput.computeInt32Size(7, this.flags);
        }
        return size;
    }
}
