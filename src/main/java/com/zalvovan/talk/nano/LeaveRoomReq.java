/*
 * Encodes and decodes a request holding a RoomID (field 1), a repeated list of UserInfo (field 2)
 * and a pushHeader string (field 3). Each users element goes out as its own field-2 record; null
 * elements are skipped and an empty pushHeader is omitted. On parse, runs of field-2 records are
 * appended to the existing users array, so merging twice accumulates users rather than replacing
 * them.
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
 * msgType 2020.
 */
public final class LeaveRoomReq extends MessageNano {

    private static volatile LeaveRoomReq[] _emptyArray;

    public RoomID roomId;

    public UserInfo[] users;

    public String pushHeader;

    public static LeaveRoomReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new LeaveRoomReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public LeaveRoomReq() {
        super();
        clear();
    }

    public LeaveRoomReq clear() {
        roomId = null;
        // Starts from the shared empty array, not null, so the append logic in mergeFrom and the
        // loops in writeTo see length 0.
        users = UserInfo.emptyArray();
        // writeTo and computeSerializedSize call equals on pushHeader, so it must stay non-null;
        // clear() sets it to the empty string.
        pushHeader = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.roomId != null) {
            output.writeMessage(1, this.roomId);
        }
        if (this.users != null && this.users.length > 0) {
            for (int i = 0; i < this.users.length; i++) {
                UserInfo element = this.users[i];
                // A null slot is dropped, so it does not survive a write and read, and the array
                // read back can be shorter.
                if (element != null) {
                    output.writeMessage(2, element);
                }
            }
        }
        if (!this.pushHeader.equals("")) {
            output.writeString(3, this.pushHeader);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomId);
        }
        if (this.users != null && this.users.length > 0) {
            for (int i = 0; i < this.users.length; i++) {
                UserInfo element = this.users[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        if (!this.pushHeader.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.pushHeader);
        }
        return size;
    }

    @Override
    public LeaveRoomReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                case 18: {
                    // Counts how many field-2 tags follow back to back, including the one just
                    // read, then leaves the input where it was.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = this.users == null ? 0 : this.users.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.users, 0, newArray, 0, i);
                    }
                    // Every element but the last is followed by readTag to consume the next
                    // field-2 tag, which is already known. Example: with 2 existing users and 3
                    // new records, newArray has 5 slots; this loop fills slots 2 and 3, and slot 4
                    // is read below.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // The last element is read without consuming a tag, leaving the next tag for
                    // the outer loop.
                    newArray[i] = new UserInfo();
                    input.readMessage(newArray[i]);
                    this.users = newArray;
                    break;
                }
                case 26:
                    // A later string value replaces an earlier one.
                    this.pushHeader = input.readString();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static LeaveRoomReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new LeaveRoomReq(), data);
    }

    public static LeaveRoomReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new LeaveRoomReq().mergeFrom(input);
    }
}
