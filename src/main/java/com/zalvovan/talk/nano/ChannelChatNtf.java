/*
 * Encodes a channel chat notice: an optional ChannelID and Message as fields 1 and 2, a bool as
 * field 3 and a repeated SessionProperty list as field 4. writeTo emits fields in number order and
 * skips nulls, false and null list entries. computeSerializedSize mirrors each of those checks so
 * that the cached size matches the bytes written. mergeFrom accepts fields in any order and
 * appends each run of field-4 records to the existing targetFilter.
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
 * msgType 5022.
 */
public final class ChannelChatNtf extends MessageNano {

    private static volatile ChannelChatNtf[] _emptyArray;

    public ChannelID channelId;

    public Message message;

    /**
     * Written only when true, so false and absent decode the same.
     */
    public boolean toChannelSet;

    /**
     * clear sets this to the shared empty SessionProperty array. Both writers also accept null,
     * and they skip null elements instead of encoding them.
     */
    public SessionProperty[] targetFilter;

    public static ChannelChatNtf[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ChannelChatNtf[0];
                }
            }
        }
        return _emptyArray;
    }

    public ChannelChatNtf() {
        super();
        clear();
    }

    public ChannelChatNtf clear() {
        channelId = null;
        message = null;
        toChannelSet = false;
        // A fresh or cleared message therefore reports a length of 0 rather than holding null.
        targetFilter = SessionProperty.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.channelId != null) {
            output.writeMessage(1, this.channelId);
        }
        if (this.message != null) {
            output.writeMessage(2, this.message);
        }
        if (this.toChannelSet) {
            output.writeBool(3, this.toChannelSet);
        }
        // Each element is written as its own field-4 record. Example: three non-null entries give
        // three tag-34 records, each with its own length prefix.
        if (this.targetFilter != null && this.targetFilter.length > 0) {
            for (int i = 0; i < this.targetFilter.length; i++) {
                SessionProperty element = this.targetFilter[i];
                if (element != null) {
                    output.writeMessage(4, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.channelId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.channelId);
        }
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.message);
        }
        if (this.toChannelSet) {
            size += CodedOutputByteBufferNano.computeBoolSize(3, this.toChannelSet);
        }
        // Must skip exactly the null entries that writeTo skips, or the cached size would disagree
        // with the written bytes.
        if (this.targetFilter != null && this.targetFilter.length > 0) {
            for (int i = 0; i < this.targetFilter.length; i++) {
                SessionProperty element = this.targetFilter[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                }
            }
        }
        return size;
    }

    @Override
    public ChannelChatNtf mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    if (this.channelId == null) {
                        this.channelId = new ChannelID();
                    }
                    input.readMessage(this.channelId);
                    break;
                case 18:
                    if (this.message == null) {
                        this.message = new Message();
                    }
                    input.readMessage(this.message);
                    break;
                // Tag 24 is field 3 as a varint. Any nonzero value reads as true.
                case 24:
                    this.toChannelSet = input.readBool();
                    break;
                // Tag 34 is field 4, length-delimited. getRepeatedFieldArrayLength counts this
                // record plus the consecutive tag-34 records that follow and then rewinds, so the
                // whole run is read in one pass into a larger copy of the array.
                case 34: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                    int i = this.targetFilter == null ? 0 : this.targetFilter.length;
                    SessionProperty[] newArray = new SessionProperty[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.targetFilter, 0, newArray, 0, i);
                    }
                    // Between elements the next tag, known to be 34, is consumed. The last element
                    // leaves tag reading to the outer loop. Example: 2 existing entries and a run
                    // of 3 records give a 5-slot array, with slots 2 and 3 read here and slot 4
                    // after the loop.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new SessionProperty();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new SessionProperty();
                    input.readMessage(newArray[i]);
                    // The new array replaces the field only after every element has been read, so
                    // an IOException part way through leaves the old targetFilter as it was.
                    this.targetFilter = newArray;
                    break;
                }
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static ChannelChatNtf parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ChannelChatNtf(), data);
    }

    public static ChannelChatNtf parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new ChannelChatNtf().mergeFrom(input);
    }
}
