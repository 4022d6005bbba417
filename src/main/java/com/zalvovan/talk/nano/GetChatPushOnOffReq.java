/*
 * Carries an empty request body: no fields are declared, so serializing it produces only what the
 * base class writes, and parsing skips every tag it meets. Callers build it with the constructor
 * or one of the parseFrom methods. clear() only resets the cached size, so one instance can be
 * reused for repeated parses.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * msgType 12000.
 */
public final class GetChatPushOnOffReq extends MessageNano {

    /**
     * Shared zero-length array created on the first call; volatile so that a thread which skips
     * the lock still sees a fully built array.
     */
    private static volatile GetChatPushOnOffReq[] _emptyArray;

    public static GetChatPushOnOffReq[] emptyArray() {
        // The check repeats inside the lock so that two racing threads create only one array
        // between them.
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetChatPushOnOffReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetChatPushOnOffReq() {
        super();
        clear();
    }

    public GetChatPushOnOffReq clear() {
        // -1 marks the serialized size as not yet computed, so the next size query recomputes it.
        cachedSize = -1;
        return this;
    }

    @Override
    public GetChatPushOnOffReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default:
                    // Every nonzero tag lands here because no fields are declared;
                    // parseUnknownField skips the field, and a false return (an end-group tag)
                    // ends the parse.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static GetChatPushOnOffReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetChatPushOnOffReq(), data);
    }

    public static GetChatPushOnOffReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetChatPushOnOffReq().mergeFrom(input);
    }
}
