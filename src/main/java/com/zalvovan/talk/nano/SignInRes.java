/*
 * Carries an int32 error code, an optional UserInfo and a repeated list of RoomID as wire fields
 * 1, 2 and 3. Fields at their default (error 0, null userInfo, empty roomIds) are left out on
 * write. computeSerializedSize skips exactly the same ones, so its result matches writeTo byte for
 * byte. mergeFrom appends each parsed batch of RoomIDs to the array already present rather than
 * replacing it, so merging two encoded responses concatenates their room lists.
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
 * msgType 1001.
 */
public final class SignInRes extends MessageNano {

    private static volatile SignInRes[] _emptyArray;

    public int error;

    public UserInfo userInfo;

    /**
     * Not null after clear(). Null elements that callers place here are skipped on write and in
     * the size count.
     */
    public RoomID[] roomIds;

    public static SignInRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SignInRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public SignInRes() {
        super();
        clear();
    }

    public SignInRes clear() {
        error = 0;
        userInfo = null;
        // Uses RoomID's shared empty array, so a freshly cleared response allocates nothing for
        // its list.
        roomIds = RoomID.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Zero is the wire default, so an error of 0 is not written and still reads back as 0.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.userInfo != null) {
            output.writeMessage(2, this.userInfo);
        }
        if (this.roomIds != null && this.roomIds.length > 0) {
            for (int i = 0; i < this.roomIds.length; i++) {
                RoomID element = this.roomIds[i];
                if (element != null) {
                    output.writeMessage(3, element);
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
        if (this.userInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.userInfo);
        }
        if (this.roomIds != null && this.roomIds.length > 0) {
            for (int i = 0; i < this.roomIds.length; i++) {
                RoomID element = this.roomIds[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            }
        }
        return size;
    }

    @Override
    public SignInRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 as a varint: (1 << 3) | 0 = 8.
                case 8:
                    this.error = input.readInt32();
                    break;
                case 18:
                    if (this.userInfo == null) {
                        this.userInfo = new UserInfo();
                    }
                    input.readMessage(this.userInfo);
                    break;
                case 26: {
                    // Counts how many consecutive field-3 entries follow, including the one whose
                    // tag was just read, without consuming the input.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                    int i = this.roomIds == null ? 0 : this.roomIds.length;
                    RoomID[] newArray = new RoomID[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.roomIds, 0, newArray, 0, i);
                    }
                    // Example: with 2 existing rooms and 3 incoming ones, the array grows to 5.
                    // Slots 2 and 3 are read here, and each read is followed by reading the next
                    // tag, which is the repeat of 26 that was already counted.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new RoomID();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // The last element is read without consuming the tag after it, so the outer
                    // loop's readTag sees whatever field comes next.
                    newArray[i] = new RoomID();
                    input.readMessage(newArray[i]);
                    this.roomIds = newArray;
                    break;
                }
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static SignInRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new SignInRes(), data);
    }

    public static SignInRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new SignInRes().mergeFrom(input);
    }
}
