/*
 * A protocol buffer message with no fields of its own. It adds no bytes of its own to the output,
 * and parsing skips every field it meets until end of input or an end-group tag.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class SignOutReq extends MessageNano {

    private static volatile SignOutReq[] _emptyArray;

    public static SignOutReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SignOutReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public SignOutReq() {
        super();
        clear();
    }

    /**
     * Only marks the cached size stale, since there are no fields to reset.
     */
    public SignOutReq clear() {
        cachedSize = -1;
        return this;
    }

    /**
     * Any tag other than 0 goes to parseUnknownField, which skips it; a false result means an
     * end-group tag closed the message.
     */
    @Override
    public SignOutReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    public static SignOutReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new SignOutReq(), data);
    }

    public static SignOutReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new SignOutReq().mergeFrom(input);
    }
}
