/*
 * Encodes and decodes the chat-socket envelope with the protobuf nano runtime, in proto3 style: a
 * field equal to its default is left off the wire. Callers set the public fields and serialize
 * through MessageNano, which uses computeSerializedSize and writeTo. parseFrom builds a cleared
 * packet and fills it through mergeFrom. Field numbers 1 to 4 must stay in step across writeTo,
 * computeSerializedSize and the raw tags matched in mergeFrom.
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
 * Envelope of every frame on the chat socket: the service it belongs to, its message type, the
 * request sequence (echoed in the response) and the encoded message.
 */
public final class BasePacket extends MessageNano {

    /**
     * Zero-length array shared by all callers of emptyArray and created once on first use;
     * volatile so a thread that sees it non-null also sees the finished array.
     */
    private static volatile BasePacket[] _emptyArray;

    public String serviceCode;

    public int msgType;

    public long sequence;

    public byte[] payload;

    public static BasePacket[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new BasePacket[0];
                }
            }
        }
        return _emptyArray;
    }

    public BasePacket() {
        super();
        // After clear no field is null and every field is at its default, so a new packet
        // serializes to zero bytes until a field is set.
        clear();
    }

    public BasePacket clear() {
        serviceCode = "";
        msgType = 0;
        sequence = 0L;
        payload = WireFormatNano.EMPTY_BYTES;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!this.serviceCode.equals("")) {
            output.writeString(1, this.serviceCode);
        }
        if (this.msgType != 0) {
            output.writeInt32(2, this.msgType);
        }
        // A sequence of 0 is never written, so a reader cannot tell an explicit 0 from an unset
        // sequence.
        if (this.sequence != 0L) {
            output.writeInt64(3, this.sequence);
        }
        if (!java.util.Arrays.equals(this.payload, WireFormatNano.EMPTY_BYTES)) {
            output.writeBytes(4, this.payload);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.serviceCode.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.serviceCode);
        }
        if (this.msgType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, this.msgType);
        }
        if (this.sequence != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(3, this.sequence);
        }
        if (!java.util.Arrays.equals(this.payload, WireFormatNano.EMPTY_BYTES)) {
            size += CodedOutputByteBufferNano.computeBytesSize(4, this.payload);
        }
        return size;
    }

    @Override
    public BasePacket mergeFrom(CodedInputByteBufferNano input) throws IOException {
        // Each tag is (field number << 3) | wire type: 10 is field 1 length-delimited, 16 is field
        // 2 varint, 24 is field 3 varint and 34 is field 4 length-delimited. Tag 0 means the input
        // is used up. A field seen twice keeps its last value.
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    this.serviceCode = input.readString();
                    break;
                case 16:
                    this.msgType = input.readInt32();
                    break;
                case 24:
                    this.sequence = input.readInt64();
                    break;
                case 34:
                    this.payload = input.readBytes();
                    break;
                default:
                    // Unknown fields are skipped; parseUnknownField returns false on an end-group
                    // tag, which ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static BasePacket parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new BasePacket(), data);
    }

    public static BasePacket parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new BasePacket().mergeFrom(input);
    }
}
