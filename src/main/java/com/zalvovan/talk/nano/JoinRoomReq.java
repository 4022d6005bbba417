/*
 * Holds a list of users, a room identifier, a flag and a string, encoded as fields 1 to 4, and
 * converts them to and from the protobuf nano wire format. writeTo and computeSerializedSize skip
 * the same default values (empty or null users, null roomId, false flag, empty string), so the
 * cached size matches the output. mergeFrom appends users to any already held, merges roomId
 * entries into one object and overwrites the flag and string on each entry. The parseFrom helpers
 * start from a cleared instance.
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
 * msgType 2010.
 */
public final class JoinRoomReq extends MessageNano {

    /**
     * Lazily created shared zero-length array guarded by the library's lazy-init lock.
     */
    private static volatile JoinRoomReq[] _emptyArray;

    /**
     * Defaults to UserInfo's shared empty array; null elements are skipped when writing.
     */
    public UserInfo[] users;

    public RoomID roomId;

    /**
     * Only true is written; false is the default and decodes the same as absent.
     */
    public boolean failUnlessAllSuccess;

    /**
     * Must not be null: writeTo and computeSerializedSize call equals on it. An empty string is
     * the default and is not written.
     */
    public String pushHeader;

    public static JoinRoomReq[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new JoinRoomReq[0];
                }
            }
        }
        return _emptyArray;
    }

    public JoinRoomReq() {
        super();
        clear();
    }

    public JoinRoomReq clear() {
        users = UserInfo.emptyArray();
        roomId = null;
        failUnlessAllSuccess = false;
        pushHeader = "";
        // Marks the cached size stale.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Users are written first, each non-null one as a separate field-1 message.
        if (this.users != null && this.users.length > 0) {
            for (int i = 0; i < this.users.length; i++) {
                UserInfo element = this.users[i];
                if (element != null) {
                    output.writeMessage(1, element);
                }
            }
        }
        if (this.roomId != null) {
            output.writeMessage(2, this.roomId);
        }
        if (this.failUnlessAllSuccess) {
            output.writeBool(3, this.failUnlessAllSuccess);
        }
        // Written as field 4 only when non-empty.
        if (!this.pushHeader.equals("")) {
            output.writeString(4, this.pushHeader);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.users != null && this.users.length > 0) {
            for (int i = 0; i < this.users.length; i++) {
                UserInfo element = this.users[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                }
            }
        }
        if (this.roomId != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.roomId);
        }
        if (this.failUnlessAllSuccess) {
            // Tag plus one byte for the bool; only reached when the flag is true.
            size += CodedOutputByteBufferNano.computeBoolSize(3, this.failUnlessAllSuccess);
        }
        if (!this.pushHeader.equals("")) {
            // String size is the tag, the varint length prefix and the UTF-8 byte count.
            size += CodedOutputByteBufferNano.computeStringSize(4, this.pushHeader);
        }
        return size;
    }

    @Override
    public JoinRoomReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10: {
                    // Here users are field 1, so the run of consecutive tag-10 entries is counted
                    // without consuming them. Example: 1 user held and 2 entries give a 3-slot
                    // array; the loop reads slot 1 and the following tag, and slot 2 is read after
                    // the loop.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = this.users == null ? 0 : this.users.length;
                    UserInfo[] newArray = new UserInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.users, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new UserInfo();
                        input.readMessage(newArray[i]);
                        // Consumes the tag of the next entry in the run; the final read is kept
                        // outside the loop so the tag after the run stays for the outer readTag.
                        input.readTag();
                    }
                    newArray[i] = new UserInfo();
                    input.readMessage(newArray[i]);
                    this.users = newArray;
                    break;
                }
                // Tag 18 is field 2 length-delimited; a new RoomID is made only on first sight.
                case 18:
                    if (this.roomId == null) {
                        this.roomId = new RoomID();
                    }
                    input.readMessage(this.roomId);
                    break;
                // Tag 24 is field 3 as a varint.
                case 24:
                    this.failUnlessAllSuccess = input.readBool();
                    break;
                // Tag 34 is field 4 length-delimited; a later entry replaces the earlier string.
                case 34:
                    this.pushHeader = input.readString();
                    break;
                default:
                    // Unknown fields are skipped; a false result returns what was read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static JoinRoomReq parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Malformed data raises InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new JoinRoomReq(), data);
    }

    public static JoinRoomReq parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new JoinRoomReq().mergeFrom(input);
    }
}
