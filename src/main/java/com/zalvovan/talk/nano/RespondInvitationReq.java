/*
 * Encodes and decodes a protobuf nano message with a nested UserInfo inviter, a boolean accept and
 * a nested Message, as fields 1 to 3. writeTo and computeSerializedSize walk the three fields in
 * order and skip null nested messages and a false accept, so both must change together. mergeFrom
 * reads tags until end of input and merges nested bytes into existing instances; parseFrom starts
 * it on a cleared instance.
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
 * msgType 7010.
 */
public final class RespondInvitationReq extends MessageNano {

    private static volatile RespondInvitationReq[] _emptyArray;

    /**
     * Null when absent; filled by mergeFrom from field 1.
     */
    public UserInfo inviter;

    /**
     * Written only when true.
     */
    public boolean accept;

    /**
     * Null when absent; filled by mergeFrom from field 3.
     */
    public Message message;

    public static RespondInvitationReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new RespondInvitationReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public RespondInvitationReq() {
        super();
        clear();
    }

    public RespondInvitationReq clear() {
        inviter = null;
        accept = false;
        message = null;
        // Invalidates the cached size after the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.inviter != null) {
            // Field 1, length-prefixed with the nested message's own serialized size.
            output.writeMessage(1, this.inviter);
        }
        if (this.accept) {
            // A true accept costs 2 bytes, tag 16 and value 1.
            output.writeBool(2, this.accept);
        }
        if (this.message != null) {
            output.writeMessage(3, this.message);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.inviter != null) {
            // Example: a 20-byte inviter adds 1 tag byte + 1 length byte + 20 = 22.
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.inviter);
        }
        if (this.accept) {
            size += CodedOutputByteBufferNano.computeBoolSize(2, this.accept);
        }
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.message);
        }
        return size;
    }

    @Override
    public RespondInvitationReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is field 1, length-delimited (1 << 3 | 2); an existing inviter is merged
                // into, not replaced.
                case 10:
                    if (this.inviter == null) {
                        this.inviter = new UserInfo();
                    }
                    input.readMessage(this.inviter);
                    break;
                // Tag 16 is field 2 with varint wire type, read as a bool.
                case 16:
                    this.accept = input.readBool();
                    break;
                // Tag 26 is field 3, length-delimited (3 << 3 | 2); merges into any existing
                // message the same way.
                case 26:
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    break;
                default:
                    // Anything else is skipped and not kept; an end-group tag returns early.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static RespondInvitationReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new RespondInvitationReq(), data);
    }

    public static RespondInvitationReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new RespondInvitationReq().mergeFrom(input);
    }
}
