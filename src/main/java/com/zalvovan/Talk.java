/*
 * Gives the app static entry points to a chat ("talk") service, plus the mutable data types that
 * carry rooms, messages and users as JSON. setTalkListener, removeTalkListener and execute each
 * log the call, pass the work to the TalkManager singleton, log the result and return it
 * unchanged. Listeners implement TalkListener, whose onReceived takes one of its type codes and a
 * map. TalkRoom nests a TalkRoomID, TalkUser members, a TalkMessage, a TalkRoomOption and a
 * MyInfo. Each type builds itself from a JSONObject and writes itself back with toJSONObject under
 * the same keys, and a missing key becomes an empty string, zero, false or null rather than an
 * exception.
 */
package com.zalvovan;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalvovan.talk.TalkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Talk {
    // Resolves to "com.zalvovan.Talk" and is used as the tag for every Log.d call in this class.
    private final static String TAG = "com.zalvovan." + Talk.class.getSimpleName();

    // Returns the language of the JVM default locale, with two rewrites: Chinese is split into
    // script tags, and Indonesian is mapped to its current code. It is read again each time a
    // TalkMessage is created, so a later change to the default locale affects only new messages.
    public static String getISO2LanguageCode() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();

        // The language is compared without regard to case, so "zh" and "ZH" both take this branch.
        if (Locale.CHINESE.getLanguage().equalsIgnoreCase(language)) {
            String country = locale.getCountry();
            // Locale.TRADITIONAL_CHINESE is zh_TW, so only country "TW" gives "zh-Hant". For
            // example, zh_TW gives "zh-Hant", while zh_CN, zh_HK or zh with no country all fall to
            // "zh-Hans".
            if (Locale.TRADITIONAL_CHINESE.getCountry().equalsIgnoreCase(country)) {
                language = "zh-Hant";
            } else {
                language = "zh-Hans";
            }

        } else if (language.equals("in")) {
            // Java's Locale reports Indonesian under the legacy code "in", so it is rewritten to
            // "id". Every other code, for example "ko" or "en", is returned as Locale gives it,
            // with no country part.
            language = "id";
        }
        return language;
    }

    // Registers the listener through TalkManager and returns its success flag. The listener
    // reference goes into the log text through its toString, so a null listener is logged as
    // "null" and still passed on.
    public static boolean setTalkListener(final TalkListener talkListener) {
        Log.APICalled("boolean Talk.setTalkListener()",
                "Parameters\n" +
                        "listener : " + talkListener);
        // Both the meaning of the flag and whether a listener that is already set gets replaced
        // are decided by TalkManager. This method only reports the flag.
        boolean result = TalkManager.getInstance().setTalkListener(talkListener);
        String log = "result : " + result;
        Log.d(TAG, log);
        Log.APIReturn("boolean Talk.setTalkListener()", log);
        return result;
    }

    // Counterpart of setTalkListener with no arguments. APICalled gets null as its parameter text
    // because there is nothing to list.
    public static boolean removeTalkListener() {
        Log.APICalled("boolean Talk.removeTalkListener()", null);
        boolean result = TalkManager.getInstance().removeTalkListener();
        String log = "result : " + result;
        Log.d(TAG, log);
        Log.APIReturn("boolean Talk.removeTalkListener()", log);
        return result;
    }

    // Runs one chat operation. action should be one of the Action codes, and keyMirror carries its
    // arguments. The map is passed to TalkManager as is, not copied or checked here.
    public static int execute(int action, Map<String, Object> keyMirror) {
        // The same parameter text goes to both APICalled and Log.d. The variable is then reused
        // for the result line.
        String log = "Parameters\n" +
                "action : " + action + ", " +
                "map : " + keyMirror;
        Log.APICalled("int Talk.execute", log);
        Log.d(TAG, log);
        // The int result comes straight from TalkManager.executeTalk and its meaning is defined
        // there. This method neither checks nor maps it.
        int result = TalkManager.getInstance().executeTalk(action, keyMirror);
        log = "result : " + result;
        Log.d(TAG, log);
        Log.APIReturn("int Talk.execute", log);
        return result;
    }

    // Values for a room's transmitType. The JSON constructors fall back to 0, CHARACTER_ID, when
    // "TransmitType" is missing.
    public interface TransmitType {
        int CHARACTER_ID = 0;
        int PLAYER_ID = 1;
    }

    // Values for TalkRoom.roomType. A missing "RoomType" parses as 0, which is ALL, the same as
    // the field default.
    public interface RoomType {
        int ALL = 0;
        int GUILD = 1;
        int PARTY = 2;
        int PRIVATE = 3;
    }

    // Operation codes for execute. Each one equals the TalkListener code of the matching result,
    // for example JOIN 0x0003 and JOINED 0x0003, or SEARCH_MESSAGES 0x0014 and SEARCHED_MESSAGES
    // 0x0014.
    public interface Action {
        int CREATE = 0x0001;
        int JOIN = 0x0003;
        int LEAVE = 0x0005;
        int SEND_MESSAGE = 0x0007;
        int REQUEST_JOINED_TALK_ROOM_IDS = 0x000A;
        int REQUEST_TALK_ROOMS = 0x000B;
        int REQUEST_TALK_MESSAGES = 0x000C;
        int MODIFY_TALK_ROOM = 0x000D;
        int MODIFY_TALK_ROOM_MY_INFO = 0x000F;
        int INVITE = 0x0010;
        int INVITE_RESPOND = 0x0012;
        int SEARCH_MESSAGES = 0x0014;
    }

    // Plain int codes for notice kinds, numbered 0 to 6. Nothing else in this class reads them.
    public interface NoticeType {
        int GAME = 0;
        int WORLD = 1;
        int ROOM = 2;
        int CHANNEL_SET = 3;
        int CHANNEL = 4;
        int PLAYER_IDS = 5;
        int CHARACTER_IDS = 6;
    }

    // Callback contract for chat events. onReceived gets one of the constants below as
    // messageType, together with a map of values.
    public interface TalkListener {
        /**
         * The codes run from 0x0001 to 0x0014 with no gaps. The RECEIVED_* values (0x0002, 0x0004,
         * 0x0006, 0x0008, 0x0009, 0x000E, 0x0011, 0x0013) have no Action of the same number, while
         * the others match an Action code.
         */
        int CREATED = 0x0001;
        int RECEIVED_CREATED = 0x0002;
        int JOINED = 0x0003;
        int RECEIVED_JOINED = 0x0004;
        int LEAVED = 0x0005;
        int RECEIVED_LEAVED = 0x0006;
        int SENT = 0x0007;
        int RECEIVED_TALK_MESSAGE = 0x0008;
        int RECEIVED_NOTICE_MESSAGE = 0x0009;
        int RESPONSE_JOINED_TALK_ROOM_IDS = 0x000A;
        int RESPONSE_TALK_ROOMS = 0x000B;
        int RESPONSE_TALK_MESSAGES = 0x000C;
        int MODIFIED_TALK_ROOM = 0x000D;
        int RECEIVED_MODIFIED_TALK_ROOM = 0x000E;
        int MODIFIED_TALK_ROOM_MY_INFO = 0x000F;
        int INVITED = 0x0010;
        int RECEIVED_INVITE = 0x0011;
        int INVITE_RESPONDED = 0x0012;
        int RECEIVED_INVITE_RESPOND = 0x0013;
        int SEARCHED_MESSAGES = 0x0014;

        void onReceived(int messageType, Map<String, Object> messages);
    }

    @SuppressWarnings("WeakerAccess")
    public static class TalkRoom {
        /**
         * Per-room flags. They are written to and read from the "Option" object of a room's JSON.
         */
        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        public static class TalkRoomOption {
            private boolean saveJoinInfo = false;
            private boolean saveMessage = false;
            private boolean useNotification = false;
            /**
             * This is the only flag that defaults to true, but only for an option built with the
             * no-arg constructor.
             */
            private boolean canJoin = true;
            private boolean usePush = false;

            public TalkRoomOption() {
            }

            /**
             * A null object leaves the field defaults. Otherwise optBoolean reads a missing or
             * non-boolean key as false, so an object without "CanJoin" gives canJoin false, not
             * the true default.
             */
            public TalkRoomOption(JSONObject talkRoomOptionJsonObject) {
                if (talkRoomOptionJsonObject != null) {
                    this.saveJoinInfo = talkRoomOptionJsonObject.optBoolean("SaveJoinInfo");
                    this.saveMessage = talkRoomOptionJsonObject.optBoolean("SaveMessage");
                    this.useNotification = talkRoomOptionJsonObject.optBoolean("UseNotification");
                    this.canJoin = talkRoomOptionJsonObject.optBoolean("CanJoin");
                    this.usePush = talkRoomOptionJsonObject.optBoolean("UsePush");
                }
            }

            public boolean isSaveJoinInfo() {
                return saveJoinInfo;
            }

            public void setSaveJoinInfo(boolean saveJoinInfo) {
                this.saveJoinInfo = saveJoinInfo;
            }

            public boolean isSaveMessage() {
                return saveMessage;
            }

            public void setSaveMessage(boolean saveMessage) {
                this.saveMessage = saveMessage;
            }

            public boolean isUseNotification() {
                return useNotification;
            }

            public void setUseNotification(boolean useNotification) {
                this.useNotification = useNotification;
            }

            public boolean isCanJoin() {
                return canJoin;
            }

            public void setCanJoin(boolean canJoin) {
                this.canJoin = canJoin;
            }

            public boolean isUsePush() {
                return usePush;
            }

            public void setUsePush(boolean usePush) {
                this.usePush = usePush;
            }

            @Override
            public String toString() {
                return "TalkRoomOption{" +
                        "saveJoinInfo=" + saveJoinInfo +
                        ", saveMessage=" + saveMessage +
                        ", useNotification=" + useNotification +
                        ", canJoin=" + canJoin +
                        ", usePush=" + usePush +
                        '}';
            }

            /**
             * Writes all five flags under the same keys the JSON constructor reads, so
             * toJSONObject followed by new TalkRoomOption(json) reproduces every flag.
             */
            public JSONObject toJSONObject() {
                JSONObject returnValue = new JSONObject();

                try {
                    returnValue.put("SaveJoinInfo", saveJoinInfo);
                    returnValue.put("SaveMessage", saveMessage);
                    returnValue.put("UseNotification", useNotification);
                    returnValue.put("CanJoin", canJoin);
                    returnValue.put("UsePush", usePush);

                } catch (JSONException e) {
                    // On a JSONException the stack trace is printed and whatever was put so far is
                    // still returned. Callers never see the exception.
                    e.printStackTrace();
                }

                return returnValue;
            }

        }

        /**
         * The current user's read state in one room, nested under "MyInfo" in a room's JSON. Both
         * counters are plain longs with no range checks.
         */
        public static class MyInfo {
            private long unreadMessageCount;
            private long lastReadMessageIndex;
            private boolean receivePush;

            public MyInfo() {
            }

            /**
             * LastReadMessageIndex, ReceivePush and UnreadMessageCount are read here, so a round
             * trip through JSON keeps all three.
             */
            public MyInfo(JSONObject myInfoJsonObject) {
                // A null object leaves 0, 0 and false. A missing key gets the same values through
                // optLong and optBoolean.
                if (myInfoJsonObject != null) {
                    this.lastReadMessageIndex = myInfoJsonObject.optLong("LastReadMessageIndex");
                    this.receivePush = myInfoJsonObject.optBoolean("ReceivePush");
                    this.unreadMessageCount = myInfoJsonObject.optLong("UnreadMessageCount");
                }
            }

            public long getLastReadMessageIndex() {
                return lastReadMessageIndex;
            }

            public void setLastReadMessageIndex(long lastReadMessageIndex) {
                this.lastReadMessageIndex = lastReadMessageIndex;
            }

            public boolean isReceivePush() {
                return receivePush;
            }

            public void setReceivePush(boolean receivePush) {
                this.receivePush = receivePush;
            }

            public long getUnreadMessageCount() {
                return unreadMessageCount;
            }

            public void setUnreadMessageCount(long unreadMessageCount) {
                this.unreadMessageCount = unreadMessageCount;
            }

            @Override
            public String toString() {
                return "MyInfo{" +
                        "lastReadMessageIndex=" + lastReadMessageIndex +
                        ", receivePush=" + receivePush +
                        ", unreadMessageCount=" + unreadMessageCount +
                        '}';
            }

            /**
             * Writes all three fields, including unreadMessageCount, which the JSON constructor
             * reads back.
             */
            public JSONObject toJSONObject() {
                JSONObject returnValue = new JSONObject();
                try {
                    returnValue.put("LastReadMessageIndex", lastReadMessageIndex);
                    returnValue.put("ReceivePush", receivePush);
                    returnValue.put("UnreadMessageCount", unreadMessageCount);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return returnValue;
            }
        }

        /**
         * Stays null unless set, or unless the room JSON has a "TalkRoomID" object. toJSONObject
         * then leaves that key out.
         */
        private TalkRoomID talkRoomID = null; // 토크방 아이디
        private int roomType = RoomType.ALL; // 공개 여부
        private String roomName = ""; // 방 이름
        /**
         * Starts as an empty list. The setter can still make it null, and toJSONObject then drops
         * "JoinedMemberList" entirely rather than writing an empty array.
         */
        private List<TalkUser> joinedMemberList = new ArrayList<>(); // 참여 멤버 리스트
        private int maxUserCount = 0; // 입장 인원 제한
        private String worldID = ""; // 월드 아이디
        /**
         * Holds a TransmitType code. Nothing here checks that the value is 0 or 1.
         */
        private int transmitType = TransmitType.CHARACTER_ID;
        private String extraData = "";
        private TalkMessage lastTalkMessage = null;
        private TalkRoomOption talkRoomOption = null;
        private MyInfo myInfo = null;

        public TalkRoom() {
        }

        /**
         * Parses a room. A null object gives the defaults shown in the fields. Nested objects are
         * built only when their key holds a JSON object, and a missing int key becomes 0.
         */
        public TalkRoom(JSONObject talkRoomJsonObject) {
            if (talkRoomJsonObject != null) {
                JSONObject talkRoomIDJsonObject = talkRoomJsonObject.optJSONObject("TalkRoomID");
                if (talkRoomIDJsonObject != null) {
                    this.talkRoomID = new TalkRoomID(talkRoomIDJsonObject);
                }

                // optInt also converts numeric strings, so "2" reads as 2, which is PARTY. A
                // missing key gives 0, which is ALL.
                this.roomType = talkRoomJsonObject.optInt("RoomType");
                this.roomName = talkRoomJsonObject.optString("RoomName");

                // When the key is missing, the empty list from the field initializer is kept. When
                // the key is present, the field is replaced with a new list.
                JSONArray joinedMemberListJsonArray = talkRoomJsonObject.optJSONArray("JoinedMemberList");
                if (joinedMemberListJsonArray != null) {
                    List<TalkUser> newList = new ArrayList<>();
                    for (int i = 0; i < joinedMemberListJsonArray.length(); i++) {
                        JSONObject joinedMemberJsonObject = joinedMemberListJsonArray.optJSONObject(i);
                        // Entries that are not JSON objects are skipped, so a list of three
                        // entries with one string in it yields two members.
                        if (joinedMemberJsonObject != null) {
                            newList.add(new TalkUser(joinedMemberJsonObject));
                        }
                    }
                    this.joinedMemberList = newList;
                }

                this.maxUserCount = talkRoomJsonObject.optInt("MaxUserCount");
                this.worldID = talkRoomJsonObject.optString("WorldID");
                this.transmitType = talkRoomJsonObject.optInt("TransmitType");
                // A missing "WorldID" or "ExtraData" reads as "", which matches the field
                // defaults.
                this.extraData = talkRoomJsonObject.optString("ExtraData");

                JSONObject lastTalkMessageJsonObject = talkRoomJsonObject.optJSONObject("LastTalkMessage");
                if (lastTalkMessageJsonObject != null) {
                    this.lastTalkMessage = new TalkMessage(lastTalkMessageJsonObject);
                }

                // The option is read from the key "Option", not "TalkRoomOption". toJSONObject
                // writes it under the same key.
                JSONObject talkRoomOptionJsonObject = talkRoomJsonObject.optJSONObject("Option");
                if (talkRoomOptionJsonObject != null) {
                    this.talkRoomOption = new TalkRoomOption(talkRoomOptionJsonObject);
                }

                JSONObject myInfoJsonObject = talkRoomJsonObject.optJSONObject("MyInfo");
                if (myInfoJsonObject != null) {
                    this.myInfo = new MyInfo(myInfoJsonObject);
                }

            }
        }

        /**
         * Builds the JSON that the constructor above reads, using the same keys. A nested object
         * or the member array is written only when its field is non-null.
         */
        public JSONObject toJSONObject() {
            JSONObject returnValue = new JSONObject();
            try {
                returnValue.put("RoomType", roomType);
                // org.json removes the key when the value is null. So after setRoomName(null) the
                // output has no "RoomName", and parsing it back yields "".
                returnValue.put("RoomName", roomName);
                if (joinedMemberList != null) {
                    JSONArray joinedMemberListJsonArray = new JSONArray();
                    for (TalkUser talkUser : joinedMemberList) {
                        // Null entries in the member list are skipped, so the array may be shorter
                        // than the list.
                        if (talkUser != null) {
                            joinedMemberListJsonArray.put(talkUser.toJSONObject());
                        }
                    }
                    returnValue.put("JoinedMemberList", joinedMemberListJsonArray);
                }
                returnValue.put("MaxUserCount", maxUserCount);
                returnValue.put("WorldID", worldID);
                returnValue.put("TransmitType", transmitType);
                returnValue.put("ExtraData", extraData);
                if (lastTalkMessage != null) {
                    returnValue.put("LastTalkMessage", lastTalkMessage.toJSONObject());
                }

                // The room ID is written last, but JSONObject key order does not matter when the
                // constructor reads it back.
                if (talkRoomID != null) {
                    returnValue.put("TalkRoomID", talkRoomID.toJSONObject());
                }
                if (talkRoomOption != null) {
                    returnValue.put("Option", talkRoomOption.toJSONObject());
                }

                if (myInfo != null) {
                    returnValue.put("MyInfo", myInfo.toJSONObject());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue;
        }

        @Nullable
        public TalkRoomID getTalkRoomID() {
            return talkRoomID;
        }

        public void setTalkRoomID(@Nullable TalkRoomID talkRoomID) {
            this.talkRoomID = talkRoomID;
        }

        public int getRoomType() {
            return roomType;
        }

        public void setRoomType(int roomType) {
            this.roomType = roomType;
        }

        @Nullable
        public String getRoomName() {
            return roomName;
        }

        public void setRoomName(@Nullable String roomName) {
            this.roomName = roomName;
        }

        @Nullable
        public List<TalkUser> getJoinedMemberList() {
            return joinedMemberList;
        }

        public void setJoinedMemberList(@Nullable List<TalkUser> joinedMemberList) {
            this.joinedMemberList = joinedMemberList;
        }

        public int getMaxUserCount() {
            return maxUserCount;
        }

        public void setMaxUserCount(int maxUserCount) {
            this.maxUserCount = maxUserCount;
        }

        @Nullable
        public String getWorldID() {
            return worldID;
        }

        public void setWorldID(@Nullable String worldID) {
            this.worldID = worldID;
        }

        public int getTransmitType() {
            return transmitType;
        }

        public void setTransmitType(int transmitType) {
            this.transmitType = transmitType;
        }

        /**
         * This can still return null after setExtraData(null), since the setter does not check its
         * argument despite the annotation.
         */
        @NonNull
        public String getExtraData() {
            return extraData;
        }

        public void setExtraData(@NonNull String extraData) {
            this.extraData = extraData;
        }

        @Nullable
        public TalkMessage getLastTalkMessage() {
            return lastTalkMessage;
        }

        public void setLastTalkMessage(@Nullable TalkMessage lastTalkMessage) {
            this.lastTalkMessage = lastTalkMessage;
        }

        @Nullable
        public TalkRoomOption getTalkRoomOption() {
            return talkRoomOption;
        }

        public void setTalkRoomOption(@Nullable TalkRoomOption talkRoomOption) {
            this.talkRoomOption = talkRoomOption;
        }

        @Nullable
        public MyInfo getMyInfo() {
            return myInfo;
        }

        public void setMyInfo(@Nullable MyInfo myInfo) {
            this.myInfo = myInfo;
        }

        /**
         * Builds its text from each nested object's own toString, so a member list prints each
         * TalkUser in full.
         */
        @Override
        public String toString() {
            return "TalkRoom{" +
                    "talkRoomID='" + talkRoomID + '\'' +
                    ", roomType=" + roomType +
                    ", roomName='" + roomName + '\'' +
                    ", joinedMemberList=" + joinedMemberList +
                    ", maxUserCount=" + maxUserCount +
                    ", worldID='" + worldID + '\'' +
                    ", transmitType=" + transmitType +
                    ", extraData='" + extraData + '\'' +
                    ", lastTalkMessage=" + lastTalkMessage +
                    ", talkRoomOption=" + talkRoomOption +
                    ", myInfo=" + myInfo +
                    '}';
        }
    }

    // One chat message and its sender. It is parsed from a JSON object and also nested as a room's
    // "LastTalkMessage".
    @SuppressWarnings("WeakerAccess")
    public static class TalkMessage {
        /**
         * Values for messageType. A missing "MessageType" key parses as 0, which is CHATTING.
         */
        public interface MessageType {
            int CHATTING = 0;
            int JOIN = 1;
            int LEAVE = 2;
            int INVITATION = 3;
            int NOTICE = 4;
        }

        /**
         * Values for contentType, numbered 0 to 8 and then 99 for JSON. A missing "ContentType"
         * parses as 0, which is TEXT.
         */
        public interface ContentType {
            int TEXT = 0;
            int PHOTO = 1;
            int VIDEO = 2;
            int AUDIO = 3;
            int FILE = 4;
            int DEEP_LINK = 5;
            int EMOJI = 6;
            int WEB_LINK = 7;
            int STICKER = 8;
            int JSON = 99;
        }

        private TalkUser talkUser = null;
        private long index = 0;
        /**
         * payload and originPayload are kept and serialized separately. Neither is derived from
         * the other in this class.
         */
        private String payload = ""; // Talk Message
        private String originPayload = ""; // Talk OriginMessage
        private String extraData = "";
        private int messageType = MessageType.CHATTING;
        private int contentType = ContentType.TEXT;
        /**
         * Field initializers run before the constructor body, so every new message starts with the
         * device language, for example "zh-Hant" on a zh_TW device.
         */
        private String lang = getISO2LanguageCode();
        private long timestamp = 0;
        /**
         * Read from "IsBlocked". toJSONObject always writes it, even when false.
         */
        private boolean isBlocked = false; // true if blocked user

        public TalkMessage() {
        }

        /**
         * Parses a message. A null object keeps the defaults from the field initializers,
         * including the device language.
         */
        public TalkMessage(JSONObject talkMessageJsonObject) {
            if (talkMessageJsonObject != null) {
                this.index = talkMessageJsonObject.optLong("Index");
                this.payload = talkMessageJsonObject.optString("Payload");
                this.originPayload = talkMessageJsonObject.optString("OriginPayload");
                this.extraData = talkMessageJsonObject.optString("ExtraData");
                this.messageType = talkMessageJsonObject.optInt("MessageType");
                this.contentType = talkMessageJsonObject.optInt("ContentType");
                // This overwrites the device language. A parsed message without "Lang" ends up
                // with "", not the current locale.
                this.lang = talkMessageJsonObject.optString("Lang");
                this.timestamp = talkMessageJsonObject.optLong("Timestamp");

                JSONObject talkUserJsonObject = talkMessageJsonObject.optJSONObject("TalkUser");
                if (talkUserJsonObject != null) {
                    this.talkUser = new TalkUser(talkUserJsonObject);
                }

                // A missing or non-boolean "IsBlocked" reads as false.
                this.isBlocked = talkMessageJsonObject.optBoolean("IsBlocked");
            }
        }

        /**
         * Getter for the talkUser field. It is null when the message JSON had no "TalkUser"
         * object.
         */
        @Nullable
        public TalkUser getUser() {
            return talkUser;
        }


        public void setTalkUser(@Nullable TalkUser talkUser) {
            this.talkUser = talkUser;
        }

        public long getIndex() {
            return index;
        }

        public void setIndex(long index) {
            this.index = index;
        }

        @NonNull
        public String getPayload() {
            return payload;
        }

        public void setPayload(@NonNull String payload) {
            this.payload = payload;
        }

        @NonNull
        public String getExtraData() {
            return extraData;
        }

        public void setExtraData(@NonNull String extraData) {
            this.extraData = extraData;
        }

        public int getMessageType() {
            return messageType;
        }

        public void setMessageType(int messageType) {
            this.messageType = messageType;
        }

        public int getContentType() {
            return contentType;
        }

        public void setContentType(int contentType) {
            this.contentType = contentType;
        }

        @NonNull
        public String getLang() {
            return lang;
        }

        public void setLang(@NonNull String lang) {
            this.lang = lang;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        @NonNull
        public String getOriginPayload() {
            return originPayload;
        }

        public void setOriginPayload(@NonNull String originPayload) {
            this.originPayload = originPayload;
        }

        public boolean isBlocked() {
            return isBlocked;
        }

        public void setBlocked(boolean blocked) {
            isBlocked = blocked;
        }

        @Override
        public String toString() {
            return "TalkMessage{" +
                    "messageType=" + messageType +
                    ", contentType=" + contentType +
                    ", payload='" + payload + '\'' +
                    ", originPayload='" + originPayload + '\'' +
                    ", extraData='" + extraData + '\'' +
                    ", lang='" + lang + '\'' +
                    ", index=" + index +
                    ", timestamp=" + timestamp +
                    ", talkUser=" + talkUser +
                    ", isBlocked=" + isBlocked +
                    '}';
        }

        /**
         * Index, MessageType, ContentType, Timestamp and IsBlocked are always written. The four
         * string fields are written only when non-empty.
         */
        public JSONObject toJSONObject() {
            JSONObject returnValue = new JSONObject();
            try {
                returnValue.put("Index", index);
                returnValue.put("MessageType", messageType);
                returnValue.put("ContentType", contentType);

                // TextUtils.isEmpty is true for both null and "", so either skips the key. The
                // constructor reads a missing key back as "", so an empty payload survives a round
                // trip.
                if (!TextUtils.isEmpty(payload)) {
                    returnValue.put("Payload", payload);
                }
                if (!TextUtils.isEmpty(originPayload)) {
                    returnValue.put("OriginPayload", originPayload);
                }
                if (!TextUtils.isEmpty(extraData)) {
                    returnValue.put("ExtraData", extraData);
                }
                if (!TextUtils.isEmpty(lang)) {
                    returnValue.put("Lang", lang);
                }

                // A timestamp of 0 is still written. Unlike the string fields, a zero value is not
                // treated as absent.
                returnValue.put("Timestamp", timestamp);

                if (talkUser != null) {
                    returnValue.put("TalkUser", talkUser.toJSONObject());
                }

                returnValue.put("IsBlocked", isBlocked);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue;
        }

    }

    // A chat participant, identified by playerID plus characterID, together with its sessions. It
    // appears as room members, as a message's sender and inside FailedTalkUser.
    public static class TalkUser {
        public interface UserType {
            int NORMAL = 0;
            int ADMIN = 1;
        }

        private String playerID = "";
        private String characterID = "";
        /**
         * Holds only non-empty IDs when built from JSON. The setter can replace it with any list,
         * including null.
         */
        private List<String> sessionIDList = new ArrayList<>();
        private int type = UserType.NORMAL;
        private String extraData = "";
        private String gameCode = "";
        /**
         * Stays non-null after JSON parsing even when the key is missing, because the constructor
         * assigns a new list in every case.
         */
        private List<TalkSessionInfo> sessionInfoList = new ArrayList<>();

        public TalkUser() {
        }

        /**
         * Parses a user. Both lists are rebuilt from scratch, so a missing array key gives an
         * empty list rather than keeping the previous one.
         */
        public TalkUser(JSONObject talkUserJsonObject) {
            if (talkUserJsonObject != null) {

                this.playerID = talkUserJsonObject.optString("PlayerID");
                this.characterID = talkUserJsonObject.optString("CharacterID");

                JSONArray sessionIDListJsonArray = talkUserJsonObject.optJSONArray("SessionIDList");
                // Built before the null check, so a missing or non-array "SessionIDList" still
                // leaves an empty, non-null list.
                List<String> sessionIDList = new ArrayList<>();
                if (sessionIDListJsonArray != null) {
                    for (int i = 0; i < sessionIDListJsonArray.length(); i++) {
                        String sessionID = sessionIDListJsonArray.optString(i);
                        // Empty strings are dropped, so ["s1", "", "s2"] yields [s1, s2]. This
                        // also filters out entries that optString turns into "" because they are
                        // missing.
                        if (!TextUtils.isEmpty(sessionID)) {
                            sessionIDList.add(sessionID);
                        }
                    }

                }
                this.sessionIDList = sessionIDList;

                this.type = talkUserJsonObject.optInt("Type");
                this.extraData = talkUserJsonObject.optString("ExtraData");
                this.gameCode = talkUserJsonObject.optString("GameCode");

                JSONArray sessionInfoJsonArray = talkUserJsonObject.optJSONArray("SessionInfoList");
                List<TalkSessionInfo> sessionInfoList = new ArrayList<>();
                if (sessionInfoJsonArray != null) {
                    for (int i = 0; i < sessionInfoJsonArray.length(); i++) {
                        JSONObject sessionInfoJsonObject = sessionInfoJsonArray.optJSONObject(i);
                        // Non-object entries are skipped, so only real session objects become
                        // TalkSessionInfo entries.
                        if (sessionInfoJsonObject != null) {
                            TalkSessionInfo talkSessionInfo = new TalkSessionInfo(sessionInfoJsonObject);
                            sessionInfoList.add(talkSessionInfo);
                        }
                    }
                }
                this.sessionInfoList = sessionInfoList;
            }
        }

        @NonNull
        public String getPlayerID() {
            return playerID;
        }

        public void setPlayerID(@NonNull String playerID) {
            this.playerID = playerID;
        }

        @NonNull
        public String getCharacterID() {
            return characterID;
        }

        public void setCharacterID(@NonNull String characterID) {
            this.characterID = characterID;
        }

        @Nullable
        public List<String> getSessionIDList() {
            return sessionIDList;
        }

        public void setSessionIDList(@Nullable List<String> sessionIDList) {
            this.sessionIDList = sessionIDList;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        @NonNull
        public String getExtraData() {
            return extraData;
        }

        public void setExtraData(@NonNull String extraData) {
            this.extraData = extraData;
        }

        @NonNull
        public String getGameCode() {
            return gameCode;
        }

        public void setGameCode(@NonNull String gameCode) {
            this.gameCode = gameCode;
        }

        @NonNull
        public List<TalkSessionInfo> getSessionInfoList() {
            return sessionInfoList;
        }

        public void setSessionInfoList(@NonNull List<TalkSessionInfo> sessionInfoList) {
            this.sessionInfoList = sessionInfoList;
        }


        @Override
        public String toString() {
            return "TalkUser{" +
                    "playerID='" + playerID + '\'' +
                    ", characterID='" + characterID + '\'' +
                    ", sessionIDList=" + sessionIDList +
                    ", type=" + type +
                    ", extraData='" + extraData + '\'' +
                    ", gameCode='" + gameCode + '\'' +
                    ", sessionInfoList=" + sessionInfoList +
                    '}';
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj instanceof TalkUser) {
                TalkUser talkUser = (TalkUser) obj;
                String oldId = playerID + characterID;
                String newId = talkUser.getPlayerID() + talkUser.getCharacterID();
                return oldId.equals(newId);
            }
            return false;
        }

        /**
         * Writes the user under the keys the JSON constructor reads. Both arrays are always
         * present and are empty when the list is null or empty, so the output never leaves those
         * keys out.
         */
        public JSONObject toJSONObject() {
            JSONObject returnValue = new JSONObject();

            try {
                returnValue.put("PlayerID", playerID);
                returnValue.put("CharacterID", characterID);

                // Session IDs are copied as they are. Empty strings are written here but dropped
                // again when the JSON is parsed.
                JSONArray sessionIDListJsonArray = new JSONArray();
                if (sessionIDList != null && sessionIDList.size() > 0) {
                    for (String sessionID : sessionIDList) {
                        sessionIDListJsonArray.put(sessionID);
                    }
                }
                returnValue.put("SessionIDList", sessionIDListJsonArray);

                returnValue.put("Type", type);
                returnValue.put("ExtraData", extraData);
                returnValue.put("GameCode", gameCode);

                JSONArray sessionInfoListJsonArray = new JSONArray();
                // Null session entries are skipped, and the rest are written through
                // TalkSessionInfo.toJSONObject.
                if (sessionInfoList != null && sessionInfoList.size() > 0) {
                    for (TalkSessionInfo sessionInfo : sessionInfoList) {
                        if (sessionInfo != null) {
                            sessionInfoListJsonArray.put(sessionInfo.toJSONObject());
                        }
                    }
                }
                returnValue.put("SessionInfoList", sessionInfoListJsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue;
        }
    }

    // One session of a user: game, player, character, session and world IDs, all strings. Every
    // field is written to JSON unconditionally.
    public static class TalkSessionInfo {
        private String gameCode = "";
        private String playerID = "";
        private String characterID = "";
        private String sessionID = "";
        private String worldID = "";

        public TalkSessionInfo() {
        }

        /**
         * A null object keeps every field "". Each missing key also reads as "" through optString.
         */
        public TalkSessionInfo(JSONObject talkSessionInfoJsonObject) {
            if (talkSessionInfoJsonObject != null) {
                this.gameCode = talkSessionInfoJsonObject.optString("GameCode");
                this.playerID = talkSessionInfoJsonObject.optString("PlayerID");
                this.characterID = talkSessionInfoJsonObject.optString("CharacterID");
                this.sessionID = talkSessionInfoJsonObject.optString("SessionID");
                this.worldID = talkSessionInfoJsonObject.optString("WorldID");
            }
        }

        @NonNull
        public String getGameCode() {
            return gameCode;
        }

        public void setGameCode(@NonNull String gameCode) {
            this.gameCode = gameCode;
        }

        @NonNull
        public String getPlayerID() {
            return playerID;
        }

        public void setPlayerID(@NonNull String playerID) {
            this.playerID = playerID;
        }

        @NonNull
        public String getCharacterID() {
            return characterID;
        }

        public void setCharacterID(@NonNull String characterID) {
            this.characterID = characterID;
        }

        @NonNull
        public String getSessionID() {
            return sessionID;
        }

        public void setSessionID(@NonNull String sessionID) {
            this.sessionID = sessionID;
        }

        @NonNull
        public String getWorldID() {
            return worldID;
        }

        public void setWorldID(@NonNull String worldID) {
            this.worldID = worldID;
        }

        /**
         * Writes all five IDs under the same keys the constructor reads. A field set to null is
         * dropped from the output, because org.json's put removes the key.
         */
        public JSONObject toJSONObject() {
            JSONObject returnValue = new JSONObject();
            try {

                returnValue.put("GameCode", gameCode);
                returnValue.put("PlayerID", playerID);
                returnValue.put("CharacterID", characterID);
                returnValue.put("SessionID", sessionID);
                returnValue.put("WorldID", worldID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue;
        }

        @Override
        public String toString() {
            return "TalkSessionInfo{" +
                    "gameCode='" + gameCode + '\'' +
                    ", playerID='" + playerID + '\'' +
                    ", characterID='" + characterID + '\'' +
                    ", sessionID='" + sessionID + '\'' +
                    ", worldID='" + worldID + '\'' +
                    '}';
        }
    }

    // Pairs a TalkUser with an int reason code. Both are read from and written to the keys
    // "TalkUser" and "Reason".
    public static class FailedTalkUser {
        private TalkUser talkUser;
        /**
         * Defaults to 0, and a missing "Reason" key also gives 0, so a parsed 0 cannot be told
         * apart from an absent reason.
         */
        private int reason;


        public FailedTalkUser() {
        }

        /**
         * talkUser stays null unless "TalkUser" holds a JSON object.
         */
        public FailedTalkUser(JSONObject failedTalkUserJsonObject) {
            if(failedTalkUserJsonObject != null) {
                JSONObject talkUserJsonObject = failedTalkUserJsonObject.optJSONObject("TalkUser");
                if(talkUserJsonObject != null) {
                    this.talkUser = new TalkUser(talkUserJsonObject);
                }
                this.reason = failedTalkUserJsonObject.optInt("Reason");
            }
        }

        @Nullable
        public TalkUser getTalkUser() {
            return talkUser;
        }


        public void setTalkUser(@Nullable TalkUser talkUser) {
            this.talkUser = talkUser;
        }

        public int getReason() {
            return reason;
        }

        public void setReason(int reason) {
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "FailedTalkUser{" +
                    "talkUser=" + talkUser +
                    ", reason=" + reason +
                    '}';
        }

        /**
         * "TalkUser" is left out when talkUser is null. "Reason" is always written.
         */
        public JSONObject toJSONObject() {
            JSONObject returnValue = new JSONObject();
            try {
                if(talkUser != null) {
                    returnValue.put("TalkUser", talkUser.toJSONObject());
                }
                returnValue.put("Reason", reason);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue;
        }
    }

    // A room's identifier made of a tag and a game code. It is nested as "TalkRoomID" in a room's
    // JSON.
    public static class TalkRoomID {
        private String roomTag = "";
        private String gameCode = "";

        public TalkRoomID() {
        }

        /**
         * A null object keeps both fields "". Each missing key also reads as "".
         */
        public TalkRoomID(JSONObject talkRoomIDJsonObject) {
            if (talkRoomIDJsonObject != null) {
                roomTag = talkRoomIDJsonObject.optString("RoomTag");
                gameCode = talkRoomIDJsonObject.optString("GameCode");
            }
        }

        @Nullable
        public String getRoomTag() {
            return roomTag;
        }

        public void setRoomTag(@Nullable String roomTag) {
            this.roomTag = roomTag;
        }

        @Nullable
        public String getGameCode() {
            return gameCode;
        }

        public void setGameCode(@Nullable String gameCode) {
            this.gameCode = gameCode;
        }

        /**
         * Writes both strings. A null field drops its key, and the constructor then reads that key
         * back as "".
         */
        public JSONObject toJSONObject() {
            JSONObject returnValue = new JSONObject();
            try {
                returnValue.put("RoomTag", roomTag);
                returnValue.put("GameCode", gameCode);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue;
        }

        @Override
        public String toString() {
            return "TalkRoomID{" +
                    "roomTag='" + roomTag + '\'' +
                    ", gameCode='" + gameCode + '\'' +
                    '}';
        }

    }

}
