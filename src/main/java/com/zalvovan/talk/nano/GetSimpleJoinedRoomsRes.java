/*
 * Holds a reply of an int error and a list of SimpleRoomInfo messages in protobuf nano format.
 * writeTo sends error as field 1 only when nonzero, then each non-null room as a separate field-2
 * entry; computeSerializedSize counts the same pieces so the cached size matches the output.
 * mergeFrom overwrites error and appends to rooms, so rooms from several field-2 runs, and from
 * any earlier parse into the same instance, are combined.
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
 * msgType 3005.
 */
public final class GetSimpleJoinedRoomsRes extends MessageNano {

    /**
     * Returned by emptyArray(); volatile plus the recheck inside the lock keeps this to one
     * allocation across threads.
     */
    private static volatile GetSimpleJoinedRoomsRes[] _emptyArray;

    public int error;

    public SimpleRoomInfo[] rooms;

    public static GetSimpleJoinedRoomsRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetSimpleJoinedRoomsRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetSimpleJoinedRoomsRes() {
        super();
        clear();
    }

    public GetSimpleJoinedRoomsRes clear() {
        error = 0;
        // rooms is reset to the shared empty array, not null, so code reading rooms.length after
        // clear() does not need a null check.
        rooms = SimpleRoomInfo.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Zero is the default error value and produces no bytes.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        // Each SimpleRoomInfo is written as tag, byte length, then its own serialised bytes.
        if (this.rooms != null && this.rooms.length > 0) {
            for (int i = 0; i < this.rooms.length; i++) {
                SimpleRoomInfo element = this.rooms[i];
                if (element != null) {
                    output.writeMessage(2, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.rooms != null && this.rooms.length > 0) {
            for (int i = 0; i < this.rooms.length; i++) {
                SimpleRoomInfo element = this.rooms[i];
                if (element != null) {
                    // Per room this adds 1 tag byte, the varint of the room's size and the room
                    // size itself; a 20-byte room adds 22.
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        return size;
    }

    @Override
    public GetSimpleJoinedRoomsRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    this.error = input.readInt32();
                    break;
                // Tag 18 is field 2, length-delimited. The count of consecutive tag-18 entries
                // fixes the new array length: with 1 existing room and a run of 4, newArray has 5
                // slots and indices 1 to 4 are filled here.
                case 18: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = this.rooms == null ? 0 : this.rooms.length;
                    SimpleRoomInfo[] newArray = new SimpleRoomInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.rooms, 0, newArray, 0, i);
                    }
                    // The loop stops one short so the last element is read without consuming a
                    // tag; that tag is read again by the outer loop.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new SimpleRoomInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new SimpleRoomInfo();
                    input.readMessage(newArray[i]);
                    this.rooms = newArray;
                    break;
                }
                default:
                    // Skips fields other than 1 and 2; parsing ends when parseUnknownField reports
                    // an end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static GetSimpleJoinedRoomsRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetSimpleJoinedRoomsRes(), data);
    }

    public static GetSimpleJoinedRoomsRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetSimpleJoinedRoomsRes().mergeFrom(input);
    }
}
