/*
 * Holds a single integer error code as a protobuf nano message and converts it to and from the
 * wire format. computeSerializedSize and writeTo apply the same test, so the field counted in the
 * size is exactly the field written. parseFrom builds a fresh instance and hands it to mergeFrom,
 * which reads tags until the input ends.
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
 * msgType 11001.
 */
public final class ChatPushOnOffRes extends MessageNano {

    /**
     * Shared zero-length array, created lazily on the first call to emptyArray. It is volatile so
     * the double-checked locking there hands other threads a fully built array.
     */
    private static volatile ChatPushOnOffRes[] _emptyArray;

    public int error;

    /**
     * The unlocked read skips the lock once the array exists. The second check inside the lock
     * stops two racing threads from each creating one.
     */
    public static ChatPushOnOffRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChatPushOnOffRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChatPushOnOffRes() {
        super();
        clear();
    }

    public ChatPushOnOffRes clear() {
        error = 0;
        // A negative cachedSize tells the base class that the size is unknown and must be
        // recomputed. It is reset here because every field has just changed.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Zero is the default and is left off the wire. A reader that sees no field 1 leaves error
        // at 0, so the value still survives a round trip.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        return size;
    }

    @Override
    public ChatPushOnOffRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // Tag 0 means the input, or the current limit, is exhausted, and that ends the
                // message.
                case 0:
                    return this;
                // Tag 8 is field 1 with varint wire type (1 << 3 | 0).
                case 8:
                    this.error = input.readInt32();
                    break;
                default:
                    // Unknown fields are skipped and not kept. parseUnknownField returns false
                    // only on an end-group tag, which also ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    /**
     * Throws InvalidProtocolBufferNanoException if the bytes are not a well-formed message.
     */
    public static ChatPushOnOffRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ChatPushOnOffRes(), data);
    }

    public static ChatPushOnOffRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ChatPushOnOffRes().mergeFrom(input);
    }
}
