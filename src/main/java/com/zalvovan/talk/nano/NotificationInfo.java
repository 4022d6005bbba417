/*
 * Holds one notice summary (a type code, the last Message, a 64-bit count and extra data) and
 * encodes or decodes it with the nano protobuf runtime. Each field is written only when it differs
 * from its default, using field numbers 1, 2, 3 and 99. writeTo and computeSerializedSize share
 * the same skip tests so that the size the runtime computes matches the bytes that are written.
 * mergeFrom maps each tag back to its field, merges lastMessage when it appears more than once,
 * and skips any tag it does not know.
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
 * Summary of one notice type: its last message and the unread count.
 */
public final class NotificationInfo extends MessageNano {

    private static volatile NotificationInfo[] _emptyArray;

    /**
     * A value of 0 is not written, so 0 and an absent field decode the same.
     */
    public int type;

    public Message lastMessage;

    /**
     * Stored as a long and written as an int64 varint. A count of 300 takes 1 tag byte plus 2
     * value bytes.
     */
    public long newMessageCount;

    public String extraData;

    public static NotificationInfo[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new NotificationInfo[0];
                }
            }
        }
        return _emptyArray;
    }

    public NotificationInfo() {
        super();
        clear();
    }

    public NotificationInfo clear() {
        type = 0;
        lastMessage = null;
        newMessageCount = 0L;
        // Starts as "", not null, because the equals checks in writeTo and computeSerializedSize
        // would throw on null.
        extraData = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.type != 0) {
            output.writeInt32(1, this.type);
        }
        if (this.lastMessage != null) {
            output.writeMessage(2, this.lastMessage);
        }
        // Uses a 0L comparison so that only a non-zero count is put on the wire.
        if (this.newMessageCount != 0L) {
            output.writeInt64(3, this.newMessageCount);
        }
        if (!this.extraData.equals("")) {
            output.writeString(99, this.extraData);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.type);
        }
        if (this.lastMessage != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.lastMessage);
        }
        if (this.newMessageCount != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(3, this.newMessageCount);
        }
        if (!this.extraData.equals("")) {
            // Tag 794 for field 99 is larger than 127, so this size includes two tag bytes.
            size += CodedOutputByteBufferNano.computeStringSize(99, this.extraData);
        }
        return size;
    }

    @Override
    public NotificationInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    this.type = input.readInt32();
                    break;
                case 18:
                    // Created lazily, so a repeated field 2 merges into a single Message.
                    if (this.lastMessage == null) {
                        this.lastMessage = new Message();
                    }
                    input.readMessage(this.lastMessage);
                    break;
                // Tag 24 is field 3 as a varint: 3 << 3 | 0 = 24. The field is read back as a
                // 64-bit value.
                case 24:
                    this.newMessageCount = input.readInt64();
                    break;
                // Tag 794 is field 99, length-delimited: 99 << 3 | 2 = 794.
                case 794:
                    this.extraData = input.readString();
                    break;
                default:
                    // Unknown fields are skipped and not kept. An end-group tag ends parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static NotificationInfo parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new NotificationInfo(), data);
    }

    public static NotificationInfo parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new NotificationInfo().mergeFrom(input);
    }
}
