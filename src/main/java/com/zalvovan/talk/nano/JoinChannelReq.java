/*
 * Encodes and decodes a message whose only field is an optional channel identifier, field number
 * 1. Serialization writes and sizes that field only when it is non-null. Decoding merges any
 * number of field-1 entries into one ChannelID and skips unrecognised fields.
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
 * msgType 5000.
 */
public final class JoinChannelReq extends MessageNano {

    /**
     * Lazily created shared empty array; volatile plus the library lock keep it to a single
     * published instance.
     */
    private static volatile JoinChannelReq[] _emptyArray;

    /**
     * Left null by clear; writeTo writes nothing for it in that case.
     */
    public ChannelID channelId;

    public static JoinChannelReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new JoinChannelReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public JoinChannelReq() {
        super();
        clear();
    }

    public JoinChannelReq clear() {
        channelId = null;
        // Marks the cached size stale so it is recomputed after the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.channelId != null) {
            output.writeMessage(1, this.channelId);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Kept in step with writeTo so the cached size equals the bytes written.
        int size = super.computeSerializedSize();
        if (this.channelId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.channelId);
        }
        return size;
    }

    @Override
    public JoinChannelReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Field 1, wire type 2 (length-delimited) gives tag 10; a new ChannelID is made
                // only on first sight so later entries merge into it.
                case 10:
                    if (this.channelId == null) {
                        this.channelId = new ChannelID();
                    }
                    input.readMessage(this.channelId);
                    break;
                default:
                    // Skips unknown fields; a false result returns the message as read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static JoinChannelReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new JoinChannelReq(), data);
    }

    public static JoinChannelReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Reads until the input is exhausted or hits its current limit.
        return new JoinChannelReq().mergeFrom(input);
    }
}
