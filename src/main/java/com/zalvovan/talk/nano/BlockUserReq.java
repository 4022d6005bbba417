/*
 * Wraps one optional UserInfo as field 1 of a protobuf nano message. Encoding skips a null user,
 * and computeSerializedSize applies the same check so that the size cached by the runtime matches
 * what writeTo emits. Decoding loops over tags until readTag returns 0 at the end of input.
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
 * msgType 9000.
 */
public final class BlockUserReq extends MessageNano {

    /**
     * Lazily created shared empty array, guarded by InternalNano.LAZY_INIT_LOCK. Callers get the
     * same instance every time.
     */
    private static volatile BlockUserReq[] _emptyArray;

    public UserInfo user;

    public static BlockUserReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new BlockUserReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public BlockUserReq() {
        super();
        clear();
    }

    /**
     * Nulls the user and sets cachedSize to -1, so a reused instance never reports the size of its
     * previous contents.
     */
    public BlockUserReq clear() {
        user = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.user != null) {
            output.writeMessage(1, this.user);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.user != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.user);
        }
        return size;
    }

    @Override
    public BlockUserReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Field 1, length-delimited. The UserInfo is created only when absent, so repeated
                // field-1 records merge into one object.
                case 10:
                    if (this.user == null) {
                        this.user = new UserInfo();
                    }
                    input.readMessage(this.user);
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
     * Malformed bytes surface as InvalidProtocolBufferNanoException here. The stream overload
     * below passes IOException through.
     */
    public static BlockUserReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new BlockUserReq(), data);
    }

    public static BlockUserReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new BlockUserReq().mergeFrom(input);
    }
}
