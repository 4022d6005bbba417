/*
 * Reply listing ChannelID entries plus an int error code. writeTo emits error as field 1 and each
 * non-null channel as its own field-2 submessage, and computeSerializedSize adds up the same
 * pieces so the two agree. mergeFrom appends every run of field-2 entries it meets to whatever
 * array is already there, so parsing into a used instance keeps earlier channels. clear() swaps in
 * the shared empty ChannelID array.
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
 * msgType 5031.
 */
public final class GetJoinedChannelsRes extends MessageNano {

    private static volatile GetJoinedChannelsRes[] _emptyArray;

    public int error;

    /**
     * Never null after clear(); writeTo and the size method tolerate null, and mergeFrom treats
     * null as empty.
     */
    public ChannelID[] channels;

    public static GetJoinedChannelsRes[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new GetJoinedChannelsRes[0];
                }
            }
        }
        return _emptyArray;
    }

    public GetJoinedChannelsRes() {
        super();
        clear();
    }

    public GetJoinedChannelsRes clear() {
        error = 0;
        // The shared empty array is reused instead of allocating a new one on every clear.
        channels = ChannelID.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.error != 0) {
            output.writeInt32(1, this.error);
        }
        if (this.channels != null && this.channels.length > 0) {
            for (int i = 0; i < this.channels.length; i++) {
                ChannelID element = this.channels[i];
                // Null slots are skipped, so they vanish on a round trip and the parsed array
                // comes back shorter.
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
        if (this.channels != null && this.channels.length > 0) {
            for (int i = 0; i < this.channels.length; i++) {
                ChannelID element = this.channels[i];
                if (element != null) {
                    // Each entry counts its own tag, length prefix and nested size, since repeated
                    // messages are never packed.
                    size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                }
            }
        }
        return size;
    }

    @Override
    public GetJoinedChannelsRes mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    this.error = input.readInt32();
                    break;
                case 18: {
                    // Counts how many field-2 entries follow back to back, starting with the one
                    // whose tag was just read, then rewinds so they can be read for real; the
                    // result is at least 1.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = this.channels == null ? 0 : this.channels.length;
                    // Grows by the run length, keeping existing entries at the front. Example: 2
                    // channels held and a run of 3 gives an array of 5, with new entries at 2, 3
                    // and 4.
                    ChannelID[] newArray = new ChannelID[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.channels, 0, newArray, 0, i);
                    }
                    // Each element but the last is followed by readTag to consume the next entry's
                    // tag, which the count guarantees is 18; the last is read without it so the
                    // outer loop reads the following tag itself.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new ChannelID();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new ChannelID();
                    input.readMessage(newArray[i]);
                    this.channels = newArray;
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

    public static GetJoinedChannelsRes parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new GetJoinedChannelsRes(), data);
    }

    public static GetJoinedChannelsRes parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new GetJoinedChannelsRes().mergeFrom(input);
    }
}
