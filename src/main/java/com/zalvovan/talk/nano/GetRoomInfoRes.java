/*
 * Holds a reply with an int error code and a list of RoomInfo messages, encoded and decoded with
 * the protobuf nano library. Fields left at their defaults are not written, and
 * computeSerializedSize repeats writeTo's checks so its byte count matches. Parsing overwrites
 * error on each occurrence but appends RoomInfo entries, so two field-2 runs in one input end up
 * in a single array.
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
 * msgType 3011.
 */
public final class GetRoomInfoRes extends MessageNano {

    /**
     * Lazily created once under the library-wide lock and returned to every caller, so callers
     * must not rely on it being a distinct instance.
     */
    private static volatile GetRoomInfoRes[] _emptyArray;

    public int error;

    public RoomInfo[] roomInfo;

    public static GetRoomInfoRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetRoomInfoRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetRoomInfoRes() {
        super();
        clear();
    }

    public GetRoomInfoRes clear() {
        error = 0;
        // Resetting to a shared empty array keeps roomInfo non-null after clear().
        roomInfo = RoomInfo.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A zero error is omitted, so a decoded reply with no field 1 also reads as 0.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        // Null entries are silently dropped, so the count written can be smaller than
        // roomInfo.length.
        if (this.roomInfo != null && this.roomInfo.length > 0) {
            for (int i = 0; i < this.roomInfo.length; i++) {
                RoomInfo element = this.roomInfo[i];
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
            // For example error 5 costs 2 bytes (1 tag, 1 value); a negative error is encoded as a
            // 10-byte varint, 11 bytes in all.
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.roomInfo != null && this.roomInfo.length > 0) {
            for (int i = 0; i < this.roomInfo.length; i++) {
                RoomInfo element = this.roomInfo[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        return size;
    }

    @Override
    public GetRoomInfoRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    this.error = input.readInt32();
                    break;
                // Tag 18 is field 2, length-delimited; existing entries are copied ahead of the
                // new run so earlier data keeps its order.
                case 18: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = this.roomInfo == null ? 0 : this.roomInfo.length;
                    RoomInfo[] newArray = new RoomInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.roomInfo, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new RoomInfo();
                        input.readMessage(newArray[i]);
                        // Consumes the repeated tag 18 between elements so the next readMessage
                        // starts at the element body.
                        input.readTag();
                    }
                    newArray[i] = new RoomInfo();
                    input.readMessage(newArray[i]);
                    this.roomInfo = newArray;
                    break;
                }
                default:
                    // Any tag other than 8 or 18 is skipped over rather than rejected, so fields
                    // this class does not know do not stop the parse.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static GetRoomInfoRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetRoomInfoRes(), data);
    }

    public static GetRoomInfoRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetRoomInfoRes().mergeFrom(input);
    }
}
