/*
 * Carries an error code, an optional room description, a list of int32 reason codes and a list of
 * users, as fields 1 to 4 in protobuf nano encoding. The reason codes are always written packed,
 * as one length-delimited field-3 entry, while mergeFrom accepts them either packed or as separate
 * varint entries and appends in both cases. writeTo and computeSerializedSize follow the same
 * order and skip the same defaults, so the cached size matches the bytes. Users are written as
 * separate field-4 messages and appended on read to any already held.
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
 * msgType 2011; failedReason[i] belongs to failedUser[i].
 */
public final class JoinRoomRes extends MessageNano {

    /**
     * Shared zero-length array, built lazily under the library's lock.
     */
    private static volatile JoinRoomRes[] _emptyArray;

    /**
     * 0 is the default and is not written.
     */
    public int error;

    public RoomInfo roomInfo;

    /**
     * Defaults to the library's shared empty int array rather than null.
     */
    public int[] failedReason;

    public UserInfo[] failedUser;

    public static JoinRoomRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new JoinRoomRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public JoinRoomRes() {
        super();
        clear();
    }

    public JoinRoomRes clear() {
        error = 0;
        roomInfo = null;
        failedReason = WireFormatNano.EMPTY_INT_ARRAY;
        failedUser = UserInfo.emptyArray();
        cachedSize = -1;
        // Invalidates the cached size.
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
        if (this.failedReason != null && this.failedReason.length > 0) {
            // The packed payload length is the sum of each value's varint size, needed up front
            // for the length prefix.
            int dataSize = 0;
            for (int i = 0; i < this.failedReason.length; i++) {
                dataSize += CodedOutputByteBufferNano.computeInt32SizeNoTag(this.failedReason[i]);
            }
            // 26 is field 3 with wire type 2; the values follow the byte count with no per-value
            // tags.
            output.writeRawVarint32(26);
            output.writeRawVarint32(dataSize);
            for (int i = 0; i < this.failedReason.length; i++) {
                output.writeInt32NoTag(this.failedReason[i]);
            }
        }
        if (this.failedUser != null && this.failedUser.length > 0) {
            for (int i = 0; i < this.failedUser.length; i++) {
                UserInfo element = this.failedUser[i];
                if (element != null) {
                    output.writeMessage(4, element);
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
        if (this.roomInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.roomInfo);
        }
        // Must count exactly what writeTo emits for the packed field. Example: reasons {1, 300}
        // take 1 and 2 bytes, so dataSize is 3 and size grows by 3 + 1 tag byte + 1 length byte =
        // 5.
        if (this.failedReason != null && this.failedReason.length > 0) {
            int dataSize = 0;
            for (int i = 0; i < this.failedReason.length; i++) {
                dataSize += CodedOutputByteBufferNano.computeInt32SizeNoTag(this.failedReason[i]);
            }
            size += dataSize;
            // The tag 26 fits in a single varint byte.
            size += 1;
            size += CodedOutputByteBufferNano.computeRawVarint32Size(dataSize);
        }
        if (this.failedUser != null && this.failedUser.length > 0) {
            for (int i = 0; i < this.failedUser.length; i++) {
                UserInfo element = this.failedUser[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                }
            }
        }
        return size;
    }

    @Override
    public JoinRoomRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    this.error = input.readInt32();
                    break;
                case 18:
                    if (this.roomInfo == null) {
                        this.roomInfo = new RoomInfo();
                    }
                    input.readMessage(this.roomInfo);
                    break;
                // Unpacked form: tag 24 is field 3 as a single varint, so a run of such entries is
                // counted and appended after any codes already held, reading the next tag between
                // values just as for repeated messages.
                case 24: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 24);
                    int i = this.failedReason == null ? 0 : this.failedReason.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.failedReason, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        // Consumes the next tag in the run; the last value is read after the loop
                        // so the tag after the run stays for the outer readTag.
                        newArray[i] = input.readInt32();
                        input.readTag();
                    }
                    newArray[i] = input.readInt32();
                    this.failedReason = newArray;
                    break;
                }
                // Packed form: the varint length bounds the values, so a limit is pushed and they
                // are counted by reading them once before the array is sized.
                case 26: {
                    int length = input.readRawVarint32();
                    int limit = input.pushLimit(length);
                    int arrayLength = 0;
                    int startPos = input.getPosition();
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt32();
                        arrayLength++;
                    }
                    // Returns to the first value so the second pass can store what the first pass
                    // only counted.
                    input.rewindToPosition(startPos);
                    int i = this.failedReason == null ? 0 : this.failedReason.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.failedReason, 0, newArray, 0, i);
                    }
                    // Unlike the unpacked case, every slot is read in the loop, since no tags sit
                    // between packed values.
                    for (; i < newArray.length; i++) {
                        newArray[i] = input.readInt32();
                    }
                    this.failedReason = newArray;
                    // Restores the outer limit so parsing continues after the packed field.
                    input.popLimit(limit);
                    break;
                }
                case 34: {
                    // Tag 34 is field 4 length-delimited; consecutive entries are counted so the
                    // array grows once, appending after any users already held.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                    int i = this.failedUser == null ? 0 : this.failedUser.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.failedUser, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        // Consumes the tag of the next entry in the run; the final user is read
                        // after the loop.
                        input.readTag();
                    }
                    newArray[i] = new UserInfo();
                    input.readMessage(newArray[i]);
                    this.failedUser = newArray;
                    break;
                }
                default:
                    // Unknown fields are skipped; a false result returns the partial message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static JoinRoomRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new JoinRoomRes(), data);
    }

    public static JoinRoomRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Reads up to the end of input or its current limit.
        return new JoinRoomRes().mergeFrom(input);
    }
}
