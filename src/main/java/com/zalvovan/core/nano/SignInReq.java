/*
 * Builds and parses the sign-in request: a nested SessionInfo plus two token strings, in protobuf
 * nano wire format. The nested session is written as a length-delimited field whose size comes
 * from the SessionInfo's own serialized size, and mergeFrom parses it through
 * SessionInfo.mergeFrom. An unset session is null rather than an empty object, so writers and
 * readers both test for null.
 */
package com.zalvovan.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * The core sign-in of a TCP session: the session asked for (game code, player, character, world,
 * device key; no sid yet) and the tokens that prove the player. The server answers with the
 * SessionInfo it assigned.
 */
public final class SignInReq extends MessageNano {

    private static volatile SignInReq[] _emptyArray;

    /**
     * Null means no session; it is then left off the wire and stays null after parsing.
     */
    public SessionInfo session;

    public String gameToken;

    public String communityToken;

    public static SignInReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SignInReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public SignInReq() {
        super();
        clear();
    }

    public SignInReq clear() {
        // Unlike the strings, session resets to null, so code reading a parsed request must
        // null-check it before use.
        session = null;
        gameToken = "";
        communityToken = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // writeMessage emits tag 10, then the session's length as a varint, then its bytes;
        // computeMessageSize must count the same three parts for the reserved buffer to fit.
        if (this.session != null) {
            output.writeMessage(1, this.session);
        }
        if (!this.gameToken.equals("")) {
            output.writeString(2, this.gameToken);
        }
        if (!this.communityToken.equals("")) {
            output.writeString(3, this.communityToken);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.session != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.session);
        }
        if (!this.gameToken.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.gameToken);
        }
        if (!this.communityToken.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.communityToken);
        }
        return size;
    }

    @Override
    public SignInReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    // A second field 1 merges into the existing SessionInfo instead of replacing
                    // it: its non-empty strings overwrite, and the others keep their earlier
                    // values.
                    if (this.session == null) {
                        this.session = new SessionInfo();
                    }
                    input.readMessage(this.session);
                    break;
                case 18:
                    // Tags 18 and 26 are fields 2 and 3 with the length-delimited wire type (n * 8
                    // + 2).
                    this.gameToken = input.readString();
                    break;
                case 26:
                    this.communityToken = input.readString();
                    break;
                default:
                    // Skips unknown fields; returns on an end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static SignInReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new SignInReq(), data);
    }

    public static SignInReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new SignInReq().mergeFrom(input);
    }
}
