/*
 * Wire message with a title and three unsigned integer sizes, where every field left at its
 * default (an empty title or 0) is left out of the output. writeTo and computeSerializedSize test
 * the same conditions in the same order.
 */
package com.yandex.metrica;

import com.yandex.metrica.impl.ob.ProtoMessage;
import com.yandex.metrica.impl.ob.ProtoOutput;
import com.yandex.metrica.impl.ob.ProtoOutputFullException;

import java.io.UnsupportedEncodingException;

public final class DisplayInfo extends ProtoMessage {
    public String title;
    public int width;
    public int height;
    public int depth;

    public DisplayInfo() {
        reset();
    }

    public DisplayInfo reset() {
        this.title = "";
        this.width = 0;
        this.height = 0;
        this.depth = 0;
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(ProtoOutput output) throws ProtoOutputFullException, UnsupportedEncodingException {
        // title must not be null, because equals is called on it, so a null title throws
        // NullPointerException here and in the size method.
        if (!this.title.equals("")) {
            output.writeString(1, this.title);
        }
        if (this.width != 0) {
            output.writeUInt32(2, this.width);
        }
        if (this.height != 0) {
            output.writeUInt32(3, this.height);
        }
        if (this.depth != 0) {
            // Depth goes to field 5, and field 4 is never written. For example, width 480, height
            // 0 and depth 24 produce fields 2 and 5 only.
            output.writeUInt32(5, this.depth);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.title.equals("")) {
            size += ProtoOutput.computeStringSize(1, this.title);
        }
        if (this.width != 0) {
            size += ProtoOutput.computeUInt32Size(2, this.width);
        }
        if (this.height != 0) {
            size += ProtoOutput.computeUInt32Size(3, this.height);
        }
        if (this.depth != 0) {
            return size + ProtoOutput.computeUInt32Size(5, this.depth);
        }
        return size;
    }
}
