/*
 * Carries an error code and a list of BlockHistory messages as a protobuf nano message. error is
 * written only when non-zero, and history as one field-2 entry per non-null element;
 * computeSerializedSize follows the same rules. mergeFrom overwrites error and appends each run of
 * consecutive field-2 entries to the current history array. Decoding into a reused instance
 * therefore keeps its earlier entries unless clear() is called first.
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
 * msgType 9007.
 */
public final class GetBlockHistoryRes extends MessageNano {

    private static volatile GetBlockHistoryRes[] _emptyArray;

    public int error;

    /**
     * Never null after clear(), which assigns the shared array from BlockHistory.emptyArray().
     */
    public BlockHistory[] history;

    public static GetBlockHistoryRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetBlockHistoryRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetBlockHistoryRes() {
        super();
        clear();
    }

    public GetBlockHistoryRes clear() {
        error = 0;
        history = BlockHistory.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        // Null elements are skipped, so a decoded copy can be shorter than the array that was
        // written.
        if (this.history != null && this.history.length > 0) {
            for (int i = 0; i < this.history.length; i++) {
                BlockHistory element = this.history[i];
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
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.error);
        }
        // Each non-null element adds its own tag, length prefix and body, the same as each
        // writeMessage call in writeTo.
        if (this.history != null && this.history.length > 0) {
            for (int i = 0; i < this.history.length; i++) {
                BlockHistory element = this.history[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        return size;
    }

    @Override
    public GetBlockHistoryRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 as a varint. A repeated entry overwrites the earlier value.
                case 8:
                    this.error = input.readInt32();
                    break;
                case 18: {
                    // Tag 18 is field 2, length-delimited. The count covers the current tag and
                    // every directly following tag 18, and the input is then rewound.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    // For example, an empty history and 4 incoming entries give a new array of
                    // length 4. The loop fills indexes 0 to 2, and the final read fills index 3.
                    int i = this.history == null ? 0 : this.history.length;
                    BlockHistory[] newArray = new BlockHistory[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.history, 0, newArray, 0, i);
                    }
                    // readTag after every entry except the last consumes the next field-2 tag that
                    // was already counted. The tag after the last entry is left for the outer
                    // loop.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new BlockHistory();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new BlockHistory();
                    input.readMessage(newArray[i]);
                    this.history = newArray;
                    break;
                }
                default:
                    // Unknown fields are skipped. Only an end-group tag stops parsing early.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    /**
     * Throws InvalidProtocolBufferNanoException on malformed bytes.
     */
    public static GetBlockHistoryRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetBlockHistoryRes(), data);
    }

    public static GetBlockHistoryRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetBlockHistoryRes().mergeFrom(input);
    }
}
