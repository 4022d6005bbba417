package com.zalvovan.talk;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Talk;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.BlockHistory;
import com.zalvovan.talk.nano.GetBlockHistoryRes;
import com.zalvovan.talk.nano.GetSimpleJoinedRoomsRes;
import com.zalvovan.talk.nano.RegisterDeviceNtf;
import com.zalvovan.talk.nano.RegisterDeviceRes;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.SimpleRoomInfo;
import com.zalvovan.talk.nano.UserInfo;
import com.zalvovan.talk.nano.UserOnlineNtf;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalkManager extends TCPSession implements ITCPSession {

    /***********************************************************************************************
     * private
     **********************************************************************************************/
    private String TAG = TalkManager.class.getCanonicalName();

    private final TalkSender talkSender = new TalkSender();
    private final TalkResponse talkResponse = new TalkResponse();

    private TalkDataHelper talkDataHelper;
    private TalkMessageHelper talkMessageHelper;

    private volatile int talkSessionState = 1;

    // sign in results kept by sequence
    private Map<Long, Object> signInResMap = new HashMap<>();

    /***********************************************************************************************
     * Talk app support requests
     **********************************************************************************************/
    public int executeTalkAppSupport(int requestType, Map<String, Object> parameters) {
        // Each request type maps to one handler; any unlisted type, including 2 and 3, returns
        // -999 and sends nothing.
        switch (requestType) {
            case 1:
                return registerDevice(parameters);
            case 4:
                return requestSimpleTalkRooms(parameters);
            case 5:
                return requestNoticeRoomInfo(parameters);
            case 6:
                return requestNoticeMessages(parameters);
            case 7:
                return readNoticeMessage(parameters);
            case 8:
                return getChattingPushOnOff(parameters);
            case 9:
                return setChattingPushOnOff(parameters);
            case 10:
                return requestOnlineUsers(parameters);
            case 11:
                // search notice messages
                Integer noticeType = null;
                String keyword = null;
                long index = -1;
                Integer count = null;
                boolean likeSearch = false;
                boolean forwardOrder = false;
                if (null != parameters) {
                    if (parameters.containsKey("noticeType")) {
                        try {
                            Object noticeTypeObject = parameters.get("noticeType");
                            // Each parameter keeps its default when the key is absent, maps to
                            // null, or has the wrong boxed type; a wrong type is only logged, e.g.
                            // an Integer given for index is refused by the (long) cast and index
                            // stays -1.
                            noticeType = (null != noticeTypeObject) ? (int)noticeTypeObject : null;
                        } catch (ClassCastException e) {
                            Log.w(TAG, "noticeType is not Integer");
                        }
                    }
                    if (parameters.containsKey("keyword")) {
                        try {
                            Object keywordObject = parameters.get("keyword");
                            keyword = (null != keywordObject) ? (String)keywordObject : null;
                        } catch (ClassCastException e) {
                            Log.w(TAG, "keyword is not String");
                        }
                    }
                    if (parameters.containsKey("index")) {
                        try {
                            Object indexObject = parameters.get("index");
                            index = (null != indexObject) ? (long)indexObject : -1;
                        } catch (ClassCastException e) {
                            Log.w(TAG, "index is not long");
                        }
                    }
                    if (parameters.containsKey("count")) {
                        try {
                            Object countObject = parameters.get("count");
                            count = (null != countObject) ? (int)countObject : null;
                        } catch (ClassCastException e) {
                            Log.w(TAG, "count is not int");
                        }
                    }
                    if (parameters.containsKey("likeSearch")) {
                        try {
                            Object likeSearchObject = parameters.get("likeSearch");
                            likeSearch = (null != likeSearchObject) ? (boolean)likeSearchObject : false;
                        } catch (ClassCastException e) {
                            Log.w(TAG, "likeSearch is not boolean");
                        }
                    }
                    if (parameters.containsKey("forwardOrder")) {
                        try {
                            Object forwardOrderObject = parameters.get("forwardOrder");
                            forwardOrder = (null != forwardOrderObject) ? (boolean)forwardOrderObject : false;
                        } catch (ClassCastException e) {
                            Log.w(TAG, "forwardOrder is not boolean");
                        }
                    }
                }

                // In this search, -1 for index and null for noticeType and count are passed
                // through as they are, so searchNoticeMessage decides what an absent value means.
                return searchNoticeMessage(noticeType, keyword, index, count, likeSearch, forwardOrder);
            default:
                return -999;
        }
    }

    /***********************************************************************************************
     * Talk APIs
     **********************************************************************************************/
    private String characterID;
    private String playerID;
    private String deviceKey;

    /**
     * Returns -1 when gamePlayerID is missing, null or not a String, -2 when it is empty, and
     * otherwise 1 after sending; unlike the other requests, this one does no rejectAPI() check and
     * does not return the sequence.
     */
    private int registerDevice(Map<String, Object> parameters) {
        String gamePlayerID = null;
        boolean forced = false;

        if (null != parameters) {
            if (parameters.containsKey("gamePlayerID")) {
                try {
                    Object gamePlayerIDObject = parameters.get("gamePlayerID");
                    gamePlayerID = (null != gamePlayerIDObject) ? (String)gamePlayerIDObject : null;
                } catch (ClassCastException e) {
                    Log.w(TAG, "gamePlayerID is not String");
                }
            }

            // the given language is read but not used
            if (parameters.containsKey("language")) {
                try {
                    parameters.get("language");
                } catch (ClassCastException e) {
                    Log.w(TAG, "language is not String");
                }
            }

            if (parameters.containsKey("forced")) {
                try {
                    Object forcedObject = parameters.get("forced");
                    forced = (null != forcedObject) ? (boolean)forcedObject : false;
                } catch (ClassCastException e) {
                    Log.w(TAG, "forced is not boolean");
                }
            }
        }

        // The field playerID is the starting value, but every path that reaches the send has
        // replaced it with the validated gamePlayerID.
        String tmpGamePlayerID = playerID;

        // 1 validate gamePlayerID
        if (null == gamePlayerID) {
            Log.w(TAG, "gamePlayerID is null");
            return -1;
        } else {
            if (TextUtils.isEmpty(gamePlayerID)) {
                Log.w(TAG, "gamePlayerID is empty");
                return -2;
            } else {
                tmpGamePlayerID = gamePlayerID;
            }
        }

        // 2 language of the device
        String localeLanguage = "";
        // localeLanguage always starts empty, so the device language from
        // Talk.getISO2LanguageCode() is always the one sent.
        if (TextUtils.isEmpty(localeLanguage)) {
            localeLanguage = Talk.getISO2LanguageCode();
        }

        // 3 op & sequence
        int op = 0;
        // A new sequence is taken per request so that the response can be matched to it.
        long sequence = getSequence();

        // 4 send
        talkSender.registerDeviceReq(Configuration.getGameCode(),
                characterID, playerID, tmpGamePlayerID, deviceKey,
                localeLanguage, op, forced, sequence);

        return 1;
    }

    private int requestSimpleTalkRooms(Map<String, Object> parameters) {
        int roomType = 0;
        boolean byPlayerID = false;

        if (null != parameters) {
            if (parameters.containsKey("roomType")) {
                try {
                    Object roomTypeObject = parameters.get("roomType");
                    roomType = (null != roomTypeObject) ? (int)roomTypeObject : 0;
                } catch (ClassCastException e) {
                    Log.w(TAG, "roomType is not int");
                }
            }

            if (parameters.containsKey("byPlayerID")) {
                try {
                    Object byPlayerIDObject = parameters.get("byPlayerID");
                    byPlayerID = (null != byPlayerIDObject) ? (boolean)byPlayerIDObject : false;
                } catch (ClassCastException e) {
                    Log.w(TAG, "byPlayerID is not boolean");
                }
            }
        }

        // roomType defaults to 0 when absent, null or of the wrong type, so only an explicit
        // negative value is refused.
        if (roomType < 0) {
            Log.w(TAG, "roomType is must be > -1");
            return -1;
        }

        // The rejectAPI() check follows argument validation, so a bad roomType gives -1 even when
        // the session is not authenticated.
        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -2;
        }

        long sequence = getSequence();

        talkSender.getSimpleJoinedRoomsReq(roomType, byPlayerID, sequence);

        // The sequence is returned as the request handle and is cast to int, so a sequence beyond
        // the int range would come back truncated; negative codes are reserved for validation
        // failures.
        return (int) sequence;
    }

    private int requestNoticeRoomInfo(Map<String, Object> parameters) {
        Integer noticeType = null;

        if (null != parameters) {
            if (parameters.containsKey("noticeType")) {
                try {
                    Object noticeTypeObject = parameters.get("noticeType");
                    noticeType = (null != noticeTypeObject) ? (int)noticeTypeObject : null;
                } catch (ClassCastException e) {
                    Log.w(TAG, "noticeType is not int");
                }
            }
        }

        // validate noticeType
        if (null == noticeType) {
            Log.w(TAG, "noticeType is null");
            return -1;
        }
        // noticeType 0 is accepted; only negative values are refused.
        if (noticeType < 0) {
            Log.w(TAG, "noticeType must be > -1");
            return -2;
        }

        // reject api
        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -3;
        }

        // sequence
        long sequence = getSequence();

        // send
        talkSender.notificationSummaryReq(noticeType, sequence);

        return (int) sequence;
    }

    private int requestNoticeMessages(Map<String, Object> parameters) {
        Integer noticeType = null;
        long index = 0;
        int count = 0;
        boolean forwardOrder = false;
        boolean cache = false;

        if (null != parameters) {
            if (parameters.containsKey("noticeType")) {
                try {
                    Object noticeTypeObject = parameters.get("noticeType");
                    noticeType = (null != noticeTypeObject) ? (int)noticeTypeObject : null;
                } catch (ClassCastException e) {
                    Log.w(TAG, "noticeType is not int");
                }
            }

            if (parameters.containsKey("index")) {
                try {
                    Object indexObject = parameters.get("index");
                    index = (null != indexObject) ? (long)indexObject : 0;
                } catch (ClassCastException e) {
                    Log.w(TAG, "index is not long");
                }
            }

            if (parameters.containsKey("count")) {
                try {
                    Object countObject = parameters.get("count");
                    count = (null != countObject) ? (int)countObject : 0;
                } catch (ClassCastException e) {
                    Log.w(TAG, "index is not int");
                }
            }

            if (parameters.containsKey("forwardOrder")) {
                try {
                    Object forwardOrderObject = parameters.get("forwardOrder");
                    forwardOrder = (null != forwardOrderObject) ? (boolean)forwardOrderObject : false;
                } catch (ClassCastException e) {
                    Log.w(TAG, "forwardOrder is not boolean");
                }
            }

            if (parameters.containsKey("cache")) {
                try {
                    Object cacheObject = parameters.get("cache");
                    cache = (null != cacheObject) ? (boolean)cacheObject : false;
                } catch (ClassCastException e) {
                    Log.w(TAG, "cache is not boolean");
                }
            }
        }

        // validate noticeType
        if (null == noticeType) {
            Log.w(TAG, "noticeType is null");
            return -1;
        }
        if (noticeType < 0) {
            Log.w(TAG, "noticeType must be > -1");
            return -2;
        }

        // reject api
        if (rejectAPI() && !cache) {
            Log.w(TAG, "Not authenticated");
            return -3;
        }

        // sequence
        long sequence = getSequence();

        // index validation
        long tmpIndex = index;
        // A non-positive index starts the read at 1, so 0 and -5 both read from index 1; the
        // clamped value feeds only the cache path and the local read path.
        if (tmpIndex <= 0) {
            tmpIndex = 1;
        }

        // count validation
        int tmpCount = count;
        if (tmpCount <= 0) {
            tmpCount = 10;
        }
        // The cap tests the raw count, not tmpCount, so any count above 50 becomes 50 and a
        // non-positive count has already become 10; e.g. 0 gives 10, 80 gives 50, 30 stays 30.
        if (count > 50) {
            tmpCount = 50;
        }

        if (cache) {
            talkMessageHelper.readNoticeMessageCache(playerID, characterID, noticeType,
                    tmpIndex, tmpCount, forwardOrder, sequence);

            return (int) sequence;
        } else {
            // The branch tests the raw index, so a server request goes out only when no positive
            // index was given; it then carries the raw index and count, not the clamped tmpIndex
            // and tmpCount.
            if (index <= 0) {
                // send
                talkSender.getNotificationsReq(noticeType, index, count, forwardOrder, sequence);

                return (int) sequence;
            } else {
                // readNoticeMessage
                talkMessageHelper.readNoticeMessage(playerID, characterID, noticeType,
                        tmpIndex, tmpCount, forwardOrder, true, sequence);

                return (int) sequence;
            }
        }


    }

    /**
     * Return codes: -1 or -2 for a missing or negative noticeType, -3 or -4 for a missing or
     * non-positive lastReadMessageIndex, -5 when not authenticated, 1 once sent.
     */
    private int readNoticeMessage(Map<String, Object> parameters) {
        Integer noticeType = null;
        Long lastReadMessageIndex = null;

        if (null != parameters) {
            if (parameters.containsKey("noticeType")) {
                try {
                    Object noticeTypeObject = parameters.get("noticeType");
                    noticeType = (null != noticeTypeObject) ? (int)noticeTypeObject : null;
                } catch (ClassCastException e) {
                    Log.w(TAG, "noticeType is not int");
                }
            }

            if (parameters.containsKey("lastReadMessageIndex")) {
                try {
                    Object lastReadMessageIndexObject = parameters.get("lastReadMessageIndex");
                    // The value must be a boxed Long; an Integer is refused by the cast and leaves
                    // the index null, which then returns -3.
                    lastReadMessageIndex = (null != lastReadMessageIndexObject) ? (long)lastReadMessageIndexObject : null;
                } catch (ClassCastException e) {
                    Log.w(TAG, "lastReadMessageIndex is not long");
                }
            }
        }

        // validate noticeType
        if (null == noticeType) {
            Log.w(TAG, "noticeType is null");
            return -1;
        }
        if (noticeType < 0) {
            Log.w(TAG, "noticeType must be > -1");
            return -2;
        }

        // validate lastReadMessageIndex
        if (null == lastReadMessageIndex) {
            Log.w(TAG, "lastReadMessageIndex is null");
            return -3;
        }
        if (lastReadMessageIndex < 1L) {
            Log.w(TAG, "lastReadMessageIndex must be > 0");
            return -4;
        }

        // reject api
        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -5;
        }

        // sequence
        long sequence = getSequence();

        talkSender.readNotificationReq(noticeType, lastReadMessageIndex, sequence);

        return 1;
    }

    private int getChattingPushOnOff(Map<String, Object> parameters) {

        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -1;
        }

        long sequence = getSequence();

        talkSender.getChatPushOnOffReq(sequence);

        return 1;
    }

    private int setChattingPushOnOff(Map<String, Object> parameters) {
        Boolean receiveChattingPush = null;

        if (null != parameters) {
            if (parameters.containsKey("receiveChattingPush")) {
                try {
                    Object receiveChattingPushObject = parameters.get("receiveChattingPush");
                    // The ternary needs null for an absent value, so a null entry stays null and
                    // returns -1 instead of defaulting to false.
                    receiveChattingPush = (null != receiveChattingPushObject) ? (boolean)receiveChattingPushObject : null;
                } catch (ClassCastException e) {
                    Log.w(TAG, "receiveChattingPush is not boolean");
                }
            }
        }

        // validate receiveChattingPush
        if (null == receiveChattingPush) {
            Log.w(TAG, "receiveChattingPush is null");
            return -1;
        }

        // reject api
        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -2;
        }

        // sequence
        long sequence = getSequence();

        // send
        talkSender.chatPushOnOffReq(receiveChattingPush, sequence);

        return 1;
    }

    private int requestOnlineUsers(Map<String, Object> parameters) {

        // 1 validate talkUserList
        List<Talk.TalkUser> talkUserList = getTalkUserList(parameters);
        // Only a null list is refused; an empty list passes and sends a request with no users.
        if (null == talkUserList) {
            Log.w(TAG, "talkUserList is null");
            return -1;
        }

        // 2 reject api
        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -2;
        }

        // 3 convert TalkUser -> UserInfo
        List<UserInfo> userInfoList = new ArrayList<>();

        // The null test is redundant after the check above; the size test lets an empty list
        // through as an empty request.
        if (null != talkUserList && talkUserList.size() > 0) {
            for (Talk.TalkUser talkUser : talkUserList) {
                userInfoList.add(makeUserInfo(talkUser));
            }
        }

        // 4 send getUsersReq
        long sequence = getSequence();

        talkSender.getUsersReq(userInfoList, sequence);

        return (int) sequence;
    }

    /***********************************************************************************************
     * responseServer Talk Message Res
     **********************************************************************************************/
    private void getBlockHistoryRes(byte[] bytes, long sequence) throws InvalidProtocolBufferNanoException {
        GetBlockHistoryRes res = GetBlockHistoryRes.parseFrom(bytes);

        int error = res.error;

        Log.v(TAG, "getBlockHistoryRes : " + error);

        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("result", result);

            // keep the failure and sign out
            signInResMap.clear();
            signInResMap.put(sequence, parameters);

            talkSender.signOutReq(sequence);
        } else {
            List<TalkConfiguration.BlockHistory> blockHistoryList = new ArrayList<>();

            BlockHistory[] histories = res.history;
            if (null != histories && histories.length > 0) {
                for (BlockHistory history : histories) {
                    Talk.TalkUser blockedUser = makeTalkUser(history.blockedUser);
                    blockHistoryList.add(new TalkConfiguration.BlockHistory(blockedUser, history.blockTimestamp,
                            history.unblockTimestamp));
                }
            }

            // replace the stored block history
            talkDataHelper.dropBlockTable();
            talkDataHelper.createBlockTable();
            talkDataHelper.insertBlockHistory(blockHistoryList, new TalkDataHelper.TalkDataHelperListener() {
                @Override
                public void onResult(Map<String, Object> map) {}
            });

            // A successful block history response with no sign-in entry stored under the same
            // sequence is still treated as a failure: the map is reset to hold only this failure
            // and a sign-out is sent for that sequence.
            if (!signInResMap.containsKey(sequence)) {
                Result result = new Result(65538, "signInResMap is not exist");

                Map<String, Object> parameters = new HashMap<>();
                parameters.put("result", result);

                signInResMap.clear();
                signInResMap.put(sequence, parameters);

                talkSender.signOutReq(sequence);
                return;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> signInParameters = (Map<String, Object>) signInResMap.get(sequence);

            // talk Session state
            if (talkSessionState != 3) {
                talkSessionState = 3;

                Map<String, Object> stateMap = new HashMap<>();
                stateMap.put("state", talkSessionState);

                talkResponse.responseTalkSession(5, stateMap);
            }

            talkResponse.responseTalkSession(1, signInParameters);
        }
    }

    /**
     * Both outcomes report as app support event 1, carrying either the server error code or
     * success.
     */
    private void registerDeviceRes(byte[] bytes) throws InvalidProtocolBufferNanoException {
        RegisterDeviceRes res = RegisterDeviceRes.parseFrom(bytes);

        int error = res.error;

        Log.v(TAG, "registerDeviceRes : " + error);

        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("result", result);

            talkResponse.responseTalkAppSupport(1, parameters);
        } else {
            Result result = new Result(0, "Success");

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("result", result);

            talkResponse.responseTalkAppSupport(1, parameters);
        }
    }

    private void registerDeviceNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        Log.v(TAG, "registerDeviceNtf");

        RegisterDeviceNtf.parseFrom(bytes);

        // The same map is first sent empty as app support event 2 and then, with the result added,
        // as session event 3; the put happens after the first call, so moving it earlier would
        // change what event 2 receives.
        Map<String, Object> parameters = new HashMap<>();

        // responseTalkAppSupport
        talkResponse.responseTalkAppSupport(2, parameters);

        // responseTalkSession
        Result result = new Result(0, "Success");

        parameters.put("result", result);

        talkResponse.responseTalkSession(3, parameters);

        // talk Session state
        if (2 != talkSessionState) {
            talkSessionState = 2;

            Map<String, Object> stateMap = new HashMap<>();
            stateMap.put("state", talkSessionState);

            talkResponse.responseTalkSession(5, stateMap);
        }
    }

    private void userOnlineNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        // Notifications that arrive while rejectAPI() is true are dropped without parsing.
        if (rejectAPI()) {
            return;
        }

        UserOnlineNtf ntf = UserOnlineNtf.parseFrom(bytes);

        // online
        boolean online = ntf.online;

        // sessionID
        SessionInfo sessionInfoObject = ntf.session;
        // The notification is dropped when the session, its sid, the user, or the converted user
        // is missing, so listeners always get a non-empty sessionID and a TalkUser.
        if (null == sessionInfoObject) {
            Log.w(TAG, "'sessionInfo' is null");
            return;
        }
        String sessionID = sessionInfoObject.sid;
        if (TextUtils.isEmpty(sessionID)) {
            Log.w(TAG, "'sessionInfo.sid is null");
            return;
        }

        // gameCode
        String gameCode = sessionInfoObject.gameCode;

        // userInfo -> talkUser
        UserInfo userInfo = ntf.user;
        if (null == userInfo) {
            Log.w(TAG, "'userInfo' is null");
            return;
        }

        Talk.TalkUser talkUser = makeTalkUser(userInfo);
        if (null == talkUser) {
            Log.w(TAG, "'talkUser' is null");
            return;
        }

        // roomID[] -> List<TalkRoomID>
        RoomID[] roomIDs = ntf.roomId;

        List<Talk.TalkRoomID> talkRoomIDList = new ArrayList<>();

        // Rooms that are null or have an empty roomTag are skipped, so the list may be shorter
        // than the server array or empty.
        if (null != roomIDs && roomIDs.length > 0) {
            for (RoomID roomID : roomIDs) {
                if (null == roomID) {
                    continue;
                }

                if (TextUtils.isEmpty(roomID.roomTag)) {
                    continue;
                }
                talkRoomIDList.add(makeTalkRoomID(roomID));
            }
        }

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("online", online);
        parameters.put("sessionID", sessionID);
        parameters.put("gameCode", gameCode);
        parameters.put("talkUser", talkUser);
        parameters.put("talkRoomIDList", talkRoomIDList);

        talkResponse.responseTalkAppSupport(3, parameters);
    }

    private void getSimpleJoinedRoomsRes(byte[] bytes, long sequence) throws InvalidProtocolBufferNanoException {
        GetSimpleJoinedRoomsRes res = GetSimpleJoinedRoomsRes.parseFrom(bytes);

        int error = res.error;

        Log.v(TAG, "getSimpleJoinedRoomsRes : " + error);

        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("result", result);
            // The sequence is passed back as an int in both outcomes, so callers can match this
            // reply against the value returned by requestSimpleTalkRooms.
            parameters.put("sequence", (int) sequence);

            talkResponse.responseTalkAppSupport(4, parameters);
        } else {
            List<TalkAppSupport.SimpleTalkRoom> simpleTalkRoomList = new ArrayList<>();

            SimpleRoomInfo[] roomInfos = res.rooms;
            if (null != roomInfos) {
                // Null room entries are skipped; a null rooms array gives an empty list with a
                // success result.
                for (SimpleRoomInfo roomInfo : roomInfos) {
                    if (null == roomInfo) {
                        continue;
                    }
                    simpleTalkRoomList.add(makeSimpleTalkRoom(roomInfo));
                }
            }

            Result result = new Result(0, "Success");

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("result", result);
            parameters.put("sequence", (int) sequence);
            parameters.put("simpleTalkRoomList", simpleTalkRoomList);

            talkResponse.responseTalkAppSupport(4, parameters);
        }
    }

}
