/*
 * Holds one block as a protocol buffer nano message: the blocked user as nested field 1, and the
 * start and end times as 64-bit integer fields 2 and 3. writeTo and computeSerializedSize apply
 * the same rule, skipping a null user and any zero time, so a block that still lasts is written
 * without field 3 and reads back with unblockTimestamp 0. mergeFrom reads tags until the input
 * ends, and both parseFrom methods start from a freshly cleared instance.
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
 * A block of one user, with the times it started and ended (0 while it lasts).
 */
public final class BlockHistory extends MessageNano {

    /**
     * Built once on first use under the library's shared lock; volatile lets other threads see the
     * finished array without taking the lock.
     */
    private static volatile BlockHistory[] _emptyArray;

    public UserInfo blockedUser;

    public long blockTimestamp;

    public long unblockTimestamp;

    public static BlockHistory[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new BlockHistory[0];
                }
            }
        }
        return _emptyArray;
    }

    public BlockHistory() {
        super();
        clear();
    }

    /**
     * cachedSize -1 marks the size as unknown, so the next size request recomputes it instead of
     * reusing a value from before the reset.
     */
    public BlockHistory clear() {
        blockedUser = null;
        blockTimestamp = 0L;
        unblockTimestamp = 0L;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.blockedUser != null) {
            output.writeMessage(1, this.blockedUser);
        }
        if (this.blockTimestamp != 0L) {
            output.writeInt64(2, this.blockTimestamp);
        }
        if (this.unblockTimestamp != 0L) {
            output.writeInt64(3, this.unblockTimestamp);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Checks the same conditions as writeTo, so the computed size matches the bytes actually
        // written.
        int size = super.computeSerializedSize();
        if (this.blockedUser != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.blockedUser);
        }
        if (this.blockTimestamp != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(2, this.blockTimestamp);
        }
        if (this.unblockTimestamp != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(3, this.unblockTimestamp);
        }
        return size;
    }

    @Override
    public BlockHistory mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            // Each tag is the field number shifted left three bits plus the wire type: 10 is field
            // 1 length-delimited, while 16 and 24 are fields 2 and 3 as varints. Tag 0 means the
            // input has ended.
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    // A second field 1 merges into the user already read instead of replacing it.
                    if (this.blockedUser == null) {
                        this.blockedUser = new UserInfo();
                    }
                    input.readMessage(this.blockedUser);
                    break;
                case 16:
                    this.blockTimestamp = input.readInt64();
                    break;
                case 24:
                    this.unblockTimestamp = input.readInt64();
                    break;
                default:
                    // Unknown fields are skipped; parseUnknownField returns false at an end-group
                    // tag, which ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static BlockHistory parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Malformed bytes throw InvalidProtocolBufferNanoException instead of returning a partly
        // filled message.
        return MessageNano.mergeFrom(new BlockHistory(), data);
    }

    public static BlockHistory parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new BlockHistory().mergeFrom(input);
    }
}
