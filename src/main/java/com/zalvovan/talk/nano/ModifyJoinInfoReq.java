/*
 * Encodes and decodes a request with a RoomID (field 1), two booleans (fields 2 and 3) and an
 * int64 lastReadMessageIndex (field 4). writeTo sends only true booleans, a nonzero index and a
 * non-null RoomID, and computeSerializedSize counts exactly those. mergeFrom overwrites scalars
 * and merges into an existing RoomID.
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
 * msgType 3030; recvPush counts only when hasRecvPush is set, and a lastReadMessageIndex of 0
 * leaves it unchanged.
 */
public final class ModifyJoinInfoReq extends MessageNano {

    private static volatile ModifyJoinInfoReq[] _emptyArray;

    public RoomID roomId;

    /**
     * A false recvPush is never written, so hasRecvPush true with recvPush false encodes only
     * field 2. A reader then gets recvPush false from its default.
     */
    public boolean hasRecvPush;

    public boolean recvPush;

    public long lastReadMessageIndex;

    public static ModifyJoinInfoReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ModifyJoinInfoReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public ModifyJoinInfoReq() {
        super();
        clear();
    }

    public ModifyJoinInfoReq clear() {
        roomId = null;
        hasRecvPush = false;
        recvPush = false;
        lastReadMessageIndex = 0L;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.roomId != null) {
            output.writeMessage(1, this.roomId);
        }
        // False is the default and is omitted. Each true boolean costs two bytes: one tag byte and
        // one value byte.
        if (this.hasRecvPush) {
            output.writeBool(2, this.hasRecvPush);
        }
        if (this.recvPush) {
            output.writeBool(3, this.recvPush);
        }
        // Zero is not written, so a reader sees 0 both when it was set to 0 and when it was left
        // out. A negative index becomes a ten-byte varint.
        if (this.lastReadMessageIndex != 0L) {
            output.writeInt64(4, this.lastReadMessageIndex);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomId);
        }
        if (this.hasRecvPush) {
            size += CodedOutputByteBufferNano.computeBoolSize(2, this.hasRecvPush);
        }
        if (this.recvPush) {
            size += CodedOutputByteBufferNano.computeBoolSize(3, this.recvPush);
        }
        if (this.lastReadMessageIndex != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(4, this.lastReadMessageIndex);
        }
        return size;
    }

    @Override
    public ModifyJoinInfoReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // The loop ends on tag 0 at the end of input, or on a false return from the
            // unknown-field skip.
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
                // 16 and 24 are fields 2 and 3 as varints (2 << 3, 3 << 3). readBool treats any
                // nonzero varint as true.
                case 16:
                    this.hasRecvPush = input.readBool();
                    break;
                case 24:
                    this.recvPush = input.readBool();
                    break;
                // 32 = 4 << 3, the int64 index; the last occurrence wins.
                case 32:
                    this.lastReadMessageIndex = input.readInt64();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static ModifyJoinInfoReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Fills a fresh instance from the whole array. Malformed bytes are reported as
        // InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new ModifyJoinInfoReq(), data);
    }

    public static ModifyJoinInfoReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ModifyJoinInfoReq().mergeFrom(input);
    }
}
