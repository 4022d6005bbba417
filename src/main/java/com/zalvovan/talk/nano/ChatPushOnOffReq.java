/*
 * Carries one bool, field 1, in a protobuf nano message. Only true is written, so a false request
 * encodes to zero bytes and decodes back to false.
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
 * msgType 11000.
 */
public final class ChatPushOnOffReq extends MessageNano {

    private static volatile ChatPushOnOffReq[] _emptyArray;

    /**
     * Default false. mergeFrom keeps the last value read when field 1 appears more than once.
     */
    public boolean onOff;

    public static ChatPushOnOffReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChatPushOnOffReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChatPushOnOffReq() {
        super();
        clear();
    }

    /**
     * Resets the flag and marks the cached size stale with -1.
     */
    public ChatPushOnOffReq clear() {
        onOff = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.onOff) {
            output.writeBool(1, this.onOff);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // computeBoolSize(1, true) is 2: one tag byte and one value byte.
        if (this.onOff) {
            size += CodedOutputByteBufferNano.computeBoolSize(1, this.onOff);
        }
        return size;
    }

    @Override
    public ChatPushOnOffReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 as a varint. readBool treats any nonzero varint as true.
                case 8:
                    this.onOff = input.readBool();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    /**
     * Builds a new instance from the full byte array. A parse error is thrown as
     * InvalidProtocolBufferNanoException.
     */
    public static ChatPushOnOffReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ChatPushOnOffReq(), data);
    }

    public static ChatPushOnOffReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ChatPushOnOffReq().mergeFrom(input);
    }
}
