/*
 * Encodes and decodes a protobuf nano message holding an int32 error and an int64 messageIndex.
 * writeTo and computeSerializedSize list the same fields in the same order and omit zero values,
 * so cached sizes match the written bytes. mergeFrom reads tags until end of input, and parseFrom
 * runs it on a freshly cleared instance.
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
 * msgType 4051.
 */
public final class ReadNotificationRes extends MessageNano {

    /**
     * Lazily built zero-length array; the volatile read lets the outer null check skip the lock
     * after the first call.
     */
    private static volatile ReadNotificationRes[] _emptyArray;

    public int error;

    public long messageIndex;

    public static ReadNotificationRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ReadNotificationRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public ReadNotificationRes() {
        super();
        clear();
    }

    public ReadNotificationRes clear() {
        error = 0;
        messageIndex = 0L;
        // -1 invalidates the cached size so it is recomputed on the next query.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A zero error is omitted, so it encodes the same as an unset one.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.messageIndex != 0L) {
            // Written as field 2; 0L is skipped like error.
            output.writeInt64(2, this.messageIndex);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            // Example: error -1 costs 11 bytes, one tag byte plus ten, because int32 negatives are
            // sign-extended to 64 bits before varint encoding.
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.messageIndex != 0L) {
            // Example: messageIndex 5 adds one tag byte and one value byte.
            size += CodedOutputByteBufferNano.computeInt64Size(2, this.messageIndex);
        }
        return size;
    }

    @Override
    public ReadNotificationRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    this.error = input.readInt32();
                    break;
                // Tag 16 is field 2 as a varint (2 << 3 | 0); a later occurrence overwrites an
                // earlier one.
                case 16:
                    this.messageIndex = input.readInt64();
                    break;
                default:
                    // Anything else is skipped and dropped; an end-group tag returns early.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static ReadNotificationRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ReadNotificationRes(), data);
    }

    public static ReadNotificationRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ReadNotificationRes().mergeFrom(input);
    }
}
