/*
 * Encodes and decodes a protobuf nano message whose single field is the int32 error. writeTo
 * writes it as field 1 only when nonzero, and computeSerializedSize counts it under the same rule
 * so cached sizes match the bytes. parseFrom runs mergeFrom on a cleared instance, which reads
 * tags until end of input.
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
 * msgType 10001.
 */
public final class RegisterDeviceRes extends MessageNano {

    /**
     * One zero-length array shared by all emptyArray callers, made under the library lock on first
     * use.
     */
    private static volatile RegisterDeviceRes[] _emptyArray;

    public int error;

    public static RegisterDeviceRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new RegisterDeviceRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public RegisterDeviceRes() {
        super();
        // Puts error at 0, so a fresh instance serializes to no bytes.
        clear();
    }

    public RegisterDeviceRes clear() {
        error = 0;
        // -1 means the size must be recomputed before the next write.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Zero is skipped, so an error of 0 and no error look the same on the wire.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            // Example: error 2 costs 2 bytes, tag and value; a negative error costs 11.
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        return size;
    }

    @Override
    public RegisterDeviceRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 with varint wire type; the last value read wins.
                case 8:
                    this.error = input.readInt32();
                    break;
                default:
                    // Any other tag is skipped and lost; false means an end-group tag ended this
                    // message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static RegisterDeviceRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Malformed input surfaces as InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new RegisterDeviceRes(), data);
    }

    public static RegisterDeviceRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new RegisterDeviceRes().mergeFrom(input);
    }
}
