/*
 * Holds one optional BlockHistory as field 1 of a protobuf nano message. writeTo encodes it,
 * mergeFrom and the static parseFrom helpers decode it, and computeSerializedSize must count
 * exactly the bytes writeTo emits, because the runtime caches that count in cachedSize and uses it
 * as the length prefix when this message is nested. A null history encodes to zero bytes.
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
 * msgType 9002: a block made from another session of the same user.
 */
public final class BlockUserNtf extends MessageNano {

    /**
     * Shared zero-length array built on the first emptyArray call. It is volatile so that the
     * double-checked lock below publishes it to other threads.
     */
    private static volatile BlockUserNtf[] _emptyArray;

    public BlockHistory history;

    public static BlockUserNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new BlockUserNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public BlockUserNtf() {
        super();
        clear();
    }

    /**
     * Returns the message to its decoded-from-nothing state. A cachedSize of -1 makes the next
     * size query recompute rather than reuse a stale count.
     */
    public BlockUserNtf clear() {
        history = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.history != null) {
            output.writeMessage(1, this.history);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.history != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.history);
        }
        return size;
    }

    @Override
    public BlockUserNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is field 1 with the length-delimited wire type (1 << 3 | 2). A second
                // occurrence merges into the existing history instead of replacing it.
                case 10:
                    if (this.history == null) {
                        this.history = new BlockHistory();
                    }
                    input.readMessage(this.history);
                    break;
                // Unknown fields are skipped, not kept. parseUnknownField returns false on an
                // end-group tag, which ends this message.
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static BlockUserNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new BlockUserNtf(), data);
    }

    public static BlockUserNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new BlockUserNtf().mergeFrom(input);
    }
}
