/*
 * Carries a notice made of an int type, an optional Message and optional ChannelID and RoomID
 * targets, as nano protobuf fields 1 to 4. Nothing in this class requires channelId or roomId to
 * be set, or stops both from being set. A null target is simply left off the wire. writeTo and
 * computeSerializedSize go through the four fields in the same order under the same tests.
 * mergeFrom dispatches on the tag and creates each nested object the first time its field appears.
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
 * msgType 8002: a notice, sent to a channel or a room when one is named.
 */
public final class NotificationNtf extends MessageNano {

    private static volatile NotificationNtf[] _emptyArray;

    /**
     * Written only when it is non-zero, so a type of 0 cannot be told apart from an absent one
     * after decoding.
     */
    public int notificationType;

    public Message message;

    public ChannelID channelId;

    public RoomID roomId;

    public static NotificationNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new NotificationNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public NotificationNtf() {
        super();
        clear();
    }

    public NotificationNtf clear() {
        notificationType = 0;
        message = null;
        channelId = null;
        roomId = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.notificationType != 0) {
            output.writeInt32(1, this.notificationType);
        }
        if (this.message != null) {
            output.writeMessage(2, this.message);
        }
        // When either target is null, its field is left out. A reader then finds that target null
        // after parsing.
        if (this.channelId != null) {
            output.writeMessage(3, this.channelId);
        }
        if (this.roomId != null) {
            output.writeMessage(4, this.roomId);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.notificationType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.notificationType);
        }
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.message);
        }
        // The size must be computed under the same null test that writeTo uses, or the reported
        // length and the written bytes diverge.
        if (this.channelId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.channelId);
        }
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(4, this.roomId);
        }
        return size;
    }

    @Override
    public NotificationNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    this.notificationType = input.readInt32();
                    break;
                case 18:
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    break;
                // Tag 26 is field 3, length-delimited: 3 << 3 | 2 = 26.
                case 26:
                    if (this.channelId == null) {
                        this.channelId = new ChannelID();
                    }
                    input.readMessage(this.channelId);
                    break;
                // Tag 34 is field 4, length-delimited: 4 << 3 | 2 = 34.
                case 34:
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                default:
                    // Any other tag is skipped and dropped. Parsing stops on an end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    /**
     * Throws InvalidProtocolBufferNanoException when data does not parse. Fields that are missing
     * keep their clear() defaults.
     */
    public static NotificationNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new NotificationNtf(), data);
    }

    /**
     * Reads until readTag returns 0, so the stream's current limit decides where this message
     * ends.
     */
    public static NotificationNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new NotificationNtf().mergeFrom(input);
    }
}
