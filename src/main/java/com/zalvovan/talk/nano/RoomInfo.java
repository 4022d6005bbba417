/*
 * Holds the data for one room as a protocol buffer message, with two nested messages, Option and
 * MyInfo, and converts all three to and from the wire format. Reading goes through mergeFrom,
 * which switches on each tag: the field number shifted left three bits, plus the wire type.
 * Writing goes through writeTo, whose skip conditions computeSerializedSize repeats, so the
 * computed length matches the bytes written. Constructors call clear to set defaults, and writeTo
 * leaves out any field still at its default, so a round trip restores the same values.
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
 * writeTo and computeSerializedSize call equals on roomName, worldId and extraData, so callers
 * must keep those fields non-null, as clear does by setting them to "".
 */
public final class RoomInfo extends MessageNano {

    public static final int NONE_TYPE = 0;

    public static final int GUILD_TYPE = 1;

    public static final int PARTY_TYPE = 2;

    public static final int PRIVATE_TYPE = 3;

    public static final int CID = 0;

    public static final int PID = 1;

    /**
     * Created on first use and shared; volatile so that the unlocked first check in emptyArray
     * sees a fully built array.
     */
    private static volatile RoomInfo[] _emptyArray;

    /**
     * Field 1, a nested message; null means absent and nothing is written for it.
     */
    public RoomID roomId;

    /**
     * Field 2; the empty string is the default and is not written.
     */
    public String roomName;

    /**
     * Field 3; the empty string is not written.
     */
    public String worldId;

    /**
     * Field 4, an int32 varint; 0 is not written.
     */
    public int maxUserCount;

    /**
     * Repeated field 5: each non-null element is written as its own tag-42 record, and parsing
     * appends to the existing array instead of replacing it.
     */
    public UserInfo[] members;

    /**
     * Field 6, an int32 varint sent as whatever value the caller stores; 0 is not written.
     */
    public int roomType;

    /**
     * Field 7, an int32 varint; 0 is not written.
     */
    public int transmitType;

    /**
     * Fields 8, 9 and 10 below are nested messages; null means absent.
     */
    public Option option;

    public Message lastMessage;

    public MyInfo myInfo;

    /**
     * Field 99, a string, so its tag is 99 * 8 + 2 = 794.
     */
    public String extraData;

