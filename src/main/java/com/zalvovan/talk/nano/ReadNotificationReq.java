/*
 * Encodes and decodes a protobuf nano message holding an int32 type and an int64 messageIndex.
 * writeTo and computeSerializedSize must stay in step: both emit field 1 then field 2 and omit
 * whichever is zero. parseFrom clears a new instance and runs mergeFrom, which reads tags until
 * end of input and keeps the last value seen for each field.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * msgType 4050.
 */
public final class ReadNotificationReq extends MessageNano {

    /**
     * Zero-length array shared by every emptyArray caller, created lazily under the library lock.
     */
    private static volatile ReadNotificationReq[] _emptyArray;

    public int type;

    /**
     * Zero here means both the default and unset, since writeTo omits it.
     */
    public long messageIndex;

    public static ReadNotificationReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ReadNotificationReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public ReadNotificationReq() {
        super();
        clear();
    }

    public ReadNotificationReq clear() {
        type = 0;
        messageIndex = 0L;
        // Forces size recomputation after the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.type != 0) {
            output.writeInt32(1, this.type);
        }
        // Skipped at 0L, so a decoder keeps its own default of 0.
        if (this.messageIndex != 0L) {
            output.writeInt64(2, this.messageIndex);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.type);
        }
        if (this.messageIndex != 0L) {
            // Example: messageIndex 300 exceeds 127, so it needs two varint bytes plus one tag
            // byte, 3 bytes in all.
            size += CodedOutputByteBufferNano.computeInt64Size(2, this.messageIndex);
        }
        return size;
    }

    @Override
    public ReadNotificationReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1, varint.
                case 8:
                    this.type = input.readInt32();
                    break;
                // Tag 16 is field 2 with varint wire type (2 << 3 | 0), read as a 64-bit value.
                case 16:
                    this.messageIndex = input.readInt64();
                    break;
                default:
                    // Unknown fields are skipped and lost; false signals an end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static ReadNotificationReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Malformed bytes raise InvalidProtocolBufferNanoException instead of returning a partial
        // instance.
        return MessageNano.mergeFrom(new ReadNotificationReq(), data);
    }

    public static ReadNotificationReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ReadNotificationReq().mergeFrom(input);
    }
}
