/*
 * Encodes and decodes a message whose only field, number 1, is an optional SessionInfo. writeTo
 * sends the field only when it is set, and computeSerializedSize counts the same bytes. The two
 * must agree, because a nested write prefixes this message with that size. Incoming bytes go
 * through mergeFrom, which stops at the end of the input and skips unknown fields.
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
 * msgType 1013: another session of the same user signed out.
 */
public final class SignOutNtf extends MessageNano {

    private static volatile SignOutNtf[] _emptyArray;

    /**
     * Null means absent. mergeFrom creates it on the first field-1 entry and reuses it for any
     * later ones.
     */
    public SessionInfo others;

    public static SignOutNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SignOutNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public SignOutNtf() {
        super();
        clear();
    }

    /**
     * Returns this so a reset can be chained, for example msg.clear().mergeFrom(input), which
     * reuses one instance for a new message.
     */
    public SignOutNtf clear() {
        others = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.others != null) {
            output.writeMessage(1, this.others);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // The superclass's share is counted first, then the optional field.
        int size = super.computeSerializedSize();
        if (this.others != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.others);
        }
        return size;
    }

    @Override
    public SignOutNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // readTag returns 0 at the end of the input, which is the normal way parsing
                // finishes.
                case 0:
                    return this;
                case 10:
                    if (this.others == null) {
                        this.others = new SessionInfo();
                    }
                    input.readMessage(this.others);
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
     * Starts from a new, cleared instance, so nothing from earlier parses carries over.
     */
    public static SignOutNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new SignOutNtf(), data);
    }

    public static SignOutNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new SignOutNtf().mergeFrom(input);
    }
}
