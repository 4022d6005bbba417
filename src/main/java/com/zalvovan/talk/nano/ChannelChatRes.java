/*
 * Holds an int32 error plus a ChannelID, a Message and a bool flag, without the SessionProperty
 * list of the request and notice. Its field numbers run one higher than in ChannelChatReq and
 * ChannelChatNtf (error 1, channelId 2, message 3, toChannelSet 4), so bytes of one type cannot be
 * decoded as another. writeTo and computeSerializedSize skip the same defaults, so the cached size
 * matches the output.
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
 * msgType 5021.
 */
public final class ChannelChatRes extends MessageNano {

    private static volatile ChannelChatRes[] _emptyArray;

    /**
     * Left out when 0, so 0 is indistinguishable from absent after decoding. Negative values cost
     * ten bytes on the wire.
     */
    public int error;

    public ChannelID channelId;

    public Message message;

    public boolean toChannelSet;

    public static ChannelChatRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChannelChatRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChannelChatRes() {
        super();
        clear();
    }

    public ChannelChatRes clear() {
        error = 0;
        channelId = null;
        message = null;
        toChannelSet = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        // Field numbers here differ from ChannelChatReq, where channelId is field 1.
        if (this.channelId != null) {
            output.writeMessage(2, this.channelId);
        }
        if (this.message != null) {
            output.writeMessage(3, this.message);
        }
        if (this.toChannelSet) {
            output.writeBool(4, this.toChannelSet);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Example: computeInt32Size(1, 300) is 3, one tag byte plus a two-byte varint.
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.channelId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.channelId);
        }
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.message);
        }
        if (this.toChannelSet) {
            size += CodedOutputByteBufferNano.computeBoolSize(4, this.toChannelSet);
        }
        return size;
    }

    @Override
    public ChannelChatRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 as a varint. Tags 18 and 26 are fields 2 and 3,
                // length-delimited, and 32 is field 4 as a varint.
                case 8:
                    this.error = input.readInt32();
                    break;
                case 18:
                    // Created on first sight and merged into on later occurrences of field 2.
                    if (this.channelId == null) {
                        this.channelId = new ChannelID();
                    }
                    input.readMessage(this.channelId);
                    break;
                case 26:
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    break;
                case 32:
                    this.toChannelSet = input.readBool();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    /**
     * Decodes the whole array into a new instance. A parse failure throws
     * InvalidProtocolBufferNanoException.
     */
    public static ChannelChatRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ChannelChatRes(), data);
    }

    public static ChannelChatRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ChannelChatRes().mergeFrom(input);
    }
}
