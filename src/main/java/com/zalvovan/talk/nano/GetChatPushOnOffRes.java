/*
 * Holds the reply to the push on/off query: an int error code and a boolean flag. writeTo and
 * computeSerializedSize walk the same fields with the same skip-if-default checks, so the computed
 * size always matches the bytes written. mergeFrom reverses them by tag number. A field left at 0
 * or false is never written, so a reader cannot tell it apart from a field that was never set.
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
 * msgType 12001.
 */
public final class GetChatPushOnOffRes extends MessageNano {

    private static volatile GetChatPushOnOffRes[] _emptyArray;

    /**
     * Field 1, varint; 0 is the default and is left off the wire.
     */
    public int error;

    /**
     * Field 2; only true is ever serialized.
     */
    public boolean onOff;

    public static GetChatPushOnOffRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetChatPushOnOffRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetChatPushOnOffRes() {
        super();
        clear();
    }

    public GetChatPushOnOffRes clear() {
        error = 0;
        onOff = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Example: error = 5 writes tag byte 8 and one value byte; a negative error is
        // sign-extended and takes ten value bytes.
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.onOff) {
            output.writeBool(2, this.onOff);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // These conditions must mirror writeTo exactly, or the cached size and the written bytes
        // disagree.
        if (this.error != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        if (this.onOff) {
            size += CodedOutputByteBufferNano.computeBoolSize(2, this.onOff);
        }
        return size;
    }

    @Override
    public GetChatPushOnOffRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // 8 is field 1 with wire type 0 (1 << 3 | 0); a later occurrence overwrites an
                // earlier one.
                case 8:
                    this.error = input.readInt32();
                    break;
                // 16 is field 2 with wire type 0; any nonzero varint reads as true.
                case 16:
                    this.onOff = input.readBool();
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
     * Malformed bytes raise InvalidProtocolBufferNanoException instead of returning a partly
     * filled message.
     */
    public static GetChatPushOnOffRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetChatPushOnOffRes(), data);
    }

    public static GetChatPushOnOffRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetChatPushOnOffRes().mergeFrom(input);
    }
}
