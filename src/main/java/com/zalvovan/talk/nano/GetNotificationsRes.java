/*
 * Reply with an int error code, the notification type it answers, and the Message entries found.
 * writeTo emits fields 1 to 3 in order, leaving out zeros and null slots, and
 * computeSerializedSize counts the same parts so the cached size fits the output. mergeFrom
 * overwrites the two scalars and appends each run of consecutive field-3 entries to the array
 * already held. clear() resets the array to the shared empty Message array.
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
 * msgType 4041.
 */
public final class GetNotificationsRes extends MessageNano {

    private static volatile GetNotificationsRes[] _emptyArray;

    public int error;

    /**
     * Field 2 here, unlike the request, where type is field 1; 0 is not written.
     */
    public int type;

    /**
     * Empty after clear() and shared with other instances, so it should be replaced rather than
     * written into; null slots are dropped on write.
     */
    public Message[] messages;

    public static GetNotificationsRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetNotificationsRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetNotificationsRes() {
        super();
        clear();
    }

    public GetNotificationsRes clear() {
        error = 0;
        type = 0;
        messages = Message.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.type != 0) {
            output.writeInt32(2, this.type);
        }
        if (this.messages != null && this.messages.length > 0) {
            for (int i = 0; i < this.messages.length; i++) {
                Message element = this.messages[i];
                // A null slot writes nothing, so its position is lost on a round trip.
                if (element != null) {
                    output.writeMessage(3, element);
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
        if (this.type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, this.type);
        }
        // Must stay in step with writeTo, including the null-slot skip, or the cached size is
        // wrong.
        if (this.messages != null && this.messages.length > 0) {
            for (int i = 0; i < this.messages.length; i++) {
                Message element = this.messages[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            }
        }
        return size;
    }

    @Override
    public GetNotificationsRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    this.error = input.readInt32();
                    break;
                case 16:
                    this.type = input.readInt32();
                    break;
                case 26: {
                    // Looks ahead over back-to-back tag-26 entries, rewinds, and returns their
                    // count including the one whose tag was just read.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                    int i = this.messages == null ? 0 : this.messages.length;
                    // Example: no messages held and a run of 3 gives 3 slots; entries 0 and 1 go
                    // through the loop and entry 2 is read after it.
                    Message[] newArray = new Message[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.messages, 0, newArray, 0, i);
                    }
                    // readTag after each non-last entry consumes the following tag 26 that the
                    // count has already confirmed.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new Message();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new Message();
                    input.readMessage(newArray[i]);
                    // Assigned only after every entry parses, so a failure partway leaves the
                    // earlier array unchanged.
                    this.messages = newArray;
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

    /**
     * Malformed bytes raise InvalidProtocolBufferNanoException instead of returning a partly
     * filled reply.
     */
    public static GetNotificationsRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetNotificationsRes(), data);
    }

    public static GetNotificationsRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetNotificationsRes().mergeFrom(input);
    }
}
