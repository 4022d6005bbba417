/*
 * Holds a notification with two optional sub-messages, a RoomID and a Message, in protobuf nano
 * format. A null field means absent: it is not written, not counted in the size, and stays null
 * after parsing unless the input contains it. When a field appears in the input, mergeFrom merges
 * into an existing object rather than replacing it.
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
 * msgType 7002.
 */
public final class InviteNtf extends MessageNano {

    /**
     * Shared empty array, allocated lazily under the library lock.
     */
    private static volatile InviteNtf[] _emptyArray;

    public RoomID roomId;

    public Message message;

    public static InviteNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new InviteNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public InviteNtf() {
        super();
        clear();
    }

    public InviteNtf clear() {
        // Setting both to null marks them absent; clear() drops the references rather than
        // clearing the old objects.
        roomId = null;
        message = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // An empty but non-null RoomID is still written, as a tag and a zero length, so it
        // survives a round trip as a non-null object.
        if (this.roomId != null) {
            output.writeMessage(1, this.roomId);
        }
        if (this.message != null) {
            output.writeMessage(2, this.message);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.roomId != null) {
            // Each sub-message adds 1 tag byte, its length varint and its own serialised size.
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.roomId);
        }
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.message);
        }
        return size;
    }

    @Override
    public InviteNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    // A new RoomID is created only when none exists; otherwise readMessage merges
                    // the incoming fields into the current one, so a repeated field 1 combines
                    // rather than replaces.
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                case 18:
                    // Same merge rule for the field-2 Message: an object already set by the caller
                    // or an earlier record is updated in place.
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    break;
                default:
                    // Unknown tags are skipped; an end-group tag makes the parse return with what
                    // has been read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static InviteNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new InviteNtf(), data);
    }

    public static InviteNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new InviteNtf().mergeFrom(input);
    }
}
