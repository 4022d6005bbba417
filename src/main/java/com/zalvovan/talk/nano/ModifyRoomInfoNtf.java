/*
 * Carries the updated RoomInfo together with the UserInfo of the actor, both as optional nested
 * messages, and encodes or decodes them with the nano protobuf runtime. clear sets both fields to
 * null, and writeTo and computeSerializedSize skip any field that is null. mergeFrom loops over
 * tags, creating each nested object the first time its field appears and merging any later copy
 * into it. A decoded instance can therefore hold null in either field when the sender left that
 * field out.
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
 * msgType 3022.
 */
public final class ModifyRoomInfoNtf extends MessageNano {

    private static volatile ModifyRoomInfoNtf[] _emptyArray;

    public RoomInfo roomInfo;

    public UserInfo actor;

    public static ModifyRoomInfoNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ModifyRoomInfoNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public ModifyRoomInfoNtf() {
        super();
        clear();
    }

    public ModifyRoomInfoNtf clear() {
        roomInfo = null;
        actor = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Field 1 is written before field 2, in ascending field-number order. A reader would
        // accept either order, since mergeFrom dispatches on the tag.
        if (this.roomInfo != null) {
            output.writeMessage(1, this.roomInfo);
        }
        if (this.actor != null) {
            output.writeMessage(2, this.actor);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.roomInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomInfo);
        }
        if (this.actor != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.actor);
        }
        return size;
    }

    @Override
    public ModifyRoomInfoNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is field 1 with length-delimited wire type: 1 << 3 | 2 = 10. readMessage
                // reads a length prefix and then fills roomInfo from exactly that many bytes.
                case 10:
                    if (this.roomInfo == null) {
                        this.roomInfo = new RoomInfo();
                    }
                    input.readMessage(this.roomInfo);
                    break;
                case 18:
                    if (this.actor == null) {
                        this.actor = new UserInfo();
                    }
                    input.readMessage(this.actor);
                    break;
                default:
                    // Any other tag is skipped, and its contents are not kept in this object.
                    // parseUnknownField returns false on an end-group tag, which ends this
                    // message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    /**
     * Throws InvalidProtocolBufferNanoException when the bytes are not well-formed protobuf.
     */
    public static ModifyRoomInfoNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ModifyRoomInfoNtf(), data);
    }

    public static ModifyRoomInfoNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ModifyRoomInfoNtf().mergeFrom(input);
    }
}
