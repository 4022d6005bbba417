/*
 * Pairs an int32 error code, field 1, with an optional BlockHistory, field 2, in a protobuf nano
 * message. writeTo and computeSerializedSize both leave out an error of 0 and a null history, so
 * the two stay in step. mergeFrom reads the fields in any order and keeps the last error seen.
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
 * msgType 9001.
 */
public final class BlockUserRes extends MessageNano {

    private static volatile BlockUserRes[] _emptyArray;

    /**
     * Zero is the cleared value and is never written, so a decoded 0 cannot be told apart from an
     * absent field. A negative value takes ten bytes as an int32 varint.
     */
    public int error;

    public BlockHistory history;

    public static BlockUserRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new BlockUserRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public BlockUserRes() {
        super();
        clear();
    }

    public BlockUserRes clear() {
        error = 0;
        history = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.history != null) {
            output.writeMessage(2, this.history);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            // Example: an error of 5 costs one tag byte plus one varint byte, 2 bytes in all.
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.history != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.history);
        }
        return size;
    }

    @Override
    public BlockUserRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 as a varint (1 << 3 | 0). Tag 18 below is field 2,
                // length-delimited (2 << 3 | 2).
                case 8:
                    this.error = input.readInt32();
                    break;
                case 18:
                    // A repeated field-2 record merges into the same BlockHistory rather than
                    // replacing it.
                    if (this.history == null) {
                        this.history = new BlockHistory();
                    }
                    input.readMessage(this.history);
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
     * Builds a fresh instance and decodes the whole array into it. Bad input is reported as
     * InvalidProtocolBufferNanoException, while the stream form below reads until end of input or
     * an end-group tag.
     */
    public static BlockUserRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new BlockUserRes(), data);
    }

    public static BlockUserRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new BlockUserRes().mergeFrom(input);
    }
}
