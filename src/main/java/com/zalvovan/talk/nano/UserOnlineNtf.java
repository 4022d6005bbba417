/*
 * Reports a user going online or offline. It carries a bool in field 1, an optional SessionInfo
 * and an optional UserInfo in fields 2 and 3, and a repeated RoomID list in field 4. A false flag,
 * null messages and null list entries are left out of both writeTo and computeSerializedSize,
 * which must stay in step. mergeFrom merges repeated occurrences of the two nested messages into
 * the existing objects and appends incoming RoomIDs to the current array.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.zalvovan.core.nano.SessionInfo;

import java.io.IOException;

/**
 * msgType 1032: a room member went online or offline.
 */
public final class UserOnlineNtf extends MessageNano {

    private static volatile UserOnlineNtf[] _emptyArray;

    /**
     * False is the default and is not written, so a receiver reads a missing field 1 as false.
     */
    public boolean online;

    public SessionInfo session;

    public UserInfo user;

    /**
     * Repeated field 4. It is never null after clear(), and incoming entries are appended rather
     * than replacing it.
     */
    public RoomID[] roomId;

    public static UserOnlineNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new UserOnlineNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public UserOnlineNtf() {
        super();
        clear();
    }

    public UserOnlineNtf clear() {
        online = false;
        session = null;
        user = null;
        // Uses RoomID's shared empty array instead of null, which keeps the length checks in
        // writeTo simple.
        roomId = RoomID.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Only true is written. A bool field costs one tag byte plus one value byte.
        if (this.online) {
            output.writeBool(1, this.online);
        }
        if (this.session != null) {
            output.writeMessage(2, this.session);
        }
        if (this.user != null) {
            output.writeMessage(3, this.user);
        }
        if (this.roomId != null && this.roomId.length > 0) {
            for (int i = 0; i < this.roomId.length; i++) {
                RoomID element = this.roomId[i];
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
        // Counts the same bytes writeTo emits for field 1, and only when the flag is true.
        if (this.online) {
            size += CodedOutputByteBufferNano.computeBoolSize(1, this.online);
        }
        if (this.session != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.session);
        }
        if (this.user != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.user);
        }
        if (this.roomId != null && this.roomId.length > 0) {
            for (int i = 0; i < this.roomId.length; i++) {
                RoomID element = this.roomId[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                }
            }
        }
        return size;
    }

    @Override
    public UserOnlineNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 = (1 << 3) | 0: field 1 as a varint, decoded as a bool.
                case 8:
                    this.online = input.readBool();
                    break;
                // Tag 18 = (2 << 3) | 2: a session already present is updated in place.
                case 18:
                    if (this.session == null) {
                        this.session = new SessionInfo();
                    }
                    input.readMessage(this.session);
                    break;
                // Tag 26 = (3 << 3) | 2: field 3 is merged into the existing user, or into a new
                // one.
                case 26:
                    if (this.user == null) {
                        this.user = new UserInfo();
                    }
                    input.readMessage(this.user);
                    break;
                case 34: {
                    // The count includes the entry whose tag was just read, so the new array
                    // always grows by at least one.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                    int i = this.roomId == null ? 0 : this.roomId.length;
                    RoomID[] newArray = new RoomID[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.roomId, 0, newArray, 0, i);
                    }
                    // Example: an empty list and 3 incoming entries make an array of length 3.
                    // Slots 0 and 1 are read here, each followed by the next tag, and slot 2 is
                    // read after the loop.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new RoomID();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // The final entry doesn't consume the next tag, so the outer readTag picks up
                    // the following field.
                    newArray[i] = new RoomID();
                    input.readMessage(newArray[i]);
                    this.roomId = newArray;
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

    /**
     * Each call parses into a new instance, so earlier parses leave no state behind.
     */
    public static UserOnlineNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new UserOnlineNtf(), data);
    }

    public static UserOnlineNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new UserOnlineNtf().mergeFrom(input);
    }
}
