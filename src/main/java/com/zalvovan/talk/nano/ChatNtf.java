/*
 * Pairs an optional RoomID, field 1, with an optional Message, field 2, in a protobuf nano
 * message. writeTo writes only the non-null parts in field order, and computeSerializedSize adds
 * the same two optional terms. mergeFrom builds each part on its first record and merges later
 * records into it.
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
 * msgType 4002.
 */
public final class ChatNtf extends MessageNano {

    private static volatile ChatNtf[] _emptyArray;

    /**
     * Null means absent. mergeFrom creates it on the first tag 10 and merges any later field-1
     * records into the same object.
     */
    public RoomID roomId;

    public Message message;

    public static ChatNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChatNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChatNtf() {
        super();
        clear();
    }

    /**
     * Drops both references and invalidates the cached size. The former submessages are not
     * cleared themselves.
     */
    public ChatNtf clear() {
        roomId = null;
        message = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.roomId != null) {
            output.writeMessage(1, this.roomId);
        }
        if (this.message != null) {
            output.writeMessage(2, this.message);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Each present part adds its tag byte, a length varint and the submessage's own serialized
        // size.
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomId);
        }
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.message);
        }
        return size;
    }

    @Override
    public ChatNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                // Tag 18 is field 2, length-delimited.
                case 18:
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    break;
                // Unrecognised fields are skipped and dropped, so they are not written back out by
                // writeTo.
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    /**
     * Decodes a whole array into a new instance and reports malformed input as
     * InvalidProtocolBufferNanoException.
     */
    public static ChatNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ChatNtf(), data);
    }

    public static ChatNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ChatNtf().mergeFrom(input);
    }
}
