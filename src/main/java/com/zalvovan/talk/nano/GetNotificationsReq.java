/*
 * Request body for a page of notifications: an int type, a long start index, a count and a
 * direction flag. writeTo and computeSerializedSize check the same fields in the same order,
 * writing each only when it differs from 0 or false, so the size always matches the bytes.
 * mergeFrom maps tags 8, 16, 24 and 32 back to fields 1 to 4, with later values overwriting
 * earlier ones.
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
 * msgType 4040, ranges as in GetMessagesReq.
 */
public final class GetNotificationsReq extends MessageNano {

    private static volatile GetNotificationsReq[] _emptyArray;

    /**
     * Field 1; 0 is the default and is not written, so a type of 0 parses as unset.
     */
    public int type;

    /**
     * Field 2 as int64; a negative value takes ten value bytes on the wire.
     */
    public long index;

    public int count;

    public boolean forwardOrder;

    public static GetNotificationsReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetNotificationsReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetNotificationsReq() {
        super();
        clear();
    }

    public GetNotificationsReq clear() {
        type = 0;
        index = 0L;
        count = 0;
        forwardOrder = false;
        // Forces the next size query to recompute after the fields are reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.type != 0) {
            output.writeInt32(1, this.type);
        }
        // An explicit index 0 is not written and parses back as 0, the same as an absent index.
        if (this.index != 0L) {
            output.writeInt64(2, this.index);
        }
        if (this.count != 0) {
            output.writeInt32(3, this.count);
        }
        if (this.forwardOrder) {
            output.writeBool(4, this.forwardOrder);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.type);
        }
        if (this.index != 0L) {
            // Example: index = 100 adds one tag byte and one value byte, since 100 fits in a
            // single varint byte.
            size += CodedOutputByteBufferNano.computeInt64Size(2, this.index);
        }
        if (this.count != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, this.count);
        }
        if (this.forwardOrder) {
            size += CodedOutputByteBufferNano.computeBoolSize(4, this.forwardOrder);
        }
        return size;
    }

    @Override
    public GetNotificationsReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    this.type = input.readInt32();
                    break;
                case 16:
                    // Read as 64 bits to match the writeInt64 on the writing side.
                    this.index = input.readInt64();
                    break;
                case 24:
                    this.count = input.readInt32();
                    break;
                // 32 is field 4 with wire type 0 (4 << 3 | 0).
                case 32:
                    this.forwardOrder = input.readBool();
                    break;
                default:
                    // A false return means an end-group tag, which ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static GetNotificationsReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetNotificationsReq(), data);
    }

    public static GetNotificationsReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetNotificationsReq().mergeFrom(input);
    }
}
