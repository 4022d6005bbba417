/*
 * Holds a request that is just a list of UserInfo messages, encoded as repeated field 1 in
 * protobuf nano format. Writing skips null elements, sizing counts the same elements, and parsing
 * appends every run of field-1 entries to users. An empty or null users array serialises to zero
 * bytes.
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
 * msgType 1030.
 */
public final class GetUsersReq extends MessageNano {

    /**
     * Shared zero-length instance array created lazily under the library lock.
     */
    private static volatile GetUsersReq[] _emptyArray;

    public UserInfo[] users;

    public static GetUsersReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetUsersReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetUsersReq() {
        super();
        clear();
    }

    public GetUsersReq clear() {
        // Leaves users as the shared empty UserInfo array rather than null, so writeTo and
        // computeSerializedSize see length 0 and emit nothing.
        users = UserInfo.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Every non-null element becomes its own field-1 record; null slots leave no trace, so a
        // decoded copy can be shorter than the array written.
        if (this.users != null && this.users.length > 0) {
            for (int i = 0; i < this.users.length; i++) {
                UserInfo element = this.users[i];
                if (element != null) {
                    output.writeMessage(1, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.users != null && this.users.length > 0) {
            for (int i = 0; i < this.users.length; i++) {
                UserInfo element = this.users[i];
                if (element != null) {
                    // Each UserInfo's own size is computed here too, and computeMessageSize adds
                    // the 1-byte tag and the length varint.
                    size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                }
            }
        }
        return size;
    }

    @Override
    public GetUsersReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is field 1, length-delimited. For example, with users empty and three
                // field-1 records in a row, arrayLength is 3, i starts at 0, two records are read
                // in the loop and the third after it.
                case 10: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = this.users == null ? 0 : this.users.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.users, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        // Reads the tag of the next record in the run so the next readMessage
                        // begins at its length prefix.
                        input.readTag();
                    }
                    newArray[i] = new UserInfo();
                    input.readMessage(newArray[i]);
                    this.users = newArray;
                    break;
                }
                default:
                    // Any tag other than 10 is skipped; an end-group tag stops the parse.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static GetUsersReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetUsersReq(), data);
    }

    public static GetUsersReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetUsersReq().mergeFrom(input);
    }
}
