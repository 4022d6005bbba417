/*
 * Encodes and decodes a notification made of a RoomID (field 1), a Message (field 2), an int32
 * reason (field 3) and a UserInfo actor (field 4). writeTo emits fields in field-number order and
 * omits null messages and a zero reason, and computeSerializedSize adds up exactly the same
 * pieces. mergeFrom dispatches on each tag until the input runs out. Nested messages are created
 * only when their tag appears, so any of the three can be null after parsing.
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
 * msgType 2022.
 */
public final class LeaveRoomNtf extends MessageNano {

    /**
     * Zero-length array handed out by emptyArray, built once and shared by all callers.
     */
    private static volatile LeaveRoomNtf[] _emptyArray;

    public RoomID roomId;

    public Message message;

    public int reason;

    public UserInfo actor;

    public static LeaveRoomNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new LeaveRoomNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public LeaveRoomNtf() {
        super();
        clear();
    }

    public LeaveRoomNtf clear() {
        roomId = null;
        message = null;
        reason = 0;
        actor = null;
        // Invalidates the cached size so a reused instance is measured afresh after its fields
        // change.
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
        // reason 0 is the default and is not sent, so readers get 0 back whether or not it was
        // set.
        if (this.reason != 0) {
            output.writeInt32(3, this.reason);
        }
        if (this.actor != null) {
            output.writeMessage(4, this.actor);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Starts from the base class's size and adds one term per present field. For a message
        // field, the term covers the tag, the length varint and the nested bytes.
        int size = super.computeSerializedSize();
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomId);
        }
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.message);
        }
        if (this.reason != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, this.reason);
        }
        if (this.actor != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(4, this.actor);
        }
        return size;
    }

    @Override
    public LeaveRoomNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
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
                // 18 = field 2 << 3 | 2. Repeated Message occurrences merge into one object.
                case 18:
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    break;
                // 24 = field 3 << 3 | 0, a varint; the last value read wins.
                case 24:
                    this.reason = input.readInt32();
                    break;
                // 34 = field 4 << 3 | 2, the actor.
                case 34:
                    if (this.actor == null) {
                        this.actor = new UserInfo();
                    }
                    input.readMessage(this.actor);
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static LeaveRoomNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new LeaveRoomNtf(), data);
    }

    public static LeaveRoomNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new LeaveRoomNtf().mergeFrom(input);
    }
}