    /**
     * Double-checked locking on the library's shared lazy-init lock creates the array at most
     * once, and later calls return that same instance without locking.
     */
    public static RoomInfo[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new RoomInfo[0];
                }
            }
        }
        return _emptyArray;
    }

    /**
     * Calling clear puts every field at its default, so a new instance's own fields add nothing to
     * the output.
     */
    public RoomInfo() {
        super();
        clear();
    }

    /**
     * Resets in place and returns this for chaining. members becomes the shared empty UserInfo
     * array rather than null. cachedSize -1 marks the cached length as stale, so the next size
     * query recomputes it.
     */
    public RoomInfo clear() {
        roomId = null;
        roomName = "";
        worldId = "";
        maxUserCount = 0;
        members = UserInfo.emptyArray();
        roomType = 0;
        transmitType = 0;
        option = null;
        lastMessage = null;
        myInfo = null;
        extraData = "";
        cachedSize = -1;
        return this;
    }

    /**
     * Writes the fields in ascending field-number order and skips null messages, empty strings and
     * zero ints. computeSerializedSize tests the same conditions, and the two must change
     * together, because the length prefix written when this message is nested comes from that
     * computed size.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.roomId != null) {
            output.writeMessage(1, this.roomId);
        }
        if (!this.roomName.equals("")) {
            output.writeString(2, this.roomName);
        }
        if (!this.worldId.equals("")) {
            output.writeString(3, this.worldId);
        }
        if (this.maxUserCount != 0) {
            output.writeInt32(4, this.maxUserCount);
        }
        // Null slots are skipped, so an array [a, null, b] produces two field-5 records and parses
        // back as a two-element array.
        if (this.members != null && this.members.length > 0) {
            for (int i = 0; i < this.members.length; i++) {
                UserInfo element = this.members[i];
                if (element != null) {
                    output.writeMessage(5, element);
                }
            }
        }
        if (this.roomType != 0) {
            output.writeInt32(6, this.roomType);
        }
        if (this.transmitType != 0) {
            output.writeInt32(7, this.transmitType);
        }
        if (this.option != null) {
            output.writeMessage(8, this.option);
        }
        if (this.lastMessage != null) {
            output.writeMessage(9, this.lastMessage);
        }
        if (this.myInfo != null) {
            output.writeMessage(10, this.myInfo);
        }
        if (!this.extraData.equals("")) {
            output.writeString(99, this.extraData);
        }
        super.writeTo(output);
    }

    /**
     * Adds each written field's tag size and payload size. For example, maxUserCount 300 costs 1
     * tag byte plus 2 varint bytes, which is 3; extraData pays a 2-byte tag because 794 exceeds
     * 127.
     */
    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(1, this.roomId);
        }
        if (!this.roomName.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.roomName);
        }
        if (!this.worldId.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.worldId);
        }
        if (this.maxUserCount != 0) {
            size += CodedOutputByteBufferNano
                    .computeInt32Size(4, this.maxUserCount);
        }
        // Skips null elements just as writeTo does, so the computed size never counts a record
        // that is not written.
        if (this.members != null && this.members.length > 0) {
            for (int i = 0; i < this.members.length; i++) {
                UserInfo element = this.members[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano
                            .computeMessageSize(5, element);
                }
            }
        }
        if (this.roomType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(6, this.roomType);
        }
        if (this.transmitType != 0) {
            size += CodedOutputByteBufferNano
                    .computeInt32Size(7, this.transmitType);
        }
        if (this.option != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(8, this.option);
        }
        if (this.lastMessage != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(9, this.lastMessage);
        }
        if (this.myInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(10, this.myInfo);
        }
        if (!this.extraData.equals("")) {
            size += CodedOutputByteBufferNano
                    .computeStringSize(99, this.extraData);
        }
        return size;
    }

    /**
     * Reads tags until readTag returns 0 at end of input, or until parseUnknownField reports an
     * end-group tag. Strings and ints overwrite earlier values, so the last one wins. Nested
     * messages merge into any existing instance.
     */
    @Override
    public RoomInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    // Reusing an existing roomId means a second field-1 record merges into it
                    // instead of dropping the earlier contents.
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                case 18:
                    this.roomName = input.readString();
                    break;
                case 26:
                    this.worldId = input.readString();
                    break;
                case 32:
                    this.maxUserCount = input.readInt32();
                    break;
                case 42: {
                    // Counts this record and any tag-42 records directly after it, then rewinds,
                    // so the reads below start from the first one.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(
                            input, 42);
                    // Existing members are kept and the new ones are appended: with 2 present and
                    // 3 incoming, newArray has length 5 and slots 2 to 4 are filled.
                    int i = this.members == null ? 0 : this.members.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.members, 0, newArray, 0, i);
                    }
                    // Every element but the last is followed by a readTag that consumes the next
                    // tag 42 already counted; the tag after the last element is left for the outer
                    // loop's readTag.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new UserInfo();
                    input.readMessage(newArray[i]);
                    this.members = newArray;
                    break;
                }
                case 48:
                    this.roomType = input.readInt32();
                    break;
                case 56:
                    this.transmitType = input.readInt32();
                    break;
                case 66:
                    if (this.option == null) {
                        this.option = new Option();
                    }
                    input.readMessage(this.option);
                    break;
                case 74:
                    if (this.lastMessage == null) {
                        this.lastMessage = new Message();
                    }
                    input.readMessage(this.lastMessage);
                    break;
                case 82:
                    if (this.myInfo == null) {
                        this.myInfo = new MyInfo();
                    }
                    input.readMessage(this.myInfo);
                    break;
                case 794:
                    this.extraData = input.readString();
                    break;
                // Unknown tags are skipped, and so are known field numbers arriving with a
                // different wire type (for example tag 34 for field 4). A false result means an
                // end-group tag closed this message.
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    /**
     * Parses the whole array into a new instance; malformed input raises
     * InvalidProtocolBufferNanoException rather than returning a partial message.
     */
    public static RoomInfo parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new RoomInfo(), data);
    }

    /**
     * Reads from the stream's current position into a new instance, stopping at end of input or at
     * an end-group tag.
     */
    public static RoomInfo parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new RoomInfo().mergeFrom(input);
    }

    /**
     * Seven boolean flags on field numbers 1 to 7, all varint-encoded, so their tags run 8, 16, up
     * to 56. Only true flags are written, each costing two bytes: one for the tag and one for the
     * value.
     */
    public static final class Option extends MessageNano {

        private static volatile Option[] _emptyArray;

        public boolean saveJoinInfo;

        public boolean saveMessages;

        public boolean useReadCount;

        public boolean useNotification;

        public boolean prohibitedWordsFilter;

        public boolean canJoin;

        public boolean usePush;

        public static Option[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Option[0];
                    }
                }
            }
            return _emptyArray;
        }

        public Option() {
            super();
            clear();
        }

        /**
         * Sets every flag to false, which is also the value an absent field reads as, and marks
         * the cached size stale.
         */
        public Option clear() {
            saveJoinInfo = false;
            saveMessages = false;
            useReadCount = false;
            useNotification = false;
            prohibitedWordsFilter = false;
            canJoin = false;
            usePush = false;
            cachedSize = -1;
            return this;
        }

        /**
         * Writes only true flags, in field-number order; computeSerializedSize below tests the
         * same conditions.
         */
        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (this.saveJoinInfo) {
                output.writeBool(1, this.saveJoinInfo);
            }
            if (this.saveMessages) {
                output.writeBool(2, this.saveMessages);
            }
            if (this.useReadCount) {
                output.writeBool(3, this.useReadCount);
            }
            if (this.useNotification) {
                output.writeBool(4, this.useNotification);
            }
            if (this.prohibitedWordsFilter) {
                output.writeBool(5, this.prohibitedWordsFilter);
            }
            if (this.canJoin) {
                output.writeBool(6, this.canJoin);
            }
            if (this.usePush) {
                output.writeBool(7, this.usePush);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.saveJoinInfo) {
                size += CodedOutputByteBufferNano
                        .computeBoolSize(1, this.saveJoinInfo);
            }
            if (this.saveMessages) {
                size += CodedOutputByteBufferNano
                        .computeBoolSize(2, this.saveMessages);
            }
            if (this.useReadCount) {
                size += CodedOutputByteBufferNano
                        .computeBoolSize(3, this.useReadCount);
            }
            if (this.useNotification) {
                size += CodedOutputByteBufferNano
                        .computeBoolSize(4, this.useNotification);
            }
            if (this.prohibitedWordsFilter) {
                size += CodedOutputByteBufferNano
                        .computeBoolSize(5, this.prohibitedWordsFilter);
            }
            if (this.canJoin) {
                size += CodedOutputByteBufferNano.computeBoolSize(6, this.canJoin);
            }
            if (this.usePush) {
                size += CodedOutputByteBufferNano.computeBoolSize(7, this.usePush);
            }
            return size;
        }

        /**
         * A false read from the wire still overwrites the flag, although writeTo never emits one;
         * repeated records of a flag leave the last value.
         */
        @Override
        public Option mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        this.saveJoinInfo = input.readBool();
                        break;
                    case 16:
                        this.saveMessages = input.readBool();
                        break;
                    case 24:
                        this.useReadCount = input.readBool();
                        break;
                    case 32:
                        this.useNotification = input.readBool();
                        break;
                    case 40:
                        this.prohibitedWordsFilter = input.readBool();
                        break;
                    case 48:
                        this.canJoin = input.readBool();
                        break;
                    case 56:
                        this.usePush = input.readBool();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static Option parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Option(), data);
        }

        public static Option parseFrom(CodedInputByteBufferNano input)
                throws IOException {
            return new Option().mergeFrom(input);
        }
    }

    /**
     * Two int64 fields and one flag. int64 uses a plain varint, so 0 is omitted, while any
     * negative value takes 10 bytes plus its 1-byte tag.
     */
    public static final class MyInfo extends MessageNano {

        private static volatile MyInfo[] _emptyArray;

        public long lastReadMessageIndex;

        public boolean recvPush;

        public long newMessageCount;

        public static MyInfo[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new MyInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        public MyInfo() {
            super();
            clear();
        }

        /**
         * Zeroes the counters, clears the flag and marks the cached size stale.
         */
        public MyInfo clear() {
            lastReadMessageIndex = 0L;
            recvPush = false;
            newMessageCount = 0L;
            cachedSize = -1;
            return this;
        }

        /**
         * Writes fields 1 to 3 only when they differ from their defaults, in the same order and
         * under the same tests as computeSerializedSize.
         */
        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (this.lastReadMessageIndex != 0L) {
                output.writeInt64(1, this.lastReadMessageIndex);
            }
            if (this.recvPush) {
                output.writeBool(2, this.recvPush);
            }
            if (this.newMessageCount != 0L) {
                output.writeInt64(3, this.newMessageCount);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.lastReadMessageIndex != 0L) {
                size += CodedOutputByteBufferNano
                        .computeInt64Size(1, this.lastReadMessageIndex);
            }
            if (this.recvPush) {
                size += CodedOutputByteBufferNano.computeBoolSize(2, this.recvPush);
            }
            if (this.newMessageCount != 0L) {
                size += CodedOutputByteBufferNano
                        .computeInt64Size(3, this.newMessageCount);
            }
            return size;
        }

        /**
         * Tags 8, 16 and 24 are fields 1, 2 and 3 as varints; the last value read for each field
         * wins.
         */
        @Override
        public MyInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        this.lastReadMessageIndex = input.readInt64();
                        break;
                    case 16:
                        this.recvPush = input.readBool();
                        break;
                    case 24:
                        this.newMessageCount = input.readInt64();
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
         * Parses a full byte array into a new MyInfo, throwing on malformed data.
         */
        public static MyInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new MyInfo(), data);
        }

        public static MyInfo parseFrom(CodedInputByteBufferNano input)
                throws IOException {
            return new MyInfo().mergeFrom(input);
        }
    }
}
