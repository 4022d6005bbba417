package com.zalvovan.talk;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.ChannelTalk.ChannelTalkRoomID;
import com.zalvovan.Result;
import com.zalvovan.Talk.TalkMessage;
import com.zalvovan.Talk.TalkRoom;
import com.zalvovan.Talk.TalkRoom.TalkRoomOption;
import com.zalvovan.Talk.TalkRoomID;
import com.zalvovan.Talk.TalkUser;
import com.zalvovan.TalkAppSupport.SimpleTalkRoom;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.ChannelID;
import com.zalvovan.talk.nano.ChatRes;
import com.zalvovan.talk.nano.GetJoinedRoomIdsRes;
import com.zalvovan.talk.nano.JoinChannelNtf;
import com.zalvovan.talk.nano.JoinChannelRes;
import com.zalvovan.talk.nano.LeaveChannelNtf;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.ModifyRoomInfoNtf;
import com.zalvovan.talk.nano.ModifyRoomInfoRes;
import com.zalvovan.talk.nano.ModifyUserNtf;
import com.zalvovan.talk.nano.ModifyUserRes;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;
import com.zalvovan.talk.nano.SignInNtf;
import com.zalvovan.talk.nano.SignInRes;
import com.zalvovan.talk.nano.SimpleRoomInfo;
import com.zalvovan.talk.nano.UserInfo;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class TalkManager extends TCPSession implements ITCPSession {

    static final String KIT_NAME = "talk";
    private String TAG = TalkManager.class.getCanonicalName();
    private static final String VERSION = "2.1.0.4400.16";
    private static final int MAX_PAYLOAD_LENGTH = 4000;

    private String characterID; //  = cID
    private String deviceKey;
    private String gameCode;
    private String playerID;

    private final TalkSender talkSender = new TalkSender();
    private final TalkResponse talkResponse = new TalkResponse();
    private final TalkProhibitedWords talkProhibitedWords = new TalkProhibitedWords();

    private volatile int talkSessionState = 1;

    private AtomicLong atomicLong = new AtomicLong();

    private SparseArray<TalkConfiguration.SpamPolicy> spamPolicySparseArray = new SparseArray<>();
    private Set<TalkUser> blockUserSet = new HashSet<>();
    private int worldTalkSpamPolicyNumber = 0;
    private int talkSpamPolicyNumber = 0;
    private int channelTalkSpamPolicyNumber = 0;

    private Map<String, Integer> channelTalkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();
    private Map<String, Integer> talkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();
    private Map<Integer, Integer> talkRoomTypeSpamPolicyMap = new ConcurrentHashMap<>();

    private Map<Long, Map<String, Object>> requestTalkMessages = new HashMap<>();
    private Map<Long, Object> signInResMap = new HashMap<>();
    private Map<Long, TalkRoomID> failedTalkRoomID = new HashMap<>();

    private TalkDataHelper talkDataHelper;
    private TalkMessageHelper talkMessageHelper;

    private ExecutorService executorService;

    private TalkManager() {
        Log.i(TAG, "[Plug-in Version] Talk : " + VERSION);
        // A single thread means tasks submitted to this executor run one at a time, in submission
        // order.
        executorService = Executors.newSingleThreadExecutor();
    }

    private int getTalkSessionState() {
        return talkSessionState;
    }


    @Override
    public void onSessionSignInCompleted() {
        com.zalvovan.Log.v(TAG, "onSessionSignInCompleted");
        init();

        getCoreInfo();

        // The state-change callback (5) fires only on an actual transition into state 2, so
        // repeated sign-in completions do not notify listeners again. init() and getCoreInfo()
        // still run every time.
        if (2 != talkSessionState) {
            talkSessionState = 2;
            Map<String, Object> map = new HashMap<>();
            map.put("state", talkSessionState);
            SessionInfo sessionInfo = TCPSessionManager.getInstance().getSessionInfoFromServer();
            if (sessionInfo != null) {
                characterID = sessionInfo.cid;
                try {
                    // deviceKey is read by reflection because not every SessionInfo class declares
                    // that field. When it is absent, NoSuchFieldException is logged and the
                    // previously held deviceKey is kept unchanged.
                    Field deviceKeyField = sessionInfo.getClass().getDeclaredField("deviceKey");
                    if (deviceKeyField.get(sessionInfo) != null) {
                        deviceKey = (String) deviceKeyField.get(sessionInfo);
                    }
                } catch (NoSuchFieldException e) {
                    com.zalvovan.Log.w(TAG, "NoSuchFieldException because coreKit 4.4.0");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
            talkResponse.responseTalkSession(5, map);
        }
    }

    @Override
    public void onDisconnected() {
        com.zalvovan.Log.v(TAG, "onDisconnected");
        // The disconnect callback fires only on the transition into state 4, and characterID is
        // cleared only then. requestTalkMessages is cleared on every call, even when the state was
        // already 4.
        if (4 != talkSessionState) {
            talkSessionState = 4;
            Map<String, Object> map = new HashMap<>();
            map.put("state", talkSessionState);
            characterID = null;
            talkResponse.responseTalkSession(5, map);
        }

        // Pending request entries are dropped on disconnect, so responses arriving afterwards find
        // no matching request.
        requestTalkMessages.clear();
    }

    private long getSequence() {
        // The counter is replaced once it passes Integer.MAX_VALUE because callers narrow the
        // sequence to int when reporting it. With this check the first value after the reset is 1,
        // and sequences never go above Integer.MAX_VALUE + 1.
        if (atomicLong.get() > Integer.MAX_VALUE) {
            atomicLong = new AtomicLong(); // reset
        }
        return atomicLong.incrementAndGet();
    }

    private String getMySessionID() {
        SessionInfo sessionInfo = TCPSessionManager.getInstance().getSessionInfoFromServer();
        if (sessionInfo == null) {
            com.zalvovan.Log.w(TAG, "getSessionInfoFromServer is null");
            // An empty string stands for an unknown session, so callers comparing sids simply
            // match nothing.
            return "";
        }
        if (sessionInfo.sid != null) {
            return sessionInfo.sid;
        } else {
            com.zalvovan.Log.w(TAG, "sessionInfo.sid  is null");
            return "";
        }
    }

    private void signInRes(byte[] bytes, long sequence) throws InvalidProtocolBufferNanoException {
        SignInRes signInRes;
        signInRes = SignInRes.parseFrom(bytes);
        int errorCode = signInRes.error;
        com.zalvovan.Log.v(TAG, "signInRes : " + errorCode);
        if (errorCode != 0) {
            // Server errors are wrapped as domain 65538 with the server code kept as the detail
            // code. Local validation failures elsewhere in this class use -1 instead.
            Result result = new Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            talkResponse.responseTalkSession(1, map);
        } else {
            List<String> sessionIDList = new ArrayList<>();
            UserInfo userInfo = signInRes.userInfo;
            if (userInfo != null) {
                SessionInfo[] sessionInfoList = userInfo.session;
                if (sessionInfoList != null && sessionInfoList.length > 0) {
                    String mySessionID = getMySessionID();
                    for (SessionInfo sessionInfo : sessionInfoList) {
                        // Every entry in userInfo.session is assumed to have a non-null sid, since
                        // equals is called on it directly. The comparison is against
                        // getMySessionID(), which returns "" when no session info is available, so
                        // in that case no entry is excluded.
                        if (!sessionInfo.sid.equals(mySessionID)) { //  나 자신은 list 에 추가 X
                            sessionIDList.add(sessionInfo.sid);
                        }
                    }
                }
            }

            RoomID[] roomIDs = signInRes.roomIds;
            List<TalkRoomID> talkRoomIDList = new ArrayList<>();
            if (roomIDs != null && roomIDs.length > 0) {
                for (RoomID talkRoomID : roomIDs) {
                    // Room IDs with an empty roomTag are skipped. Unlike getJoinedRoomIdsRes, this
                    // loop does not guard against null array entries.
                    if (!TextUtils.isEmpty(talkRoomID.roomTag)) {
                        talkRoomIDList.add(makeTalkRoomID(talkRoomID));
                    }
                }
            }
            Result result = new Result(0, "Success");
            Map<String, Object> callback = new HashMap<>();
            callback.put("result", result);
            callback.put("sessionIDList", sessionIDList);
            callback.put("talkRoomIDList", talkRoomIDList);
            // A successful sign-in is not reported right away. The callback map is parked under
            // its sequence and getBlockHistory is requested with that same sequence, so the final
            // response has to be looked up by this key.
            signInResMap.put(sequence, callback);
            getBlockHistory(sequence);
        }
    }


    private void signInNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        // Server notifications are dropped entirely while rejectAPI() is true, and no callback is
        // sent.
        if (rejectAPI()) {
            return;
        }
        SignInNtf signInNtf;
        signInNtf = SignInNtf.parseFrom(bytes);
        SessionInfo sessionInfo = signInNtf.others;
        String sessionID;
        if (sessionInfo == null) {
            com.zalvovan.Log.w(TAG, "'sessionInfo' is null");
            return;
        } else {
            sessionID = sessionInfo.sid;
            // A notification is ignored when the other session has no sid, because listeners need
            // the ID to act on it.
            if (TextUtils.isEmpty(sessionID)) {
                com.zalvovan.Log.w(TAG, "'sessionInfo.sid is null");
                return;
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("sessionID", sessionID);
        talkResponse.responseTalkSession(2, map);
    }

    private void modifyUserRes(byte[] bytes) throws InvalidProtocolBufferNanoException {
        ModifyUserRes modifyUserRes;
        modifyUserRes = ModifyUserRes.parseFrom(bytes);
        int errorCode = modifyUserRes.error;
        if (errorCode != 0) {
            Result result = new Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            talkResponse.responseTalkSession(6, map);
        } else {
            UserInfo userInfo = modifyUserRes.userInfo;
            // A success code with no user info is still reported, as a -1 failure, so the caller
            // always gets exactly one callback.
            if (userInfo == null) {
                com.zalvovan.Log.w(TAG, "'modifyUserRes.userInfo' is null");
                Result result = new Result(-1, "'modifyUserRes.userInfo' is null");
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                talkResponse.responseTalkSession(6, map);
            } else {
                Result result = new Result(0, "Success");
                TalkUser talkUser = makeTalkUser(userInfo);
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                map.put("talkUser", talkUser);
                talkResponse.responseTalkSession(6, map);
            }
        }
    }

    private void modifyUserNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }
        ModifyUserNtf modifyUserNtf;
        modifyUserNtf = ModifyUserNtf.parseFrom(bytes);
        UserInfo userInfo = modifyUserNtf.userInfo;
        if (userInfo == null) {
            com.zalvovan.Log.w(TAG, "'userInfo' is null");
            return;
        }
        TalkUser talkUser = makeTalkUser(userInfo);
        // A null TalkUser suppresses the notification instead of sending a map without a user.
        if (talkUser == null) {
            com.zalvovan.Log.w(TAG, "'talkUser' is null");
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("talkUser", talkUser);
        talkResponse.responseTalkSession(7, map);
    }

    private void modifyRoomInfoRes(byte[] bytes) throws InvalidProtocolBufferNanoException {
        ModifyRoomInfoRes modifyRoomInfoRes = ModifyRoomInfoRes.parseFrom(bytes);
        int errorCode = modifyRoomInfoRes.error;
        com.zalvovan.Log.v(TAG, "modifyRoomInfoRes : " + errorCode);
        if (errorCode != 0) {
            Result result = new Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            talkResponse.responseTalk(13, map);
        } else {
            RoomInfo roomInfo = modifyRoomInfoRes.roomInfo;
            // The same rule applies here: success without roomInfo becomes a -1 failure rather
            // than a silent drop.
            if (roomInfo == null) {
                com.zalvovan.Log.w(TAG, "'roomInfo' is null");
                Result result = new Result(-1, "'roomInfo' is null");
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                talkResponse.responseTalk(13, map);
            } else {
                TalkRoom talkRoom = makeTalkRoom(roomInfo);
                Result result = new Result(0, "Success");
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                map.put("talkRoom", talkRoom);
                talkResponse.responseTalk(13, map);
            }
        }
    }

    private void modifyRoomInfoNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }
        ModifyRoomInfoNtf modifyRoomInfoNtf;
        modifyRoomInfoNtf = ModifyRoomInfoNtf.parseFrom(bytes);
        RoomInfo roomInfo = modifyRoomInfoNtf.roomInfo;
        if (roomInfo == null) {
            com.zalvovan.Log.w(TAG, "'roomInfo' is null");
            return;
        }
        TalkRoom talkRoom = makeTalkRoom(roomInfo);
        TalkUser talkUser = null;
        UserInfo actor = modifyRoomInfoNtf.actor;
        if (actor != null) {
            talkUser = makeTalkUser(actor);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("talkRoom", talkRoom);
        // The actor is optional. The talkUser key is present only when the server named who made
        // the change.
        if (talkUser != null) {
            map.put("talkUser", talkUser);
        }
        talkResponse.responseTalk(14, map);
    }

    private void joinChannelRes(byte[] bytes) throws InvalidProtocolBufferNanoException {
        JoinChannelRes joinChannelRes = JoinChannelRes.parseFrom(bytes);
        int errorCode = joinChannelRes.error;
        com.zalvovan.Log.v(TAG, "joinChannelRes : " + errorCode);
        if (errorCode != 0) {
            Result result = new Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            talkResponse.responseChannelTalk(1, map);
        } else {
            ChannelID channelID = joinChannelRes.channelId;
            // Success without a channel ID is reported as a -1 failure on the join callback.
            if (channelID == null) {
                com.zalvovan.Log.w(TAG, "'joinChannelRes.channelId' is null");
                Result result = new Result(-1, "'joinChannelRes.channelId' is null");
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                talkResponse.responseChannelTalk(1, map);
            } else {
                ChannelTalkRoomID channelTalkRoomID = makeChannelTalkRoomID(channelID);
                Result result = new Result(0, "Success");
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                map.put("channelTalkRoomID", channelTalkRoomID);
                talkResponse.responseChannelTalk(1, map);
            }
        }
    }

    private void joinChannelNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }
        JoinChannelNtf joinChannelNtf;
        joinChannelNtf = JoinChannelNtf.parseFrom(bytes);
        ChannelID channelID = joinChannelNtf.channelId;
        // A notification without a channel ID is dropped, since there is no room to attribute it
        // to.
        if (channelID == null) {
            com.zalvovan.Log.w(TAG, "'channelID' is null");
            return;
        }
        ChannelTalkRoomID channelTalkRoomID = makeChannelTalkRoomID(channelID);
        Map<String, Object> map = new HashMap<>();
        map.put("channelTalkRoomID", channelTalkRoomID);
        talkResponse.responseChannelTalk(2, map);
    }

    private void leaveChannelNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }
        LeaveChannelNtf leaveChannelNtf;
        leaveChannelNtf = LeaveChannelNtf.parseFrom(bytes);
        ChannelID channelID = leaveChannelNtf.channelId;
        // A leave notification is likewise dropped when there is no channel ID.
        if (channelID == null) {
            com.zalvovan.Log.w(TAG, "'channelID' is null");
            return;
        }
        ChannelTalkRoomID channelTalkRoomID = makeChannelTalkRoomID(channelID);
        Map<String, Object> map = new HashMap<>();
        map.put("channelTalkRoomID", channelTalkRoomID);
        talkResponse.responseChannelTalk(4, map);
    }

    /**
     * Returns null when the server sent no option block, which leaves the room's option unset.
     */
    @Nullable
    private TalkRoomOption makeTalkRoomOption(RoomInfo.Option option) {
        if (option == null) {
            return null;
        }

        TalkRoomOption talkRoomOption = new TalkRoomOption();
        talkRoomOption.setCanJoin(option.canJoin);
        talkRoomOption.setSaveMessage(option.saveMessages);
        talkRoomOption.setSaveJoinInfo(option.saveJoinInfo);
        talkRoomOption.setUseNotification(option.useNotification);
        talkRoomOption.setUsePush(option.usePush);

        return talkRoomOption;
    }

    /**
     * Returns null for a null RoomID. Callers that put the result straight into a room or a
     * callback map can end up with a null ID.
     */
    private TalkRoomID makeTalkRoomID(RoomID roomID) {
        if (roomID == null) {
            return null;
        }

        TalkRoomID talkRoomID = new TalkRoomID();

        talkRoomID.setRoomTag(roomID.roomTag);

        // This mutates the incoming RoomID: an empty gameCode is filled in with this manager's
        // gameCode. Later readers of the same proto object will therefore see the filled value.
        if (TextUtils.isEmpty(roomID.gameCode)) {
            roomID.gameCode = gameCode;
        }
        talkRoomID.setGameCode(roomID.gameCode);

        return talkRoomID;
    }

    /**
     * Builds a TalkRoom from a RoomInfo. Members for which makeTalkUser returns null are dropped
     * rather than kept as null entries. MyInfo is set only when the server included it.
     */
    private TalkRoom makeTalkRoom(@NonNull RoomInfo roomInfo) {
        TalkRoom talkRoom = new TalkRoom();
        //  방 ID
        talkRoom.setTalkRoomID(makeTalkRoomID(roomInfo.roomId));
        //  방 옵션
        talkRoom.setTalkRoomOption(makeTalkRoomOption(roomInfo.option));
        //  참여자 정보
        UserInfo[] usersInRoom = roomInfo.members;
        List<TalkUser> talkUserList = new ArrayList<>();
        if (usersInRoom != null && usersInRoom.length > 0) {
            TalkUser talkUser;
            for (UserInfo userInfo : usersInRoom) {
                talkUser = makeTalkUser(userInfo);
                if (talkUser != null) {
                    talkUserList.add(talkUser);
                }
            }
        }
        //  최신 메시지
        TalkMessage lastTalkMessage = null;
        // lastTalkMessage stays null when the room has no last message.
        if (roomInfo.lastMessage != null) {
            lastTalkMessage = makeTalkMessage(roomInfo.lastMessage);
        }

        talkRoom.setMaxUserCount(roomInfo.maxUserCount);
        talkRoom.setRoomType(roomInfo.roomType);
        talkRoom.setRoomName(roomInfo.roomName);
        talkRoom.setJoinedMemberList(talkUserList);
        talkRoom.setWorldID(roomInfo.worldId);
        talkRoom.setTransmitType(roomInfo.transmitType);
        talkRoom.setExtraData(roomInfo.extraData);
        talkRoom.setLastTalkMessage(lastTalkMessage);

        RoomInfo.MyInfo myInfo = roomInfo.myInfo;
        if (myInfo != null) {
            TalkRoom.MyInfo talkMyInfo = new TalkRoom.MyInfo();
            talkMyInfo.setReceivePush(myInfo.recvPush);
            talkMyInfo.setLastReadMessageIndex(myInfo.lastReadMessageIndex);
            talkMyInfo.setUnreadMessageCount(myInfo.newMessageCount);
            talkRoom.setMyInfo(talkMyInfo);
        }

        return talkRoom;
    }

    private SimpleTalkRoom makeSimpleTalkRoom(@NonNull SimpleRoomInfo simpleRoomInfo) {
        SimpleTalkRoom simpleTalkRoom = new SimpleTalkRoom();

        simpleTalkRoom.setTalkRoomID(makeTalkRoomID(simpleRoomInfo.roomId));
        simpleTalkRoom.setLatestUpdateTime(simpleRoomInfo.updateTime);

        return simpleTalkRoom;
    }

    private void getJoinedRoomIdsRes(byte[] bytes, long sequence) throws InvalidProtocolBufferNanoException {

        GetJoinedRoomIdsRes getJoinedRoomIdsRes = GetJoinedRoomIdsRes.parseFrom(bytes);
        int errorCode = getJoinedRoomIdsRes.error;
        com.zalvovan.Log.v(TAG, "getJoinedRoomIdsRes errorCode : " + errorCode);
        if (errorCode != 0) {
            Result result = new Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            // The long sequence is narrowed to int for the callback. getSequence keeps values no
            // higher than Integer.MAX_VALUE + 1, and only that top value would wrap.
            map.put("sequence", (int) sequence);
            talkResponse.responseTalk(10, map);
        } else {
            RoomID[] roomIDs = getJoinedRoomIdsRes.roomIds;

            List<TalkRoomID> talkRoomIDList = new ArrayList<>();
            if (roomIDs != null && roomIDs.length > 0) {
                for (RoomID talkRoomID : roomIDs) {
                    // Both null entries and entries with an empty roomTag are skipped, so the list
                    // can be shorter than the server array, or empty.
                    if (talkRoomID != null && !TextUtils.isEmpty(talkRoomID.roomTag)) {
                        talkRoomIDList.add(makeTalkRoomID(talkRoomID));
                    }
                }
            }
            Result result = new Result(0, "Success");
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            map.put("talkRoomIDList", talkRoomIDList);
            map.put("sequence", (int) sequence);
            talkResponse.responseTalk(10, map);
        }
    }

    /**
     * Reports a send result under callback 7. Error code, missing message and missing room ID each
     * produce their own failure Result, and all of them carry the same sequence.
     */
    private void chatRes(byte[] bytes, long sequence) throws InvalidProtocolBufferNanoException {

        ChatRes chatRes = ChatRes.parseFrom(bytes);
        int errorCode = chatRes.error;
        com.zalvovan.Log.v(TAG, "chatRes : " + errorCode);
        if (errorCode != 0) {
            Result result = new Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            map.put("sequence", (int) sequence);
            talkResponse.responseTalk(7, map);
        } else {
            Message message = chatRes.message;
            if (message == null) {
                com.zalvovan.Log.w(TAG, "'chatRes.message' is null");
                Result result = new Result(-1, "'chatRes.message' is null");
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                map.put("sequence", (int) sequence);
                talkResponse.responseTalk(7, map);
            } else {
                RoomID roomID = chatRes.roomId;
                if (roomID == null) {
                    com.zalvovan.Log.w(TAG, "'chatRes.roomId' is null");
                    Result result = new Result(-1, "'chatRes.roomId' is null");
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result);
                    map.put("sequence", (int) sequence);
                    talkResponse.responseTalk(7, map);
                } else {
                    TalkRoomID talkRoomID = makeTalkRoomID(roomID);
                    TalkMessage talkMessage = makeTalkMessage(message);

                    Result result = new Result(0, "Success");
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result);
                    map.put("talkRoomID", talkRoomID);
                    map.put("talkMessage", talkMessage);
                    map.put("sequence", (int) sequence);

                    // The callback runs before the local insert, so listeners may query storage
                    // before the message is present.
                    talkResponse.responseTalk(7, map);

                    // Only messages with a non-zero index are written to local storage; an index
                    // of 0 is reported to the callback but never saved. This assumes
                    // makeTalkMessage returns non-null.
                    if (talkMessage.getIndex() != 0L) {
                        List<TalkMessage> talkMessageList = new ArrayList<>();
                        talkMessageList.add(talkMessage);
                        talkMessageHelper.insertMessage(talkRoomID, talkMessageList);
                    }
                }
            }
        }
    }

}
