/*
 * Holds three optional nested messages, a room description, a message and a user, as fields 1, 2
 * and 3, with their protobuf nano encoding. writeTo and computeSerializedSize visit the fields in
 * that order and skip null ones identically, so the cached size matches the output. mergeFrom
 * creates each nested object the first time its field appears and merges later entries of the same
 * field into it.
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
 * msgType 2012.
 */
public final class JoinRoomNtf extends MessageNano {

    /**
     * Shared zero-length array created once on demand under the library's lock; volatile makes the
     * double-checked test see it fully built.
     */
    private static volatile JoinRoomNtf[] _emptyArray;

    /**
     * Field 1; null means it is left off the wire.
     */
    public RoomInfo roomInfo;

    public Message message;

    /**
     * Field 3; a UserInfo, encoded like the other two nested fields.
     */
    public UserInfo actor;

    public static JoinRoomNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new JoinRoomNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public JoinRoomNtf() {
        super();
        clear();
    }

    public JoinRoomNtf clear() {
        roomInfo = null;
        message = null;
        actor = null;
        cachedSize = -1;
        // -1 forces the next size query to recompute.
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.roomInfo != null) {
            output.writeMessage(1, this.roomInfo);
        }
        if (this.message != null) {
            output.writeMessage(2, this.message);
        }
        if (this.actor != null) {
            output.writeMessage(3, this.actor);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Sum of tag, length prefix and nested size for each non-null field, matching writeTo
        // exactly.
        int size = super.computeSerializedSize();
        if (this.roomInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomInfo);
        }
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.message);
        }
        if (this.actor != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.actor);
        }
        return size;
    }

    @Override
    public JoinRoomNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tags 10, 18 and 26 are fields 1, 2 and 3, all length-delimited.
                case 10:
                    if (this.roomInfo == null) {
                        this.roomInfo = new RoomInfo();
                    }
                    input.readMessage(this.roomInfo);
                    break;
                case 18:
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    break;
                case 26:
                    // Created only when absent, so a repeated field-3 entry merges into the same
                    // UserInfo.
                    if (this.actor == null) {
                        this.actor = new UserInfo();
                    }
                    input.readMessage(this.actor);
                    break;
                default:
                    // Skips unknown fields; a false result returns the partly read message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static JoinRoomNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new JoinRoomNtf(), data);
    }

    public static JoinRoomNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Consumes input until its end or current limit.
        return new JoinRoomNtf().mergeFrom(input);
    }
}
