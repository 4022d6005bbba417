/*
 * Holds a reply with an error code, a list of users, a list of int reasons and a second list of
 * users, in protobuf nano format. Writing and sizing go through the four fields in the same order
 * with the same skips, so the cached size matches the bytes out. The reasons list is always
 * written packed, as one length-prefixed block, while mergeFrom accepts both that form and one
 * value per tag. Both user lists and the reasons are appended to on merge, and nothing here checks
 * that failedReasons and failedUsers have equal lengths.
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
 * msgType 1031; failedReasons[i] belongs to failedUsers[i].
 */
public final class GetUsersRes extends MessageNano {

    /**
     * Zero-length array shared by all callers, created once under the library lock.
     */
    private static volatile GetUsersRes[] _emptyArray;

    public int error;

    public UserInfo[] users;

    public int[] failedReasons;

    public UserInfo[] failedUsers;

    public static GetUsersRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetUsersRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetUsersRes() {
        super();
        clear();
    }

    public GetUsersRes clear() {
        error = 0;
        users = UserInfo.emptyArray();
        // All three arrays reset to shared empty arrays, so none of them is null after clear().
        failedReasons = WireFormatNano.EMPTY_INT_ARRAY;
        failedUsers = UserInfo.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A zero error is not written.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.users != null && this.users.length > 0) {
            for (int i = 0; i < this.users.length; i++) {
                UserInfo element = this.users[i];
                if (element != null) {
                    output.writeMessage(2, element);
                }
            }
        }
        // Packed encoding needs the total payload length before the values, so a first pass sums
        // the varint size of each reason.
        if (this.failedReasons != null && this.failedReasons.length > 0) {
            int dataSize = 0;
            for (int i = 0; i < this.failedReasons.length; i++) {
                dataSize += CodedOutputByteBufferNano.computeInt32SizeNoTag(this.failedReasons[i]);
            }
            // 26 is field 3 with the length-delimited wire type, then the byte length, then the
            // bare varints with no per-value tags.
            output.writeRawVarint32(26);
            output.writeRawVarint32(dataSize);
            for (int i = 0; i < this.failedReasons.length; i++) {
                output.writeInt32NoTag(this.failedReasons[i]);
            }
        }
        // Field 4 is written after field 3, so on the wire each reason precedes the user list, but
        // pairing relies only on array index, not on position.
        if (this.failedUsers != null && this.failedUsers.length > 0) {
            for (int i = 0; i < this.failedUsers.length; i++) {
                UserInfo element = this.failedUsers[i];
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
        if (this.users != null && this.users.length > 0) {
            for (int i = 0; i < this.users.length; i++) {
                UserInfo element = this.users[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        // Must match the packed layout in writeTo: values, one byte for tag 26 and the varint of
        // the byte count. For reasons {1, 300}, values take 1 + 2 = 3 bytes and the field adds 3 +
        // 1 + 1 = 5.
        if (this.failedReasons != null && this.failedReasons.length > 0) {
            int dataSize = 0;
            for (int i = 0; i < this.failedReasons.length; i++) {
                // A negative reason costs 10 bytes here, the same as writeInt32NoTag writes.
                dataSize += CodedOutputByteBufferNano.computeInt32SizeNoTag(this.failedReasons[i]);
            }
            size += dataSize;
            size += 1;
            size += CodedOutputByteBufferNano.computeRawVarint32Size(dataSize);
        }
        if (this.failedUsers != null && this.failedUsers.length > 0) {
            for (int i = 0; i < this.failedUsers.length; i++) {
                UserInfo element = this.failedUsers[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                }
            }
        }
        return size;
    }

    @Override
    public GetUsersRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    this.error = input.readInt32();
                    break;
                // Tag 18 is field 2; each run of consecutive user records is appended after any
                // users already held.
                case 18: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = this.users == null ? 0 : this.users.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.users, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new UserInfo();
                    input.readMessage(newArray[i]);
                    this.users = newArray;
                    break;
                }
                // Tag 24 is field 3 sent one value per tag rather than packed. A run of 2 values
                // onto 1 existing reason gives an array of 3, index 1 read in the loop and index 2
                // after it.
                case 24: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 24);
                    int i = this.failedReasons == null ? 0 : this.failedReasons.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.failedReasons, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = input.readInt32();
                        input.readTag();
                    }
                    newArray[i] = input.readInt32();
                    this.failedReasons = newArray;
                    break;
                }
                // Tag 26 is the packed form of field 3. pushLimit confines reads to the block so
                // the values can be counted, then the position is rewound and they are read again
                // into the right-sized array.
                case 26: {
                    int length = input.readRawVarint32();
                    int limit = input.pushLimit(length);
                    int arrayLength = 0;
                    int startPos = input.getPosition();
                    // Counting reads every value once only to learn how many there are; an empty
                    // block gives arrayLength 0 and leaves the array as it was.
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt32();
                        arrayLength++;
                    }
                    input.rewindToPosition(startPos);
                    int i = this.failedReasons == null ? 0 : this.failedReasons.length;
                    int[] newArray = new int[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.failedReasons, 0, newArray, 0, i);
                    }
                    // Unlike the unpacked cases this loop runs to the full length, because packed
                    // values have no tags between them.
                    for (; i < newArray.length; i++) {
                        newArray[i] = input.readInt32();
                    }
                    this.failedReasons = newArray;
                    // Restores the outer limit saved by pushLimit so reading continues with the
                    // rest of the message.
                    input.popLimit(limit);
                    break;
                }
                // Tag 34 is field 4; failed users are appended exactly like users, but kept in
                // their own array.
                case 34: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                    int i = this.failedUsers == null ? 0 : this.failedUsers.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.failedUsers, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new UserInfo();
                    input.readMessage(newArray[i]);
                    this.failedUsers = newArray;
                    break;
                }
                default:
                    // Fields not listed above are skipped; an end-group tag ends the parse.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static GetUsersRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetUsersRes(), data);
    }

    public static GetUsersRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetUsersRes().mergeFrom(input);
    }
}
