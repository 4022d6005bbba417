package com.zalvovan.talk;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Talk;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.ChannelID;
import com.zalvovan.talk.nano.CreateRoomNtf;
import com.zalvovan.talk.nano.CreateRoomRes;
import com.zalvovan.talk.nano.GetJoinedChannelsRes;
import com.zalvovan.talk.nano.GetMessagesRes;
import com.zalvovan.talk.nano.GetRoomInfoRes;
import com.zalvovan.talk.nano.InviteNtf;
import com.zalvovan.talk.nano.InviteRes;
import com.zalvovan.talk.nano.JoinRoomNtf;
import com.zalvovan.talk.nano.LeaveRoomRes;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.ModifyJoinInfoRes;
import com.zalvovan.talk.nano.RespondInvitationNtf;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;
import com.zalvovan.talk.nano.UserInfo;
import com.zalvovan.talk.nano.WorldChatNtf;
import com.zalvovan.talk.nano.WorldChatRes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decodes protobuf responses and notifications from the TCP session and hands the results to
 * TalkResponse as maps keyed by strings, each sent on a numeric channel code.
 */
public class TalkManager extends TCPSession implements ITCPSession {

    /**
     * Log tag taken from the canonical class name, so it follows any rename or package move.
     */
    private String TAG = TalkManager.class.getCanonicalName();
    private TalkDataHelper talkDataHelper;
    private TalkMessageHelper talkMessageHelper;
    private final TalkResponse talkResponse = new TalkResponse();
    
    /**
     * Users whose world chat messages are ignored; it is consulted by Talk.TalkUser equality.
     */
    private Set<Talk.TalkUser> blockUserSet = new HashSet<>();

    /**
     * requestTalkMessage
     * key : request Sequence Id
     * value map
     * Index : index
     * count : count
     * forwardOrder : forwardOrder
     */
    private Map<Long, Map<String, Object>> requestTalkMessages = new HashMap<>();
    /**
     * Room IDs keyed by request sequence, sent back with a failed create room response and removed
     * once used.
     */
    private Map<Long, Talk.TalkRoomID> failedTalkRoomID = new HashMap<>();

    private void createRoomRes(byte[] data, long requestSequenceID) throws InvalidProtocolBufferNanoException {
        CreateRoomRes createRoomRes = CreateRoomRes.parseFrom(data);

        int errorCode = createRoomRes.error;
        com.zalvovan.Log.v(TAG, "createRoomRes : " + errorCode);
        if (errorCode != 0) {
            // Server errors are wrapped with code 65538 and the server's error code; local parse
            // problems below use -1 instead.
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            // A room ID saved for this request sequence is reported back with the failure and then
            // dropped, so each entry is used for at most one response.
            if (failedTalkRoomID.containsKey(requestSequenceID)) {
                responseTalkDataMap.put("talkRoomID", failedTalkRoomID.get(requestSequenceID));
                failedTalkRoomID.remove(requestSequenceID);
            }
            // Failures reach the caller on the same channel, 1, as success, and only the "result"
            // entry tells them apart.
            talkResponse.responseTalk(1, responseTalkDataMap);
            return;
        }

        RoomInfo roomInfo = createRoomRes.roomInfo;
        if (roomInfo == null) {
            com.zalvovan.Result result = new com.zalvovan.Result(-1, "'createRoomRes.roomInfo' is null");
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            // Same handling as the error branch: a missing room in a successful response is also
            // reported as a failure carrying the saved room ID.
            if (failedTalkRoomID.containsKey(requestSequenceID)) {
                responseTalkDataMap.put("talkRoomID", failedTalkRoomID.get(requestSequenceID));
                failedTalkRoomID.remove(requestSequenceID);
            }
            talkResponse.responseTalk(1, responseTalkDataMap);
            return;
        }

        Talk.TalkRoom talkRoom = makeTalkRoom(roomInfo);

        // The reasons and users arrays are passed together as paired data to
        // makeFailedRequestTalkUserList.
        int[] failedReasons = createRoomRes.failedReason;
        UserInfo[] failedUser = createRoomRes.failedUser;
        List<Talk.FailedTalkUser> failedRequestUserList = makeFailedRequestTalkUserList(failedReasons, failedUser);

        com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
        Map<String /* Key */, Object /* Value */> responseTalkDataMap = new HashMap<>();
        responseTalkDataMap.put("result", result);
        responseTalkDataMap.put("talkRoom", talkRoom);
        responseTalkDataMap.put("failedTalkUserList", failedRequestUserList);
        talkResponse.responseTalk(1, responseTalkDataMap);
    }

