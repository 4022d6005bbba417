/*
 * Holds two strings and an int32 as fields 1 to 3 of a protobuf nano message, nested as channelId
 * in ChannelChatReq, ChannelChatRes and ChannelChatNtf. Values equal to what clear sets are left
 * out of the encoding. mergeFrom overwrites each field with the last occurrence read.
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
 * Identifies a channel room by world, name and number.
 */
public final class ChannelID extends MessageNano {

    private static volatile ChannelID[] _emptyArray;

    /**
     * Must not be null, because writeTo and computeSerializedSize call equals on it and would
     * throw NullPointerException. The same holds for channelName.
     */
    public String worldId;

    public String channelName;

    /**
     * Zero is never written, so a decoded 0 means absent or zero.
     */
    public int channelNo;

    public static ChannelID[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChannelID[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChannelID() {
        super();
        clear();
    }

    /**
     * Strings reset to the empty literal rather than null, which keeps the equals checks below
     * from failing on a fresh instance.
     */
    public ChannelID clear() {
        worldId = "";
        channelName = "";
        channelNo = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!this.worldId.equals("")) {
            output.writeString(1, this.worldId);
        }
        if (!this.channelName.equals("")) {
            output.writeString(2, this.channelName);
        }
        if (this.channelNo != 0) {
            output.writeInt32(3, this.channelNo);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // computeStringSize counts the tag, a length varint and the UTF-8 bytes. Example: a
        // three-character ASCII value costs 1 + 1 + 3 = 5 bytes.
        if (!this.worldId.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.worldId);
        }
        if (!this.channelName.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.channelName);
        }
        if (this.channelNo != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, this.channelNo);
        }
        return size;
    }

    @Override
    public ChannelID mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tags 10 and 18 are fields 1 and 2, length-delimited, and readString decodes them
                // as UTF-8. Tag 24 is field 3 as a varint.
                case 10:
                    this.worldId = input.readString();
                    break;
                case 18:
                    this.channelName = input.readString();
                    break;
                case 24:
                    this.channelNo = input.readInt32();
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
     * Decodes a complete byte array into a fresh ChannelID. Malformed input raises
     * InvalidProtocolBufferNanoException.
     */
    public static ChannelID parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ChannelID(), data);
    }

    public static ChannelID parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ChannelID().mergeFrom(input);
    }
}
