/*
 * Holds a chat message and a list of session filters, and converts them to and from the
 * protocol-buffer wire format through the nano runtime. clear resets every field to its default.
 * writeTo and computeSerializedSize skip the same unset fields, so the bytes written match the
 * size computed. mergeFrom reads tags until the input ends and folds each field into the current
 * object. The parseFrom helpers build a fresh instance and merge into it.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.zalvovan.core.nano.SessionProperty;

import java.io.IOException;

/**
 * msgType 8012.
 */
public final class WorldChatNtf extends MessageNano {

    /**
     * Shared zero-length array built on first use; volatile so a thread that sees it non-null also
     * sees it fully built.
     */
    private static volatile WorldChatNtf[] _emptyArray;

    public Message message;

    public SessionProperty[] targetFilter;

    public static WorldChatNtf[] emptyArray() {
        if (_emptyArray == null) {
            // Double-checked: the second null test inside the lock keeps two racing threads from
            // each creating an array.
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new WorldChatNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public WorldChatNtf() {
        super();
        clear();
    }

    public WorldChatNtf clear() {
        message = null;
        targetFilter = SessionProperty.emptyArray();
        // -1 marks the cached serialized size as stale, so it is computed again on next use.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.message != null) {
            output.writeMessage(1, this.message);
        }
        if (this.targetFilter != null && this.targetFilter.length > 0) {
            for (int i = 0; i < this.targetFilter.length; i++) {
                SessionProperty element = this.targetFilter[i];
                // Null entries are skipped here and in computeSerializedSize, so gaps in the array
                // change neither the bytes nor the size.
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
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.message);
        }
        if (this.targetFilter != null && this.targetFilter.length > 0) {
            for (int i = 0; i < this.targetFilter.length; i++) {
                SessionProperty element = this.targetFilter[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        return size;
    }

    @Override
    public WorldChatNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is field 1 with the length-delimited wire type (1 << 3 | 2); a message
                // already present is merged into, not replaced.
                case 10:
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    break;
                case 18: {
                    // Counts how many consecutive field-2 entries lie ahead, this one included;
                    // they are appended after any entries already held. Example: with 2 held and 3
                    // ahead the new array has 5 slots, indices 2 and 3 are read in the loop and
                    // index 4 after it.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = this.targetFilter == null ? 0 : this.targetFilter.length;
                    SessionProperty[] newArray = new SessionProperty[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.targetFilter, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new SessionProperty();
                        input.readMessage(newArray[i]);
                        // Consumes the next entry's tag, known to be 18; the last entry is read
                        // after the loop without this, so the outer readTag sees the following
                        // field.
                        input.readTag();
                    }
                    newArray[i] = new SessionProperty();
                    input.readMessage(newArray[i]);
                    this.targetFilter = newArray;
                    break;
                }
                default:
                    // Unknown fields are skipped; a false result stops parsing and returns what
                    // was read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static WorldChatNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new WorldChatNtf(), data);
    }

    public static WorldChatNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new WorldChatNtf().mergeFrom(input);
    }
}
