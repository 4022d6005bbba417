/*
 * Carries an int32 error code in field 1 and an optional ChannelID in field 2, with protobuf nano
 * encode, size and decode routines. Zero and null values are left out of the output. On parse, any
 * field not present keeps its clear() default, so a decoded error of 0 looks the same whether it
 * was sent or not.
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
 * msgType 5011.
 */
public final class LeaveChannelRes extends MessageNano {

    private static volatile LeaveChannelRes[] _emptyArray;

    public int error;

    public ChannelID channelId;

    public static LeaveChannelRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new LeaveChannelRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public LeaveChannelRes() {
        super();
        clear();
    }

    public LeaveChannelRes clear() {
        error = 0;
        channelId = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Only nonzero codes are written. writeInt32 sign-extends a negative code to a ten-byte
        // varint.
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
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        // Kept in step with writeTo: each field counted here must be written there with the same
        // number and value.
        if (this.channelId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.channelId);
        }
        return size;
    }

    @Override
    public LeaveChannelRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 with varint wire type (1 << 3 | 0). A later occurrence
                // overwrites the earlier value.
                case 8:
                    this.error = input.readInt32();
                    break;
                // Tag 18 is field 2, length-delimited (2 << 3 | 2 = 18). An existing ChannelID is
                // merged into, not replaced.
                case 18:
                    if (this.channelId == null) {
                        this.channelId = new ChannelID();
                    }
                    input.readMessage(this.channelId);
                    break;
                default:
                    // Fields this class does not know are skipped. Parsing stops early when the
                    // skip reports false, as for an end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static LeaveChannelRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new LeaveChannelRes(), data);
    }

    public static LeaveChannelRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new LeaveChannelRes().mergeFrom(input);
    }
}
