/*
 * Encodes and decodes a protobuf nano message of two strings, roomTag as field 1 and gameCode as
 * field 2. writeTo and computeSerializedSize both skip empty strings and handle the fields in the
 * same order, so sizes match the bytes written. parseFrom runs mergeFrom on a cleared instance,
 * reading tags until end of input and keeping the last value of each field.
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
 * Identifies a chat room by its tag within a game.
 */
public final class RoomID extends MessageNano {

    /**
     * Lazily built zero-length array shared by every emptyArray caller.
     */
    private static volatile RoomID[] _emptyArray;

    /**
     * Starts as "" and must not be null: writeTo and computeSerializedSize call equals on it.
     */
    public String roomTag;

    /**
     * Same non-null rule as roomTag.
     */
    public String gameCode;

    public static RoomID[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new RoomID[0];
                }
            }
        }
        return _emptyArray;
    }

    public RoomID() {
        super();
        clear();
    }

    public RoomID clear() {
        roomTag = "";
        gameCode = "";
        // Invalidates the cached size after the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Empty strings are skipped, so "" and unset read back the same.
        if (!this.roomTag.equals("")) {
            output.writeString(1, this.roomTag);
        }
        if (!this.gameCode.equals("")) {
            output.writeString(2, this.gameCode);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.roomTag.equals("")) {
            // Example: roomTag "abc" adds 1 tag byte + 1 length byte + 3 UTF-8 bytes = 5.
            size += CodedOutputByteBufferNano.computeStringSize(1, this.roomTag);
        }
        if (!this.gameCode.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.gameCode);
        }
        return size;
    }

    @Override
    public RoomID mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is field 1 with length-delimited wire type (1 << 3 | 2), decoded as
                // UTF-8.
                case 10:
                    this.roomTag = input.readString();
                    break;
                // Tag 18 is field 2, length-delimited; the last occurrence wins.
                case 18:
                    this.gameCode = input.readString();
                    break;
                default:
                    // Other tags are skipped and not kept; false means an end-group tag, which
                    // stops parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static RoomID parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Throws InvalidProtocolBufferNanoException when the bytes are not a well-formed message.
        return MessageNano.mergeFrom(new RoomID(), data);
    }

    public static RoomID parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new RoomID().mergeFrom(input);
    }
}
