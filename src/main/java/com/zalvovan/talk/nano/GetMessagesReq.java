/*
 * Request body for a page of messages in one room: a RoomID submessage, a long start index, a
 * count and two flags. writeTo and computeSerializedSize both skip a null roomId, zero numbers and
 * false flags, in field order 1 to 5, so size and output match. mergeFrom decodes by tag, merging
 * a repeated field-1 room into the same RoomID and letting later scalar values overwrite earlier
 * ones.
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
 * msgType 4010: count messages from index on (forwardOrder) or back to it; index 0 or less
 * asks for the newest.
 */
public final class GetMessagesReq extends MessageNano {

    private static volatile GetMessagesReq[] _emptyArray;

    /**
     * Null by default and then not written; a parsed request without field 1 also has null here,
     * so readers must check.
     */
    public RoomID roomId;

    /**
     * Written as int64; a negative value costs ten value bytes.
     */
    public long index;

    public int count;

    public boolean forwardOrder;

    public boolean originMessage;

    public static GetMessagesReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetMessagesReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetMessagesReq() {
        super();
        clear();
    }

    public GetMessagesReq clear() {
        // Set to null rather than a fresh RoomID, so a cleared request carries no room.
        roomId = null;
        index = 0L;
        count = 0;
        forwardOrder = false;
        originMessage = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.roomId != null) {
            output.writeMessage(1, this.roomId);
        }
        // 0 and absent look the same on the wire, so an explicit index 0 arrives as the default.
        if (this.index != 0L) {
            output.writeInt64(2, this.index);
        }
        if (this.count != 0) {
            output.writeInt32(3, this.count);
        }
        if (this.forwardOrder) {
            output.writeBool(4, this.forwardOrder);
        }
        if (this.originMessage) {
            output.writeBool(5, this.originMessage);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.roomId != null) {
            // The result covers the tag, the length prefix and the nested RoomID's own size.
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomId);
        }
        if (this.index != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(2, this.index);
        }
        if (this.count != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, this.count);
        }
        if (this.forwardOrder) {
            size += CodedOutputByteBufferNano.computeBoolSize(4, this.forwardOrder);
        }
        if (this.originMessage) {
            size += CodedOutputByteBufferNano.computeBoolSize(5, this.originMessage);
        }
        return size;
    }

    @Override
    public GetMessagesReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    // An existing RoomID is kept and merged into, so two field-1 entries combine
                    // rather than the second replacing the first.
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                case 16:
                    // Read as 64 bits to match writeInt64 on the writing side.
                    this.index = input.readInt64();
                    break;
                case 24:
                    this.count = input.readInt32();
                    break;
                case 32:
                    this.forwardOrder = input.readBool();
                    break;
                // 40 is field 5 with wire type 0 (5 << 3 | 0).
                case 40:
                    this.originMessage = input.readBool();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static GetMessagesReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetMessagesReq(), data);
    }

    public static GetMessagesReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetMessagesReq().mergeFrom(input);
    }
}
