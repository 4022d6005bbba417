/*
 * Carries an int32 error code and a repeated list of users, encoded as field 1 (varint) and field
 * 2 (one message per user). writeTo and computeSerializedSize skip a zero error and null or empty
 * user entries in step, so the cached size matches the written bytes. mergeFrom overwrites the
 * error on each field-1 entry, appends users to any already held and skips fields it does not
 * know.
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
 * msgType 7001.
 */
public final class InviteRes extends MessageNano {

    /**
     * Lazily created shared empty array, published through volatile and guarded by the library's
     * lazy-init lock.
     */
    private static volatile InviteRes[] _emptyArray;

    /**
     * Zero is the default and is never written, so a decoder cannot tell an explicit 0 from an
     * absent field.
     */
    public int error;

    public UserInfo[] unsent;

    public static InviteRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new InviteRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public InviteRes() {
        super();
        clear();
    }

    public InviteRes clear() {
        error = 0;
        // Resets to UserInfo's shared empty array, so an unset list reads as length 0 rather than
        // null.
        unsent = UserInfo.emptyArray();
        // Invalidates the cached size after the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        // Null elements are skipped here and in computeSerializedSize alike, keeping the two in
        // agreement.
        if (this.unsent != null && this.unsent.length > 0) {
            for (int i = 0; i < this.unsent.length; i++) {
                UserInfo element = this.unsent[i];
                if (element != null) {
                    output.writeMessage(2, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.error != 0) {
            // Int32 size depends on the value: small non-negative values take one varint byte,
            // negative values take ten.
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.unsent != null && this.unsent.length > 0) {
            for (int i = 0; i < this.unsent.length; i++) {
                UserInfo element = this.unsent[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        return size;
    }

    @Override
    public InviteRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    // Tag 8 is field 1 with varint wire type; a later entry overwrites the earlier
                    // value.
                    this.error = input.readInt32();
                    break;
                case 18: {
                    // Sizes the array once for the run of consecutive field-2 entries, appending
                    // after any users already held; e.g. 0 held and 1 entry gives a 1-slot array,
                    // skipping the loop and filled by the read after it.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = this.unsent == null ? 0 : this.unsent.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.unsent, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new UserInfo();
                    input.readMessage(newArray[i]);
                    this.unsent = newArray;
                    break;
                }
                default:
                    // Unknown fields are skipped; a false result stops parsing and returns the
                    // partial message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static InviteRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new InviteRes(), data);
    }

    public static InviteRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Consumes input up to its end or current limit.
        return new InviteRes().mergeFrom(input);
    }
}
