/*
 * Encodes and decodes a protobuf nano message with an int32 error and an optional nested
 * NotificationInfo. writeTo and computeSerializedSize walk the same fields in the same order,
 * skipping a zero error and a null notificationInfo, so the size they report matches the bytes
 * written. mergeFrom reads tags until end of input, filling error directly and merging nested
 * bytes into notificationInfo; parseFrom starts it on a cleared instance.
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
 * msgType 4031.
 */
public final class NotificationSummaryRes extends MessageNano {

    private static volatile NotificationSummaryRes[] _emptyArray;

    public int error;

    /**
     * Null means absent; clear resets it to null and mergeFrom creates it only when field 2
     * arrives.
     */
    public NotificationInfo notificationInfo;

    public static NotificationSummaryRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new NotificationSummaryRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public NotificationSummaryRes() {
        super();
        clear();
    }

    public NotificationSummaryRes clear() {
        error = 0;
        notificationInfo = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A zero error is left out, so the decoder reads it back as 0 anyway.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.notificationInfo != null) {
            // Nested messages go out length-prefixed: tag byte, the nested size as a varint, then
            // the nested bytes.
            output.writeMessage(2, this.notificationInfo);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.notificationInfo != null) {
            // Example: a 5-byte nested message adds 1 tag byte + 1 length byte + 5 = 7.
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.notificationInfo);
        }
        return size;
    }

    @Override
    public NotificationSummaryRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 as a varint; the last occurrence wins.
                case 8:
                    this.error = input.readInt32();
                    break;
                // Tag 18 is field 2, length-delimited (2 << 3 | 2). An existing notificationInfo
                // is merged into rather than replaced, so two occurrences of field 2 combine.
                case 18:
                    if (this.notificationInfo == null) {
                        this.notificationInfo = new NotificationInfo();
                    }
                    input.readMessage(this.notificationInfo);
                    break;
                default:
                    // Unknown tags are skipped and dropped; an end-group tag stops parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static NotificationSummaryRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new NotificationSummaryRes(), data);
    }

    public static NotificationSummaryRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new NotificationSummaryRes().mergeFrom(input);
    }
}
