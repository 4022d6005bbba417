/*
 * Encodes and decodes a protobuf nano message with a boolean accept and an optional nested
 * Message. writeTo and computeSerializedSize handle field 1 then field 2 and skip a false accept
 * and a null message, so cached sizes track the written bytes. mergeFrom reads tags until end of
 * input, storing accept directly and merging nested bytes into message; parseFrom runs it on a
 * cleared instance.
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
 * msgType 7012.
 */
public final class RespondInvitationNtf extends MessageNano {

    private static volatile RespondInvitationNtf[] _emptyArray;

    /**
     * False means both unset and declined, since a false value is never written.
     */
    public boolean accept;

    /**
     * Null means absent; created on demand when field 2 is parsed.
     */
    public Message message;

    public static RespondInvitationNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new RespondInvitationNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public RespondInvitationNtf() {
        super();
        clear();
    }

    public RespondInvitationNtf clear() {
        accept = false;
        message = null;
        // Forces the size to be recomputed after the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Only true is written, as tag 8 and value 1, 2 bytes.
        if (this.accept) {
            output.writeBool(1, this.accept);
        }
        if (this.message != null) {
            // Written length-prefixed: tag, the nested size as a varint, then its bytes.
            output.writeMessage(2, this.message);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.accept) {
            size += CodedOutputByteBufferNano.computeBoolSize(1, this.accept);
        }
        if (this.message != null) {
            // Example: a 10-byte nested message adds 1 tag byte + 1 length byte + 10 = 12.
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.message);
        }
        return size;
    }

    @Override
    public RespondInvitationNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 with varint wire type, read as a bool.
                case 8:
                    this.accept = input.readBool();
                    break;
                // Tag 18 is field 2, length-delimited; an existing message is merged into rather
                // than replaced, so repeated field 2 data combines.
                case 18:
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    break;
                default:
                    // Unknown tags are skipped and dropped; an end-group tag ends parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static RespondInvitationNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new RespondInvitationNtf(), data);
    }

    public static RespondInvitationNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new RespondInvitationNtf().mergeFrom(input);
    }
}
