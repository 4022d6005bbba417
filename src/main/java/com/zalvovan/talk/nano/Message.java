/*
 * Encodes and decodes a chat message: a sender UserInfo (field 1), two int32 codes (fields 2 and
 * 3), three strings (fields 4 to 6), two int64 values (fields 7 and 8) and extraData as field 99.
 * Any zero number, empty string or null sender is left off the wire, and mergeFrom then keeps the
 * clear() default, so a reader cannot tell a default from an explicit zero. writeTo and
 * computeSerializedSize walk the fields in the same order with the same conditions, which an
 * enclosing message such as LeaveRoomNtf needs when it length-prefixes this one.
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
 * A chat message; index is its place in the room (0 when the message is not stored).
 */
public final class Message extends MessageNano {

    private static volatile Message[] _emptyArray;

    public UserInfo user;

    public int messageType;

    public int contentType;

    public String lang;

    public String payload;

    public String originPayload;

    public long timestamp;

    public long index;

    public String extraData;

    public static Message[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new Message[0];
                }
            }
        }
        return _emptyArray;
    }

    public Message() {
        super();
        clear();
    }

    public Message clear() {
        user = null;
        messageType = 0;
        contentType = 0;
        // The string fields start as "" rather than null because writeTo and computeSerializedSize
        // call equals on them. Setting one to null before writing throws NullPointerException.
        lang = "";
        payload = "";
        originPayload = "";
        timestamp = 0L;
        index = 0L;
        extraData = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.user != null) {
            output.writeMessage(1, this.user);
        }
        if (this.messageType != 0) {
            output.writeInt32(2, this.messageType);
        }
        if (this.contentType != 0) {
            output.writeInt32(3, this.contentType);
        }
        if (!this.lang.equals("")) {
            output.writeString(4, this.lang);
        }
        if (!this.payload.equals("")) {
            output.writeString(5, this.payload);
        }
        if (!this.originPayload.equals("")) {
            output.writeString(6, this.originPayload);
        }
        // int64 values are written as varints; a negative timestamp or index takes ten bytes.
        if (this.timestamp != 0L) {
            output.writeInt64(7, this.timestamp);
        }
        if (this.index != 0L) {
            output.writeInt64(8, this.index);
        }
        if (!this.extraData.equals("")) {
            // Field 99 needs a two-byte tag, since 99 << 3 | 2 = 794 is above the 127 that one
            // varint byte holds. computeStringSize accounts for this.
            output.writeString(99, this.extraData);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.user != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.user);
        }
        if (this.messageType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, this.messageType);
        }
        if (this.contentType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, this.contentType);
        }
        if (!this.lang.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(4, this.lang);
        }
        if (!this.payload.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(5, this.payload);
        }
        if (!this.originPayload.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(6, this.originPayload);
        }
        if (this.timestamp != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(7, this.timestamp);
        }
        if (this.index != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(8, this.index);
        }
        if (!this.extraData.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(99, this.extraData);
        }
        return size;
    }

    @Override
    public Message mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    // A second sender record merges into the first UserInfo instead of replacing
                    // it.
                    if (this.user == null) {
                        this.user = new UserInfo();
                    }
                    input.readMessage(this.user);
                    break;
                // 16 = field 2 << 3 | 0, a varint.
                case 16:
                    this.messageType = input.readInt32();
                    break;
                case 24:
                    this.contentType = input.readInt32();
                    break;
                // 34, 42 and 50 are fields 4, 5 and 6 with wire type 2. Each readString replaces
                // any earlier value.
                case 34:
                    this.lang = input.readString();
                    break;
                case 42:
                    this.payload = input.readString();
                    break;
                case 50:
                    this.originPayload = input.readString();
                    break;
                // 56 and 64 are fields 7 and 8, read as varints (7 << 3 = 56, 8 << 3 = 64).
                case 56:
                    this.timestamp = input.readInt64();
                    break;
                case 64:
                    this.index = input.readInt64();
                    break;
                // 794 is the field-99 tag worked out above. Without this case, extraData would
                // reach default and be skipped.
                case 794:
                    this.extraData = input.readString();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static Message parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new Message(), data);
    }

    public static Message parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new Message().mergeFrom(input);
    }
}
