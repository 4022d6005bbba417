package com.zalvovan.talk;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Talk;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.core.nano.SessionProperty;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.ChannelChatNtf;
import com.zalvovan.talk.nano.ChannelChatRes;
import com.zalvovan.talk.nano.ChannelID;
import com.zalvovan.talk.nano.ChatNtf;
import com.zalvovan.talk.nano.JoinRoomRes;
import com.zalvovan.talk.nano.LeaveChannelRes;
import com.zalvovan.talk.nano.LeaveRoomNtf;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.NotificationNtf;
import com.zalvovan.talk.nano.RespondInvitationRes;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;
import com.zalvovan.talk.nano.SignOutNtf;
import com.zalvovan.talk.nano.SignOutRes;
import com.zalvovan.talk.nano.UserInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TalkManager extends TCPSession implements ITCPSession {
    private String playerID;
    private String characterID;
    private String TAG = TalkManager.class.getCanonicalName();
    private final TalkResponse talkResponse = new TalkResponse();
    /**
     * Session state read and written across threads; 2 is the value set after a successful
     * sign-out.
     */
    private volatile int talkSessionState = 1;
    private Set<Talk.TalkUser> blockUserSet = new HashSet<>();
    private TalkDataHelper talkDataHelper;
    private TalkMessageHelper talkMessageHelper;
    /**
     * Holds the pending sign-in reply map for each sign-out sequence, consumed in signOutRes.
     */
    private Map<Long, Object> signInResMap = new HashMap<>();    // Map(key : sequence key, value : map)
    /**
     * Holds the room ID of a join request per sequence so a failed reply can name the room.
     */
    private Map<Long, Talk.TalkRoomID> failedTalkRoomID = new HashMap<>();    // Map(key : sequence key, value : TalkRoomID)

    private void channelChatRes(byte[] bytes, long sequence) throws InvalidProtocolBufferNanoException {
        ChannelChatRes channelChatRes = ChannelChatRes.parseFrom(bytes);
        int errorCode = channelChatRes.error;
        com.zalvovan.Log.v(TAG, "channelChatRes : " + errorCode);
        if (errorCode != 0) {
            // Server errors use result code 65538 with the server error code kept as the detail;
            // local parse problems below use -1.
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            // The sequence is narrowed to int for the callback; values above Integer.MAX_VALUE
            // wrap.
            map.put("sequence", (int) sequence);
            talkResponse.responseChannelTalk(5, map);
        } else {
            Message message = channelChatRes.message;
            // Success code with a missing message or channel is still answered under code 5 as a
            // failure with the same sequence.
            if (message == null) {
                com.zalvovan.Log.w(TAG, "'channelChatRes.message' is null");
                com.zalvovan.Result result = new com.zalvovan.Result(-1, "'channelChatRes.message' is null");
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                map.put("sequence", (int) sequence);
                talkResponse.responseChannelTalk(5, map);
            } else {
                ChannelID channelID = channelChatRes.channelId;
                if (channelID == null) {
                    com.zalvovan.Log.w(TAG, "'channelChatRes.channelId' is null");
                    com.zalvovan.Result result = new com.zalvovan.Result(-1, "'channelChatRes.channelId' is null");
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result);
                    map.put("sequence", (int) sequence);
                    talkResponse.responseChannelTalk(5, map);
                } else {
                    ChannelTalk.ChannelTalkRoomID channelTalkRoomID = makeChannelTalkRoomID(channelID);
                    Talk.TalkMessage talkMessage = makeTalkMessage(message);
                    boolean toChannelSet = channelChatRes.toChannelSet;
                    com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result);
                    map.put("channelTalkRoomID", channelTalkRoomID);
                    map.put("toChannelSet", toChannelSet);
                    map.put("sequence", (int) sequence);
                    map.put("talkMessage", talkMessage);
                }
            }
        }
    }

    @NonNull
    private ChannelTalk.ChannelTalkRoomID makeChannelTalkRoomID(@NonNull ChannelID channelID) {
        ChannelTalk.ChannelTalkRoomID channelTalkRoomID = new ChannelTalk.ChannelTalkRoomID();
        channelTalkRoomID.setWorldID(channelID.worldId);
        channelTalkRoomID.setRoomTag(channelID.channelName);
        channelTalkRoomID.setChannelNumber(channelID.channelNo);
        return channelTalkRoomID;
    }

    private Talk.TalkMessage makeTalkMessage(@NonNull Message message) {
        Talk.TalkMessage talkMessage = new Talk.TalkMessage();
        talkMessage.setTalkUser(makeTalkUser(message));
        talkMessage.setMessageType(message.messageType);
        talkMessage.setContentType(message.contentType);
        talkMessage.setExtraData(message.extraData);
        talkMessage.setLang(message.lang);
        talkMessage.setPayload(message.payload);
        talkMessage.setOriginPayload(message.originPayload);
        talkMessage.setTimestamp(message.timestamp);
        talkMessage.setIndex(message.index);
        // The blocked flag is computed from the fully built message, so it must be set after the
        // user and content fields.
        talkMessage.setBlocked(this.talkDataHelper.isBlockMessage(talkMessage));
        return talkMessage;
    }

    @Nullable
    private Talk.TalkUser makeTalkUser(UserInfo userInfo) {
        if (userInfo == null) {
            return null;
        }
        SessionInfo[] sessionInfos = userInfo.session;
        // A user without a session array yields no TalkUser at all, even if gpid and game code are
        // set.
        if (sessionInfos == null) {
            return null;
        }

        Talk.TalkUser talkUser = null;
        talkUser = new Talk.TalkUser();
        String gameCode = null;
        String playerID = null;
        String characterID = null;
        List<String> sessionIDList = new ArrayList<>();
        List<Talk.TalkSessionInfo> talkSessionInfoList = new ArrayList<>();
        // Player, character and game code come from the first session that has each one non-null;
        // every session still gets its own TalkSessionInfo entry.
        for (SessionInfo si : sessionInfos) {
            if (gameCode == null) {
                gameCode = si.gameCode;
            }
            if (playerID == null) {
                playerID = si.pid;
            }
            if (characterID == null) {
                characterID = si.cid;
            }
            // Only non-empty session IDs enter the ID list used for self-echo checks, while the
            // session info list keeps every entry as received.
            if (!TextUtils.isEmpty(si.sid)) {
                sessionIDList.add(si.sid);
            }
            Talk.TalkSessionInfo talkSessionInfo = new Talk.TalkSessionInfo();
            talkSessionInfo.setGameCode(si.gameCode);
            talkSessionInfo.setPlayerID(si.pid);
            talkSessionInfo.setCharacterID(si.cid);
            talkSessionInfo.setSessionID(si.sid);
            talkSessionInfo.setWorldID(si.wid);
            talkSessionInfoList.add(talkSessionInfo);
        }
        // A non-empty gpid or user-level game code overrides the value taken from the sessions.
        if (!TextUtils.isEmpty(userInfo.gpid)) {
            playerID = userInfo.gpid;
        }
        if (!TextUtils.isEmpty(userInfo.gameCode)) {
            gameCode = userInfo.gameCode;
        }
        talkUser.setPlayerID(playerID);
        talkUser.setCharacterID(characterID);
        talkUser.setGameCode(gameCode);
        talkUser.setSessionIDList(sessionIDList);

        talkUser.setExtraData(userInfo.extraData);
        talkUser.setType(userInfo.type);
        talkUser.setSessionInfoList(talkSessionInfoList);

        return talkUser;
    }

    @Nullable
    private Talk.TalkUser makeTalkUser(Message message) {
        // A null message gives a null user, which the chat handlers treat as a reason to drop the
        // message.
        if (message == null) return null;
        UserInfo userInfo = message.user;
        return makeTalkUser(userInfo);
    }

    private void notificationNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        // Notifications are ignored while rejectAPI() is true, before the bytes are even parsed.
        if (rejectAPI()) {
            return;
        }

        NotificationNtf notificationNtf = NotificationNtf.parseFrom(bytes);
        Message message = notificationNtf.message;
        if (message == null) {
            com.zalvovan.Log.w(TAG, "'message' is null");
            return;
        }
        int noticeType = notificationNtf.notificationType;
        Talk.TalkMessage talkMessage = makeTalkMessage(message);

        ChannelID channelID = notificationNtf.channelId;
        ChannelTalk.ChannelTalkRoomID channelTalkRoomID = null;
        if (channelID != null) {
            channelTalkRoomID = makeChannelTalkRoomID(channelID);
        }
        RoomID roomID = notificationNtf.roomId;
        Talk.TalkRoomID talkRoomID = null;
        if (roomID != null) {
            talkRoomID = makeTalkRoomID(roomID);
        }

        Map<String, Object> map = new HashMap<>();
        map.put("talkMessage", talkMessage);
        map.put("noticeType", noticeType);
        // Channel and room IDs are added only when present, so callers must handle either key
        // being absent.
        if (channelTalkRoomID != null) {
            map.put("channelTalkRoomID", channelTalkRoomID);
        }
        if (talkRoomID != null) {
            map.put("talkRoomID", talkRoomID);
        }

        // Index 0 marks a message that is not stored; only indexed notices are written to local
        // storage before the callback.
        if (talkMessage.getIndex() != 0) {
            List<Talk.TalkMessage> talkMessageList = new ArrayList<>();
            talkMessageList.add(talkMessage);
            talkMessageHelper.insertNoticeMessage(this.playerID, this.characterID, noticeType, talkMessageList);
        }
        talkResponse.responseTalk(9, map);
    }

    private void chatNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }
        ChatNtf chatNtf = ChatNtf.parseFrom(bytes);
        com.zalvovan.Log.v(TAG, "chatNtf : " + chatNtf);
        RoomID roomID = chatNtf.roomId;
        if (roomID == null) {
            com.zalvovan.Log.w(TAG, "'roomID' is null");
            return;
        }
        Message message = chatNtf.message;
        if (message == null) {
            com.zalvovan.Log.w(TAG, "'message' is null");
            return;
        }

        Talk.TalkRoomID talkRoomID = makeTalkRoomID(roomID);
        Talk.TalkMessage talkMessage = makeTalkMessage(message);
        Talk.TalkUser talkUser = talkMessage.getUser();
        if (talkUser == null) {
            com.zalvovan.Log.w(TAG, "'talkUser' is null");
            return;
        }
        // Without a known own session ID the self-echo check cannot run, so the message is dropped
        // instead of delivered.
        String mySessionID = getMySessionID();
        if (TextUtils.isEmpty(mySessionID)) {
            com.zalvovan.Log.w(TAG, "'mySessionID' is null or empty");
            return;
        }

        List<String> sessionIDList = talkUser.getSessionIDList();
        // A message whose sender lists this client's own session ID is dropped, so the caller
        // never gets its own chat echoed back; an empty own session ID drops every message at the
        // check above.
        if (sessionIDList.contains(mySessionID)) {
            com.zalvovan.Log.v(TAG, "ignore message. cause of mine");
            return;
        }
        // Blocked senders are matched by TalkUser equality against blockUserSet, so whatever
        // equals() compares decides which messages are hidden.
        if (blockUserSet.contains(talkUser)) {
            com.zalvovan.Log.v(TAG, "ignore message. cause of blockUser");
            return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("talkRoomID", talkRoomID);
        map.put("talkMessage", talkMessage);
        talkResponse.responseTalk(8, map);
        // Storage happens after the callback here, while notificationNtf and leaveRoomNtf store
        // before calling back.
        if (talkMessage.getIndex() != 0) {
            List<Talk.TalkMessage> talkMessageList = new ArrayList<>();
            talkMessageList.add(talkMessage);
            talkMessageHelper.insertMessage(talkRoomID, talkMessageList);
        }
    }

    private List<com.zalvovan.TCPSession.Property> makeSessionPropertyList(SessionProperty[] sessionPropertyArray) {
        List<com.zalvovan.TCPSession.Property> propertyList = new ArrayList<>();
        if (sessionPropertyArray == null) {
            return propertyList;
        }
        for (SessionProperty sp : sessionPropertyArray) {
            // Property type 0 carries only a key; any other property type is read by its value
            // type.
            if (sp.propertyType == 0) {
                com.zalvovan.TCPSession.KeyOnlyProperty keyOnlyProperty = new com.zalvovan.TCPSession.KeyOnlyProperty(sp.key);
                propertyList.add(keyOnlyProperty);
            } else {
                // Value types map as 0 string, 1 int, 2 long, 3 boolean; other values are logged
                // and left out of the list.
                int valueType = sp.valueType;
                if (valueType == 0) {
                    com.zalvovan.TCPSession.StringProperty stringProperty = new com.zalvovan.TCPSession.StringProperty(sp.key, sp.stringValue);
                    propertyList.add(stringProperty);
                } else if (valueType == 3) {
                    com.zalvovan.TCPSession.BooleanProperty booleanProperty = new com.zalvovan.TCPSession.BooleanProperty(sp.key, sp.boolenValue);
                    propertyList.add(booleanProperty);
                } else if (valueType == 1) {
                    com.zalvovan.TCPSession.IntProperty intProperty = new com.zalvovan.TCPSession.IntProperty(sp.key, sp.intValue);
                    propertyList.add(intProperty);
                } else if (valueType == 2) {
                    com.zalvovan.TCPSession.LongProperty longProperty = new com.zalvovan.TCPSession.LongProperty(sp.key, sp.longValue);
                    propertyList.add(longProperty);
                } else {
                    com.zalvovan.Log.w(TAG, "Unknown type : " + valueType);
                }
            }
        }
        return propertyList;
    }

    private void channelChatNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }
        ChannelChatNtf channelChatNtf = ChannelChatNtf.parseFrom(bytes);
        com.zalvovan.Log.v(TAG, "channelChatNtf : " + channelChatNtf);
        Message message = channelChatNtf.message;
        if (message == null) {
            com.zalvovan.Log.w(TAG, "message is null");
            return;
        }
        ChannelID channelID = channelChatNtf.channelId;
        if (channelID == null) {
            com.zalvovan.Log.w(TAG, "channelID is null");
            return;
        }

        String roomTag = channelID.channelName;
        // Channel messages without a channel name are dropped before any user or block check.
        if (TextUtils.isEmpty(roomTag)) {
            com.zalvovan.Log.w(TAG, "'roomTag' is null or empty");
            return;
        }
        boolean toChannelSet = channelChatNtf.toChannelSet;
        ChannelTalk.ChannelTalkRoomID channelTalkRoomID = makeChannelTalkRoomID(channelID);

        Talk.TalkMessage talkMessage = makeTalkMessage(message);
        Talk.TalkUser talkUser = talkMessage.getUser();
        if (talkUser == null) {
            com.zalvovan.Log.w(TAG, "'talkMessage.user' is null");
            return;
        }
        String mySessionID = getMySessionID();
        if (TextUtils.isEmpty(mySessionID)) {
            com.zalvovan.Log.w(TAG, "'mySessionID' is null or empty");
            return;
        }

        List<String> sessionIDList = talkUser.getSessionIDList();
        // Same self-echo filter as in chatNtf: a sender session list containing this client's
        // session ID means the message came from this client.
        if (sessionIDList.contains(mySessionID)) {
            com.zalvovan.Log.v(TAG, "ignore message. cause of mine");
            return;
        }
        if (blockUserSet.contains(talkUser)) {
            com.zalvovan.Log.v(TAG, "ignore message. cause of blockUser");
            return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("channelTalkRoomID", channelTalkRoomID);
        map.put("toChannelSet", toChannelSet);
        // A missing target filter becomes an empty property list, never null.
        map.put("propertyList", makeSessionPropertyList(channelChatNtf.targetFilter));
        map.put("talkMessage", talkMessage);
        talkResponse.responseChannelTalk(6, map);
    }

    private void leaveChannelRes(byte[] bytes) throws InvalidProtocolBufferNanoException {
        LeaveChannelRes leaveChannelRes = LeaveChannelRes.parseFrom(bytes);
        int errorCode = leaveChannelRes.error;
        com.zalvovan.Log.v(TAG, "leaveChannelRes : " + errorCode);
        // A failed leave carries only the result, with no channel ID.
        if (errorCode != 0) {      // fail
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            talkResponse.responseChannelTalk(3, map);
        } else {                    // success
            ChannelID channelID = leaveChannelRes.channelId;
            // Success without a channel ID is reported under the same code as a failure with
            // result -1.
            if (channelID == null) {
                com.zalvovan.Result result = new com.zalvovan.Result(-1, "'leaveChannelRes.channelId' is null");
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                talkResponse.responseChannelTalk(3, map);
            } else {
                ChannelTalk.ChannelTalkRoomID channelTalkRoomID = makeChannelTalkRoomID(channelID);

                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                map.put("channelTalkRoomID", channelTalkRoomID);
                talkResponse.responseChannelTalk(3, map);
            }

        }
    }

    private List<Talk.FailedTalkUser> makeFailedRequestTalkUserList(int[] failedReason, UserInfo[] failedUser) {
        List<Talk.FailedTalkUser> failedTalkUserList = new ArrayList<>();
        if (failedReason == null || failedUser == null) {
            return failedTalkUserList;
        }
        // Reasons and users pair by position; an empty array on either side or a length mismatch
        // gives an empty list, and null users are skipped without shifting the pairing.
        if (failedReason.length > 0 && failedUser.length > 0) {
            if (failedReason.length != failedUser.length) {
                return failedTalkUserList;
            }
            for (int i = 0; i < failedReason.length; i++) {
                UserInfo userInfo = failedUser[i];
                if (userInfo == null) {
                    continue;
                }
                Talk.TalkUser talkUser = makeTalkUser(userInfo);
                int reason = failedReason[i];
                Talk.FailedTalkUser ft = new Talk.FailedTalkUser();
                ft.setTalkUser(talkUser);
                ft.setReason(reason);
                failedTalkUserList.add(ft);
            }
        }
        return failedTalkUserList;
    }

    private void joinRoomRes(byte[] bytes, long sequence) throws InvalidProtocolBufferNanoException {
        JoinRoomRes joinRoomRes = JoinRoomRes.parseFrom(bytes);
        int errorCode = joinRoomRes.error;
        com.zalvovan.Log.v(TAG, "errorCode : " + errorCode);
        if (errorCode != 0) {      // fail
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            // The room ID kept for this request sequence is attached to the failure and removed,
            // so each pending entry is consumed by its first failed reply.
            if (failedTalkRoomID.containsKey(sequence)) {
                map.put("talkRoomID", failedTalkRoomID.get(sequence));
                failedTalkRoomID.remove(sequence);
            }
            talkResponse.responseTalk(3, map);

        } else {                    // success
            RoomInfo roomInfo = joinRoomRes.roomInfo;
            if (roomInfo == null) {
                com.zalvovan.Result result = new com.zalvovan.Result(-1, "'joinRoomRes.roomInfo' is null");
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                // Success code with no room info is treated as a failure, and the pending room ID
                // for this sequence is consumed the same way.
                if (failedTalkRoomID.containsKey(sequence)) {
                    map.put("talkRoomID", failedTalkRoomID.get(sequence));
                    failedTalkRoomID.remove(sequence);
                }
                talkResponse.responseTalk(3, map);
            } else {
                Talk.TalkRoom talkRoom = makeTalkRoom(roomInfo);

                List<Talk.FailedTalkUser> failedTalkUserList = makeFailedRequestTalkUserList(
                        joinRoomRes.failedReason, joinRoomRes.failedUser);

                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                map.put("talkRoom", talkRoom);
                map.put("failedTalkUserList", failedTalkUserList);
                talkResponse.responseTalk(3, map);
            }

        }
    }

    private void respondInvitationRes(byte[] bytes) throws InvalidProtocolBufferNanoException {
        RespondInvitationRes respondInvitationRes = RespondInvitationRes.parseFrom(bytes);
        int errorCode = respondInvitationRes.error;
        com.zalvovan.Log.v(TAG, "errorCode : " + errorCode);
        // Both outcomes answer under code 18 with only a result.
        if (errorCode != 0) {      // fail
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            talkResponse.responseTalk(18, map);
        } else {                    // success
            com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            talkResponse.responseTalk(18, map);
        }
    }

    private void leaveRoomNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }
        LeaveRoomNtf leaveRoomNtf = LeaveRoomNtf.parseFrom(bytes);
        RoomID roomID = leaveRoomNtf.roomId;
        if (roomID == null) {
            com.zalvovan.Log.w(TAG, "'leaveRoomNtf.roomId' is null");
            return;
        }
        Message message = leaveRoomNtf.message;
        if (message == null) {
            com.zalvovan.Log.w(TAG, "'leaveRoomNtf.message' is null");
            return;
        }
        Talk.TalkRoomID talkRoomID = makeTalkRoomID(roomID);
        Talk.TalkMessage talkMessage = makeTalkMessage(message);
        int reason = leaveRoomNtf.reason;
        UserInfo userInfo = leaveRoomNtf.actor;
        Talk.TalkUser talkUser = null;
        // The acting user is optional; the talkUser key is set only when one could be built.
        if (userInfo != null) {
            talkUser = makeTalkUser(userInfo);
        }

        Map<String, Object> map = new HashMap<>();
        map.put("talkRoomID", talkRoomID);
        map.put("talkMessage", talkMessage);
        map.put("reason", reason);
        if (talkUser != null) {
            map.put("talkUser", talkUser);
        }

        if (talkMessage.getIndex() != 0) {
            List<Talk.TalkMessage> talkMessageList = new ArrayList<>();
            talkMessageList.add(talkMessage);
            talkMessageHelper.insertMessage(talkRoomID, talkMessageList);
        }
        talkResponse.responseTalk(6, map);
    }


    private void signOutRes(byte[] bytes, long sequence) throws InvalidProtocolBufferNanoException {
        SignOutRes signOutRes = SignOutRes.parseFrom(bytes);
        int errorCode = signOutRes.error;
        com.zalvovan.Log.v(TAG, "signOutRes : " + errorCode);
        // A sequence found in signInResMap marks a sign-out sent as part of a sign-in; the stored
        // map is answered under session code 1 whether or not the sign-out failed, and the entry
        // is removed so it is answered only once.
        if (signInResMap.containsKey(sequence)) {
            if (errorCode != 0) {       // fail
                Map map = (Map) signInResMap.get(sequence);
                signInResMap.remove(sequence);
                talkResponse.responseTalkSession(1, map);

            } else {                    // success
                Map map = (Map) signInResMap.get(sequence);
                signInResMap.remove(sequence);
                talkResponse.responseTalkSession(1, map);
            }
        } else {
            if (errorCode != 0) {      // fail
                com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                talkResponse.responseTalkSession(3, map);
            } else {                    // success
                com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                talkResponse.responseTalkSession(3, map);
                // The state change is reported only when it actually changes, so a repeated
                // successful sign-out sends code 3 again but not a second state event.
                if (2 != this.talkSessionState) {
                    this.talkSessionState = 2;
                    Map<String, Object> map2 = new HashMap<>();
                    map2.put("state", this.talkSessionState);
                    talkResponse.responseTalkSession(5, map2);
                }
            }
        }
    }

    private void signOutNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }
        SignOutNtf signOutNtf = SignOutNtf.parseFrom(bytes);
        SessionInfo sessionInfo = signOutNtf.others;
        // A sign-out notice without another session's ID is dropped, so listeners under code 4
        // always get a non-empty sessionID.
        if (sessionInfo == null) {
            com.zalvovan.Log.w(TAG, "'sessionInfo' is null");
            return;
        }
        String sessionID = sessionInfo.sid;
        if (TextUtils.isEmpty(sessionID)) {
            com.zalvovan.Log.w(TAG, "'sessionInfo.sid is null");
            return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("sessionID", sessionID);
        talkResponse.responseTalkSession(4, map);
    }
}
