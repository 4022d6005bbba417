/*
 * Holds a reply made of an int error code and an optional UserInfo, and converts it to and from
 * nano protobuf bytes. writeTo and computeSerializedSize emit field 1 only when error is non-zero
 * and field 2 only when userInfo is non-null. mergeFrom reads tags in a loop until the input ends.
 * It overwrites error with the last value it reads and merges every field-2 entry into a single
 * UserInfo.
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
 * msgType 1021.
 */
public final class ModifyUserRes extends MessageNano {

    private static volatile ModifyUserRes[] _emptyArray;

    public int error;

    /**
     * Null when absent, both before writing and after parsing input that lacks field 2.
     */
    public UserInfo userInfo;

    public static ModifyUserRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ModifyUserRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public ModifyUserRes() {
        super();
        clear();
    }

    /**
     * Resets every field so an instance can be reused. Calling mergeFrom on a reused instance
     * without clear would otherwise merge the new input into the old values.
     */
    public ModifyUserRes clear() {
        error = 0;
        userInfo = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.userInfo != null) {
            output.writeMessage(2, this.userInfo);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // An error of 5 adds 1 tag byte + 1 value byte = 2 bytes.
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.userInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.userInfo);
        }
        return size;
    }

    @Override
    public ModifyUserRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 with varint wire type: 1 << 3 | 0 = 8.
                case 8:
                    this.error = input.readInt32();
                    break;
                case 18:
                    // The UserInfo is created only once, so later field-2 entries merge into it.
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
     * Wraps MessageNano.mergeFrom, which throws InvalidProtocolBufferNanoException on malformed
     * input.
     */
    public static ModifyUserRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ModifyUserRes(), data);
    }

    public static ModifyUserRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ModifyUserRes().mergeFrom(input);
    }
}
