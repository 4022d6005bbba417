/*
 * Wraps a single optional UserInfo as field 1 and moves it to and from the nano protobuf wire
 * format. When userInfo is null the message encodes to zero bytes. Decoding such input leaves
 * userInfo null, so readers must check it before use.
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
 * msgType 1022.
 */
public final class ModifyUserNtf extends MessageNano {

    /**
     * One zero-length array for all callers, built lazily under InternalNano.LAZY_INIT_LOCK by
     * emptyArray.
     */
    private static volatile ModifyUserNtf[] _emptyArray;

    public UserInfo userInfo;

    public static ModifyUserNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ModifyUserNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public ModifyUserNtf() {
        super();
        clear();
    }

    public ModifyUserNtf clear() {
        userInfo = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.userInfo != null) {
            // writeMessage puts the length of the nested bytes in front of them, so the size
            // reported for userInfo must match what its own writeTo emits.
            output.writeMessage(1, this.userInfo);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.userInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.userInfo);
        }
        return size;
    }

    @Override
    public ModifyUserNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // readTag returns 0 at the end of input, which ends the loop and returns the
                // fields read so far.
                case 0:
                    return this;
                case 10:
                    // A repeated field 1 merges into the existing UserInfo rather than starting a
                    // new one.
                    if (this.userInfo == null) {
                        this.userInfo = new UserInfo();
                    }
                    input.readMessage(this.userInfo);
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
     * Throws InvalidProtocolBufferNanoException if data is truncated or malformed.
     */
    public static ModifyUserNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ModifyUserNtf(), data);
    }

    public static ModifyUserNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ModifyUserNtf().mergeFrom(input);
    }
}
