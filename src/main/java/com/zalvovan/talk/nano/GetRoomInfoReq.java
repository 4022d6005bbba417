/*
 * Holds a request made of a list of RoomID messages and two boolean flags, and converts it to and
 * from the protobuf nano wire format. writeTo and computeSerializedSize walk the fields in the
 * same order and skip the same default values, so the size the base class caches in cachedSize
 * matches the bytes actually written. mergeFrom reads tags until input ends and appends to
 * roomIds, so reusing an instance without clear() accumulates ids.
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
 * msgType 3010.
 */
public final class GetRoomInfoReq extends MessageNano {

    /**
     * Shared zero-length array for callers; volatile so the double-checked lazy setup below hands
     * other threads a fully built array.
     */
    private static volatile GetRoomInfoReq[] _emptyArray;

    public RoomID[] roomIds;

    public boolean needMyInfo;

    public boolean needLastMessage;

    public static GetRoomInfoReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetRoomInfoReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetRoomInfoReq() {
        super();
        // Starting from clear() means a new request serialises to zero bytes until a field is set.
        clear();
    }

    public GetRoomInfoReq clear() {
        roomIds = RoomID.emptyArray();
        needMyInfo = false;
        needLastMessage = false;
        // -1 marks the cached size as stale, so it is recomputed after fields change.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Both a null array and null elements are skipped; each remaining RoomID is written as its
        // own field-1 entry, in array order.
        if (this.roomIds != null && this.roomIds.length > 0) {
            for (int i = 0; i < this.roomIds.length; i++) {
                RoomID element = this.roomIds[i];
                if (element != null) {
                    output.writeMessage(1, element);
                }
            }
        }
        // false is the default and is left off the wire, since a reader that sees no field 2
        // yields false anyway.
        if (this.needMyInfo) {
            output.writeBool(2, this.needMyInfo);
        }
        if (this.needLastMessage) {
            output.writeBool(3, this.needLastMessage);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.roomIds != null && this.roomIds.length > 0) {
            for (int i = 0; i < this.roomIds.length; i++) {
                RoomID element = this.roomIds[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                }
            }
        }
        if (this.needMyInfo) {
            size += CodedOutputByteBufferNano.computeBoolSize(2, this.needMyInfo);
        }
        if (this.needLastMessage) {
            size += CodedOutputByteBufferNano.computeBoolSize(3, this.needLastMessage);
        }
        return size;
    }

    @Override
    public GetRoomInfoReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is field 1 with the length-delimited wire type. The run of consecutive
                // tag-10 entries is counted first so the array grows once per run: 2 existing ids
                // plus a run of 3 gives length 5, new ids at indices 2 to 4.
                case 10: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = this.roomIds == null ? 0 : this.roomIds.length;
                    RoomID[] newArray = new RoomID[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.roomIds, 0, newArray, 0, i);
                    }
                    // Every element except the last is followed by readTag, consuming the next tag
                    // 10 that the count promised; the final one leaves the following tag for the
                    // outer loop.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new RoomID();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new RoomID();
                    input.readMessage(newArray[i]);
                    this.roomIds = newArray;
                    break;
                }
                case 16:
                    this.needMyInfo = input.readBool();
                    break;
                case 24:
                    this.needLastMessage = input.readBool();
                    break;
                // Unknown fields are skipped; a false result (an end-group tag) ends this message.
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static GetRoomInfoReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetRoomInfoReq(), data);
    }

    public static GetRoomInfoReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetRoomInfoReq().mergeFrom(input);
    }
}
