/*
 * Encodes a user record with strings in fields 1 and 2, an int32 in field 3, a repeated
 * SessionInfo list in field 4 and a string in field 99. clear() sets every string to "" and the
 * list to SessionInfo's shared empty array. writeTo and computeSerializedSize call equals on the
 * strings, so those fields must never be set to null. Empty strings, a zero type and null list
 * entries are left out both when writing and when counting size. mergeFrom overwrites scalars,
 * appends incoming sessions to the existing list and reads field 99 under tag 794.
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.zalvovan.core.nano.SessionInfo;

import java.io.IOException;

/**
 * A chat user with the sessions the user is signed in with.
 */
public final class UserInfo extends MessageNano {

    private static volatile UserInfo[] _emptyArray;

    /**
     * Starts as "". An empty value is not written, so it reads back as "".
     */
    public String gpid;

    public String gameCode;

    public int type;

    /**
     * Not null after clear(). Null entries are skipped on write and in the size count.
     */
    public SessionInfo[] session;

    /**
     * Field 99. Its tag, (99 << 3) | 2 = 794, exceeds 127, so the tag alone takes two varint
     * bytes.
     */
    public String extraData;

    public static UserInfo[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new UserInfo[0];
                }
            }
        }
        return _emptyArray;
    }

    public UserInfo() {
        super();
        clear();
    }

    public UserInfo clear() {
        gpid = "";
        gameCode = "";
        type = 0;
        // Shares SessionInfo's empty array, so a cleared user allocates nothing for its sessions.
        session = SessionInfo.emptyArray();
        extraData = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Calling equals on the field itself throws NullPointerException if gpid was set to null,
        // so string fields must hold "" rather than null.
        if (!this.gpid.equals("")) {
            output.writeString(1, this.gpid);
        }
        if (!this.gameCode.equals("")) {
            output.writeString(2, this.gameCode);
        }
        if (this.type != 0) {
            output.writeInt32(3, this.type);
        }
        if (this.session != null && this.session.length > 0) {
            for (int i = 0; i < this.session.length; i++) {
                SessionInfo element = this.session[i];
                if (element != null) {
                    output.writeMessage(4, element);
                }
            }
        }
        if (!this.extraData.equals("")) {
            // Written last, after the lower-numbered fields, so output stays in field-number
            // order.
            output.writeString(99, this.extraData);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.gpid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.gpid);
        }
        if (!this.gameCode.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.gameCode);
        }
        if (this.type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, this.type);
        }
        if (this.session != null && this.session.length > 0) {
            for (int i = 0; i < this.session.length; i++) {
                SessionInfo element = this.session[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                }
            }
        }
        // computeStringSize includes the two-byte tag for field 99 plus the length prefix and the
        // UTF-8 bytes.
        if (!this.extraData.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(99, this.extraData);
        }
        return size;
    }

    @Override
    public UserInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    this.gpid = input.readString();
                    break;
                case 18:
                    this.gameCode = input.readString();
                    break;
                // Tag 24 = (3 << 3) | 0: field 3 as a varint.
                case 24:
                    this.type = input.readInt32();
                    break;
                case 34: {
                    // Counts the consecutive tag-34 entries starting at the one just read. The
                    // count is at least 1, because that tag has already been seen.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                    int i = this.session == null ? 0 : this.session.length;
                    SessionInfo[] newArray = new SessionInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.session, 0, newArray, 0, i);
                    }
                    // Example: with 1 session already present and 2 incoming, the array becomes
                    // length 3. This loop fills slot 1 and reads the next tag-34, then slot 2 is
                    // filled below.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new SessionInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // The final entry is read without reading the tag after it, leaving that tag
                    // for the outer loop.
                    newArray[i] = new SessionInfo();
                    input.readMessage(newArray[i]);
                    this.session = newArray;
                    break;
                }
                // Tag 794 is field 99, length-delimited.
                case 794:
                    this.extraData = input.readString();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static UserInfo parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new UserInfo(), data);
    }

    public static UserInfo parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new UserInfo().mergeFrom(input);
    }
}
