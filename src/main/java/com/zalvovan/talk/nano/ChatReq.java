/*
 * Carries a room identifier, a nested Message, a push header string and a ttl integer as a
 * protobuf nano message, encoding only fields that differ from their defaults. writeTo and
 * computeSerializedSize test the same conditions in the same field order 1 to 4, so they must be
 * edited together. mergeFrom reads tag by tag into the current object. On a populated instance it
 * overwrites scalars and merges into existing nested messages rather than replacing them.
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
 * msgType 4000.
 */
public final class ChatReq extends MessageNano {

    private static volatile ChatReq[] _emptyArray;

    /**
     * Null means absent: clear() sets it to null, and writeTo then omits field 1.
     */
    public RoomID roomId;

    public Message message;

    public String pushHeader;

    public int ttl;

    public static ChatReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChatReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChatReq() {
        super();
        clear();
    }

    public ChatReq clear() {
        roomId = null;
        message = null;
        // pushHeader must stay non-null, because writeTo and computeSerializedSize call equals on
        // it and would throw NullPointerException.
        pushHeader = "";
        ttl = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.roomId != null) {
            output.writeMessage(1, this.roomId);
        }
        if (this.message != null) {
            output.writeMessage(2, this.message);
        }
        if (!this.pushHeader.equals("")) {
            output.writeString(3, this.pushHeader);
        }
        if (this.ttl != 0) {
            output.writeInt32(4, this.ttl);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomId);
        }
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.message);
        }
        if (!this.pushHeader.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.pushHeader);
        }
        if (this.ttl != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(4, this.ttl);
        }
        return size;
    }

    @Override
    public ChatReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is field 1 with length-delimited wire type (1 << 3 | 2). Tags 18 and 26
                // follow the same pattern for fields 2 and 3, and 32 is field 4 as a varint.
                case 10:
                    // Reusing an existing roomId means a second field-1 entry merges into the
                    // first instead of replacing it.
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                case 18:
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    break;
                case 26:
                    // If field 3 appears more than once, each read overwrites the last, so the
                    // final value wins.
                    this.pushHeader = input.readString();
                    break;
                case 32:
                    this.ttl = input.readInt32();
                    break;
                default:
                    // A false return means an end-group tag was met, so parsing stops with the
                    // fields read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    /**
     * Throws InvalidProtocolBufferNanoException on malformed bytes.
     */
    public static ChatReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ChatReq(), data);
    }

    public static ChatReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ChatReq().mergeFrom(input);
    }
}
