/*
 * Encodes and decodes a protobuf nano message with six strings, an int32 op and a boolean forced,
 * numbered as fields 1 to 8. writeTo and computeSerializedSize walk the fields in the same order
 * and both skip empty strings, a zero op and a false forced, so the two must be changed together.
 * parseFrom clears a new instance and runs mergeFrom, which maps each tag to its field and keeps
 * the last value seen.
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
 * msgType 10000.
 */
public final class RegisterDeviceReq extends MessageNano {

    private static volatile RegisterDeviceReq[] _emptyArray;

    /**
     * String fields start as "" and must stay non-null: writeTo and computeSerializedSize call
     * equals on each one.
     */
    public String gameCode;

    public String cid;

    public String pid;

    public String gpid;

    public String deviceKey;

    public String lang;

    public int op;

    /**
     * Written only when true, so false and unset read back alike.
     */
    public boolean forced;

    public static RegisterDeviceReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new RegisterDeviceReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public RegisterDeviceReq() {
        super();
        // Fills the strings with "" before any writeTo or size call can touch them.
        clear();
    }

    public RegisterDeviceReq clear() {
        gameCode = "";
        cid = "";
        pid = "";
        gpid = "";
        deviceKey = "";
        lang = "";
        op = 0;
        forced = false;
        // Invalidates any cached size after the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Each empty string is left out; fields go out in number order 1 to 8, the same order
        // computeSerializedSize counts them.
        if (!this.gameCode.equals("")) {
            output.writeString(1, this.gameCode);
        }
        if (!this.cid.equals("")) {
            output.writeString(2, this.cid);
        }
        if (!this.pid.equals("")) {
            output.writeString(3, this.pid);
        }
        if (!this.gpid.equals("")) {
            output.writeString(4, this.gpid);
        }
        if (!this.deviceKey.equals("")) {
            output.writeString(5, this.deviceKey);
        }
        if (!this.lang.equals("")) {
            output.writeString(6, this.lang);
        }
        if (this.op != 0) {
            // Field 7 as a varint; a negative op takes ten value bytes.
            output.writeInt32(7, this.op);
        }
        if (this.forced) {
            // A true value costs 2 bytes: tag 64 and value 1.
            output.writeBool(8, this.forced);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.gameCode.equals("")) {
            // Example: gameCode "ab" adds 1 tag byte + 1 length byte + 2 UTF-8 bytes = 4.
            size += CodedOutputByteBufferNano.computeStringSize(1, this.gameCode);
        }
        if (!this.cid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.cid);
        }
        if (!this.pid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.pid);
        }
        if (!this.gpid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(4, this.gpid);
        }
        if (!this.deviceKey.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(5, this.deviceKey);
        }
        if (!this.lang.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(6, this.lang);
        }
        if (this.op != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(7, this.op);
        }
        if (this.forced) {
            // Adds 2 when forced is true, matching the write above.
            size += CodedOutputByteBufferNano.computeBoolSize(8, this.forced);
        }
        return size;
    }

    @Override
    public RegisterDeviceReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tags 10, 18, 26, 34, 42 and 50 are fields 1 to 6 with length-delimited wire type
                // (n << 3 | 2); readString decodes the bytes as UTF-8.
                case 10:
                    this.gameCode = input.readString();
                    break;
                case 18:
                    this.cid = input.readString();
                    break;
                case 26:
                    this.pid = input.readString();
                    break;
                case 34:
                    this.gpid = input.readString();
                    break;
                case 42:
                    this.deviceKey = input.readString();
                    break;
                case 50:
                    this.lang = input.readString();
                    break;
                // Tag 56 is field 7, varint (7 << 3 | 0).
                case 56:
                    this.op = input.readInt32();
                    break;
                // Tag 64 is field 8, varint; any nonzero value reads as true.
                case 64:
                    this.forced = input.readBool();
                    break;
                default:
                    // Unknown tags are skipped and not kept; an end-group tag stops parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static RegisterDeviceReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new RegisterDeviceReq(), data);
    }

    public static RegisterDeviceReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new RegisterDeviceReq().mergeFrom(input);
    }
}