    private void modifyJoinInfoRes(byte[] data) throws InvalidProtocolBufferNanoException {
        ModifyJoinInfoRes modifyJoinInfoRes = ModifyJoinInfoRes.parseFrom(data);

        int errorCode = modifyJoinInfoRes.error;
        com.zalvovan.Log.v(TAG, "modifyJoinInfoRes : " + errorCode);
        if (errorCode != 0) {
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            talkResponse.responseTalk(15, responseTalkDataMap);
            return;
        }

        RoomInfo roomInfo = modifyJoinInfoRes.roomInfo;
        if (roomInfo == null) {
            com.zalvovan.Result result = new com.zalvovan.Result(-1, "'modifyJoinInfoRes.roomInfo' is null");
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            talkResponse.responseTalk(15, responseTalkDataMap);
            return;
        }

        Talk.TalkRoom talkRoom = makeTalkRoom(roomInfo);
        com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
        Map<String, Object> responseTalkDataMap = new HashMap<>();
        responseTalkDataMap.put("result", result);
        responseTalkDataMap.put("talkRoom", talkRoom);
        talkResponse.responseTalk(15, responseTalkDataMap);
    }

    private void worldChatNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        // Notifications are dropped entirely while rejectAPI() is true; responses to requests in
        // this class are not gated this way.
        if (rejectAPI()) return;
        WorldChatNtf worldChatNtf = WorldChatNtf.parseFrom(data);

        Message message = worldChatNtf.message;
        if (message == null) {
            com.zalvovan.Log.w(TAG, "'message' is null");
            return;
        }

        Talk.TalkMessage talkMessage = makeTalkMessage(message);
        Talk.TalkUser talkProfile = makeTalkUser(message);

        if (talkProfile == null) {
            com.zalvovan.Log.w(TAG, "'talkProfile' is null");
            return;
        }
        String mySessionID = getMySessionID();
        // Without a known session ID, own messages cannot be recognised, so all world chat is
        // dropped instead of possibly echoing this client's own messages.
        if (TextUtils.isEmpty(mySessionID)) {
            com.zalvovan.Log.w(TAG, "'mySessionID' is null or empty");
            return;
        }

        // ignore, cause of sending by myself
        List<String> sessionIDList = talkProfile.getSessionIDList();
        if (sessionIDList.contains(mySessionID)) {
            com.zalvovan.Log.v(TAG, "ignore message. cause of mine");
            return;
        }

        // Blocked senders are matched by Talk.TalkUser equality against the local block set, so
        // the result depends on how TalkUser defines equals and hashCode.
        if (blockUserSet.contains(talkProfile)) {
            com.zalvovan.Log.v(TAG, "ignore message. cause of blockUser");
            return;
        }

        Map<String, Object> responseTalkDataMap = new HashMap<>();
        responseTalkDataMap.put("propertyList", makeSessionPropertyList(worldChatNtf.targetFilter));
        responseTalkDataMap.put("talkMessage", talkMessage);

