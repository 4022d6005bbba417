/*
 * Builds and parses a request that names a room by RoomID and carries new values for its name, its
 * user limit and its extra data. writeTo and computeSerializedSize leave out any field equal to
 * its default (null, empty string or 0). On the wire, an unset value and a default value therefore
 * look the same. mergeFrom reverses the encoding by tag, and for each scalar field it keeps the
 * last value it reads.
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
 * msgType 3020; an empty roomName or extraData and a maxUserCount of 0 leave the room's value
 * unchanged.
 */
public final class ModifyRoomInfoReq extends MessageNano {

    private static volatile ModifyRoomInfoReq[] _emptyArray;

    /**
     * When this is null, field 1 is left out entirely. Nothing in this class requires it to be set
     * before writing.
     */
    public RoomID roomId;

    public String roomName;

    public int maxUserCount;

    public String extraData;

    public static ModifyRoomInfoReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ModifyRoomInfoReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public ModifyRoomInfoReq() {
        super();
        clear();
    }

    public ModifyRoomInfoReq clear() {
        roomId = null;
        // The strings start as "" rather than null because writeTo and computeSerializedSize call
        // equals on them. A null assigned by a caller would throw NullPointerException there.
        roomName = "";
        maxUserCount = 0;
        extraData = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.roomId != null) {
            output.writeMessage(1, this.roomId);
        }
        if (!this.roomName.equals("")) {
            output.writeString(2, this.roomName);
        }
        if (this.maxUserCount != 0) {
            output.writeInt32(3, this.maxUserCount);
        }
        if (!this.extraData.equals("")) {
            // Field 99 gives tag 99 << 3 | 2 = 794, which needs two varint bytes. For an extraData
            // of "ab", the field costs 2 tag bytes + 1 length byte + 2 data bytes = 5 bytes.
            output.writeString(99, this.extraData);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomId);
        }
        if (!this.roomName.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.roomName);
        }
        // The skip must mirror the check in writeTo exactly, or the size reported for this message
        // will disagree with the bytes written.
        if (this.maxUserCount != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, this.maxUserCount);
        }
        if (!this.extraData.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(99, this.extraData);
        }
        return size;
    }

    @Override
    public ModifyRoomInfoReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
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
                case 18:
                    this.roomName = input.readString();
                    break;
                // Tag 24 is field 3 read as a varint: 3 << 3 | 0 = 24.
                case 24:
                    this.maxUserCount = input.readInt32();
                    break;
                // Tag 794 is field 99, length-delimited, matching what writeTo emits.
                case 794:
                    this.extraData = input.readString();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static ModifyRoomInfoReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ModifyRoomInfoReq(), data);
    }

    public static ModifyRoomInfoReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ModifyRoomInfoReq().mergeFrom(input);
    }
}
