/*
 * Encodes and decodes a response holding an error code, a room identifier and a nested Message as
 * a protobuf nano message. Fields equal to their defaults (0 or null) are skipped in both the size
 * count and the write, which keeps computeSerializedSize in step with writeTo. Decoding merges
 * into the current instance tag by tag until the input ends.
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
 * msgType 4001.
 */
public final class ChatRes extends MessageNano {

    private static volatile ChatRes[] _emptyArray;

    public int error;

    /**
     * Null means absent. When decoding, an existing instance is merged into rather than replaced.
     */
    public RoomID roomId;

    public Message message;

    public static ChatRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChatRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChatRes() {
        super();
        clear();
    }

    public ChatRes clear() {
        error = 0;
        roomId = null;
        message = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Field numbers differ from ChatReq: here error is field 1, roomId field 2 and message
        // field 3.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.roomId != null) {
            output.writeMessage(2, this.roomId);
        }
        if (this.message != null) {
            output.writeMessage(3, this.message);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.roomId);
        }
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.message);
        }
        return size;
    }

    @Override
    public ChatRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 as a varint. Tags 18 and 26 are fields 2 and 3,
                // length-delimited.
                case 8:
                    this.error = input.readInt32();
                    break;
                case 18:
                    // Creating the nested object only when absent lets repeated field-2 entries
                    // merge into one RoomID.
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                case 26:
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    break;
                default:
                    // Unknown fields are dropped. A false return marks an end-group tag and ends
                    // parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static ChatRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ChatRes(), data);
    }

    /**
     * Parses from an existing stream, reading until tag 0 or an end-group tag.
     */
    public static ChatRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ChatRes().mergeFrom(input);
    }
}
