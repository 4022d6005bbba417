/*
 * Carries an int32 error code (field 1) and an optional channel identifier (field 2), with their
 * protobuf nano encoding and decoding. writeTo and computeSerializedSize skip a zero error and a
 * null identifier alike, so the cached size matches the bytes. mergeFrom overwrites the error on
 * each entry, merges channel entries into one object and skips unknown fields.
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
 * msgType 5001.
 */
public final class JoinChannelRes extends MessageNano {

    /**
     * Shared zero-length array, lazily built under the library's lazy-init lock.
     */
    private static volatile JoinChannelRes[] _emptyArray;

    /**
     * 0 is the default and is left off the wire, so absent and explicit 0 decode the same.
     */
    public int error;

    public ChannelID channelId;

    public static JoinChannelRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new JoinChannelRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public JoinChannelRes() {
        super();
        clear();
    }

    public JoinChannelRes clear() {
        error = 0;
        channelId = null;
        // Invalidates the cached size.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.channelId != null) {
            output.writeMessage(2, this.channelId);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            // Varint size of the value plus one tag byte; a negative code costs ten bytes for the
            // value.
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.channelId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.channelId);
        }
        return size;
    }

    @Override
    public JoinChannelRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    // Tag 8 is field 1 as a varint; a later entry replaces the earlier value.
                    this.error = input.readInt32();
                    break;
                // Tag 18 is field 2 length-delimited; entries merge into one ChannelID created on
                // first sight.
                case 18:
                    if (this.channelId == null) {
                        this.channelId = new ChannelID();
                    }
                    input.readMessage(this.channelId);
                    break;
                default:
                    // Unknown fields are skipped; a false result ends parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static JoinChannelRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new JoinChannelRes(), data);
    }

    public static JoinChannelRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Reads up to the end of input or its current limit.
        return new JoinChannelRes().mergeFrom(input);
    }
}
