/*
 * Parses a protobuf nano message that keeps no fields. With no writeTo or computeSerializedSize
 * override, the base class versions apply, so an instance serializes to zero bytes. mergeFrom only
 * walks the input, skipping every tag until end of input or an end-group tag, so any well-formed
 * payload yields the same empty instance.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * msgType 10002: another device was registered for this player.
 */
public final class RegisterDeviceNtf extends MessageNano {

    private static volatile RegisterDeviceNtf[] _emptyArray;

    public static RegisterDeviceNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new RegisterDeviceNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public RegisterDeviceNtf() {
        super();
        clear();
    }

    public RegisterDeviceNtf clear() {
        // No fields to reset, only the cached size.
        cachedSize = -1;
        return this;
    }

    @Override
    public RegisterDeviceNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Each nonzero tag lands here and is skipped without being stored.
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static RegisterDeviceNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Still throws InvalidProtocolBufferNanoException on malformed bytes, even though nothing
        // is kept.
        return MessageNano.mergeFrom(new RegisterDeviceNtf(), data);
    }

    public static RegisterDeviceNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new RegisterDeviceNtf().mergeFrom(input);
    }
}
