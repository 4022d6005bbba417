/*
 * Pairs a nested RoomID with an int64, as a two-field protocol buffer message that converts to and
 * from the wire format. writeTo and computeSerializedSize skip the same defaults, and mergeFrom
 * reads fields back into an instance that clear has reset.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class SimpleRoomInfo extends MessageNano {

    private static volatile SimpleRoomInfo[] _emptyArray;

    /**
     * Field 1, tag 10; null means absent and is not written.
     */
    public RoomID roomId;

    /**
     * Field 2, tag 16, an int64 varint; 0 is not written, and a negative value takes 10 bytes.
     */
    public long updateTime;

    public static SimpleRoomInfo[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SimpleRoomInfo[0];
                }
            }
        }
        return _emptyArray;
    }

    public SimpleRoomInfo() {
        super();
        clear();
    }

    public SimpleRoomInfo clear() {
        roomId = null;
        updateTime = 0L;
        cachedSize = -1;
        return this;
    }

    /**
     * Writes roomId, then updateTime, under the same tests that computeSerializedSize uses.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.roomId != null) {
            output.writeMessage(1, this.roomId);
        }
        if (this.updateTime != 0L) {
            output.writeInt64(2, this.updateTime);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(1, this.roomId);
        }
        if (this.updateTime != 0L) {
            size += CodedOutputByteBufferNano
                    .computeInt64Size(2, this.updateTime);
        }
        return size;
    }

    /**
     * Reads until end of input or an end-group tag; unknown tags are skipped, and the last
     * updateTime read wins.
     */
    @Override
    public SimpleRoomInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // A repeated field 1 merges into the existing RoomID instead of replacing it.
                case 10:
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                case 16:
                    this.updateTime = input.readInt64();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    /**
     * Parses a whole byte array into a new instance, throwing InvalidProtocolBufferNanoException
     * on malformed data.
     */
    public static SimpleRoomInfo parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new SimpleRoomInfo(), data);
    }

    public static SimpleRoomInfo parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new SimpleRoomInfo().mergeFrom(input);
    }
}
