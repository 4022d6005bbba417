/*
 * Holds a player's session as six strings and converts it to and from protobuf nano wire bytes.
 * writeTo and computeSerializedSize skip each empty string by the same test, so the size
 * MessageNano reserves matches what writeTo emits, and mergeFrom reads the same field numbers
 * back. SignInReq nests a SessionInfo as its field 1 and fills it through this class's mergeFrom.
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
 * One signed-in connection of a player, as the core server assigned it.
 */
public final class SessionInfo extends MessageNano {

    /**
     * Shared zero-length array built lazily under the nano library's lock; volatile so the second
     * null check in emptyArray sees a completed array.
     */
    private static volatile SessionInfo[] _emptyArray;

    public String sid;

    public String gameCode;

    public String pid;

    public String cid;

    public String wid;

    public String deviceKey;

    public static SessionInfo[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new SessionInfo[0];
                }
            }
        }
        return _emptyArray;
    }

    public SessionInfo() {
        super();
        // Because construction ends in clear, no string is null afterwards, which writeTo and
        // computeSerializedSize rely on when they call equals on each field.
        clear();
    }

    public SessionInfo clear() {
        sid = "";
        gameCode = "";
        pid = "";
        cid = "";
        wid = "";
        deviceKey = "";
        // -1 marks the cached serialized size as unknown, so the next size query recomputes it
        // after fields change.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // An empty string counts as unset and is not written; a reader gets "" back from clear, so
        // empty and absent look the same.
        if (!this.sid.equals("")) {
            output.writeString(1, this.sid);
        }
        if (!this.gameCode.equals("")) {
            output.writeString(2, this.gameCode);
        }
        if (!this.pid.equals("")) {
            output.writeString(3, this.pid);
        }
        if (!this.cid.equals("")) {
            output.writeString(4, this.cid);
        }
        if (!this.wid.equals("")) {
            output.writeString(5, this.wid);
        }
        if (!this.deviceKey.equals("")) {
            output.writeString(6, this.deviceKey);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Adds, for each non-empty string, one tag byte, a varint length and the UTF-8 bytes; for
        // example, a three-character ASCII sid adds 1 + 1 + 3 = 5 bytes.
        int size = super.computeSerializedSize();
        if (!this.sid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.sid);
        }
        if (!this.gameCode.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.gameCode);
        }
        if (!this.pid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.pid);
        }
        if (!this.cid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(4, this.cid);
        }
        if (!this.wid.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(5, this.wid);
        }
        if (!this.deviceKey.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(6, this.deviceKey);
        }
        return size;
    }

    @Override
    public SessionInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            // All six fields are length-delimited strings, so field n has tag n * 8 + 2: sid is 10
            // and deviceKey, field 6, is 50. Tag 0 ends the input.
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    this.sid = input.readString();
                    break;
                case 18:
                    this.gameCode = input.readString();
                    break;
                case 26:
                    this.pid = input.readString();
                    break;
                case 34:
                    this.cid = input.readString();
                    break;
                case 42:
                    this.wid = input.readString();
                    break;
                case 50:
                    this.deviceKey = input.readString();
                    break;
                default:
                    // A tag not listed is skipped; a false return (an end-group tag) stops parsing
                    // and keeps the fields read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public static SessionInfo parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Throws InvalidProtocolBufferNanoException when the bytes are malformed or cut short.
        return MessageNano.mergeFrom(new SessionInfo(), data);
    }

    public static SessionInfo parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new SessionInfo().mergeFrom(input);
    }
}
