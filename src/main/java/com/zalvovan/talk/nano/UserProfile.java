/*
 * Nano protocol buffer message holding two strings and a string-to-string map. The strings are
 * skipped on the wire when empty. The map uses null rather than an empty map as its default:
 * clear() sets it to null, writeTo and computeSerializedSize skip it only when it is null, and
 * mergeFrom creates it when the first entry arrives. The map is field 99 with string keys and
 * values (type 9).
 */
package com.zalvovan.talk.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MapFactories;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Map;

public final class UserProfile extends MessageNano {
    private static volatile UserProfile[] _emptyArray;
    public String imageUrl;
    public String introduction;
    public Map<String, String> extraData;

    public static UserProfile[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new UserProfile[0];
                }
            }
        }
        return _emptyArray;
    }

    public UserProfile() {
        clear();
    }

    public UserProfile clear() {
        this.imageUrl = "";
        this.introduction = "";
        // null, not an empty map, is the cleared state; code reading extraData must check for null
        // before iterating.
        this.extraData = null;
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!this.imageUrl.equals("")) {
            output.writeString(1, this.imageUrl);
        }
        if (!this.introduction.equals("")) {
            output.writeString(2, this.introduction);
        }
        if (this.extraData != null) {
            // Field 99, key type 9 and value type 9 (both strings); computeSerializedSize passes
            // the same numbers, so the two stay consistent.
            InternalNano.serializeMapField(output, this.extraData, 99, 9, 9);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.imageUrl.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.imageUrl);
        }
        if (!this.introduction.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.introduction);
        }
        if (this.extraData != null) {
            size += InternalNano.computeMapFieldSize(this.extraData, 99, 9, 9);
        }
        return size;
    }

    @Override
    public UserProfile mergeFrom(CodedInputByteBufferNano input) throws IOException {
        // The factory is fetched once per parse and used to create the map if it is still null
        // when an entry arrives.
        MapFactories.MapFactory mapFactory = MapFactories.getMapFactory();
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10: {
                    this.imageUrl = input.readString();
                    break;
                }
                case 18: {
                    this.introduction = input.readString();
                    break;
                }
                // 794 = 99*8 + 2, meaning field 99, length-delimited; each occurrence is one entry
                // whose inner tags are 10 (key, field 1) and 18 (value, field 2), and a repeated
                // key replaces the earlier value.
                case 794: {
                    this.extraData = InternalNano.mergeMapEntry(input, this.extraData, mapFactory, 9, 9, null, 10, 18);
                    break;
                }
                default: {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }

    public static UserProfile parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new UserProfile(), data);
    }

    public static UserProfile parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new UserProfile().mergeFrom(input);
    }
}
