/*
 * Nano protocol buffer message for a character-selection request, holding five strings and one
 * boolean as fields 1 to 6. clear() resets every field to its default and marks the size cache
 * unknown. writeTo and computeSerializedSize skip any field still at its default, so the two must
 * stay in step field by field. mergeFrom reads tags until the input ends and overwrites fields as
 * they arrive, so a field sent twice keeps its last value. The static parseFrom methods build a
 * fresh instance and merge into it.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class SelectCharacterReq extends MessageNano {
    /**
     * Shared zero-length array built lazily under InternalNano's lock; volatile plus the second
     * null check inside the lock means only one array is ever created, even when threads race.
     */
    private static volatile SelectCharacterReq[] _emptyArray;
    public String cid;
    public String cpid;
    public String gpid;
    public String version;
    public String deviceKey;
    public boolean force;
    
    public static SelectCharacterReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SelectCharacterReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public SelectCharacterReq() {
        clear();
    }

    public SelectCharacterReq clear() {
        this.cid = "";
        this.cpid = "";
        this.gpid = "";
        this.version = "";
        this.deviceKey = "";
        this.force = false;
        // -1 marks the cached size as unknown, so the next size query recomputes it instead of
        // reusing a stale value.
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A field equal to its cleared default is not written; since parsing starts from clear(),
        // an absent field reads back as that same default.
        if (!this.cid.equals("")) {
            output.writeString(1, this.cid);
        }
        if (!this.cpid.equals("")) {
            output.writeString(2, this.cpid);
        }
        if (!this.gpid.equals("")) {
            output.writeString(3, this.gpid);
        }
        if (!this.version.equals("")) {
            output.writeString(4, this.version);
        }
        if (!this.deviceKey.equals("")) {
            output.writeString(5, this.deviceKey);
        }
        if (this.force) {
            output.writeBool(6, this.force);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Each branch here mirrors one write in writeTo; adding a field means changing both, or
        // the reported size will not match the bytes written.
        if (!this.cid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.cid);
        }
        if (!this.cpid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.cpid);
        }
        if (!this.gpid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.gpid);
        }
        if (!this.version.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(4, this.version);
        }
        if (!this.deviceKey.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(5, this.deviceKey);
        }
        if (this.force) {
            size += CodedOutputByteBufferNano.computeBoolSize(6, this.force);
        }
        return size;
    }

    @Override
    public SelectCharacterReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // A tag is field number shifted left by 3 plus wire type: field 1 length-delimited
            // gives 1*8+2 = 10, field 6 varint gives 6*8+0 = 48; 0 means end of input.
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10: {
                    this.cid = input.readString();
                    break;
                }
                case 18: {
                    this.cpid = input.readString();
                    break;
                }
                case 26: {
                    this.gpid = input.readString();
                    break;
                }
                case 34: {
                    this.version = input.readString();
                    break;
                }
                case 42: {
                    this.deviceKey = input.readString();
                    break;
                }
                case 48: {
                    this.force = input.readBool();
                    break;
                }
                // Unknown tags are skipped so that fields this class doesn't know don't break
                // parsing; parseUnknownField returns false on an end-group tag, which ends this
                // message.
                default: {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Merges the whole byte array into a new instance; malformed data raises
     * InvalidProtocolBufferNanoException.
     */
    public static SelectCharacterReq parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new SelectCharacterReq(), data);
    }

    public static SelectCharacterReq parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new SelectCharacterReq().mergeFrom(input);
    }
}
