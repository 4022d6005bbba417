/*
 * Holds one optional SessionInfo as field 1 and converts it to and from protobuf nano wire bytes.
 * The constructor runs clear(), so the field starts out null. writeTo and computeSerializedSize
 * must emit and count the same field, because a parent that writes this message as a nested field
 * prefixes it with the computed size. mergeFrom reads tags until the input ends, and a repeated
 * field 1 merges into the existing SessionInfo instead of replacing it.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.zalvovan.core.nano.SessionInfo;

import java.io.IOException;

/**
 * msgType 1002: another session of the same user signed in.
 */
public final class SignInNtf extends MessageNano {

    /**
     * Shared zero-length array, created lazily under the library's lock. It is volatile so that
     * the unlocked first check in emptyArray sees a fully built array.
     */
    private static volatile SignInNtf[] _emptyArray;

    public SessionInfo others;

    public static SignInNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SignInNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public SignInNtf() {
        super();
        clear();
    }

    public SignInNtf clear() {
        others = null;
        // -1 marks the cached size as stale, so the next size request recomputes it after the
        // reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A null field writes nothing, and the receiver then parses it back as null.
        if (this.others != null) {
            output.writeMessage(1, this.others);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.others != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.others);
        }
        return size;
    }

    @Override
    public SignInNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2 = 10.
                case 10:
                    if (this.others == null) {
                        this.others = new SessionInfo();
                    }
                    input.readMessage(this.others);
                    break;
                default:
                    // Unknown fields are skipped. A false result means an end-group tag was read,
                    // which ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static SignInNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new SignInNtf(), data);
    }

    public static SignInNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new SignInNtf().mergeFrom(input);
    }
}
