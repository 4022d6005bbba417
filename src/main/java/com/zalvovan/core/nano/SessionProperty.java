/*
 * Encodes a session property filter as a key, two type codes and one slot per value kind, using
 * protobuf nano in proto3 style where defaults are omitted. writeTo and computeSerializedSize
 * apply the same default test to each of the seven fields, and mergeFrom reads them back by raw
 * tag. The value slots are independent fields, and nothing here ties which slot is filled to
 * propertyType or valueType; that pairing is left to the code that builds and reads the property.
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
 * A session property used as a target filter: key only (propertyType 0) or key and value
 * (valueType 0 string, 1 int, 2 long, 3 boolean).
 */
public final class SessionProperty extends MessageNano {

    /**
     * Lazily created zero-length array shared by all callers of emptyArray.
     */
    private static volatile SessionProperty[] _emptyArray;

    public String key;

    public int propertyType;

    public int valueType;

    public String stringValue;

    public int intValue;

    public long longValue;

    public boolean boolenValue;

    public static SessionProperty[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SessionProperty[0];
                }
            }
        }
        return _emptyArray;
    }

    public SessionProperty() {
        super();
        clear();
    }

    /**
     * Resets every field to its default and marks the cached size unknown with -1; the constructor
     * calls it so no string starts out null.
     */
    public SessionProperty clear() {
        key = "";
        propertyType = 0;
        valueType = 0;
        stringValue = "";
        intValue = 0;
        longValue = 0L;
        boolenValue = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!this.key.equals("")) {
            output.writeString(1, this.key);
        }
        if (this.propertyType != 0) {
            output.writeInt32(2, this.propertyType);
        }
        // A valueType of 0 is never written; the reader falls back to 0 from clear, the same code
        // as the string case.
        if (this.valueType != 0) {
            output.writeInt32(3, this.valueType);
        }
        // Each value slot is written on its own non-default test rather than chosen by valueType,
        // so more than one slot can appear in a single encoding.
        if (!this.stringValue.equals("")) {
            output.writeString(4, this.stringValue);
        }
        if (this.intValue != 0) {
            output.writeInt32(5, this.intValue);
        }
        if (this.longValue != 0L) {
            output.writeInt64(6, this.longValue);
        }
        // Only true is written, as tag 56 followed by one byte of 1; false is the default and
        // takes no space.
        if (this.boolenValue) {
            output.writeBool(7, this.boolenValue);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.key.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.key);
        }
        if (this.propertyType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, this.propertyType);
        }
        if (this.valueType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, this.valueType);
        }
        if (!this.stringValue.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(4, this.stringValue);
        }
        if (this.intValue != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(5, this.intValue);
        }
        // longValue is a plain int64 varint: 300 costs one tag byte plus two value bytes, while
        // any negative value takes ten value bytes.
        if (this.longValue != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(6, this.longValue);
        }
        if (this.boolenValue) {
            size += CodedOutputByteBufferNano.computeBoolSize(7, this.boolenValue);
        }
        return size;
    }

    @Override
    public SessionProperty mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            // Varint fields use tag n * 8 (16, 24, 40, 48, 56) and strings use n * 8 + 2 (10 for
            // key, 34 for stringValue). Tag 0 ends the input, and a repeated field keeps its last
            // value.
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    this.key = input.readString();
                    break;
                case 16:
                    this.propertyType = input.readInt32();
                    break;
                case 24:
                    this.valueType = input.readInt32();
                    break;
                case 34:
                    this.stringValue = input.readString();
                    break;
                case 40:
                    this.intValue = input.readInt32();
                    break;
                case 48:
                    this.longValue = input.readInt64();
                    break;
                case 56:
                    this.boolenValue = input.readBool();
                    break;
                default:
                    // Unrecognized tags are skipped; a false return on an end-group tag ends this
                    // message early.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static SessionProperty parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new SessionProperty(), data);
    }

    public static SessionProperty parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new SessionProperty().mergeFrom(input);
    }
}