        talkResponse.responseWorldTalk(2, responseTalkDataMap);
    }

    private void worldChatRes(byte[] data, long requestSequenceID) throws InvalidProtocolBufferNanoException {
        WorldChatRes worldChatRes = WorldChatRes.parseFrom(data);

        int errorCode = worldChatRes.error;
        com.zalvovan.Log.v(TAG, "worldChatRes : " + errorCode);
        if (errorCode != 0) {
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            // The sequence is narrowed to int for the caller, so values above Integer.MAX_VALUE
            // wrap; for example, 2^31 becomes -2^31.
            responseTalkDataMap.put("sequence", (int) requestSequenceID);
            talkResponse.responseWorldTalk(1, responseTalkDataMap);
            return;
        }

        Message message = worldChatRes.message;
        if (message == null) {
            com.zalvovan.Log.w(TAG, "'worldChatRes.message' is null");
            com.zalvovan.Result result = new com.zalvovan.Result(-1, "'worldChatRes.message' is null");
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            responseTalkDataMap.put("sequence", (int) requestSequenceID);
            talkResponse.responseWorldTalk(1, responseTalkDataMap);
            return;
        }
        Talk.TalkMessage talkMessage = makeTalkMessage(message);

        com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
        Map<String, Object> responseTalkDataMap = new HashMap<>();
        responseTalkDataMap.put("result", result);
        responseTalkDataMap.put("sequence", (int) requestSequenceID);
        responseTalkDataMap.put("talkMessage", talkMessage);
        talkResponse.responseWorldTalk(1, responseTalkDataMap);
    }

    private void getJoinedChannelsRes(byte[] data, long requestSequenceID) throws InvalidProtocolBufferNanoException {
        GetJoinedChannelsRes getJoinedChannelsRes = GetJoinedChannelsRes.parseFrom(data);

        int errorCode = getJoinedChannelsRes.error;
        com.zalvovan.Log.v(TAG, "getJoinedChannelsRes : " + errorCode);
        if (errorCode != 0) {
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            responseTalkDataMap.put("sequence", (int) requestSequenceID);
            talkResponse.responseChannelTalk(7, responseTalkDataMap);
            return;
        }

        ChannelID[] channels = getJoinedChannelsRes.channels;
        List<ChannelTalk.ChannelTalkRoomID> channelTalkRoomIDList = new ArrayList<>();
        // Null entries are skipped, so the returned list may be shorter than the server array, and
        // it is empty rather than null when there are no channels.
        if (channels != null && channels.length > 0) {
            for (ChannelID channelID : channels) {
                if (channelID == null) continue;
                ChannelTalk.ChannelTalkRoomID channelTalkRoomID = makeChannelTalkRoomID(channelID);
                channelTalkRoomIDList.add(channelTalkRoomID);
            }
        }

        com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
        Map<String, Object> responseTalkDataMap = new HashMap<>();
        responseTalkDataMap.put("result", result);
        responseTalkDataMap.put("channelTalkRoomIDList", channelTalkRoomIDList);
        responseTalkDataMap.put("sequence", (int) requestSequenceID);
        talkResponse.responseChannelTalk(7, responseTalkDataMap);
    }

    private void createRoomNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) return;

        CreateRoomNtf createRoomNtf = CreateRoomNtf.parseFrom(data);
        RoomInfo roomInfo = createRoomNtf.roomInfo;

        if (roomInfo == null) {
            com.zalvovan.Log.w(TAG, "'roomInfo' is null");
            return;
        }
        Talk.TalkRoom talkRoom = makeTalkRoom(roomInfo);

        UserInfo actor = createRoomNtf.actor;
        // The actor is optional; when it is absent the "talkUser" key is left out rather than
        // mapped to null.
        Talk.TalkUser talkUser = null;
        if (actor != null) {
            talkUser = makeTalkUser(actor);
        }

        Map<String, Object> responseTalkDataMap = new HashMap<>();
        responseTalkDataMap.put("talkRoom", talkRoom);
        if (talkUser != null) {
            responseTalkDataMap.put("talkUser", talkUser);
        }
        talkResponse.responseTalk(2, responseTalkDataMap);
    }

    private void joinRoomNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) return;

        JoinRoomNtf joinRoomNtf = JoinRoomNtf.parseFrom(data);

        RoomInfo roomInfo = joinRoomNtf.roomInfo;
        if (roomInfo == null) {
            com.zalvovan.Log.w(TAG, "'roomInfo' is null");
            return;
        }

        Message message = joinRoomNtf.message;
        if (message == null) {
            com.zalvovan.Log.w(TAG, "'message' is null");
            return;
        }

        Talk.TalkRoom talkRoom = makeTalkRoom(roomInfo);
        Talk.TalkMessage talkMessage = makeTalkMessage(message);
        UserInfo actor = joinRoomNtf.actor;
        Talk.TalkUser talkUser = null;
        if (actor != null) {
            talkUser = makeTalkUser(actor);
        }

        Map<String, Object> responseTalkDataMap = new HashMap<>();
        responseTalkDataMap.put("talkRoom", talkRoom);
        responseTalkDataMap.put("talkMessage", talkMessage);
        if (talkUser != null) {
            responseTalkDataMap.put("talkUser", talkUser);
        }
        // Only messages with a non-zero index are stored locally; a message with index 0 is still
        // sent to the caller but is not kept.
        if (talkMessage.getIndex() != 0) {
            List<Talk.TalkMessage> talkMessageList = new ArrayList<>();
            talkMessageList.add(talkMessage);
            talkMessageHelper.insertMessage(talkRoom.getTalkRoomID(), talkMessageList);
        }
        talkResponse.responseTalk(4, responseTalkDataMap);
    }

    private void respondInvitationNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) return;

        RespondInvitationNtf respondInvitationNtf = RespondInvitationNtf.parseFrom(data);

        // An absent accept field parses to false, so a missing value reads as a refusal.
        boolean accept = respondInvitationNtf.accept;
        Message message = respondInvitationNtf.message;
        Talk.TalkMessage talkMessage = null;
        if (message != null) {
            talkMessage = makeTalkMessage(message);
        }

        Map<String, Object> responseTalkDataMap = new HashMap<>();
        responseTalkDataMap.put("accept", accept);
        if (talkMessage != null) {
            responseTalkDataMap.put("talkMessage", talkMessage);
        }
        talkResponse.responseTalk(19, responseTalkDataMap);
    }

    private void inviteNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) return;

        InviteNtf inviteNtf = InviteNtf.parseFrom(data);

        RoomID roomID = inviteNtf.roomId;
        if (roomID == null) {
            com.zalvovan.Log.w(TAG, "'roomID' is null");
            return;
        }
        Talk.TalkRoomID talkRoomID = makeTalkRoomID(roomID);

        Message message = inviteNtf.message;
        if (message == null) {
            com.zalvovan.Log.w(TAG, "'inviteNtf.message' is null");
            return;
        }
        Talk.TalkMessage talkMessage = makeTalkMessage(message);

        Map<String, Object> responseTalkDataMap = new HashMap<>();
        responseTalkDataMap.put("talkRoomID", talkRoomID);
        responseTalkDataMap.put("talkMessage", talkMessage);
        talkResponse.responseTalk(17, responseTalkDataMap);
    }

    private void inviteRes(byte[] data) throws InvalidProtocolBufferNanoException {
        InviteRes inviteRes = InviteRes.parseFrom(data);

        int errorCode = inviteRes.error;
        com.zalvovan.Log.v(TAG, "inviteRes : " + errorCode);

        // Unsent users are collected before the error check, so they are reported with both
        // success and failure.
        UserInfo[] unsent = inviteRes.unsent;
        List<Talk.TalkUser> talkProfileList = new ArrayList<>();
        if (unsent != null && unsent.length > 0) {
            for (UserInfo userInfo : unsent) {
                Talk.TalkUser talkUser = makeTalkUser(userInfo);
                // Users that makeTalkUser cannot convert are left out instead of being added as
                // null.
                if (talkUser == null) continue;
                talkProfileList.add(talkUser);
            }
        }

        if (errorCode != 0) {
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            responseTalkDataMap.put("talkUserList", talkProfileList);
            talkResponse.responseTalk(16, responseTalkDataMap);
            return;
        }

        com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
        Map<String, Object> responseTalkDataMap = new HashMap<>();
        responseTalkDataMap.put("result", result);
        responseTalkDataMap.put("talkUserList", talkProfileList);
        talkResponse.responseTalk(16, responseTalkDataMap);
    }

    private void getMessagesRes(byte[] data, long requestSequenceID) throws InvalidProtocolBufferNanoException {
        GetMessagesRes getMessagesRes = GetMessagesRes.parseFrom(data);

        int errorCode = getMessagesRes.error;
        com.zalvovan.Log.v(TAG, "getMessagesRes : " + errorCode);

        Map<String, Object> requestMessageData = null;
        // The pending request parameters are removed here, before the error check, so a failed or
        // roomless response still clears its entry and the map does not grow per request.
        if (requestTalkMessages.containsKey(requestSequenceID)) {
            requestMessageData = requestTalkMessages.remove(requestSequenceID);
        }

        if (errorCode != 0) {
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            responseTalkDataMap.put("sequence", (int) requestSequenceID);
            talkResponse.responseTalk(12, responseTalkDataMap);
            return;
        }

        RoomID roomID = getMessagesRes.roomId;
        if (roomID == null) {
            com.zalvovan.Log.w(TAG, "'getMessagesRes.roomId' is null");
            com.zalvovan.Result result = new com.zalvovan.Result(-1, "'getMessagesRes.roomId' is null");
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            responseTalkDataMap.put("sequence", (int) requestSequenceID);
            talkResponse.responseTalk(12, responseTalkDataMap);
            return;
        }
        Talk.TalkRoomID talkRoomID = makeTalkRoomID(roomID);

        final List<Talk.TalkMessage> talkMessageList = new ArrayList<>();

        Message[] messages = getMessagesRes.messages;
        if (messages != null && messages.length > 0) {
            // Unlike other array loops here, null elements are not skipped before conversion.
            for (Message message : messages) {
                Talk.TalkMessage talkMessage = makeTalkMessage(message);
                talkMessageList.add(talkMessage);
            }
        }
        // Every parsed message is stored locally before any reply is built, so the later local
        // read in the else branch can see this batch.
        talkMessageHelper.insertMessage(talkRoomID, talkMessageList);

        // With no stored parameters for this sequence, the server batch itself is returned after
        // block filtering; with stored parameters, the reply comes from the local read instead and
        // this method sends nothing itself.
        if (requestMessageData == null) {
            com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
            final Map<String /* Key */, Object /* Value */> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            responseTalkDataMap.put("talkRoomID", talkRoomID);
            responseTalkDataMap.put("sequence", (int) requestSequenceID);
            // The reply map is final because the listener fills in "talkMessageList" and sends it
            // later, possibly after this method has returned.
            talkDataHelper.isBlockMessageList(talkMessageList, new TalkDataHelper.TalkDataHelperListener() {
                @Override
                public void onResult(Map<String, Object> resultData) {
                    com.zalvovan.Result result = (com.zalvovan.Result) resultData.get("result");
                    // If the block check fails, the unfiltered list is delivered, so a caller may
                    // still receive messages from blocked users in that case.
                    if (result.isSuccess()) {
                        List<Talk.TalkMessage> blockTalkMessageList = (List<Talk.TalkMessage>) resultData.get("talkMessageList");
                        responseTalkDataMap.put("talkMessageList", blockTalkMessageList);
                        talkResponse.responseTalk(12, responseTalkDataMap);
                    } else {
                        responseTalkDataMap.put("talkMessageList", talkMessageList);
                        talkResponse.responseTalk(12, responseTalkDataMap);
                    }
                }
            });
        } else {
            // Defaults used when the stored request lacks a key, holds null or holds a value of
            // the wrong type: index 0, count 0, backward order, and no filter on original
            // messages.
            long index = 0;
            int count = 0;
            boolean forwardOrder = false;
            Boolean originMessage = null;
            if (requestMessageData != null) {
                if (requestMessageData.containsKey("index")) {
                    try {
                        Object indexObj = requestMessageData.get("index");
                        if (indexObj != null) {
                            // The cast to long unboxes a Long; a boxed Integer stored under
                            // "index" throws ClassCastException and leaves index at 0.
                            index = (long) indexObj;
                        }
                    } catch (ClassCastException e) {
                        com.zalvovan.Log.w(TAG, "index is not long");
                    }
                }
                if (requestMessageData.containsKey("count")) {
                    try {
                        Object countObj = requestMessageData.get("count");
                        if (countObj != null) {
                            // The cast to int unboxes an Integer; a stored Long throws
                            // ClassCastException and count stays 0.
                            count = (int) countObj;
                        }
                    } catch (ClassCastException e) {
                        com.zalvovan.Log.w(TAG, "index is not int");
                    }
                }
                if (requestMessageData.containsKey("forwardOrder")) {
                    try {
                        Object forwardOrderObj = requestMessageData.get("forwardOrder");
                        if (forwardOrderObj != null) {
                            forwardOrder = (boolean) forwardOrderObj;
                        }
                    } catch (ClassCastException e) {
                        com.zalvovan.Log.w(TAG, "forwardOrder is not boolean");
                    }
                }
                if (requestMessageData.containsKey("originMessage")) {
                    try {
                        Object originMessageObj = requestMessageData.get("originMessage");
                        if (originMessageObj != null) {
                            originMessage = (boolean) originMessageObj;
                        }
                    } catch (ClassCastException e) {
                        com.zalvovan.Log.w(TAG, "originMessage is not boolean");
                    }
                }
            }
            // 실제 DB 에서 데이터 읽기.
            talkMessageHelper.readMessage(talkRoomID, index, count, forwardOrder, originMessage, false, requestSequenceID);
        }

    }

    private void getRoomInfoRes(byte[] data, long requestSequenceID) throws InvalidProtocolBufferNanoException {
        GetRoomInfoRes getRoomInfoRes = GetRoomInfoRes.parseFrom(data);

        int errorCode = getRoomInfoRes.error;
        com.zalvovan.Log.v(TAG, "getRoomInfoRes : " + errorCode);
        if (errorCode != 0) {
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            responseTalkDataMap.put("sequence", (int) requestSequenceID);
            talkResponse.responseTalk(11, responseTalkDataMap);
            return;
        }

        List<Talk.TalkRoom> talkRoomList = new ArrayList<>();
        RoomInfo[] roomInfo = getRoomInfoRes.roomInfo;
        if (roomInfo != null) {
            // Null room entries are skipped, so talkRoomList may be shorter than the server array,
            // or empty.
            for (RoomInfo info :roomInfo) {
                if (info == null) continue;
                Talk.TalkRoom talkRoom = makeTalkRoom(info);
                talkRoomList.add(talkRoom);
            }
        }

        com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
        Map<String, Object> responseTalkDataMap = new HashMap<>();
        responseTalkDataMap.put("result", result);
        responseTalkDataMap.put("sequence", (int) requestSequenceID);
        responseTalkDataMap.put("talkRoomList", talkRoomList);
        talkResponse.responseTalk(11, responseTalkDataMap);
    }

    private void leaveRoomRes(byte[] data) throws InvalidProtocolBufferNanoException {
        LeaveRoomRes leaveRoomRes = LeaveRoomRes.parseFrom(data);

        int errorCode = leaveRoomRes.error;
        com.zalvovan.Log.v(TAG, "leaveRoomRes : " + errorCode);

        if (errorCode != 0) {
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            talkResponse.responseTalk(5, responseTalkDataMap);
            return;
        }

        // Failed users are built before the room ID check, but they are only sent on the success
        // path.
        int[] failedReasons = leaveRoomRes.failedReason;
        UserInfo[] failedUserList = leaveRoomRes.failedUser;
        List<Talk.FailedTalkUser> failedRequestUserList = makeFailedRequestTalkUserList(failedReasons, failedUserList);

        // A successful response without a room ID is turned into a -1 failure, and the failed user
        // list is dropped.
        RoomID roomID = leaveRoomRes.roomId;
        if (roomID == null) {
            com.zalvovan.Log.w(TAG, "'leaveRoomRes.roomId' is null");
            com.zalvovan.Result result = new com.zalvovan.Result(-1, "'leaveRoomRes.roomId' is null");
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            talkResponse.responseTalk(5, responseTalkDataMap);
            return;
        }
        com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
        Talk.TalkRoomID talkRoomID = makeTalkRoomID(roomID);
        Map<String, Object> responseTalkDataMap = new HashMap<>();
        responseTalkDataMap.put("result", result);
        responseTalkDataMap.put("talkRoomID", talkRoomID);
        responseTalkDataMap.put("failedTalkUserList", failedRequestUserList);
        talkResponse.responseTalk(5, responseTalkDataMap);
    }

}
