/*
 * Holds an invite request made of a room identifier, a list of users and a message, and converts
 * it to and from the protobuf nano wire format. writeTo and computeSerializedSize walk the fields
 * in the same order (field 1 roomId, field 2 once per user, field 3 message) and skip the same
 * null or empty values, so the size the base class caches matches the bytes written. mergeFrom
 * reads tags until the input ends. It creates nested objects the first time their field appears
 * and appends repeated users to any already held. The parseFrom helpers run mergeFrom on a freshly
 * cleared instance.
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
 * msgType 7000.
 */
public final class InviteReq extends MessageNano {

    /**
     * Shared zero-length array, created on first use by emptyArray under the library's lazy-init
     * lock; volatile lets the unlocked null check see a fully built array.
     */
    private static volatile InviteReq[] _emptyArray;

    public RoomID roomId;

    /**
     * Repeated field; clear sets it to UserInfo's shared empty array rather than null, but writeTo
     * and computeSerializedSize still tolerate null and skip null elements.
     */
    public UserInfo[] users;

    public Message message;

    public static InviteReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new InviteReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public InviteReq() {
        super();
        // Starting from clear gives a new instance the same defaults as a reset one.
        clear();
    }

    public InviteReq clear() {
        roomId = null;
        users = UserInfo.emptyArray();
        message = null;
        // -1 marks the cached serialized size as stale so the next size query recomputes it.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.roomId != null) {
            output.writeMessage(1, this.roomId);
        }
        // Each non-null user becomes its own field-2 entry; null elements are dropped, so a
        // decoded array can be shorter than the one written.
        if (this.users != null && this.users.length > 0) {
            for (int i = 0; i < this.users.length; i++) {
                UserInfo element = this.users[i];
                if (element != null) {
                    output.writeMessage(2, element);
                }
            }
        }
        if (this.message != null) {
            output.writeMessage(3, this.message);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Must mirror writeTo field for field, because an enclosing message writes this size as
        // the length prefix for these bytes.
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
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.message);
        }
        return size;
    }

    @Override
    public InviteReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // A tag is the field number shifted left three bits plus the wire type, so 10 is field
            // 1, 18 field 2 and 26 field 3, all length-delimited; 0 means the input is used up.
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    // A second roomId entry merges into the existing object instead of replacing
                    // it.
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                case 18: {
                    // Counts the back-to-back field-2 entries starting here without consuming
                    // them, so the array grows once for the whole run.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = this.users == null ? 0 : this.users.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.users, 0, newArray, 0, i);
                    }
                    // Each pass reads one user and then the tag of the next entry in the run; the
                    // last user is read after the loop so the tag that follows the run is left for
                    // the outer readTag. Example: 2 users held and 3 entries in a row give a
                    // 5-slot array, slots 2 and 3 filled here and slot 4 below.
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
                case 26:
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    break;
                default:
                    // Unrecognised fields are skipped; a false result ends the parse and returns
                    // what was read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static InviteReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Decodes a complete byte array; malformed data surfaces as
        // InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new InviteReq(), data);
    }

    public static InviteReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Reads until the input ends or reaches its current limit, so the stream must hold only
        // this message.
        return new InviteReq().mergeFrom(input);
    }
}
