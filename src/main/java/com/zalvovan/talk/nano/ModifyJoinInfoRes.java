/*
 * Holds a reply that pairs an int error code with an optional RoomInfo, and turns it into protobuf
 * wire bytes and back through the nano runtime. The constructor calls clear to set the defaults.
 * computeSerializedSize and writeTo both handle only fields that differ from their defaults, in
 * ascending field-number order. mergeFrom reads tags until the input ends and fills the same two
 * fields. The runtime asks for the size before the bytes are written, so the two methods must test
 * the same conditions, or the stated length will not match the bytes.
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
 * msgType 3031.
 */
public final class ModifyJoinInfoRes extends MessageNano {

    /**
     * One zero-length array, shared by every caller and built on first use by emptyArray. It is
     * volatile so that the double-checked lock in emptyArray hands a fully built array to other
     * threads.
     */
    private static volatile ModifyJoinInfoRes[] _emptyArray;

    public int error;

    public RoomInfo roomInfo;

    public static ModifyJoinInfoRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ModifyJoinInfoRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public ModifyJoinInfoRes() {
        super();
        clear();
    }

    public ModifyJoinInfoRes clear() {
        error = 0;
        roomInfo = null;
        // A value of -1 marks any cached byte size as stale, so the next size query recomputes it
        // from the current fields.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.roomInfo != null) {
            output.writeMessage(2, this.roomInfo);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.roomInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.roomInfo);
        }
        return size;
    }

    @Override
    public ModifyJoinInfoRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 with varint wire type: 1 << 3 | 0 = 8.
                case 8:
                    this.error = input.readInt32();
                    break;
                case 18:
                    // A second field-2 entry merges into the RoomInfo that already exists instead
                    // of replacing it, because the object is only created when it is still null.
                    if (this.roomInfo == null) {
                        this.roomInfo = new RoomInfo();
                    }
                    input.readMessage(this.roomInfo);
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static ModifyJoinInfoRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ModifyJoinInfoRes(), data);
    }

    public static ModifyJoinInfoRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ModifyJoinInfoRes().mergeFrom(input);
    }
}
