/*
 * Encodes and decodes a protobuf nano message whose only field is the int32 type. Serialization
 * runs through writeTo and computeSerializedSize, which must agree field by field; both leave type
 * off the wire when it is zero. Decoding goes through either parseFrom, which builds a cleared
 * instance and hands it to mergeFrom to read tags until the input ends.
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
 * msgType 4030.
 */
public final class NotificationSummaryReq extends MessageNano {

    /**
     * Shared zero-length array built once; volatile so the double-checked null test in emptyArray
     * sees a fully built array.
     */
    private static volatile NotificationSummaryReq[] _emptyArray;

    public int type;

    public static NotificationSummaryReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new NotificationSummaryReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public NotificationSummaryReq() {
        super();
        // Sets defaults, so a new instance encodes as an empty message.
        clear();
    }

    public NotificationSummaryReq clear() {
        type = 0;
        // -1 marks the size as unknown, so the next size query recomputes it through
        // computeSerializedSize.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Zero is the default and is skipped, so type 0 and an unset type both encode to no bytes.
        if (this.type != 0) {
            output.writeInt32(1, this.type);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.type != 0) {
            // Example: type 3 costs one tag byte plus one varint byte, 2 in all; a negative type
            // costs 11, since int32 negatives are sign-extended to ten varint bytes.
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.type);
        }
        return size;
    }

    @Override
    public NotificationSummaryReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // readTag yields 0 at end of input, which ends the loop.
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 with varint wire type (1 << 3 | 0); a repeated field 1
                // overwrites the earlier value.
                case 8:
                    this.type = input.readInt32();
                    break;
                default:
                    // Other tags are skipped and not kept; false means an end-group tag, which
                    // ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static NotificationSummaryReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new NotificationSummaryReq(), data);
    }

    public static NotificationSummaryReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new NotificationSummaryReq().mergeFrom(input);
    }
}
