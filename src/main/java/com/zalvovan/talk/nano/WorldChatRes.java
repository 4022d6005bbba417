/*
 * Holds an error code and a chat message for the protocol-buffer wire format through the nano
 * runtime. Fields left at their defaults (error 0, message null) are not written. mergeFrom folds
 * each field it reads into the object until the input ends.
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
 * msgType 8011.
 */
public final class WorldChatRes extends MessageNano {

    /**
     * Lazily built shared zero-length array; volatile so its publication to other threads is
     * complete.
     */
    private static volatile WorldChatRes[] _emptyArray;

    public int error;

    public Message message;

    public static WorldChatRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new WorldChatRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public WorldChatRes() {
        super();
        clear();
    }

    public WorldChatRes clear() {
        error = 0;
        message = null;
        // Marks the cached size stale so it is recomputed.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A zero error is omitted and reads back as 0, since clear starts it there, so 0
        // round-trips with no bytes.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.message != null) {
            output.writeMessage(2, this.message);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.message);
        }
        return size;
    }

    @Override
    public WorldChatRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 as a varint (1 << 3 | 0); a second occurrence overwrites the
                // first value.
                case 8:
                    this.error = input.readInt32();
                    break;
                // Tag 18 is field 2, length-delimited; an existing message is merged into rather
                // than replaced.
                case 18:
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    break;
                default:
                    // Unknown tags are skipped; false from parseUnknownField stops reading and
                    // returns the fields read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    /**
     * Malformed bytes surface as InvalidProtocolBufferNanoException.
     */
    public static WorldChatRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new WorldChatRes(), data);
    }

    public static WorldChatRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new WorldChatRes().mergeFrom(input);
    }
}
