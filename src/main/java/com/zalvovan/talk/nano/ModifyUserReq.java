/*
 * Holds a single string, extraData, carried as field 99, and converts it to and from protobuf
 * bytes with the nano runtime. An empty string is never written. Both an empty value and an absent
 * value therefore decode to "".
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
 * msgType 1020.
 */
public final class ModifyUserReq extends MessageNano {

    private static volatile ModifyUserReq[] _emptyArray;

    /**
     * Must stay non-null, because writeTo and computeSerializedSize call equals on it.
     */
    public String extraData;

    public static ModifyUserReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ModifyUserReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public ModifyUserReq() {
        super();
        clear();
    }

    public ModifyUserReq clear() {
        extraData = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!this.extraData.equals("")) {
            output.writeString(99, this.extraData);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.extraData.equals("")) {
            // computeStringSize counts the two tag bytes, the length varint and the UTF-8 bytes.
            // For "é" that is 2 + 1 + 2 = 5 bytes.
            size += CodedOutputByteBufferNano.computeStringSize(99, this.extraData);
        }
        return size;
    }

    @Override
    public ModifyUserReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 794:
                    // If field 99 appears more than once, each read replaces the earlier string,
                    // so the last one wins.
                    this.extraData = input.readString();
                    break;
                default:
                    // Unknown tags are skipped without being stored. An end-group tag returns what
                    // has been read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static ModifyUserReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ModifyUserReq(), data);
    }

    /**
     * Reads until the stream's current limit or end makes readTag return 0.
     */
    public static ModifyUserReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ModifyUserReq().mergeFrom(input);
    }
}
