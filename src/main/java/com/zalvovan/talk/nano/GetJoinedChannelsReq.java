/*
 * Request body naming a game by a string code. The code is written as field 1 only when non-empty,
 * counted under the same check by computeSerializedSize, and read back from tag 10 by mergeFrom.
 * Because empty strings are never sent, an empty code and a missing one parse the same way.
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
 * msgType 5030.
 */
public final class GetJoinedChannelsReq extends MessageNano {

    private static volatile GetJoinedChannelsReq[] _emptyArray;

    /**
     * Never null after clear(); writeTo and computeSerializedSize call equals on it, so assigning
     * null makes them throw NullPointerException.
     */
    public String gameCode;

    public static GetJoinedChannelsReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetJoinedChannelsReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetJoinedChannelsReq() {
        super();
        clear();
    }

    public GetJoinedChannelsReq clear() {
        // Empty string rather than null keeps the equals checks in writeTo and
        // computeSerializedSize working.
        gameCode = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!this.gameCode.equals("")) {
            output.writeString(1, this.gameCode);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.gameCode.equals("")) {
            // Example: "abc" takes one tag byte, one length byte and three UTF-8 bytes, 5 in all.
            size += CodedOutputByteBufferNano.computeStringSize(1, this.gameCode);
        }
        return size;
    }

    @Override
    public GetJoinedChannelsReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // 10 is field 1 with wire type 2 (length-delimited): 1 << 3 | 2.
                case 10:
                    this.gameCode = input.readString();
                    break;
                default:
                    // A field-1 entry sent with any other wire type also falls through to here and
                    // is skipped.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static GetJoinedChannelsReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetJoinedChannelsReq(), data);
    }

    public static GetJoinedChannelsReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetJoinedChannelsReq().mergeFrom(input);
    }
}
