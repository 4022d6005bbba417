/*
 * Request body choosing a room type and a flag for looking rooms up by player id. Both are scalars
 * that writeTo emits only when nonzero or true, computeSerializedSize counts under the same
 * checks, and mergeFrom reads back by tag. Defaults therefore never reach the wire, and a request
 * with both at default serializes to nothing beyond the base class output.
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
 * msgType 3000.
 */
public final class GetJoinedRoomIdsReq extends MessageNano {

    private static volatile GetJoinedRoomIdsReq[] _emptyArray;

    /**
     * Field 1; 0 is both the default and what an absent field parses to, so a request cannot send
     * 0 as a distinct value.
     */
    public int roomType;

    public boolean byPlayerId;

    public static GetJoinedRoomIdsReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetJoinedRoomIdsReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetJoinedRoomIdsReq() {
        super();
        clear();
    }

    public GetJoinedRoomIdsReq clear() {
        roomType = 0;
        byPlayerId = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Example: roomType = 3 and byPlayerId = true write 2 + 2 = 4 bytes, one tag byte and one
        // value byte each.
        if (this.roomType != 0) {
            output.writeInt32(1, this.roomType);
        }
        if (this.byPlayerId) {
            output.writeBool(2, this.byPlayerId);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Kept in step with writeTo so the cached size covers exactly what is written.
        if (this.roomType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.roomType);
        }
        if (this.byPlayerId) {
            size += CodedOutputByteBufferNano.computeBoolSize(2, this.byPlayerId);
        }
        return size;
    }

    @Override
    public GetJoinedRoomIdsReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    // Any later field-1 value overwrites this one.
                    this.roomType = input.readInt32();
                    break;
                case 16:
                    this.byPlayerId = input.readBool();
                    break;
                // A field number seen with another wire type, such as field 1 under tag 10, also
                // lands here and is skipped.
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static GetJoinedRoomIdsReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetJoinedRoomIdsReq(), data);
    }

    public static GetJoinedRoomIdsReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetJoinedRoomIdsReq().mergeFrom(input);
    }
}
