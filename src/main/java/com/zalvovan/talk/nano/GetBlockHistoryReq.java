/*
 * Represents a protobuf nano message with no fields. It relies on the inherited writeTo and
 * computeSerializedSize. Its mergeFrom skips every field it reads until the input ends or an
 * end-group tag is seen.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * msgType 9006.
 */
public final class GetBlockHistoryReq extends MessageNano {

    private static volatile GetBlockHistoryReq[] _emptyArray;

    public static GetBlockHistoryReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetBlockHistoryReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetBlockHistoryReq() {
        super();
        clear();
    }

    public GetBlockHistoryReq clear() {
        // With no fields to reset, clear() only marks the cached size as unknown.
        cachedSize = -1;
        return this;
    }

    @Override
    public GetBlockHistoryReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default:
                    // Any field present in the bytes is read past and dropped, so data from a
                    // sender that fills more fields is lost when decoding.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    /**
     * Throws InvalidProtocolBufferNanoException if the bytes are not well-formed, even though no
     * fields are kept.
     */
    public static GetBlockHistoryReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetBlockHistoryReq(), data);
    }

    public static GetBlockHistoryReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetBlockHistoryReq().mergeFrom(input);
    }
}
