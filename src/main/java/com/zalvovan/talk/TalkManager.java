/*
 * Runs a chat client over a TCP session: onReceived queues each talk packet on a single-thread
 * executor, parseBasePacket picks a handler by message type, and the handlers convert nano
 * protobufs into Talk objects that talkResponse reports as numbered events. The execute* entry
 * points read typed values from maps, validate them, require talkSessionState 3 and send through
 * talkSender under a number from getSequence. Sequence-keyed maps carry request context until
 * replies arrive. Sign-in chains connect, signInRes and getBlockHistoryRes, falling back to a
 * sign-out. Spam policies live in memory, are saved as JSON through talkDataHelper and are checked
 * before sends. Messages are cached through talkMessageHelper, and UploadFileTask posts media over
 * HTTP.
 */
package com.zalvovan.talk;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.ChannelTalk.ChannelTalkRoomID;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Talk.FailedTalkUser;
import com.zalvovan.Talk.TalkMessage;
import com.zalvovan.Talk.TalkRoom.TalkRoomOption;
import com.zalvovan.Talk.TalkRoom;
import com.zalvovan.Talk.TalkRoomID;
import com.zalvovan.Talk.TalkUser;
import com.zalvovan.Talk;
import com.zalvovan.TalkAppSupport.SimpleTalkRoom;
import com.zalvovan.TalkAppSupport;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.TalkContent;
import com.zalvovan.TalkSession;
import com.zalvovan.WorldTalk;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.core.nano.SessionProperty;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.BlockHistory;
import com.zalvovan.talk.nano.BlockUserNtf;
import com.zalvovan.talk.nano.BlockUserRes;
import com.zalvovan.talk.nano.ChannelChatNtf;
import com.zalvovan.talk.nano.ChannelChatRes;
import com.zalvovan.talk.nano.ChannelID;
import com.zalvovan.talk.nano.ChatNtf;
import com.zalvovan.talk.nano.ChatPushOnOffRes;
import com.zalvovan.talk.nano.ChatRes;
import com.zalvovan.talk.nano.CreateRoomNtf;
import com.zalvovan.talk.nano.CreateRoomRes;
import com.zalvovan.talk.nano.GetBlockHistoryRes;
import com.zalvovan.talk.nano.GetChatPushOnOffRes;
import com.zalvovan.talk.nano.GetJoinedChannelsRes;
import com.zalvovan.talk.nano.GetJoinedRoomIdsRes;
import com.zalvovan.talk.nano.GetMessagesRes;
import com.zalvovan.talk.nano.GetNotificationsRes;
import com.zalvovan.talk.nano.GetRoomInfoRes;
import com.zalvovan.talk.nano.GetSimpleJoinedRoomsRes;
import com.zalvovan.talk.nano.GetUsersRes;
import com.zalvovan.talk.nano.InviteNtf;
import com.zalvovan.talk.nano.InviteRes;
import com.zalvovan.talk.nano.JoinChannelNtf;
import com.zalvovan.talk.nano.JoinChannelRes;
import com.zalvovan.talk.nano.JoinRoomNtf;
import com.zalvovan.talk.nano.JoinRoomRes;
import com.zalvovan.talk.nano.LeaveChannelNtf;
import com.zalvovan.talk.nano.LeaveChannelRes;
import com.zalvovan.talk.nano.LeaveRoomNtf;
import com.zalvovan.talk.nano.LeaveRoomRes;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.ModifyJoinInfoRes;
import com.zalvovan.talk.nano.ModifyRoomInfoNtf;
import com.zalvovan.talk.nano.ModifyRoomInfoRes;
import com.zalvovan.talk.nano.ModifyUserNtf;
import com.zalvovan.talk.nano.ModifyUserRes;
import com.zalvovan.talk.nano.NotificationInfo;
import com.zalvovan.talk.nano.NotificationNtf;
import com.zalvovan.talk.nano.NotificationSummaryRes;
import com.zalvovan.talk.nano.ReadNotificationRes;
import com.zalvovan.talk.nano.RegisterDeviceNtf;
import com.zalvovan.talk.nano.RegisterDeviceRes;
import com.zalvovan.talk.nano.RespondInvitationNtf;
import com.zalvovan.talk.nano.RespondInvitationRes;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;
import com.zalvovan.talk.nano.SignInNtf;
import com.zalvovan.talk.nano.SignInRes;
import com.zalvovan.talk.nano.SignOutNtf;
import com.zalvovan.talk.nano.SignOutRes;
import com.zalvovan.talk.nano.SimpleRoomInfo;
import com.zalvovan.talk.nano.UnblockUserNtf;
import com.zalvovan.talk.nano.UnblockUserRes;
import com.zalvovan.talk.nano.UserInfo;
import com.zalvovan.talk.nano.UserOnlineNtf;
import com.zalvovan.talk.nano.WorldChatNtf;
import com.zalvovan.talk.nano.WorldChatRes;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  채팅 서버에 대한 클라이언트를 구현함.
 *
 *  Reference, Composition
 *      TalkSender
 *      TalkProhibitedWords
 *      TalkConfiguration
 */
/**
 * 톡 매니저
 */
public class TalkManager extends TCPSession implements ITCPSession {

    /**
     * Same text that getServiceCode returns and that onReceived compares each packet's service
     * code against, ignoring case.
     */
    static final String KIT_NAME = "talk";
    /***********************************************************************************************
     * private
     **********************************************************************************************/
    private String TAG = TalkManager.class.getCanonicalName();
    /**
     * Logged once by the private constructor. isNewVersion writes out the same value as a literal
     * instead of using this constant, so a new value has to be entered in both places for the
     * version check to follow it.
     */
    private static final String VERSION = "2.1.0.4400.16";
    /**
     * The send methods compare payload length against a literal 4000, the same limit: a payload of
     * exactly 4000 characters is accepted and one of 4001 is refused.
     */
    private static final int MAX_PAYLOAD_LENGTH = 4000;

    /**
     * Read from the server's session info when the TCP session signs in, and set to null on
     * disconnect. Together with playerID it scopes the locally stored notice messages, and it is
     * sent in registerDeviceReq, so those calls depend on a completed session sign-in.
     */
    private String characterID; //  = cID
    /**
     * Filled reflectively in onSessionSignInCompleted, and only when the session info class
     * declares a deviceKey field holding a non-null value; otherwise it keeps its previous value,
     * which starts as null. It is passed unchanged to registerDeviceReq.
     */
    private String deviceKey;
    /**
     * Emptied by initCoreInfo, refreshed from Configuration by getCoreInfo and replaced by connect
     * when a non-empty game code is given. makeTalkRoomID and makeUserInfo fall back to it when an
     * identifier has no game code of its own, and requestJoinedChannelTalkRooms sends it as it
     * stands.
     */
    private String gameCode;
    /**
     * Player ID of the signed-in session, set by getCoreInfo and emptied by initCoreInfo. Together
     * with characterID it scopes every notice-message read and write in talkMessageHelper.
     */
    private String playerID;

    /**
     * Builds and transmits every outgoing request; each call gets the sequence that its reply
     * carries back into parseBasePacket.
     */
    private final TalkSender talkSender = new TalkSender();
    /**
     * Holds the registered listeners and delivers every result; each response* method takes an
     * event number and a map whose keys, such as result, sequence and talkRoomID, are fixed by the
     * handler that fills it.
     */
    private final TalkResponse talkResponse = new TalkResponse();
    /**
     * Reloaded by connect before each sign-in request, and used by the three send methods to
     * rewrite plain-text payloads in the message's language.
     */
    private final TalkProhibitedWords talkProhibitedWords = new TalkProhibitedWords();

    /**
     *  Talk 와 TCPSession 의 Module 내 State Management 를 위하여 마련 함.
     */
    private volatile int talkSessionState = 1;

    /**
     * Source of request sequences. getSequence replaces it with a fresh counter once its value
     * passes Integer.MAX_VALUE, which keeps sequences within the int range that most callers
     * return.
     */
    private AtomicLong atomicLong = new AtomicLong();

    /**
     * Spam policies keyed by policy number. They are filled from the stored JSON at session
     * initialisation and by setSpamPolices, and trimmed by removeSpamPolices. The send methods
     * look a number up here; a number mapped to a room but absent from this array only produces a
     * log line, and the message is sent.
     */
    private SparseArray<TalkConfiguration.SpamPolicy> spamPolicySparseArray = new SparseArray<>();
    /**
     * chatNtf, channelChatNtf and worldChatNtf drop any incoming message whose sender equals a
     * member of this set, so matching depends on TalkUser's equals and hashCode.
     */
    private Set<TalkUser> blockUserSet = new HashSet<>();
    /**
     * Default policy for world talk, where 0 means no policy. applySpamPolicyToRoom changes it
     * only with positive values, and releaseSpamPolicyToRoom resets it to 0.
     */
    private int worldTalkSpamPolicyNumber = 0;
    /**
     * Default policy for room talk. sendTalkMessage uses it only when neither the room tag nor the
     * given room type has its own mapping; 0 means none.
     */
    private int talkSpamPolicyNumber = 0;
    /**
     * Default policy for channel talk. sendChannelTalkMessage uses it only when the channel's room
     * tag has no mapping; 0 means none.
     */
    private int channelTalkSpamPolicyNumber = 0;

    /**
     * Per-channel-tag policy numbers that take precedence over channelTalkSpamPolicyNumber. These
     * three maps are written by tasks on executorService and read by the send methods on the
     * calling thread, and they are saved as arrays of one-entry JSON objects.
     */
    private Map<String, Integer> channelTalkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();
    /**
     * Per-room-tag policy numbers for room talk; this is the first lookup in sendTalkMessage.
     */
    private Map<String, Integer> talkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();
    /**
     * Per-room-type policy numbers for room talk. They are consulted only when the room tag has no
     * mapping and the caller passes a roomType option.
     */
    private Map<Integer, Integer> talkRoomTypeSpamPolicyMap = new ConcurrentHashMap<>();

    /**
     * requestTalkMessage
     * key : request Sequence Id
     * value map
     * Index : index
     * count : count
     * forwardOrder : forwardOrder
     */
    /**
     * 전송한 채팅 정보를 저장
     */
    private Map<Long, Map<String, Object>> requestTalkMessages = new HashMap<>();
    /**
     * Holds the pending sign-in reply map for each sign-out sequence, consumed in signOutRes.
     */
    // sign in results kept by sequence
    private Map<Long, Object> signInResMap = new HashMap<>();    // Map(key : sequence key, value : map)
    /**
     * 대화방 정보 수신 실패 정보를 저장
     */
    private Map<Long, TalkRoomID> failedTalkRoomID = new HashMap<>();    // Map(key : sequence key, value : TalkRoomID)

    /**
     * Created in onCreatedSession and null before it. The spam-policy loaders check it for null,
     * while makeTalkMessage and the block handlers use it directly.
     */
    private TalkDataHelper talkDataHelper;
    /**
     * Local message and notice store, also created in onCreatedSession. Its listener, installed by
     * setTalkMessageListener, reports reads, searches and read failures.
     */
    private TalkMessageHelper talkMessageHelper;

    /**
     * A single thread, so packets are handled one at a time in arrival order and the queued
     * spam-policy tasks run between them.
     */
    private ExecutorService executorService;

    /**
     * Private, so the holder class creates the only instance. It logs the plug-in version and
     * creates the executor that orders packet parsing and spam-policy work.
     */
    private TalkManager() {
        android.util.Log.i(TAG, "[Plug-in Version] Talk : " + VERSION);
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Values used in this class: 1 before any session event; 2 after the TCP session signs in,
     * after a talk sign-out or after a device-registration notice; 3 after talk sign-in completes;
     * 4 after a disconnect.
     */
    private int getTalkSessionState() {
        return talkSessionState;
    }


    /**
     * Runs when the shared TCP session finishes its own sign-in. It resets and then refreshes
     * gameCode and playerID. When the state is not already 2, it moves to 2, copies the character
     * ID and the optional device key from the server's session info, and reports the state as
     * session event 5. Talk sign-in still needs connect, and rejectAPI keeps refusing server
     * requests until getBlockHistoryRes sets state 3.
     */
    @Override
    public void onSessionSignInCompleted() {
        com.zalvovan.Log.v(TAG, "onSessionSignInCompleted");
        // init empties gameCode and playerID before getCoreInfo fills them. If SessionImpl is
        // unavailable they stay empty instead of keeping values from an earlier session.
        init();

        getCoreInfo();

        // The check keeps a repeated sign-in completion from reporting state 2 twice; characterID
        // and deviceKey are refreshed only on an actual change.
        if (2 != talkSessionState) {
            talkSessionState = 2;
            Map<String, Object> map = new HashMap<>();
            map.put("state", talkSessionState);
            SessionInfo sessionInfo = TCPSessionManager.getInstance().getSessionInfoFromServer();
            if (sessionInfo != null) {
                characterID = sessionInfo.cid;
                try {
                    // The field is looked up by name at run time because the session info class
                    // may not declare it; in that case NoSuchFieldException is only logged and
                    // deviceKey keeps its previous value. A non-String value raises
                    // ClassCastException, which is printed and also leaves deviceKey unchanged.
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
            // The state event is sent even when the server's session info is null, in which case
            // characterID keeps its previous value.
            talkResponse.responseTalkSession(5, map);
        }
    }

    @Override
    public void onDisconnected() {
        com.zalvovan.Log.v(TAG, "onDisconnected");
        // Moves the state to 4 and forgets the character ID; the event fires only when the state
        // was not already 4.
        if (4 != talkSessionState) {
            talkSessionState = 4;
            Map<String, Object> map = new HashMap<>();
            map.put("state", talkSessionState);
            characterID = null;
            talkResponse.responseTalkSession(5, map);
        }

        // Cleared on every disconnect, whatever the previous state. A getMessagesRes or
        // getNotificationsRes that arrives later finds no saved read parameters and answers from
        // the server list directly.
        requestTalkMessages.clear();
    }

    /**
     * Sequences start at 1 and rise by one per call. Once the stored value exceeds
     * Integer.MAX_VALUE the counter is replaced and the next call returns 1 again. A sequence can
     * therefore repeat after about two billion requests, and the sequence-keyed maps rely on
     * entries not outliving that.
     */
    private long getSequence() {
        if (atomicLong.get() > Integer.MAX_VALUE) {
            atomicLong = new AtomicLong(); // reset
        }
        return atomicLong.incrementAndGet();
    }

    /**
     * Returns the server-assigned session ID of this device, or an empty string when the session
     * info or its sid is missing. The chat notification handlers drop the message when they get
     * the empty string, because they cannot then recognise messages sent from this session.
     */
    private String getMySessionID() {
        SessionInfo sessionInfo = TCPSessionManager.getInstance().getSessionInfoFromServer();
        if (sessionInfo == null) {
            com.zalvovan.Log.w(TAG, "getSessionInfoFromServer is null");
            return "";
        }
        if (sessionInfo.sid != null) {
            return sessionInfo.sid;
        } else {
            com.zalvovan.Log.w(TAG, "sessionInfo.sid  is null");
            return "";
        }
    }

    /**
     * First reply in the talk sign-in chain. A server error is reported at once as session event
     * 1. On success the listener hears nothing yet: the reply map, with the other session IDs and
     * the joined room IDs, is stored in signInResMap under this sequence. A block-history request
     * then goes out with the same sequence, so getBlockHistoryRes can find the stored map and
     * finish the sign-in.
     */
    private void signInRes(byte[] bytes, long sequence) throws InvalidProtocolBufferNanoException {
        SignInRes signInRes;
        signInRes = SignInRes.parseFrom(bytes);
        int errorCode = signInRes.error;
        com.zalvovan.Log.v(TAG, "signInRes : " + errorCode);
        if (errorCode != 0) {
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
                        // Entries whose sid equals this device's session ID are left out. If
                        // getMySessionID returns an empty string no entry matches, so every listed
                        // session is kept.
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
                    // Rooms without a room tag are skipped; makeTalkRoomID also fills an empty
                    // game code with the current gameCode.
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
            // Stored before the request goes out. The reply is handled on the same single-thread
            // executor, so getBlockHistoryRes runs only after this method returns.
            signInResMap.put(sequence, callback);
            getBlockHistory(sequence);
        }
    }


    /**
     * Reports another session signing in, as session event 2 with its session ID. Like the other
     * notification handlers that call rejectAPI, it returns silently unless talk sign-in has
     * completed. It also drops notices without session info or with an empty sid.
     */
    private void signInNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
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
            if (TextUtils.isEmpty(sessionID)) {
                com.zalvovan.Log.w(TAG, "'sessionInfo.sid is null");
                return;
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("sessionID", sessionID);
        talkResponse.responseTalkSession(2, map);
    }

    /**
     * Answers modifyUser with session event 6. The three outcomes share the result key: a server
     * error in category 65538 with the error name, -1 when the reply lacks user info, or success
     * with the updated TalkUser. That TalkUser can itself be null when the user info carries no
     * session array.
     */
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

    /**
     * Reports a user's profile change as session event 7. Notices whose user cannot be converted,
     * because the user info or its session array is absent, are dropped.
     */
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
        if (talkUser == null) {
            com.zalvovan.Log.w(TAG, "'talkUser' is null");
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("talkUser", talkUser);
        talkResponse.responseTalkSession(7, map);
    }

    /**
     * Answers modifyTalkRoomDetails with talk event 13, carrying either a failure result or the
     * room rebuilt by makeTalkRoom.
     */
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

    /**
     * Reports a room change as talk event 14. The acting user is optional, so the talkUser key is
     * present only when the notice names one that converts.
     */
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
        if (talkUser != null) {
            map.put("talkUser", talkUser);
        }
        talkResponse.responseTalk(14, map);
    }

    /**
     * Answers a channel join with channel event 1. On success the map's channelTalkRoomID is
     * rebuilt from the server's channel ID, not from the request.
     */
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

    /**
     * Reports a channel join as channel event 2; leaveChannelNtf below does the same for leaving,
     * with event 4.
     */
    private void joinChannelNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }
        JoinChannelNtf joinChannelNtf;
        joinChannelNtf = JoinChannelNtf.parseFrom(bytes);
        ChannelID channelID = joinChannelNtf.channelId;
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
     * Copies the five room flags one by one. Returns null when the room info has no option block,
     * and makeTalkRoom stores that null as it is.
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
     * Copies the room tag and game code. When the incoming game code is empty, the current
     * gameCode is used and also written back into the RoomID. For example, a RoomID with tag r1
     * and an empty game code, while gameCode holds g, yields tag r1 with game code g, and the
     * RoomID now carries g too.
     */
    private TalkRoomID makeTalkRoomID(RoomID roomID) {
        if (roomID == null) {
            return null;
        }

        TalkRoomID talkRoomID = new TalkRoomID();

        talkRoomID.setRoomTag(roomID.roomTag);

        if (TextUtils.isEmpty(roomID.gameCode)) {
            roomID.gameCode = gameCode;
        }
        talkRoomID.setGameCode(roomID.gameCode);

        return talkRoomID;
    }

    /**
     * Converts a full room description. Members whose user info has no session array are left out
     * of the member list. The last message goes through makeTalkMessage and so gets a blocked
     * flag. The per-user block is copied only when present, and its new-message count becomes the
     * unread count.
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

    /**
     * Keeps only the room ID and the last update time, for the app-support room list.
     */
    private SimpleTalkRoom makeSimpleTalkRoom(@NonNull SimpleRoomInfo simpleRoomInfo) {
        SimpleTalkRoom simpleTalkRoom = new SimpleTalkRoom();

        simpleTalkRoom.setTalkRoomID(makeTalkRoomID(simpleRoomInfo.roomId));
        simpleTalkRoom.setLatestUpdateTime(simpleRoomInfo.updateTime);

        return simpleTalkRoom;
    }

    /**
     * Answers requestJoinedTalkRooms as talk event 10. The sequence is passed back as an int so
     * the caller can match it to the value that method returned. Null entries and entries without
     * a room tag are skipped.
     */
    private void getJoinedRoomIdsRes(byte[] bytes, long sequence) throws InvalidProtocolBufferNanoException {

        GetJoinedRoomIdsRes getJoinedRoomIdsRes = GetJoinedRoomIdsRes.parseFrom(bytes);
        int errorCode = getJoinedRoomIdsRes.error;
        com.zalvovan.Log.v(TAG, "getJoinedRoomIdsRes errorCode : " + errorCode);
        if (errorCode != 0) {
            Result result = new Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            map.put("sequence", (int) sequence);
            talkResponse.responseTalk(10, map);
        } else {
            RoomID[] roomIDs = getJoinedRoomIdsRes.roomIds;

            List<TalkRoomID> talkRoomIDList = new ArrayList<>();
            if (roomIDs != null && roomIDs.length > 0) {
                for (RoomID talkRoomID : roomIDs) {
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
     * Confirms a message sent by sendTalkMessage as talk event 7, keyed by the sequence that
     * method returned. A failure result is sent for a server error, a missing message or a missing
     * room ID; otherwise the listener gets the room and the stored message.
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

                    talkResponse.responseTalk(7, map);

                    // Written to the local store after the listener is told. A message with index
                    // 0 is reported but not stored, the same rule the notification handlers
                    // follow.
                    if (talkMessage.getIndex() != 0L) {
                        List<TalkMessage> talkMessageList = new ArrayList<>();
                        talkMessageList.add(talkMessage);
                        talkMessageHelper.insertMessage(talkRoomID, talkMessageList);
                    }
                }
            }
        }
    }

    /**
     * Confirms a channel message as channel event 5, including whether it went to the channel set.
     * Channel messages are not written to the local store.
     */
    private void channelChatRes(byte[] bytes, long sequence) throws InvalidProtocolBufferNanoException {
        ChannelChatRes channelChatRes = ChannelChatRes.parseFrom(bytes);
        int errorCode = channelChatRes.error;
        com.zalvovan.Log.v(TAG, "channelChatRes : " + errorCode);
        if (errorCode != 0) {
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            map.put("sequence", (int) sequence);
            talkResponse.responseChannelTalk(5, map);
        } else {
            Message message = channelChatRes.message;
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
                    talkResponse.responseChannelTalk(5, map);
                }
            }
        }
    }

    /**
     * The channel name becomes the room tag and the channel number is kept separately, so two
     * channels with the same name are told apart by number.
     */
    @NonNull
    private ChannelTalk.ChannelTalkRoomID makeChannelTalkRoomID(@NonNull ChannelID channelID) {
        ChannelTalk.ChannelTalkRoomID channelTalkRoomID = new ChannelTalk.ChannelTalkRoomID();
        channelTalkRoomID.setWorldID(channelID.worldId);
        channelTalkRoomID.setRoomTag(channelID.channelName);
        channelTalkRoomID.setChannelNumber(channelID.channelNo);
        return channelTalkRoomID;
    }

    /**
     * Copies every message field and then asks talkDataHelper whether the message is blocked. That
     * call is made synchronously, so onCreatedSession must have created talkDataHelper before any
     * packet is parsed.
     */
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
        talkMessage.setBlocked(this.talkDataHelper.isBlockMessage(talkMessage));
        return talkMessage;
    }

    /**
     * Returns null when the user info or its session array is absent; an empty array gives a user
     * with null IDs and empty lists. Game code, player ID and character ID come from the first
     * session where each is non-null, and a non-empty user-level gpid or game code replaces them.
     * Sessions with an empty sid still get a TalkSessionInfo but are left out of the session ID
     * list.
     */
    @Nullable
    private Talk.TalkUser makeTalkUser(UserInfo userInfo) {
        if (userInfo == null) {
            return null;
        }
        SessionInfo[] sessionInfos = userInfo.session;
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
        // Example: sessions {gameCode g, pid null, cid c1, sid s1} and {gameCode g, pid p2, cid
        // c2, empty sid}, with an empty gpid, give player p2, character c1, session IDs [s1] and
        // two session infos. An empty string counts as set, so a later session does not replace
        // it.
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

    /**
     * Returns null for a null message; otherwise it converts the message's sender, which may
     * itself give null.
     */
    @Nullable
    private Talk.TalkUser makeTalkUser(Message message) {
        if (message == null) return null;
        UserInfo userInfo = message.user;
        return makeTalkUser(userInfo);
    }

    /**
     * Reports a notification as talk event 9, with its type and whichever of the channel and room
     * IDs the notice carries. A notice whose index is not 0 is stored under the current playerID,
     * characterID and notice type.
     */
    private void notificationNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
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
        if (channelTalkRoomID != null) {
            map.put("channelTalkRoomID", channelTalkRoomID);
        }
        if (talkRoomID != null) {
            map.put("talkRoomID", talkRoomID);
        }

        // Notices are stored before the listener is called, the reverse of the order in chatNtf.
        if (talkMessage.getIndex() != 0) {
            List<Talk.TalkMessage> talkMessageList = new ArrayList<>();
            talkMessageList.add(talkMessage);
            talkMessageHelper.insertNoticeMessage(this.playerID, this.characterID, noticeType, talkMessageList);
        }
        talkResponse.responseTalk(9, map);
    }

    /**
     * Delivers a room message from another user as talk event 8, then stores it when its index is
     * not 0. The message is dropped when the sender cannot be converted, when this device's
     * session ID is unknown, when the sender's sessions include this device, or when the sender is
     * in blockUserSet.
     */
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
        String mySessionID = getMySessionID();
        if (TextUtils.isEmpty(mySessionID)) {
            com.zalvovan.Log.w(TAG, "'mySessionID' is null or empty");
            return;
        }

        List<String> sessionIDList = talkUser.getSessionIDList();
        // A sender whose sessions include this device's session is this device itself, and chatRes
        // has already reported that message.
        if (sessionIDList.contains(mySessionID)) {
            com.zalvovan.Log.v(TAG, "ignore message. cause of mine");
            return;
        }
        // Matching uses TalkUser equality, and it is checked only after the own-session test.
        if (blockUserSet.contains(talkUser)) {
            com.zalvovan.Log.v(TAG, "ignore message. cause of blockUser");
            return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("talkRoomID", talkRoomID);
        map.put("talkMessage", talkMessage);
        talkResponse.responseTalk(8, map);
        if (talkMessage.getIndex() != 0) {
            List<Talk.TalkMessage> talkMessageList = new ArrayList<>();
            talkMessageList.add(talkMessage);
            talkMessageHelper.insertMessage(talkRoomID, talkMessageList);
        }
    }

    /**
     * Turns server session properties into TCPSession properties. propertyType 0 gives a key-only
     * property; any other type carries a value chosen by valueType: 0 string, 1 int, 2 long, 3
     * boolean. Other value types are logged and skipped, and a null array gives an empty list.
     * getPropertyArray builds the same shapes in the other direction.
     */
    private List<com.zalvovan.TCPSession.Property> makeSessionPropertyList(SessionProperty[] sessionPropertyArray) {
        List<com.zalvovan.TCPSession.Property> propertyList = new ArrayList<>();
        if (sessionPropertyArray == null) {
            return propertyList;
        }
        for (SessionProperty sp : sessionPropertyArray) {
            if (sp.propertyType == 0) {
                com.zalvovan.TCPSession.KeyOnlyProperty keyOnlyProperty = new com.zalvovan.TCPSession.KeyOnlyProperty(sp.key);
                propertyList.add(keyOnlyProperty);
            } else {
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

    /**
     * Delivers a channel message from another user as channel event 6, with the channel ID,
     * whether it went to the channel set, and the target filter as properties. It applies the same
     * own-session and block checks as chatNtf and also requires a channel name; nothing is stored
     * locally.
     */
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

        // The channel name is required here but not in joinChannelNtf or leaveChannelNtf.
        String roomTag = channelID.channelName;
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
        map.put("propertyList", makeSessionPropertyList(channelChatNtf.targetFilter));
        map.put("talkMessage", talkMessage);
        talkResponse.responseChannelTalk(6, map);
    }

    /**
     * Answers leaveChannel with channel event 3. A reply without a channel ID is a -1 failure even
     * though the server reported no error.
     */
    private void leaveChannelRes(byte[] bytes) throws InvalidProtocolBufferNanoException {
        LeaveChannelRes leaveChannelRes = LeaveChannelRes.parseFrom(bytes);
        int errorCode = leaveChannelRes.error;
        com.zalvovan.Log.v(TAG, "leaveChannelRes : " + errorCode);
        if (errorCode != 0) {      // fail
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
            talkResponse.responseChannelTalk(3, map);
        } else {                    // success
            ChannelID channelID = leaveChannelRes.channelId;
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

    /**
     * Pairs failure reasons with users by position. If either array is null or empty, or their
     * lengths differ, the list is empty. A null user is skipped together with its reason. Example:
     * reasons [10207, 10209] with users [u1, null] give one entry, u1 with reason 10207. The
     * TalkUser inside an entry may be null when the user info has no session array.
     */
    private List<Talk.FailedTalkUser> makeFailedRequestTalkUserList(int[] failedReason, UserInfo[] failedUser) {
        List<Talk.FailedTalkUser> failedTalkUserList = new ArrayList<>();
        if (failedReason == null || failedUser == null) {
            return failedTalkUserList;
        }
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

    /**
     * Answers join with talk event 3. On a server error or a missing room info, the room ID that
     * join stored under this sequence is attached and removed, so the caller learns which join
     * failed. On success the listener gets the full room and the users who could not be added.
     */
    private void joinRoomRes(byte[] bytes, long sequence) throws InvalidProtocolBufferNanoException {
        JoinRoomRes joinRoomRes = JoinRoomRes.parseFrom(bytes);
        int errorCode = joinRoomRes.error;
        com.zalvovan.Log.v(TAG, "errorCode : " + errorCode);
        if (errorCode != 0) {      // fail
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> map = new HashMap<>();
            map.put("result", result);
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

    /**
     * Answers respond with talk event 18, carrying only the result.
     */
    private void respondInvitationRes(byte[] bytes) throws InvalidProtocolBufferNanoException {
        RespondInvitationRes respondInvitationRes = RespondInvitationRes.parseFrom(bytes);
        int errorCode = respondInvitationRes.error;
        com.zalvovan.Log.v(TAG, "errorCode : " + errorCode);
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

    /**
     * Reports a member leaving as talk event 6, with the leave reason and the system message. When
     * its index is not 0 the message is stored before the listener is told; the acting user is
     * optional.
     */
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

    /**
     * Handles two kinds of sign-out reply. If a sign-in map is stored under this sequence,
     * getBlockHistoryRes issued this sign-out to abort a sign-in: the stored map, which already
     * holds the failure result, is removed and sent as session event 1. Otherwise the reply
     * answers disconnect with session event 3 and, on success, moves the state back to 2, reported
     * as event 5.
     */
    private void signOutRes(byte[] bytes, long sequence) throws InvalidProtocolBufferNanoException {
        SignOutRes signOutRes = SignOutRes.parseFrom(bytes);
        int errorCode = signOutRes.error;
        com.zalvovan.Log.v(TAG, "signOutRes : " + errorCode);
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
                // Returns to the state reached after the TCP session signed in, so rejectAPI
                // refuses server requests until connect completes again.
                if (2 != this.talkSessionState) {
                    this.talkSessionState = 2;
                    Map<String, Object> map2 = new HashMap<>();
                    map2.put("state", this.talkSessionState);
                    talkResponse.responseTalkSession(5, map2);
                }
            }
        }
    }

    /**
     * Reports another session signing out as session event 4, mirroring signInNtf.
     */
    private void signOutNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }
        SignOutNtf signOutNtf = SignOutNtf.parseFrom(bytes);
        SessionInfo sessionInfo = signOutNtf.others;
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

    /**
     * Answers create with talk event 1. The failure paths attach the room ID that create stored
     * under this sequence. Success carries the created room and any users that could not be added,
     * as paired by makeFailedRequestTalkUserList.
     */
    private void createRoomRes(byte[] data, long requestSequenceID) throws InvalidProtocolBufferNanoException {
        CreateRoomRes createRoomRes = CreateRoomRes.parseFrom(data);

        int errorCode = createRoomRes.error;
        com.zalvovan.Log.v(TAG, "createRoomRes : " + errorCode);
        if (errorCode != 0) {
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            if (failedTalkRoomID.containsKey(requestSequenceID)) {
                responseTalkDataMap.put("talkRoomID", failedTalkRoomID.get(requestSequenceID));
                failedTalkRoomID.remove(requestSequenceID);
            }
            talkResponse.responseTalk(1, responseTalkDataMap);
            return;
        }

        RoomInfo roomInfo = createRoomRes.roomInfo;
        if (roomInfo == null) {
            com.zalvovan.Result result = new com.zalvovan.Result(-1, "'createRoomRes.roomInfo' is null");
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            if (failedTalkRoomID.containsKey(requestSequenceID)) {
                responseTalkDataMap.put("talkRoomID", failedTalkRoomID.get(requestSequenceID));
                failedTalkRoomID.remove(requestSequenceID);
            }
            talkResponse.responseTalk(1, responseTalkDataMap);
            return;
        }

        Talk.TalkRoom talkRoom = makeTalkRoom(roomInfo);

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

    /**
     * Answers modifyMyInfo with talk event 15. The listener gets the whole room, so it sees the
     * updated per-user block.
     */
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

    /**
     * Delivers a world message from another user as world event 2, with the target filter as
     * properties. The sender is converted twice, once inside the message and once for the
     * own-session and block checks, and nothing is stored locally.
     */
    private void worldChatNtf(byte[] data) throws InvalidProtocolBufferNanoException {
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

        if (blockUserSet.contains(talkProfile)) {
            com.zalvovan.Log.v(TAG, "ignore message. cause of blockUser");
            return;
        }

        Map<String, Object> responseTalkDataMap = new HashMap<>();
        responseTalkDataMap.put("propertyList", makeSessionPropertyList(worldChatNtf.targetFilter));
        responseTalkDataMap.put("talkMessage", talkMessage);

        talkResponse.responseWorldTalk(2, responseTalkDataMap);
    }

    /**
     * Answers sendWorldTalkMessage with world event 1 under its sequence; a reply without a
     * message is a -1 failure.
     */
    private void worldChatRes(byte[] data, long requestSequenceID) throws InvalidProtocolBufferNanoException {
        WorldChatRes worldChatRes = WorldChatRes.parseFrom(data);

        int errorCode = worldChatRes.error;
        com.zalvovan.Log.v(TAG, "worldChatRes : " + errorCode);
        if (errorCode != 0) {
            com.zalvovan.Result result = new com.zalvovan.Result(65538, errorCode, getErrorMessage(errorCode));
            Map<String, Object> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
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

    /**
     * Answers requestJoinedChannelTalkRooms with channel event 7. Null channel entries are
     * skipped, so the list can be shorter than the server's array.
     */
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

    /**
     * Reports a room created elsewhere as talk event 2; the creator is included only when the
     * notice names one that converts.
     */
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

    /**
     * Reports a member joining as talk event 4. Both the room info and the system message are
     * required. When the message's index is not 0, it is stored under the room's ID before the
     * listener is told.
     */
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
        if (talkMessage.getIndex() != 0) {
            List<Talk.TalkMessage> talkMessageList = new ArrayList<>();
            talkMessageList.add(talkMessage);
            talkMessageHelper.insertMessage(talkRoom.getTalkRoomID(), talkMessageList);
        }
        talkResponse.responseTalk(4, responseTalkDataMap);
    }

    /**
     * Reports an answer to an invitation as talk event 19. The message is optional, while the
     * accept flag is always put in the map.
     */
    private void respondInvitationNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) return;

        RespondInvitationNtf respondInvitationNtf = RespondInvitationNtf.parseFrom(data);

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

    /**
     * Reports an invitation as talk event 17; notices without a room ID or a message are dropped.
     */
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

    /**
     * Answers invite with talk event 16. The users the invitation could not reach are collected
     * before the error check, so both the failure and the success maps carry talkUserList; users
     * without session info are left out.
     */
    private void inviteRes(byte[] data) throws InvalidProtocolBufferNanoException {
        InviteRes inviteRes = InviteRes.parseFrom(data);

        int errorCode = inviteRes.error;
        com.zalvovan.Log.v(TAG, "inviteRes : " + errorCode);

        UserInfo[] unsent = inviteRes.unsent;
        List<Talk.TalkUser> talkProfileList = new ArrayList<>();
        if (unsent != null && unsent.length > 0) {
            for (UserInfo userInfo : unsent) {
                Talk.TalkUser talkUser = makeTalkUser(userInfo);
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

    /**
     * Answers a message read that reached the server. Any read parameters saved for this sequence
     * are removed first, so an error reply also consumes them. Every fetched message is stored
     * locally. With no saved parameters, as for a request sent directly by requestTalkMessages,
     * the list goes out as talk event 12 after block marking. With saved parameters, the request
     * was a fallback from a failed local read, so the store is read again with the original values
     * and onReadMessage reports the result.
     */
    private void getMessagesRes(byte[] data, long requestSequenceID) throws InvalidProtocolBufferNanoException {
        GetMessagesRes getMessagesRes = GetMessagesRes.parseFrom(data);

        int errorCode = getMessagesRes.error;
        com.zalvovan.Log.v(TAG, "getMessagesRes : " + errorCode);

        Map<String, Object> requestMessageData = null;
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
            for (Message message : messages) {
                Talk.TalkMessage talkMessage = makeTalkMessage(message);
                talkMessageList.add(talkMessage);
            }
        }
        // Stored even when the list is empty, and before either reply path, so the re-read below
        // sees the new messages.
        talkMessageHelper.insertMessage(talkRoomID, talkMessageList);

        if (requestMessageData == null) {
            com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
            final Map<String /* Key */, Object /* Value */> responseTalkDataMap = new HashMap<>();
            responseTalkDataMap.put("result", result);
            responseTalkDataMap.put("talkRoomID", talkRoomID);
            responseTalkDataMap.put("sequence", (int) requestSequenceID);
            // Block marking runs asynchronously. If it fails the unmarked list is sent instead, so
            // the listener gets event 12 either way.
            talkDataHelper.isBlockMessageList(talkMessageList, new TalkDataHelper.TalkDataHelperListener() {
                @Override
                public void onResult(Map<String, Object> resultData) {
                    com.zalvovan.Result result = (com.zalvovan.Result) resultData.get("result");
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
            // Defaults used when the saved map lacks a key or holds the wrong type: index 0, count
            // 0, forward order false and origin message null.
            long index = 0;
            int count = 0;
            boolean forwardOrder = false;
            Boolean originMessage = null;
            if (requestMessageData != null) {
                if (requestMessageData.containsKey("index")) {
                    try {
                        Object indexObj = requestMessageData.get("index");
                        if (indexObj != null) {
                            // (long) on an Object needs a Long and (int) needs an Integer; any
                            // other boxed type throws ClassCastException, which is caught, logged
                            // and leaves the default.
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

    /**
     * Answers requestTalkRoomDetails with talk event 11 and the sequence; null room entries are
     * skipped.
     */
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

    /**
     * Answers leave with talk event 5. The failed-user list is built before the room ID check but
     * is sent only on success.
     */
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

        int[] failedReasons = leaveRoomRes.failedReason;
        UserInfo[] failedUserList = leaveRoomRes.failedUser;
        List<Talk.FailedTalkUser> failedRequestUserList = makeFailedRequestTalkUserList(failedReasons, failedUserList);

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

    /**
     * Drops packets whose service code is empty or is not talk, ignoring case. Accepted packets
     * are parsed on executorService, whose single thread handles them one at a time in arrival
     * order and also runs the spam-policy tasks. A malformed payload is printed and that packet is
     * lost.
     */
    @Override
    public void onReceived(final BasePacket basePacket) {
        String serviceCode = basePacket.serviceCode;
        if (TextUtils.isEmpty(serviceCode)) {
            com.zalvovan.Log.e(TAG, "serviceCode is null or empty");
            return;
        }
        if (!serviceCode.equalsIgnoreCase("talk")) {
            com.zalvovan.Log.e(TAG, "serviceCode is not talk");
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    parseBasePacket(basePacket);
                } catch (InvalidProtocolBufferNanoException e) {
                    e.printStackTrace();
                }
            }
        };
        executorService.execute(task);
    }

    @SuppressWarnings("WeakerAccess")
    private void parseBasePacket(BasePacket basePacket) throws InvalidProtocolBufferNanoException {
        int msgType = basePacket.msgType;
        com.zalvovan.Log.v(TAG, "messageType : " + msgType);
        switch (msgType) {
            // Talk sign-in passes through 1001, then 9007 in getBlockHistoryRes, and on failure
            // 1012, where signOutRes delivers the stored result.
            case 1001:
                signInRes(basePacket.payload, basePacket.sequence);
                break;
            case 1002:
                signInNtf(basePacket.payload);
                break;
            case 1012:
                signOutRes(basePacket.payload, basePacket.sequence);
                break;
            case 1013:
                signOutNtf(basePacket.payload);
                break;
            case 1021:
                modifyUserRes(basePacket.payload);
                break;
            case 1022:
                modifyUserNtf(basePacket.payload);
                break;
            case 1031:
                getUsersRes(basePacket.payload, basePacket.sequence);
                break;
            case 1032:
                userOnlineNtf(basePacket.payload);
                break;
            case 2001:
                createRoomRes(basePacket.payload, basePacket.sequence);
                break;
            case 2002:
                createRoomNtf(basePacket.payload);
                break;
            case 2011:
                joinRoomRes(basePacket.payload, basePacket.sequence);
                break;
            case 2012:
                joinRoomNtf(basePacket.payload);
                break;
            case 2021:
                leaveRoomRes(basePacket.payload);
                break;
            case 2022:
                leaveRoomNtf(basePacket.payload);
                break;
            case 3001:
                getJoinedRoomIdsRes(basePacket.payload, basePacket.sequence);
                break;
            case 3005:
                getSimpleJoinedRoomsRes(basePacket.payload, basePacket.sequence);
                break;
            case 3011:
                getRoomInfoRes(basePacket.payload, basePacket.sequence);
                break;
            case 3021:
                modifyRoomInfoRes(basePacket.payload);
                break;
            case 3022:
                modifyRoomInfoNtf(basePacket.payload);
                break;
            case 3031:
                modifyJoinInfoRes(basePacket.payload);
                break;
            case 4001:
                chatRes(basePacket.payload, basePacket.sequence);
                break;
            case 4002:
                chatNtf(basePacket.payload);
                break;
            case 4011:
                getMessagesRes(basePacket.payload, basePacket.sequence);
                break;
            case 4031:
                notificationSummaryRes(basePacket.payload, basePacket.sequence);
                break;
            case 4041:
                getNotificationsRes(basePacket.payload, basePacket.sequence);
                break;
            case 4051:
                readNotificationRes(basePacket.payload);
                break;
            case 5001:
                joinChannelRes(basePacket.payload);
                break;
            case 5002:
                joinChannelNtf(basePacket.payload);
                break;
            case 5011:
                leaveChannelRes(basePacket.payload);
                break;
            case 5012:
                leaveChannelNtf(basePacket.payload);
                break;
            case 5021:
                channelChatRes(basePacket.payload, basePacket.sequence);
                break;
            case 5022:
                channelChatNtf(basePacket.payload);
                break;
            case 5031:
                getJoinedChannelsRes(basePacket.payload, basePacket.sequence);
                break;
            case 7001:
                inviteRes(basePacket.payload);
                break;
            case 7002:
                inviteNtf(basePacket.payload);
                break;
            case 7011:
                respondInvitationRes(basePacket.payload);
                break;
            case 7012:
                respondInvitationNtf(basePacket.payload);
                break;
            case 8002:
                notificationNtf(basePacket.payload);
                break;
            case 8011:
                worldChatRes(basePacket.payload, basePacket.sequence);
                break;
            case 8012:
                worldChatNtf(basePacket.payload);
                break;
            case 9001:
                blockUserRes(basePacket.payload);
                break;
            case 9002:
                blockUserNtf(basePacket.payload);
                break;
            case 9004:
                unblockUserRes(basePacket.payload);
                break;
            case 9005:
                unblockUserNtf(basePacket.payload);
                break;
            case 9007:
                getBlockHistoryRes(basePacket.payload, basePacket.sequence);
                break;
            case 10001:
                registerDeviceRes(basePacket.payload);
                break;
            case 10002:
                registerDeviceNtf(basePacket.payload);
                break;
            case 11001:
                chatPushOnOffRes(basePacket.payload);
                break;
            case 12001:
                getChatPushOnOffRes(basePacket.payload);
                break;
            // Unknown message types are only logged.
            default:
                com.zalvovan.Log.e(TAG, "//TODO : impl case");
                break;
        }
    }

    @SuppressWarnings("WeakerAccess")
    private void init() {
        TalkManager.this.initCoreInfo();
    }

    @SuppressWarnings("WeakerAccess")
    private int disconnect() {
        if (rejectAPI()) {
            return 2;
        }
        long sequence = getSequence();
        talkSender.signOutReq(sequence);
        return 1;
    }

    @SuppressWarnings("unchecked")
    private List<TalkConfiguration.SpamPolicy> getSpamPolicyList(Map<String, Object> params) {
        List<TalkConfiguration.SpamPolicy> spamPolicyList = null;
        if (params != null && params.containsKey("spamPolicyList")) {
            try {
                Object object = params.get("spamPolicyList");
                if (object != null) {
                    spamPolicyList = (List<TalkConfiguration.SpamPolicy>) object;
                }
            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "spamPolicyList is not List<TalkConfiguration.SpamPolicy>");
            }
        }
        return spamPolicyList;
    }

    /**
     * Loads the policies saved by saveSpamPolices: a JSON array of policy objects, each put into
     * spamPolicySparseArray under its own number, so a later object with the same number replaces
     * an earlier one. A missing value leaves the array as it is, and a parse error is printed
     * while keeping the policies read before it.
     */
    private void getSpamPolicesFromDataHelper() {
        if (talkDataHelper == null) {
            com.zalvovan.Log.e(TAG, "talkDataHelper is null");
            return;
        }
        talkDataHelper.get("spamPolicies", new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> params) {
                Object object = params.get("value");
                String spamPolicies = object != null ? (String) object : null;
                if (null == spamPolicies) {
                    return;
                }

                try {
                    JSONArray jsonArray = new JSONArray(spamPolicies);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null) {
                            TalkConfiguration.SpamPolicy spamPolicy = new TalkConfiguration.SpamPolicy(jsonObject);
                            spamPolicySparseArray.put(spamPolicy.getPolicyNumber(), spamPolicy);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads what saveApplySpamPolicyToRoom wrote. For example {worldTalkSpamPolicyNumber:1,
     * talkSpamPolicyNumber:0, channelTalkSpamPolicyNumber:0,
     * channelTalkRoomTagSpamPolicyMap:[{c1:2}], talkRoomTagSpamPolicyMap:[],
     * talkRoomTypeSpamPolicyMap:[{"3":4}]} sets the world default to 1, maps channel tag c1 to
     * policy 2 and maps room type 3 to policy 4. Missing defaults read as 0 through optInt, while
     * a missing array throws and stops the arrays after it.
     */
    private void getApplySpamPolicyToRoomFromDataHelper() {
        if (talkDataHelper == null) {
            com.zalvovan.Log.e(TAG, "talkDataHelper is null");
            return;
        }

        talkDataHelper.get("spamPolicyToRoom", new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> params) {
                Object object = params.get("value");
                String applySpamPolicyToRoom = object != null ? (String) object : null;
                if (null == applySpamPolicyToRoom) {
                    return;
                }

                try {
                    JSONObject jSONObject = new JSONObject(applySpamPolicyToRoom);

                    worldTalkSpamPolicyNumber = jSONObject.optInt("worldTalkSpamPolicyNumber");
                    talkSpamPolicyNumber = jSONObject.optInt("talkSpamPolicyNumber");
                    channelTalkSpamPolicyNumber = jSONObject.optInt("channelTalkSpamPolicyNumber");

                    JSONArray channelTalkRoomTagSpamPolicyMapArray = jSONObject.getJSONArray("channelTalkRoomTagSpamPolicyMap");
                    for (int i = 0; i < channelTalkRoomTagSpamPolicyMapArray.length(); i++) {
                        JSONObject channelTalkRoomTagSpamPolicyMapJSONObject = channelTalkRoomTagSpamPolicyMapArray.getJSONObject(i);
                        Iterator<String> keys = channelTalkRoomTagSpamPolicyMapJSONObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            int value = channelTalkRoomTagSpamPolicyMapJSONObject.getInt(key);
                            channelTalkRoomTagSpamPolicyMap.put(key, value);
                        }
                    }

                    JSONArray talkRoomTagSpamPolicyMapArray = jSONObject.getJSONArray("talkRoomTagSpamPolicyMap");
                    for (int i = 0; i < talkRoomTagSpamPolicyMapArray.length(); i++) {
                        JSONObject talkRoomTagSpamPolicyMapJSONObject = talkRoomTagSpamPolicyMapArray.getJSONObject(i);
                        Iterator<String> keys = talkRoomTagSpamPolicyMapJSONObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            int value = talkRoomTagSpamPolicyMapJSONObject.getInt(key);
                            talkRoomTagSpamPolicyMap.put(key, value);
                        }
                    }

                    JSONArray talkRoomTypeSpamPolicyMapArray = jSONObject.getJSONArray("talkRoomTypeSpamPolicyMap");
                    for (int i = 0; i < talkRoomTypeSpamPolicyMapArray.length(); i++) {
                        JSONObject talkRoomTypeSpamPolicyMapJSONObject = talkRoomTypeSpamPolicyMapArray.getJSONObject(i);
                        Iterator<String> keys = talkRoomTypeSpamPolicyMapJSONObject.keys();
                        while (keys.hasNext()) {
                            String type = keys.next();
                            int value = talkRoomTypeSpamPolicyMapJSONObject.getInt(type);
                            try {
                                // Room type keys are stored as JSON strings; a key that is not a
                                // number is logged and skipped without stopping the loop.
                                int key = Integer.valueOf(type);
                                talkRoomTypeSpamPolicyMap.put(key, value);
                            } catch (NumberFormatException e) {
                                com.zalvovan.Log.w(TAG, "typeString is not Integer");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void saveApplySpamPolicyToRoom() {
        // Serialises the three defaults and the three maps in the shape that
        // getApplySpamPolicyToRoomFromDataHelper reads. Each map entry becomes its own one-entry
        // object, so talkRoomTagSpamPolicyMap {a=2, b=5} is written as [{a:2},{b:5}] in the map's
        // iteration order. Integer room types are written as string keys.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("worldTalkSpamPolicyNumber", worldTalkSpamPolicyNumber);
            jsonObject.put("talkSpamPolicyNumber", talkSpamPolicyNumber);
            jsonObject.put("channelTalkSpamPolicyNumber", channelTalkSpamPolicyNumber);

            JSONArray channelTalkRoomTagSpamPolicyMapJSONArray = new JSONArray();
            for (Map.Entry<String, Integer> entry : channelTalkRoomTagSpamPolicyMap.entrySet()) {
                JSONObject channelTalkRoomTagSpamPolicyMapJSONObject = new JSONObject();
                channelTalkRoomTagSpamPolicyMapJSONObject.put(entry.getKey(), entry.getValue());
                channelTalkRoomTagSpamPolicyMapJSONArray.put(channelTalkRoomTagSpamPolicyMapJSONObject);
            }
            jsonObject.put("channelTalkRoomTagSpamPolicyMap", channelTalkRoomTagSpamPolicyMapJSONArray);

            JSONArray talkRoomTagSpamPolicyMapJSONArray = new JSONArray();
            for (Map.Entry<String, Integer> entry : talkRoomTagSpamPolicyMap.entrySet()) {
                JSONObject talkRoomTagSpamPolicyMapJSONObject = new JSONObject();
                talkRoomTagSpamPolicyMapJSONObject.put(entry.getKey(), entry.getValue());
                talkRoomTagSpamPolicyMapJSONArray.put(talkRoomTagSpamPolicyMapJSONObject);
            }
            jsonObject.put("talkRoomTagSpamPolicyMap", talkRoomTagSpamPolicyMapJSONArray);

            JSONArray talkRoomTypeSpamPolicyMapJSONArray = new JSONArray();
            for (Map.Entry<Integer, Integer> entry : talkRoomTypeSpamPolicyMap.entrySet()) {
                JSONObject talkRoomTypeSpamPolicyMapJSONObject = new JSONObject();
                talkRoomTypeSpamPolicyMapJSONObject.put(String.valueOf(entry.getKey()), entry.getValue());
                talkRoomTypeSpamPolicyMapJSONArray.put(talkRoomTypeSpamPolicyMapJSONObject);
            }
            jsonObject.put("talkRoomTypeSpamPolicyMap", talkRoomTypeSpamPolicyMapJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // talkDataHelper has separate insert and update calls, so the current row is read first. A
        // null value means nothing was saved yet and the row is inserted; otherwise it is
        // replaced. The write results are ignored.
        talkDataHelper.get("spamPolicyToRoom", new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> params) {
                Object object = params.get("value");
                String applySpamPolicyToRoom = object != null ? (String) object : null;
                if (null == applySpamPolicyToRoom) {
                    talkDataHelper.insert("spamPolicyToRoom", jsonObject.toString(), new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> params) {
                        }
                    });
                } else {
                    talkDataHelper.update("spamPolicyToRoom", jsonObject.toString(), new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> params) {
                        }
                    });
                }
            }
        });
    }

    private void saveSpamPolices() {
        final JSONArray jsonArray = new JSONArray();

        // Builds the JSON array in ascending policy-number order, which SparseArray keeps for its
        // keys.
        int size = spamPolicySparseArray.size();
        for (int i = 0; i < size; i++) {
            int key = spamPolicySparseArray.keyAt(i);
            JSONObject jsonObject = spamPolicySparseArray.get(key).toJSONObject();
            jsonArray.put(jsonObject);
        }

        // Same read-then-insert-or-update step as saveApplySpamPolicyToRoom, under the
        // spamPolicies key.
        talkDataHelper.get("spamPolicies", new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> params) {
                Object object = params.get("value");
                String spamPolicies = object != null ? (String) object : null;
                if (null == spamPolicies) {
                    talkDataHelper.insert("spamPolicies", jsonArray.toString(), new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> params) {
                        }
                    });
                } else {
                    talkDataHelper.update("spamPolicies", jsonArray.toString(), new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> params) {
                        }
                    });
                }
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    private int setSpamPolices(final List<TalkConfiguration.SpamPolicy> spamPolicyList) {
        if (spamPolicyList == null) {
            return -1;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<TalkConfiguration.SpamPolicy> failedList = new ArrayList<>();

                for (TalkConfiguration.SpamPolicy spamPolicy : spamPolicyList) {
                    if (spamPolicy == null) {
                        failedList.add(spamPolicy);
                        continue;
                    }
                    // Example: given policies numbered 2 and 0, each with 10 seconds and count 3,
                    // policy 2 is stored and policy 0 comes back in the failed list.
                    if (spamPolicy.getPolicyNumber() < 1) {
                        failedList.add(spamPolicy);
                        continue;
                    }
                    if (spamPolicy.getSec() < 1) {
                        failedList.add(spamPolicy);
                        continue;
                    }
                    if (spamPolicy.getCount() < 1) {
                        failedList.add(spamPolicy);
                        continue;
                    }
                    // SparseArray.append behaves like put when the key is not above the largest
                    // key already held, so a repeated number replaces the stored policy.
                    spamPolicySparseArray.append(spamPolicy.getPolicyNumber(), spamPolicy);
                }
                // Saved even when every entry was rejected, which rewrites the stored JSON with
                // unchanged content.
                saveSpamPolices();

                Map<String, Object> params = new HashMap<>();
                params.put("spamPolicyList", failedList);
                talkResponse.responseTalkConfiguration(1, params);
            }
        };
        executorService.execute(task);
        return 1;
    }

    @SuppressWarnings("unchecked")
    private List<Integer> getPolicyNumberList(Map<String, Object> params) {
        List<Integer> policyNumberList = null;
        if (params != null && params.containsKey("policyNumberList")) {
            try {
                Object object = params.get("policyNumberList");
                if (object != null) {
                    policyNumberList = (List<Integer>) object;
                }
            } catch (ClassCastException e) {
                com.zalvovan.Log.w(TAG, "policyNumberList is not List<Integer>");
            }
        }
        return policyNumberList;
    }

    @SuppressWarnings("WeakerAccess")
    private int removeSpamPolices(final List<Integer> policyNumberList) {
        if (policyNumberList == null) {
            return -1;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {

                List<Integer> failedList = new ArrayList<Integer>();
                for (Integer policyNumber : policyNumberList) {
                    if (policyNumber == null) {
                        failedList.add(policyNumber);
                        continue;
                    }
                    if (policyNumber < 1) {
                        failedList.add(policyNumber);
                        continue;
                    }
                    // Room mappings that point at the removed number stay in place. Sends through
                    // such a room mapping then log that the policy was not found and go out
                    // without a spam check.
                    spamPolicySparseArray.remove(policyNumber);
                }
                saveSpamPolices();

                Map<String, Object> params = new HashMap<>();
                params.put("policyNumberList", failedList);
                talkResponse.responseTalkConfiguration(2, params);
            }
        };
        executorService.execute(task);
        return 1;
    }

    @SuppressWarnings("WeakerAccess")
    private int getSpamPolices() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<TalkConfiguration.SpamPolicy> spamPolicyList = new ArrayList<>();
                int size = spamPolicySparseArray.size();
                for (int i = 0; i < size; i++) {
                    int key = spamPolicySparseArray.keyAt(i);
                    TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(key);
                    spamPolicyList.add(spamPolicy);
                }

                Map<String, Object> params = new HashMap<>();
                params.put("spamPolicyList", spamPolicyList);
                talkResponse.responseTalkConfiguration(3, params);
            }
        };
        executorService.execute(task);
        return 1;
    }

    @SuppressWarnings("WeakerAccess")
    private Map<String, Integer> setRoomTagMapOfChannelTalk(Map<String, Integer> roomTagMapOfChannelTalk) {
        Map<String, Integer> failedRoomTagMapOfChannelTalk = new HashMap<>();
        if (roomTagMapOfChannelTalk != null) {
            for (Map.Entry<String, Integer> entry : roomTagMapOfChannelTalk.entrySet()) {
                String roomTag = entry.getKey();
                Integer policyNumber = entry.getValue();
                if (TextUtils.isEmpty(roomTag)) {
                    failedRoomTagMapOfChannelTalk.put(roomTag, policyNumber);
                    continue;
                }
                if (policyNumber == null) {
                    failedRoomTagMapOfChannelTalk.put(roomTag, policyNumber);
                    continue;
                }
                if (policyNumber < 0) {
                    failedRoomTagMapOfChannelTalk.put(roomTag, policyNumber);
                    continue;
                }
                // policy number 0 clears the mapping for the tag
                if (policyNumber == 0) {
                    channelTalkRoomTagSpamPolicyMap.remove(roomTag);
                    continue;
                }
                channelTalkRoomTagSpamPolicyMap.put(roomTag, policyNumber);
            }
        }
        return failedRoomTagMapOfChannelTalk;
    }

    @SuppressWarnings("WeakerAccess")
    private Map<String, Integer> setRoomTagMapOfTalk(Map<String, Integer> roomTagMapOfTalk) {
        Map<String, Integer> failedRoomTagMapOfTalk = new HashMap<>();
        if (roomTagMapOfTalk != null) {
            for (Map.Entry<String, Integer> entry : roomTagMapOfTalk.entrySet()) {
                String roomTag = entry.getKey();
                Integer policyNumber = entry.getValue();
                if (TextUtils.isEmpty(roomTag)) {
                    failedRoomTagMapOfTalk.put(roomTag, policyNumber);
                    continue;
                }
                if (policyNumber == null) {
                    failedRoomTagMapOfTalk.put(roomTag, policyNumber);
                    continue;
                }
                if (policyNumber < 0) {
                    failedRoomTagMapOfTalk.put(roomTag, policyNumber);
                    continue;
                }
                // policy number 0 clears the mapping for the tag
                if (policyNumber == 0) {
                    talkRoomTagSpamPolicyMap.remove(roomTag);
                    continue;
                }
                talkRoomTagSpamPolicyMap.put(roomTag, policyNumber);
            }
        }
        return failedRoomTagMapOfTalk;
    }

    @SuppressWarnings("WeakerAccess")
    private Map<Integer, Integer> setRoomTypeMapOfTalk(Map<Integer, Integer> roomTypeMapOfTalk) {
        Map<Integer, Integer> failedRoomTypeMapOfTalk = new HashMap<>();
        if (roomTypeMapOfTalk != null) {
            for (Map.Entry<Integer, Integer> entry : roomTypeMapOfTalk.entrySet()) {
                Integer roomType = entry.getKey();
                Integer policyNumber = entry.getValue();
                if (roomType == null) {
                    failedRoomTypeMapOfTalk.put(roomType, policyNumber);
                    continue;
                }
                if (roomType < 0) {
                    failedRoomTypeMapOfTalk.put(roomType, policyNumber);
                    continue;
                }
                if (policyNumber == null) {
                    failedRoomTypeMapOfTalk.put(roomType, policyNumber);
                    continue;
                }
                if (policyNumber < 0) {
                    failedRoomTypeMapOfTalk.put(roomType, policyNumber);
                    continue;
                }
                if (policyNumber == 0) {
                    talkRoomTypeSpamPolicyMap.remove(roomType);
                    continue;
                }

                talkRoomTypeSpamPolicyMap.put(roomType, policyNumber);
            }
        }
        return failedRoomTypeMapOfTalk;
    }

    /**
     * Clears mappings. talkTypeList names the defaults to reset to 0 (talk, channelTalk,
     * worldTalk), and the other three lists name channel tags, room tags and room types to unmap.
     * Returns -1 when none of the four lists is given, else 1. The work and the save run on
     * executorService, and no listener event is sent.
     */
    private int releaseSpamPolicyToRoom(Map<String, Object> values) {
        List<String> talkTypeList = null;
        List<String> channelTalkRoomTagList = null;
        List<String> talkRoomTagList = null;
        List<Integer> talkRoomTypeList = null;

        if(values != null) {
            if(values.containsKey("talkTypeList")) {
                try {
                    Object object = values.get("talkTypeList");
                    if(object != null) {
                        talkTypeList = ((List<String>) object);
                    }
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "talkTypeList is not List<String>");
                }
            }

            if(values.containsKey("channelTalkRoomTagList")) {
                try {
                    Object object = values.get("channelTalkRoomTagList");
                    if(object != null) {
                        channelTalkRoomTagList = ((List<String>) object);
                    }
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "channelTalkRoomTagList is not List<String>");
                }
            }

            if(values.containsKey("talkRoomTagList")) {
                try {
                    Object object = values.get("talkRoomTagList");
                    if(object != null) {
                        talkRoomTagList = ((List<String>) object);
                    }
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "talkRoomTagList is not List<String>");
                }
            }

            if(values.containsKey("talkRoomTypeList")) {
                try {
                    Object object = values.get("talkRoomTypeList");
                    if(object != null) {
                        talkRoomTypeList = ((List<Integer>) object);
                    }
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "talkRoomTypeList is not List<Integer>");
                }
            }
        }

        // A list counts as given only when its key holds a value of the right type; if none does,
        // nothing is queued.
        if(talkTypeList == null
                && channelTalkRoomTagList == null
                && talkRoomTagList == null
                && talkRoomTypeList == null) {
            return -1;
        }
        // Copied into effectively final locals so the anonymous Runnable can capture them.
        List<String> finalTalkTypeList = talkTypeList;
        List<String> finalChannelTalkRoomTagList = channelTalkRoomTagList;
        List<String> finalTalkRoomTagList = talkRoomTagList;
        List<Integer> finalTalkRoomTypeList = talkRoomTypeList;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Only the exact strings talk, channelTalk and worldTalk have an effect; other
                // entries are ignored.
                if(finalTalkTypeList != null && finalTalkTypeList.size() > 0) {
                    if(finalTalkTypeList.contains("talk")) {
                        talkSpamPolicyNumber = 0;
                    }
                    if(finalTalkTypeList.contains("channelTalk")) {
                        channelTalkSpamPolicyNumber = 0;
                    }
                    if(finalTalkTypeList.contains("worldTalk")) {
                        worldTalkSpamPolicyNumber = 0;
                    }
                }
                if(finalChannelTalkRoomTagList != null) {
                    for (String roomTag : finalChannelTalkRoomTagList) {
                        if(TextUtils.isEmpty(roomTag)) {
                            continue;
                        }
                        if(channelTalkRoomTagSpamPolicyMap.containsKey(roomTag)) {
                            channelTalkRoomTagSpamPolicyMap.remove(roomTag);
                        }
                    }
                }
                if(finalTalkRoomTagList != null) {
                    for (String roomTag : finalTalkRoomTagList) {
                        if(TextUtils.isEmpty(roomTag)) {
                            continue;
                        }
                        if(talkRoomTagSpamPolicyMap.containsKey(roomTag)) {
                            talkRoomTagSpamPolicyMap.remove(roomTag);
                        }
                    }
                }
                if(finalTalkRoomTypeList != null) {
                    for (Integer roomType : finalTalkRoomTypeList) {
                        if(roomType == null) {
                            continue;
                        }
                        if(talkRoomTypeSpamPolicyMap.containsKey(roomType)) {
                            talkRoomTypeSpamPolicyMap.remove(roomType);
                        }
                    }
                }
                // Saved after all removals; no event tells the caller when this has finished.
                saveApplySpamPolicyToRoom();
            }
        };
        executorService.execute(runnable);

        return 1;
    }

    /**
     * Returns 1 and reports, as configuration event 6, the three defaults under the keys
     * worldTalk, channelTalk and talk, plus copies of the three maps. Because they are copies,
     * changes the listener makes do not reach the live maps.
     */
    private int getRoomsWithAppliedSpamPolicy() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, Object> values = new HashMap<>();
                values.put("worldTalk", worldTalkSpamPolicyNumber);
                values.put("channelTalk", channelTalkSpamPolicyNumber);
                values.put("talk", talkSpamPolicyNumber);

                Map<String, Integer> roomTagMapOfChannelTalk = new HashMap<>();
                Iterator<Map.Entry<String, Integer>> roomTagMapOfChannelTalkIterator
                        = channelTalkRoomTagSpamPolicyMap.entrySet().iterator();
                while (roomTagMapOfChannelTalkIterator.hasNext()) {
                    Map.Entry<String, Integer> entry = roomTagMapOfChannelTalkIterator.next();
                    roomTagMapOfChannelTalk.put(entry.getKey(), entry.getValue());
                }
                values.put("roomTagMapOfChannelTalk", roomTagMapOfChannelTalk);

                Map<String, Integer> roomTagMapOfTalk = new HashMap<>();
                Iterator<Map.Entry<String, Integer>> roomTagMapOfTalkIterator
                        = talkRoomTagSpamPolicyMap.entrySet().iterator();
                while (roomTagMapOfTalkIterator.hasNext()) {
                    Map.Entry<String, Integer> entry = roomTagMapOfTalkIterator.next();
                    roomTagMapOfTalk.put(entry.getKey(), entry.getValue());
                }
                values.put("roomTagMapOfTalk", roomTagMapOfTalk);

                Map<Integer, Integer> roomTypeMapOfTalk = new HashMap<>();
                Iterator<Map.Entry<Integer, Integer>> roomTypeMapOfTalkIterator
                        = talkRoomTypeSpamPolicyMap.entrySet().iterator();
                while (roomTypeMapOfTalkIterator.hasNext()) {
                    Map.Entry<Integer, Integer> entry = roomTypeMapOfTalkIterator.next();
                    roomTypeMapOfTalk.put(entry.getKey(), entry.getValue());
                }
                values.put("roomTypeMapOfTalk", roomTypeMapOfTalk);

                talkResponse.responseTalkConfiguration(6, values);
            }
        };
        executorService.execute(runnable);

        return 1;
    }

    /**
     * Reads up to three default numbers and three maps, and returns -1 when none is present;
     * otherwise it returns 1 and queues the change. In the task a default changes only when
     * positive, while map entries follow the set* methods, where 0 unmaps. Configuration event 4
     * then reports what was not applied. Example: {worldTalk=4, talk=0, roomTagMapOfTalk={r1=2}}
     * sets the world default to 4, maps r1 to 2 and reports {talk=0}.
     */
    private int applySpamPolicyToRoom(Map<String, Object> values) {
        Integer worldTalkSpamPolicyNumber = null;
        Integer talkSpamPolicyNumber = null;
        Integer channelTalkSpamPolicyNumber = null;
        Map<String, Integer> roomTagMapOfChannelTalk = null;
        Map<String, Integer> roomTagMapOfTalk = null;
        Map<Integer, Integer> roomTypeMapOfTalk = null;

        if(values != null) {
            if(values.containsKey("worldTalk")) {
                try {
                    Object object = values.get("worldTalk");
                    if(object != null) {
                        // (int) on an Object casts to Integer and unboxes, so a Long value throws
                        // ClassCastException, which is caught and leaves the default absent.
                        worldTalkSpamPolicyNumber = (int) object;
                    }
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "worldTalk is not int");
                }
            }

            if(values.containsKey("talk")) {
                try {
                    Object object = values.get("talk");
                    if(object != null) {
                        talkSpamPolicyNumber = (int) object;
                    }
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "talk is not int");
                }
            }

            if(values.containsKey("channelTalk")) {
                try {
                    Object object = values.get("channelTalk");
                    if(object != null) {
                        channelTalkSpamPolicyNumber = (int) object;
                    }
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "channelTalk is not int");
                }
            }

            if(values.containsKey("roomTagMapOfChannelTalk")) {
                try {
                    Object object = values.get("roomTagMapOfChannelTalk");
                    if(object != null) {
                        roomTagMapOfChannelTalk = ((Map<String, Integer>) object);
                    }
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "roomTagMapOfChannelTalk is not Map<String, Integer>)");
                }
            }

            if(values.containsKey("roomTagMapOfTalk")) {
                try {
                    Object object = values.get("roomTagMapOfTalk");
                    if(object != null) {
                        roomTagMapOfTalk = ((Map<String, Integer>) object);
                    }
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "roomTagMapOfTalk is not Map<String, Integer>)");
                }
            }

            if(values.containsKey("roomTypeMapOfTalk")) {
                try {
                    Object object = values.get("roomTypeMapOfTalk");
                    if(object != null) {
                        roomTypeMapOfTalk = ((Map<Integer, Integer>) object);
                    }
                } catch (ClassCastException cce) {
                    com.zalvovan.Log.w(TAG, "roomTypeMapOfTalk is not Map<Integer, Integer>)");
                }
            }
        }

        // Values of the wrong type count as absent, so a map holding only mistyped values also
        // returns -1.
        if(worldTalkSpamPolicyNumber == null
                && talkSpamPolicyNumber == null
                && channelTalkSpamPolicyNumber == null
                && roomTagMapOfChannelTalk == null
                && roomTagMapOfTalk == null
                && roomTypeMapOfTalk == null) {
            return -1;
        }
        Integer  finalWorldTalkSpamPolicyNumber =  worldTalkSpamPolicyNumber;
        Integer  finalTalkSpamPolicyNumber =  talkSpamPolicyNumber;
        Integer  finalChannelTalkSpamPolicyNumber =  channelTalkSpamPolicyNumber;
        Map<String, Integer> finalRoomTagMapOfChannelTalk = roomTagMapOfChannelTalk;
        Map<String, Integer> finalRoomTagMapOfTalk = roomTagMapOfTalk;
        Map<Integer, Integer> finalRoomTypeMapOfTalk = roomTypeMapOfTalk;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A default of 0 or below is ignored here rather than clearing the policy;
                // releaseSpamPolicyToRoom is the call that resets a default to 0.
                if(finalWorldTalkSpamPolicyNumber != null && finalWorldTalkSpamPolicyNumber > 0) {
                    TalkManager.this.worldTalkSpamPolicyNumber = finalWorldTalkSpamPolicyNumber;
                }
                if(finalTalkSpamPolicyNumber != null && finalTalkSpamPolicyNumber > 0) {
                    TalkManager.this.talkSpamPolicyNumber = finalTalkSpamPolicyNumber;
                }
                if(finalChannelTalkSpamPolicyNumber != null && finalChannelTalkSpamPolicyNumber > 0) {
                    TalkManager.this.channelTalkSpamPolicyNumber = finalChannelTalkSpamPolicyNumber;
                }

                Map<String, Integer> roomTagMapOfChannelTalkValue = setRoomTagMapOfChannelTalk(finalRoomTagMapOfChannelTalk);
                Map<String, Integer> roomTagMapOfTalkValue = setRoomTagMapOfTalk(finalRoomTagMapOfTalk);
                Map<Integer, Integer> roomTypeMapOfTalkValue = setRoomTypeMapOfTalk(finalRoomTypeMapOfTalk);

                // Values that were not applied are reported back
                Map<String, Object> values = new HashMap<>();
                // The report uses the same keys as the input, so a caller can compare it with what
                // it sent. A map is reported only when it was given and some of its entries were
                // refused.
                if(finalWorldTalkSpamPolicyNumber != null && finalWorldTalkSpamPolicyNumber <= 0) {
                    values.put("worldTalk", finalWorldTalkSpamPolicyNumber);
                }
                if(finalChannelTalkSpamPolicyNumber != null && finalChannelTalkSpamPolicyNumber <= 0) {
                    values.put("channelTalk", finalChannelTalkSpamPolicyNumber);
                }
                if(finalTalkSpamPolicyNumber != null && finalTalkSpamPolicyNumber <= 0) {
                    values.put("talk", finalTalkSpamPolicyNumber);
                }
                if(finalRoomTagMapOfChannelTalk != null && roomTagMapOfChannelTalkValue.size() > 0) {
                    values.put("roomTagMapOfChannelTalk", roomTagMapOfChannelTalkValue);
                }
                if(finalRoomTagMapOfTalk != null && roomTagMapOfTalkValue.size() > 0) {
                    values.put("roomTagMapOfTalk", roomTagMapOfTalkValue);
                }
                if(finalRoomTypeMapOfTalk != null && roomTypeMapOfTalkValue.size() > 0) {
                    values.put("roomTypeMapOfTalk", roomTypeMapOfTalkValue);
                }

                saveApplySpamPolicyToRoom();
                talkResponse.responseTalkConfiguration(4, values);
            }
        };
        executorService.execute(runnable);

        return 1;
    }

    /**
     * Validates the user before the session state, which fixes the codes: -1 no user, -2 empty
     * player ID, -3 talk sign-in not completed, and 1 once the request is sent. The reply arrives
     * in blockUserRes.
     */
    private int blockUser(Map<String, Object> values) {
        Talk.TalkUser talkUser = getTalkUser(values);
        if(talkUser == null) {
            com.zalvovan.Log.w(TAG, "talkUser is null");
            return -1;
        }
        if(TextUtils.isEmpty(talkUser.getPlayerID())) {
            com.zalvovan.Log.w(TAG, "talkUser.playerID is null or empty");
            return -2;
        }
        if(rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -3;
        }

        UserInfo userInfo = makeUserInfo(talkUser);
        long s = getSequence();
        talkSender.blockUserReq(userInfo, s);

        return 1;
    }

    /**
     * Same checks and codes as blockUser; the reply arrives in unblockUserRes.
     */
    private int unblockUser(Map<String, Object> values) {
        Talk.TalkUser talkUser = getTalkUser(values);
        if(talkUser == null) {
            com.zalvovan.Log.w(TAG, "talkUser is null");
            return -1;
        }
        if(TextUtils.isEmpty(talkUser.getPlayerID())) {
            com.zalvovan.Log.w(TAG, "talkUser.playerID is null or empty");
            return -2;
        }
        if(rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -3;
        }

        UserInfo userInfo = makeUserInfo(talkUser);
        long s = getSequence();
        talkSender.unblockUserReq(userInfo, s);

        return 1;
    }

    /**
     * Sends with the caller's number instead of a new sequence. signInRes passes the sign-in
     * sequence so that getBlockHistoryRes can find its stored reply. There is no rejectAPI check
     * because the state is not yet 3 at that point.
     */
    private int getBlockHistory(long blockHistoryId) {
        talkSender.getBlockHistoryReq(blockHistoryId);
        return 1;
    }

    /**
     * Reads block history from the local store, not the server, and reports it as configuration
     * event 11. The user is optional, but a user that is given must have a player ID. Returns -1
     * before talk sign-in, -2 for a user without a player ID, else 1.
     */
    private int getBlockHistories(Map<String, Object> values) {
        if(rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -1;
        }
        Talk.TalkUser talkUser = getTalkUser(values);
        if(talkUser != null && TextUtils.isEmpty(talkUser.getPlayerID())) {
            com.zalvovan.Log.w(TAG, "talkUser.playerID is null or empty");
            return -2;
        }
        talkDataHelper.getBlockUserHistory(talkUser, new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> values) {
                talkResponse.responseTalkConfiguration(11, values);
            }
        });

        return 1;
    }

    /**
     * Reads the locally stored blocked users and reports them as configuration event 12; the
     * values argument is not used.
     */
    private int getBlockUsers(Map<String, Object> values) {
        if(rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -1;
        }
        talkDataHelper.getBlockUsers(new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> values) {
                talkResponse.responseTalkConfiguration(12, values);
            }
        });

        return 1;
    }

    /**
     * Answers blockUser with configuration event 7. On success the new history entry is reported
     * and then written to the local store, whose callback is ignored.
     */
    private void blockUserRes(byte[] data) throws InvalidProtocolBufferNanoException {
        BlockUserRes blockUserRes = BlockUserRes.parseFrom(data);
        int error = blockUserRes.error;
        com.zalvovan.Log.v(TAG, "blockUserRes : " + error);
        if(error != 0) {
            com.zalvovan.Result result = new com.zalvovan.Result(65538, error, getErrorMessage(error));
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("result", result);
            talkResponse.responseTalkConfiguration(7, values);
            return;
        }
        com.zalvovan.talk.nano.BlockHistory history = blockUserRes.history;
        if(history == null) {
            // A reply without history is a failure in category 65538 with no server error code.
            com.zalvovan.Result result = new com.zalvovan.Result(65538, "BlockHistory is null");
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("result", result);
            talkResponse.responseTalkConfiguration(7, values);
            return;
        }
        Talk.TalkUser blockedUser = makeTalkUser(history.blockedUser);
        TalkConfiguration.BlockHistory bh = new TalkConfiguration.BlockHistory(blockedUser, history.blockTimestamp, history.unblockTimestamp);
        com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("result", result);
        values.put("blockHistory", bh);
        talkResponse.responseTalkConfiguration(7, values);

        List<TalkConfiguration.BlockHistory> blockHistoryList = new ArrayList<>();
        blockHistoryList.add(bh);
        talkDataHelper.insertBlockHistory(blockHistoryList, new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> values) {

            }
        });
    }

    /**
     * Reports a block notice as configuration event 8 and stores its history entry locally;
     * notices without history are dropped.
     */
    private void blockUserNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        if(rejectAPI()) {
            return;
        }
        BlockUserNtf blockUserNtf = BlockUserNtf.parseFrom(data);
        com.zalvovan.Log.v(TAG, "blockUserNtf");
        com.zalvovan.talk.nano.BlockHistory history = blockUserNtf.history;
        if(history == null) {
            return;
        }
        Talk.TalkUser blockedUser = makeTalkUser(history.blockedUser);
        TalkConfiguration.BlockHistory bh = new TalkConfiguration.BlockHistory(blockedUser, history.blockTimestamp, history.unblockTimestamp);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("blockHistory", bh);
        talkResponse.responseTalkConfiguration(8, values);

        List<TalkConfiguration.BlockHistory> blockHistoryList = new ArrayList<>();
        blockHistoryList.add(bh);
        talkDataHelper.insertBlockHistory(blockHistoryList, new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> values) {

            }
        });
    }

    /**
     * Answers unblockUser with configuration event 9. On success the history entry goes to
     * updateBlockHistory, where blockUserRes used insertBlockHistory.
     */
    private void unblockUserRes(byte[] data) throws InvalidProtocolBufferNanoException {
        UnblockUserRes unblockUserRes = UnblockUserRes.parseFrom(data);
        int error = unblockUserRes.error;
        com.zalvovan.Log.v(TAG, "unblockUserRes : " + error);
        if(error != 0) {
            com.zalvovan.Result result = new com.zalvovan.Result(65538, error, getErrorMessage(error));
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("result", result);
            talkResponse.responseTalkConfiguration(9, values);
            return;
        }
        com.zalvovan.talk.nano.BlockHistory history = unblockUserRes.history;
        if(history == null) {
            com.zalvovan.Result result = new com.zalvovan.Result(65538, "BlockHistory is null");
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("result", result);
            talkResponse.responseTalkConfiguration(9, values);
            return;
        }
        Talk.TalkUser blockedUser = makeTalkUser(history.blockedUser);
        TalkConfiguration.BlockHistory bh = new TalkConfiguration.BlockHistory(blockedUser, history.blockTimestamp, history.unblockTimestamp);
        com.zalvovan.Result result = new com.zalvovan.Result(0, "Success");
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("result", result);
        values.put("blockHistory", bh);
        talkResponse.responseTalkConfiguration(9, values);

        talkDataHelper.updateBlockHistory(bh, new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> values) {
            }
        });
    }

    /**
     * Reports an unblock notice as configuration event 10 and updates the stored history the same
     * way unblockUserRes does.
     */
    private void unblockUserNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        if(rejectAPI()) {
            return;
        }
        UnblockUserNtf unblockUserNtf = UnblockUserNtf.parseFrom(data);
        com.zalvovan.Log.v(TAG, "unblockUserNtf");
        com.zalvovan.talk.nano.BlockHistory history = unblockUserNtf.history;
        if(history == null) {
            return;
        }
        Talk.TalkUser blockedUser = makeTalkUser(history.blockedUser);
        TalkConfiguration.BlockHistory bh = new TalkConfiguration.BlockHistory(blockedUser, history.blockTimestamp, history.unblockTimestamp);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("blockHistory", bh);
        talkResponse.responseTalkConfiguration(10, values);

        talkDataHelper.updateBlockHistory(bh, new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> values) {

            }
        });
    }

    /***********************************************************************************************
     * Talk app support requests
     **********************************************************************************************/
    public int executeTalkAppSupport(int requestType, Map<String, Object> parameters) {
        // Dispatches app-support requests; request types without a case, including 2 and 3, return
        // -999. Most cases return a negative code for bad input or a missing sign-in, and either 1
        // or the request sequence once something is sent.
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
                // Case 11 reads its search options inline. A value of the wrong type is logged and
                // keeps its default; a null noticeType or keyword is refused later by
                // searchNoticeMessage.
                String keyword = null;
                // The -1 default fails searchNoticeMessage's index check with -4, so a positive
                // index must be supplied.
                long index = -1;
                Integer count = null;
                boolean likeSearch = false;
                boolean forwardOrder = false;
                if (null != parameters) {
                    if (parameters.containsKey("noticeType")) {
                        try {
                            Object noticeTypeObject = parameters.get("noticeType");
                            // The (int) and (long) casts need exactly an Integer or a Long;
                            // passing 3L as noticeType, for instance, is caught and leaves it
                            // null.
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

                return searchNoticeMessage(noticeType, keyword, index, count, likeSearch, forwardOrder);
            default:
                return -999;
        }
    }

    /***********************************************************************************************
     * Talk APIs
     **********************************************************************************************/

    private int registerDevice(Map<String, Object> parameters) {
        // Registers this device for the given game player ID. Returns -1 when gamePlayerID is
        // absent or not a String and -2 when it is empty; otherwise it sends with op 0 and returns
        // 1. It does not check rejectAPI, and the reply arrives in registerDeviceRes.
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

        // Starts as the session's player ID, but every path that reaches the request replaces it
        // with gamePlayerID.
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
        // localeLanguage starts empty, so the language sent is the device language from
        // Talk.getISO2LanguageCode.
        if (TextUtils.isEmpty(localeLanguage)) {
            localeLanguage = Talk.getISO2LanguageCode();
        }

        // 3 op & sequence
        int op = 0;
        // The request carries both playerID and the game player ID, along with characterID and
        // deviceKey from the TCP session sign-in; those two are null until
        // onSessionSignInCompleted has set them.
        long sequence = getSequence();

        // 4 send
        talkSender.registerDeviceReq(Configuration.getGameCode(),
                characterID, playerID, tmpGamePlayerID, deviceKey,
                localeLanguage, op, forced, sequence);

        return 1;
    }

    /**
     * Reads roomType (default 0) and byPlayerID. Returns -1 for a negative room type and -2 before
     * talk sign-in; otherwise it sends and returns the sequence as an int, which
     * getSimpleJoinedRoomsRes echoes with app-support event 4.
     */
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

        if (roomType < 0) {
            Log.w(TAG, "roomType is must be > -1");
            return -1;
        }

        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -2;
        }

        long sequence = getSequence();

        talkSender.getSimpleJoinedRoomsReq(roomType, byPlayerID, sequence);

        return (int) sequence;
    }

    /**
     * Requires a noticeType of 0 or more. Returns -1 if it is absent, -2 if it is negative and -3
     * before talk sign-in; otherwise it returns the sequence, which notificationSummaryRes echoes
     * with app-support event 5.
     */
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

    /**
     * Chooses among three sources for notice messages. With cache set, the local cache is read
     * even before talk sign-in. Otherwise an index of 0 or less goes to the server with the
     * caller's raw index and count, and a positive index reads the local store, whose listener
     * falls back to the server if the read fails. Every route returns the sequence, and the result
     * arrives as app-support event 6.
     */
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
        // Local reads get clamped values: an index of 0 or below becomes 1, a count of 0 or below
        // becomes 10, and counts above 50 become 50. Example: index 0 with count 80 reads the
        // cache from index 1 with count 50, while the same request without cache goes to the
        // server as index 0 and count 80.
        if (tmpIndex <= 0) {
            tmpIndex = 1;
        }

        // count validation
        int tmpCount = count;
        if (tmpCount <= 0) {
            tmpCount = 10;
        }
        if (count > 50) {
            tmpCount = 50;
        }

        // readNoticeMessage below gets true as its flag, whereas getNotificationsRes passes false
        // when it re-reads after a server fallback.
        if (cache) {
            talkMessageHelper.readNoticeMessageCache(playerID, characterID, noticeType,
                    tmpIndex, tmpCount, forwardOrder, sequence);

            return (int) sequence;
        } else {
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
     * Marks notices of one type as read up to lastReadMessageIndex. Codes -1 and -2 are for a
     * missing or negative noticeType, -3 and -4 for a missing index or one below 1, and -5 before
     * talk sign-in; otherwise it returns 1. The index the server returns comes back through
     * readNotificationRes as app-support event 7.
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
                    // The value must be a Long: an Integer 5 throws ClassCastException here, is
                    // logged, and the call then returns -3 as if no index had been given.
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

    /**
     * Asks for the push setting. Returns -1 before talk sign-in, else 1; the answer comes back
     * through getChatPushOnOffRes as app-support event 8.
     */
    private int getChattingPushOnOff(Map<String, Object> parameters) {

        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -1;
        }

        long sequence = getSequence();

        talkSender.getChatPushOnOffReq(sequence);

        return 1;
    }

    /**
     * Sets the push setting. Returns -1 when receiveChattingPush is absent or not a boolean and -2
     * before talk sign-in, else 1; chatPushOnOffRes answers with app-support event 9.
     */
    private int setChattingPushOnOff(Map<String, Object> parameters) {
        Boolean receiveChattingPush = null;

        if (null != parameters) {
            if (parameters.containsKey("receiveChattingPush")) {
                try {
                    Object receiveChattingPushObject = parameters.get("receiveChattingPush");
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

    /**
     * Asks the server about the given users. Returns -1 when talkUserList is absent and -2 before
     * talk sign-in; otherwise it returns the sequence. An empty list is sent as an empty request,
     * and getUsersRes answers with app-support event 10.
     */
    private int requestOnlineUsers(Map<String, Object> parameters) {

        // 1 validate talkUserList
        List<Talk.TalkUser> talkUserList = getTalkUserList(parameters);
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
        // Last step of talk sign-in. On a server error, or when no sign-in reply is stored under
        // this sequence, a failure map replaces the contents of signInResMap and a sign-out goes
        // out with the same sequence; signOutRes then delivers that failure as session event 1. On
        // success the local block table is rebuilt from the server's list, the state becomes 3 and
        // is reported as event 5, and only then is the stored sign-in reply sent as event 1.
        GetBlockHistoryRes res = GetBlockHistoryRes.parseFrom(bytes);

        int error = res.error;

        Log.v(TAG, "getBlockHistoryRes : " + error);

        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("result", result);

            // keep the failure and sign out
            signInResMap.clear();
            // Keyed by the sign-in sequence, which the sign-out below reuses so that signOutRes
            // recognises it.
            signInResMap.put(sequence, parameters);

            talkSender.signOutReq(sequence);
        } else {
            // Each history entry becomes a TalkConfiguration.BlockHistory; makeTalkUser returns
            // null for a user without session info, and that null is kept as the blocked user.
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
            // Together with the drop just before, this empties the table, so the server list
            // replaces what was stored instead of merging with it; the insert callback is ignored.
            talkDataHelper.createBlockTable();
            talkDataHelper.insertBlockHistory(blockHistoryList, new TalkDataHelper.TalkDataHelperListener() {
                @Override
                public void onResult(Map<String, Object> map) {}
            });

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
                // The state is set before the sign-in reply below is delivered, so a listener that
                // calls another API from that callback already passes rejectAPI.
                talkSessionState = 3;

                Map<String, Object> stateMap = new HashMap<>();
                stateMap.put("state", talkSessionState);

                talkResponse.responseTalkSession(5, stateMap);
            }

            talkResponse.responseTalkSession(1, signInParameters);
        }
    }

    /**
     * Answers registerDevice with app-support event 1, carrying only the result.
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

    /**
     * Handles a device-registration notice even before talk sign-in. The payload is parsed only to
     * reject malformed bytes. It reports app-support event 2 with an empty map, then puts a
     * success result into that same map and sends it as session event 3. If the state is not
     * already 2, it moves to 2 and is reported as event 5.
     */
    private void registerDeviceNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        Log.v(TAG, "registerDeviceNtf");

        RegisterDeviceNtf.parseFrom(bytes);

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

    /**
     * Reports a user coming online or going offline as app-support event 3, with the session ID,
     * that session's game code, the user and the rooms involved. Rooms that are null or have no
     * tag are skipped. Notices without a session, a sid or a convertible user are dropped.
     */
    private void userOnlineNtf(byte[] bytes) throws InvalidProtocolBufferNanoException {
        if (rejectAPI()) {
            return;
        }

        UserOnlineNtf ntf = UserOnlineNtf.parseFrom(bytes);

        // online
        boolean online = ntf.online;

        // sessionID
        SessionInfo sessionInfoObject = ntf.session;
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

    /**
     * Answers requestSimpleTalkRooms with app-support event 4 and the sequence; null room entries
     * are skipped.
     */
    private void getSimpleJoinedRoomsRes(byte[] bytes, long sequence) throws InvalidProtocolBufferNanoException {
        GetSimpleJoinedRoomsRes res = GetSimpleJoinedRoomsRes.parseFrom(bytes);

        int error = res.error;

        Log.v(TAG, "getSimpleJoinedRoomsRes : " + error);

        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("result", result);
            parameters.put("sequence", (int) sequence);

            talkResponse.responseTalkAppSupport(4, parameters);
        } else {
            List<TalkAppSupport.SimpleTalkRoom> simpleTalkRoomList = new ArrayList<>();

            SimpleRoomInfo[] roomInfos = res.rooms;
            if (null != roomInfos) {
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

    /**
     * Answers requestNoticeRoomInfo with app-support event 5. On success a missing last message is
     * replaced by an empty TalkMessage, so lastNoticeMessage is never null in a success map.
     */
    private void notificationSummaryRes(byte[] buffer, long sequence) throws InvalidProtocolBufferNanoException {
        NotificationSummaryRes res = NotificationSummaryRes.parseFrom(buffer);

        int error = res.error;

        Log.v(TAG, "notificationSummaryRes : " + error);

        Map<String, Object> map = null;
        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));
            map = new HashMap<String, Object>();
            map.put("result", result);
            map.put("sequence", (int)sequence);
            this.talkResponse.responseTalkAppSupport(5, map);
        } else {
            NotificationInfo notificationInfo = res.notificationInfo;
            if (notificationInfo == null) {
                Log.w(TAG, "'notificationInfo' is null");
                Result failResult = new Result(-1, "'notificationInfo' is null");
                map = new HashMap<String, Object>();
                map.put("result", failResult);
                map.put("sequence", (int)sequence);
                this.talkResponse.responseTalkAppSupport(5, map);
                return;
            }

            Result result = new Result(0, "Success");
            map = new HashMap<String, Object>();
            map.put("result", result);
            map.put("sequence", (int)sequence);
            map.put("noticeType", notificationInfo.type);

            Message lastMessage = notificationInfo.lastMessage;
            TalkMessage talkLastMessage;
            if (lastMessage != null) {
                talkLastMessage = makeTalkMessage(lastMessage);
            } else {
                talkLastMessage = new TalkMessage();
            }

            map.put("lastNoticeMessage", talkLastMessage);
            map.put("unreadMessageCount", notificationInfo.newMessageCount);
            map.put("extraData", notificationInfo.extraData);

            this.talkResponse.responseTalkAppSupport(5, map);
        }
    }

    /**
     * Notice counterpart of getMessagesRes. Saved parameters are consumed first, and fetched
     * notices are stored under the current playerID and characterID. Then either the list goes
     * straight to the listener as app-support event 6 or, when onReadNoticeMessage saved
     * parameters, the local store is read again with the original values. Unlike getMessagesRes,
     * the direct path sends the list without block marking.
     */
    private void getNotificationsRes(byte[] buffer, long sequence) throws InvalidProtocolBufferNanoException {
        GetNotificationsRes res = GetNotificationsRes.parseFrom(buffer);

        int error = res.error;
        
        Log.v(TAG, "getNotificationsRes : " + error);

        Map<String, Object> requestMap = null;
        if (this.requestTalkMessages.containsKey(sequence)) {
            requestMap = this.requestTalkMessages.remove(sequence);
        }

        Map<String, Object> map = null;
        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));
            map = new HashMap<String, Object>();
            map.put("result", result);
            map.put("sequence", (int)sequence);
            this.talkResponse.responseTalkAppSupport(6, map);
        } else {
            int noticeType = res.type;
            List<TalkMessage> talkMessageList = new ArrayList<TalkMessage>();
            Message[] messages = res.messages;
            if (messages != null && messages.length > 0) {
                for (Message message : messages) {
                    TalkMessage talkMessage = makeTalkMessage(message);
                    talkMessageList.add(talkMessage);
                }
            }

            this.talkMessageHelper.insertNoticeMessage(this.playerID, this.characterID, noticeType, talkMessageList);

            if (requestMap == null) {
                Result result = new Result(0, "Success");
                map = new HashMap<String, Object>();
                map.put("result", result);
                map.put("noticeType", noticeType);
                map.put("talkMessageList", talkMessageList);
                map.put("sequence", (int)sequence);
                this.talkResponse.responseTalkAppSupport(6, map);
            } else {
                // Defaults when a key is missing or mistyped: index 0, count 0 and forward order
                // false.
                long index = 0;
                int count = 0;
                Boolean forwardOrder = false;

                if (requestMap != null) {
                    if (requestMap.containsKey("index")) {
                        try {
                            Object indexObj = requestMap.get("index");
                            if (indexObj != null) {
                                index = (long) indexObj;
                            }
                        } catch (ClassCastException e) {
                            Log.w(TAG, "index is not long");
                        }
                    }

                    if (requestMap.containsKey("count")) {
                        try {
                            Object countObj = requestMap.get("count");
                            if (countObj != null) {
                                count = (int) countObj;
                            }
                        } catch (ClassCastException e) {
                            Log.w(TAG, "index is not int");
                        }
                    }

                    if (requestMap.containsKey("forwardOrder")) {
                        try {
                            Object forwardOrderObj = requestMap.get("forwardOrder");
                            if (forwardOrderObj != null) {
                                forwardOrder = (Boolean) forwardOrderObj;
                            }
                        } catch (ClassCastException e) {
                            Log.w(TAG, "forwardOrder is not boolean");
                        }
                    }
                }

                this.talkMessageHelper.readNoticeMessage(this.playerID, this.characterID, noticeType, index, count, forwardOrder, false, sequence);
            }
        }
    }

    /**
     * Answers readNoticeMessage with app-support event 7; on success lastReadMessageIndex holds
     * the index the server returned.
     */
    private void readNotificationRes(byte[] buffer) throws InvalidProtocolBufferNanoException {
        ReadNotificationRes res = ReadNotificationRes.parseFrom(buffer);

        int error = res.error;

        Log.v(TAG, "readNotificationRes : " + error);

        Map<String, Object> map = null;
        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));
            map = new HashMap<String, Object>();
            map.put("result", result);
            this.talkResponse.responseTalkAppSupport(7, map);
        } else {
            Result result = new Result(0, "Success");
            map = new HashMap<String, Object>();
            map.put("result", result);
            map.put("lastReadMessageIndex", res.messageIndex);

            this.talkResponse.responseTalkAppSupport(7, map);
        }
    }

    /**
     * Answers getChattingPushOnOff with app-support event 8 and the current push flag.
     */
    private void getChatPushOnOffRes(byte[] buffer) throws InvalidProtocolBufferNanoException {
        GetChatPushOnOffRes res = GetChatPushOnOffRes.parseFrom(buffer);

        int error = res.error;

        Log.v(TAG, "getChatPushOnOffRes : " + error);

        Map<String, Object> map = null;
        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));
            map = new HashMap<String, Object>();
            map.put("result", result);
            this.talkResponse.responseTalkAppSupport(8, map);
        } else {
            Result result = new Result(0, "Success");
            map = new HashMap<String, Object>();
            map.put("result", result);
            map.put("receiveChattingPush", res.onOff);
            this.talkResponse.responseTalkAppSupport(8, map);
        }
    }

    /**
     * Answers setChattingPushOnOff with app-support event 9; the new setting is not echoed.
     */
    private void chatPushOnOffRes(byte[] buffer) throws InvalidProtocolBufferNanoException {
        ChatPushOnOffRes res = ChatPushOnOffRes.parseFrom(buffer);

        int error = res.error;

        Log.v(TAG, "chatPushOnOffRes : " + error);

        Map<String, Object> map = null;
        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));
            map = new HashMap<String, Object>();
            map.put("result", result);
            this.talkResponse.responseTalkAppSupport(9, map);
        } else {
            Result result = new Result(0, "Success");
            map = new HashMap<String, Object>();
            map.put("result", result);
            this.talkResponse.responseTalkAppSupport(9, map);
        }
    }

    /**
     * Answers requestOnlineUsers with app-support event 10. It carries the users that convert,
     * plus the users the server reported as failed, paired with their reasons.
     */
    private void getUsersRes(byte[] buffer, long sequence) throws InvalidProtocolBufferNanoException {
        GetUsersRes res = GetUsersRes.parseFrom(buffer);

        int error = res.error;

        Log.v(TAG, "getUsersRes : " + error);

        Map<String, Object> map = null;
        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));
            map = new HashMap<String, Object>();
            map.put("result", result);
            map.put("sequence", (int)sequence);
            this.talkResponse.responseTalkAppSupport(10, map);
        } else {
            Result result = new Result(0, "Success");
            map = new HashMap<String, Object>();

            UserInfo[] users = res.users;
            List<TalkUser> talkUserList = new ArrayList<TalkUser>();
            if (users != null && users.length > 0) {
                int usersLength = users.length;
                for (int i = 0; i < usersLength; i++) {
                    TalkUser talkUser = makeTalkUser(users[i]);
                    if (talkUser != null) {
                        talkUserList.add(talkUser);
                    }
                }
            }

            List<FailedTalkUser> failedTalkUserList = null;
            failedTalkUserList = makeFailedRequestTalkUserList(res.failedReasons, res.failedUsers);

            map.put("result", result);
            map.put("sequence", (int)sequence);
            map.put("talkUserList", talkUserList);
            map.put("failedTalkUserList", failedTalkUserList);

            this.talkResponse.responseTalkAppSupport(10, map);
        }
    }

    /**
     * Only function 1, media upload, exists; other numbers return -999.
     */
    @Override
    public int executeTalkContent(int functionNumber, Map<String, Object> properties) {
        switch (functionNumber) {
            case 1:
                return uploadMediaFile(properties);
            default:
                break;
        }

        return -999;
    }

    /**
     * Validates an upload and starts it. Codes: -1 no data source, -2 a file name containing a
     * dot, -3 a fileType outside 1 to 3, -4 no room ID, -5 an empty room tag, -6 no game token, -7
     * too large; otherwise the sequence returned by uploadFile. A binary, a URI and a path may all
     * be given, and UploadFileTask prefers the URI or the path.
     */
    private int uploadMediaFile(Map<String, Object> properties) {
        byte[] fileBinary = null;
        Uri fileUri = null;
        String filePath = null;
        int fileType = -1;
        TalkRoomID talkRoomID = null;
        String fileName = "";
        String extraData = "";

        if (properties != null) {
            if (properties.containsKey("fileBinary")) {
                try {
                    Object fileBinaryObj = properties.get("fileBinary");
                    if (fileBinaryObj != null) {
                        fileBinary = (byte[])fileBinaryObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "fileBinary is not byte[]");
                }
            }

            if (properties.containsKey("fileUri")) {
                try {
                    Object fileUriObj = properties.get("fileUri");
                    if (fileUriObj != null) {
                        fileUri = (Uri)fileUriObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "fileUri is not Uri");
                }
            }

            if (properties.containsKey("filePath")) {
                try {
                    Object filePathObj = properties.get("filePath");
                    if (filePathObj != null) {
                        filePath = (String)filePathObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "filePath is not String");
                }
            }

            if (properties.containsKey("fileType")) {
                try {
                    Object fileTypeObj = properties.get("fileType");
                    if (fileTypeObj != null) {
                        fileType = (int)fileTypeObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "fileType is not int");
                }
            }

            if (properties.containsKey("talkRoomID")) {
                try {
                    Object talkRoomIDObj = properties.get("talkRoomID");
                    if (talkRoomIDObj != null) {
                        talkRoomID = (TalkRoomID)talkRoomIDObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "talkRoomID is not String");
                }
            }

            if (properties.containsKey("fileName")) {
                try {
                    Object fileNameObj = properties.get("fileName");
                    if (fileNameObj != null) {
                        fileName = (String)fileNameObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "fileName is not String");
                }
            }

            if (properties.containsKey("extraData")) {
                try {
                    Object extraDataObj = properties.get("extraData");
                    if (extraDataObj != null) {
                        extraData = (String)extraDataObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "extraData is not String");
                }
            }
        }

        if ((fileBinary != null && fileBinary.length > 0) || fileUri != null || filePath != null) {
            // UploadFileTask adds the extension from fileType, so the name must not carry one:
            // fileType 2 with the name photo is uploaded as photo.jpeg.
            if (fileName.contains(".")) {
                Log.w(TAG, "fileName is not available value");
                return -2;
            }

            if (fileType >= 1 && fileType <= 3) {
                if (talkRoomID != null) {
                    if (!TextUtils.isEmpty(talkRoomID.getRoomTag())) {
                        // The token is checked here and read again by UploadFileTask when it
                        // builds its request headers.
                        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                            Log.w(TAG, "'GameToken' not found");
                            return -6;    // 'GameToken' not found
                        }

                        // The default limit is 52428800 bytes. A configured value is read as
                        // megabytes, so 20 becomes 20971520 bytes.
                        int fileUploadSize = 1024 * 1024 * 50;  // default file upload size is 50MB
                        String uploadMaxSize = SessionImpl.getInstance().getUrl("talkFileUploadMaxSize");
                        // isDigitsOnly rejects signs and decimal points, so values such as -5 or
                        // 2.5 keep the default.
                        if (!TextUtils.isEmpty(uploadMaxSize) && TextUtils.isDigitsOnly(uploadMaxSize)) {
                            try {
                                fileUploadSize = Integer.valueOf(uploadMaxSize) * 1024 * 1024;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        // The megabyte multiplication is done in int, so large settings wrap: 2048
                        // gives -2147483648 and 4096 gives 0. This check restores the default in
                        // those cases, as it does for a configured 0.
                        if (fileUploadSize <= 0) {
                            fileUploadSize = 1024 * 1024 * 50;
                        }

                        // 지원 파일 사이즈 체크
                        int fileUriSize = fileUploadSize + 1;
                        // Both sizes start one byte over the limit, so a source that is not given
                        // counts as too large. A content URI is sized through the content
                        // resolver's SIZE column, and a file URI or path through File.length.
                        if (fileUri != null) {
                            if (fileUri.getScheme() != null && fileUri.getScheme().equalsIgnoreCase("content")) {
                                Cursor cursor = ActivityManager.getInstance().getActivity().getContentResolver().query(fileUri,
                                        null,
                                        null,
                                        null,
                                        null);
                                if (cursor != null) {
                                    int indexSize = cursor.getColumnIndex(OpenableColumns.SIZE);
                                    cursor.moveToFirst();
                                    fileUriSize = cursor.getInt(indexSize);
                                    cursor.close();
                                }

                            } else {
                                // A non-content URI is treated as a local file path; File.length
                                // gives 0 for a file that does not exist.
                                File file = new File(fileUri.getPath());
                                fileUriSize = (int)file.length();
                            }
                        } else if (filePath != null) {
                            fileUriSize = (int)new File(filePath).length();
                        }

                        int fileBinarySize = fileUploadSize + 1;
                        if (fileBinary != null) {
                            fileBinarySize = fileBinary.length;
                        }

                        Log.d(TAG, "fileUriSize: " + fileUriSize + ", fileBinarySize: " + fileBinarySize);

                        // The upload is refused only when both sizes exceed the limit. Example
                        // with a 50 MB limit: a 10 MB fileBinary alone gives fileUriSize 52428801
                        // and fileBinarySize 10485760, so it passes.
                        if (fileUriSize > fileUploadSize && fileBinarySize > fileUploadSize) {
                            Log.w(TAG, "The file size exceeds " + fileUploadSize + " byte.");
                            return -7;
                        }

                        long sequence = getSequence();

                        return uploadFile(fileBinary, fileUri, filePath, fileType, talkRoomID.getRoomTag(), fileName, extraData, sequence);
                    } else {
                        Log.w(TAG, "roomTag is null or empty");
                        return -5;
                    }
                } else {
                    Log.w(TAG, "talkRoomId is null");
                    return -4;
                }
            } else {
                Log.w(TAG, "fileType is null or not available value");
                return -3;
            }
        } else {
            Log.w(TAG, "fileUri is null, filePath is null and fileBinary is null or length is 0");
            return -1;
        }
    }

    /**
     * Builds the upload URL from the configured file server address, the talk path, the game code
     * and the room tag, falling back to a built-in address when none is configured. A path is
     * turned into a file URI, and the binary is used only when there is no URI. The task starts at
     * once: content event 2 hands the caller the task so it can be cancelled, and content event 1
     * later carries the outcome under the same sequence.
     */
    private int uploadFile(byte[] fileBinary, Uri fileUri, String filePath, int fileType, final String roomTag, final String fileName, final String extraData, final long sequence) {
        String hedwigUrl = SessionImpl.getInstance().getUrl("fileServerUrl");
        if (TextUtils.isEmpty(hedwigUrl)) {
            hedwigUrl = "http://hedwig.example";
        }

        String serverUrl = hedwigUrl + "/file/talk/" + Configuration.getGameCode() + "/" + roomTag;
        UploadFileTask task = new UploadFileTask(
                ActivityManager.getInstance().getApplicationContext(),
                serverUrl,
                fileType,
                fileName,
                fileBinary,
                fileUri != null ? fileUri : (filePath != null ? Uri.fromFile(new File(filePath)) : null),
                extraData,
                sequence,
                new UploadFileTask.UploadListener() {
                    @Override
                    public void onReceive(Result result, String response, long latency) {
                        Log.d(TAG, "UploadFileTask onReceive" + result + ", " + response);
                        Map<String, Object> map = new HashMap<String, Object>();
                        // This result covers only the transfer; a success still has to be checked
                        // against errorCode in the server's JSON body.
                        if (result.isSuccess()) {
                            try {
                                JSONObject json = new JSONObject(response);
                                int errorCode = json.getInt("errorCode");
                                if (errorCode == 0) {
                                    JSONObject resultData = json.getJSONObject("resultData");
                                    JSONArray files = resultData.getJSONArray("files");
                                    // An accepted upload with an empty files array is reported as
                                    // failure 196613, and nothing else is sent.
                                    if (files.length() == 0) {
                                        map.put("result", new Result(196613, "files length is 0"));
                                        map.put("sequence", (int)sequence);
                                        talkResponse.responseTalkContent(1, map);
                                        return;
                                    }

                                    TalkRoomID talkRoomID = new TalkRoomID();
                                    talkRoomID.setRoomTag(roomTag);
                                    // gameCode is the manager's field as it stands when the
                                    // response arrives, not its value when the upload started.
                                    talkRoomID.setGameCode(gameCode);

                                    map.put("result", result);
                                    map.put("sequence", (int)sequence);
                                    map.put("talkRoomID", talkRoomID);

                                    // Only the first file and its first thumbnail are reported, as
                                    // downloadUrl, type, fileSize and thumbnailUrl.
                                    if (files.length() > 0) {
                                        JSONObject fileJson = files.getJSONObject(0);
                                        map.put("downloadUrl", fileJson.getString("fileDownloadUrl"));

                                        // This String shadows the int fileType parameter and holds
                                        // the type the server reports.
                                        String fileType = fileJson.getString("type");

                                        map.put("type", fileType);

                                        int fileSize = fileJson.getInt("fileSize");
                                        map.put("fileSize", fileSize);

                                        // When the response includes this boolean flag, a platform
                                        // log with game code, latency, size and type is sent,
                                        // recording the flag as 1 or 0.
                                        if (resultData.has("akamai")) {
                                            Map<String, Object> logMap = new HashMap<String, Object>();
                                            logMap.put("GameCode", Configuration.getGameCode());
                                            logMap.put("Latency", latency);
                                            logMap.put("FileSize", fileSize);
                                            logMap.put("FileType", fileType);
                                            if (resultData.getBoolean("akamai")) {
                                                logMap.put("FromAkamai", 1);
                                            } else {
                                                logMap.put("FromAkamai", 0);
                                            }

                                            LogImpl.getInstance().sendPlatformLog(201, 7, logMap);
                                        }

                                        if (fileJson.has("thumbnails")) {
                                            JSONArray thumbnails = fileJson.getJSONArray("thumbnails");
                                            if (thumbnails.length() > 0) {
                                                JSONObject thumbnailJson = thumbnails.getJSONObject(0);
                                                if (thumbnailJson.has("thumbnailDownloadUrl")) {
                                                    String thumbnailUrl = thumbnailJson.getString("thumbnailDownloadUrl");
                                                    map.put("thumbnailUrl", thumbnailUrl);
                                                }
                                            }
                                        }
                                    }

                                    map.put("extraData", extraData);
                                } else {
                                    // A non-zero errorCode is reported with the server's message
                                    // in category 65538; a missing field throws JSONException,
                                    // which ends up as failure 196613.
                                    String message = json.getString("message");
                                    map.put("result", new Result(65538, errorCode, message));
                                    map.put("sequence", (int)sequence);
                                }

                                talkResponse.responseTalkContent(1, map);
                            } catch (JSONException e) {
                                map.put("result", new Result(196613, e.getMessage()));
                                map.put("sequence", (int)sequence);
                                talkResponse.responseTalkContent(1, map);
                                e.printStackTrace();
                            }
                        } else {
                            map.put("result", result);
                            map.put("sequence", (int)sequence);
                            talkResponse.responseTalkContent(1, map);
                        }
                    }
                });

        // AsyncTask runs doInBackground off the main thread, then calls onPostExecute, or
        // onCancelled after a cancel, on the main thread.
        task.execute();

        // Event 2 is sent synchronously before this method returns, while the upload may still be
        // running.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("sequence", (int)sequence);
        map.put("task", task);
        this.talkResponse.responseTalkContent(2, map);

        return (int)sequence;
    }

    /**
     * Dispatches configuration functions 1 to 7, 9, 11 and 12. Numbers 8 and 10 are used only as
     * event numbers by blockUserNtf and unblockUserNtf, so as functions they return -999, like any
     * unknown number.
     */
    @Override
    public int executeTalkConfiguration(int functionNumber, Map<String, Object> properties) {
        switch (functionNumber) {
            case 1:
                return setSpamPolices(getSpamPolicyList(properties));
            case 2:
                return removeSpamPolices(getPolicyNumberList(properties));
            case 3:
                return getSpamPolices();
            case 4:
                return applySpamPolicyToRoom(properties);
            case 5:
                return releaseSpamPolicyToRoom(properties);
            case 6:
                return getRoomsWithAppliedSpamPolicy();
            case 7:
                return blockUser(properties);
            case 9:
                return unblockUser(properties);
            case 11:
                return getBlockHistories(properties);
            case 12:
                return getBlockUsers(properties);
            default:
                break;
        }

        return -999;
    }

    /**
     * Returns the extraData string, or null when it is absent or not a String.
     */
    private String getExtraData(Map<String, Object> properties) {
        String extraData = null;

        if (properties != null) {
            if (properties.containsKey("extraData")) {
                try {
                    Object extraDataObj = properties.get("extraData");
                    if (extraDataObj != null) {
                        extraData = (String)extraDataObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "extraData is not String");
                }
            }
        }

        return extraData;
    }

    /**
     * Dispatches session functions: 1 connect, with extraData, gamePlayerID and gameGameCode (the
     * last two default to empty); 3 disconnect; 6 modifyUser; 8 current state. Other numbers
     * return -999.
     */
    @Override
    public int executeTalkSession(int functionNumber, Map<String, Object> properties) {
        switch (functionNumber) {
            case 1:
                {
                    String extraData = getExtraData(properties);
                    String gameCode = "";
                    String playerID = "";

                    if (properties != null) {
                        if (properties.containsKey("gamePlayerID")) {
                            try {
                                Object playerIDObj = properties.get("gamePlayerID");
                                if (playerIDObj != null) {
                                    playerID = (String)playerIDObj;
                                }
                            } catch (ClassCastException e) {
                                Log.w(TAG, "gamePlayerID is not String");
                            }
                        }

                        if (properties.containsKey("gameGameCode")) {
                            try {
                                Object gameCodeObj = properties.get("gameGameCode");
                                if (gameCodeObj != null) {
                                    gameCode = (String)gameCodeObj;
                                }
                            } catch (ClassCastException e) {
                                Log.w(TAG, "gameGameCode is not String");
                            }
                        }
                    }

                    return connect(extraData, gameCode, playerID);
                }
            case 3:
                return disconnect();
            case 6: {
                String extraData = getExtraData(properties);
                return modifyUser(extraData);
            }
            case 8:
                return getTalkSessionState();
            default:
                break;
        }

        return -999;
    }

    /**
     * Starts talk sign-in. Returns -1 without a game token, -2 unless the TCP session state is 3,
     * -3 for extraData over 1000 characters and 2 when talk sign-in has already completed.
     * Otherwise it reloads prohibited words, sends the sign-in request and returns 1. The result
     * arrives later as session event 1, through signInRes and getBlockHistoryRes.
     */
    private int connect(String extraData, String gameCode, String gpid)
    {
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken()))
        {
            Log.w(TAG, "'GameToken' not found");
            return -1;
        }

        final int sessionState = getSessionState();
        if (3 != sessionState)
        {
            Log.w(TAG, "TCPSession is not signIn completed : sessionState : " + sessionState);
            return -2;
        }

        // A length of exactly 1000 is accepted; 1001 is refused.
        if (extraData != null && extraData.length() > 1000)
        {
            Log.w(TAG, "extraData must be < 1000");
            return -3;
        }

        if (talkSessionState == 3)
        {
            Log.v(TAG, "Already connected");
            return 2;
        }

        // Load & Reload prohibited Words
        talkProhibitedWords.init();

        UserInfo userInfo = new UserInfo();

        if (!TextUtils.isEmpty(extraData))
            userInfo.extraData = extraData;

        // Only a non-empty game code replaces the stored one. The sender gets the stored value
        // either way, which after getCoreInfo is the configured game code.
        if (!TextUtils.isEmpty(gameCode)) {
            userInfo.gameCode = gameCode;
            this.gameCode = gameCode;
        }
        talkSender.setGameGameCode(this.gameCode);

        // Optional fields are left unset when empty, so they keep their protobuf defaults.
        if (!TextUtils.isEmpty(gpid))
            userInfo.gpid = gpid;

        // This sequence is the key that signInRes, getBlockHistoryRes and any fallback sign-out
        // share.
        long sequence = getSequence();

        talkSender.signInReq(userInfo, sequence);

        return 1;
    }

    /**
     *  @return
     *      Result Code
     */
    private int modifyUser(String extraData)
    {
        // The answer arrives in modifyUserRes as session event 6. Codes: -1 null, -2 over 1000
        // characters, -3 before talk sign-in, else 1.
        if (null == extraData)
        {
            Log.w(TAG, "'extraData' is null");
            return -1;
        }
        if (extraData.length() > 1000)
        {
            Log.w(TAG, "extraData must be < 1000");
            return -2;
        }

        if (rejectAPI())
        {
            Log.w(TAG, "Not authenticated");
            return -3;
        }

        long sequence = getSequence();

        talkSender.modifyUserReq(extraData, sequence);

        return 1;
    }

    /**
     *  @return
     *      Result Code
     */
    private int modifyTalkRoomDetails(Talk.TalkRoomID talkRoomID, String roomName, String statusMessage, Integer maxUserCount)
    {
        // Changes the room name, status message and maximum user count, at least one of which must
        // be non-null. Codes: -1 no room ID, -2 empty tag, -3 nothing to change, -4 before talk
        // sign-in, else 1. modifyRoomInfoRes answers with talk event 13.
        if (null == talkRoomID)
        {
            Log.w(TAG, "'talkRoomID' is null");
            return -1;
        }
        if (TextUtils.isEmpty(talkRoomID.getRoomTag()))
        {
            Log.w(TAG, "'talkRoomID.roomTag' is null or empty");
            return -2;
        }

        if (null == roomName && null == statusMessage && null == maxUserCount)
        {
            Log.w(TAG, "One of 'roomName' or 'roomName' or 'maxUserCount' is required");
            return -3;
        }

        if (rejectAPI())
        {
            Log.w(TAG, "Not authenticated");
            return -4;
        }

        long sequence = getSequence();

        talkSender.modifyRoomInfoReq(talkRoomID, roomName, statusMessage, maxUserCount, sequence);

        return 1;
    }

    /**
     *  @return
     *      Result Code
     */
    private int modifyMyInfo(Talk.TalkRoomID talkRoomID, Boolean isReceivePush, Long lastReadMessageIndex)
    {
        // Changes this user's push flag or last-read index in a room. At least one must be given,
        // and an index must be 1 or more. Codes -1 to -5 cover those checks and the sign-in state;
        // otherwise it returns 1, and modifyJoinInfoRes answers with talk event 15.
        if (null == talkRoomID)
        {
            Log.w(TAG, "'talkRoomID' is null");
            return -1;
        }
        if (TextUtils.isEmpty(talkRoomID.getRoomTag()))
        {
            Log.w(TAG, "'talkRoomID.roomTag' is null or empty");
            return -2;
        }

        if (null == isReceivePush && null == lastReadMessageIndex)
        {
            Log.w(TAG, "One of 'receivePush' or 'lastReadMessageIndex' is required");
            return -3;
        }

        if (null != lastReadMessageIndex && lastReadMessageIndex < 1)
        {
            Log.w(TAG, "'lastReadMessageIndex' must be > 0");
            return -4;
        }

        if (rejectAPI())
        {
            Log.w(TAG, "Not authenticated");
            return -5;
        }

        long sequence = getSequence();

        talkSender.modifyJoinInfoReq(talkRoomID, isReceivePush, lastReadMessageIndex, sequence);

        return 1;
    }

    private void initCoreInfo()
    {
        // Empties the two values that getCoreInfo fills; characterID and deviceKey are managed by
        // the session callbacks instead.
        gameCode = "";
        playerID = "";
    }

    /**
     *  TCPSession 과 TalkClient 에서 중복으로 사용하는 gameCode 와 playerID 를 재 설정 함
     */
    private void getCoreInfo()
    {
        // If SessionImpl is unavailable, both values keep what initCoreInfo left, which is empty.
        SessionImpl sessionImpl = SessionImpl.getInstance();
        if (null != sessionImpl)
        {
            gameCode = Configuration.getGameCode();
            Log.v(TAG, "gameCode " + gameCode);

            playerID = sessionImpl.getPlayerID();
            Log.v(TAG, "playerID " + playerID);
        }
        else
            Log.e(TAG, "'sessionImpl' is null");
    }

    private UserInfo makeUserInfo(Talk.TalkUser talkUser)
    {
        // Builds the request form of a user: one SessionInfo whose game code is the user's own
        // when non-empty, else gameCode, with pid and cid copied when not null; the player ID is
        // also sent as gpid. extraData is set only when non-empty and type only when non-zero.
        // Example: player p with an empty game code, while gameCode holds g, gives session {g, p}
        // and gpid p. A null user gives null, which create, join and leave add to their lists.
        UserInfo userInfo = new UserInfo();
        SessionInfo sessionInfo = new SessionInfo();
        if (talkUser == null)
            return null;

        String _gameCode = this.gameCode;
        if (!TextUtils.isEmpty(talkUser.getGameCode())) {
            _gameCode = talkUser.getGameCode();
        }
        sessionInfo.gameCode = _gameCode;

        if (talkUser.getPlayerID() != null) {
            sessionInfo.pid = talkUser.getPlayerID();
        }
        if (talkUser.getCharacterID() != null) {
            sessionInfo.cid = talkUser.getCharacterID();
        }

        String extraData = talkUser.getExtraData();
        int userType = talkUser.getType();

        if (!TextUtils.isEmpty(extraData)) {
            userInfo.extraData = extraData;
        }
        if (userType != 0) {
            userInfo.type = userType;
        }
        userInfo.session = new SessionInfo[1];
        userInfo.session[0] = sessionInfo;
        userInfo.gameCode = _gameCode;
        if (talkUser.getPlayerID() != null) {
            userInfo.gpid = talkUser.getPlayerID();
        }
        Log.v(TAG, "userInfo " + userInfo);
        return userInfo;
    }

    /**
     * Only command 1, sending a world message, exists; other commands return -999.
     */
    public int executeWorldTalk(int commandType, Map<String, Object> options) {
        switch (commandType) {
            case 1:
                return sendWorldTalkMessage(options);
            default:
                return -999;
        }
    }

    /**
     * Converts the caller's propertyList into the request form, the reverse of
     * makeSessionPropertyList. Null entries and entries without a key are skipped, and null is
     * returned when there is no list or nothing valid in it. Example: a key-only property vip and
     * an int property level 30 give two SessionProperty objects, the first without a value.
     */
    private SessionProperty[] getPropertyArray(Map<String, Object> options) {
        List<com.zalvovan.TCPSession.Property> propertyList = null;
        try {
            if (null != options && options.containsKey("propertyList")) {
                Object _propertyList = options.get("propertyList");
                propertyList = _propertyList != null ? (List<com.zalvovan.TCPSession.Property>) _propertyList : null;
            }
        } catch (ClassCastException cce) {
            Log.w(TAG, "propertyList is not List<TCPSession.Property>");
        }
        if (null == propertyList) {
            return null;
        }

        List<SessionProperty> sessionProperties = new ArrayList<SessionProperty>();

        for (com.zalvovan.TCPSession.Property property : propertyList) {
            if (null == property)
                continue;
            String key = property.key;
            if (TextUtils.isEmpty(key))
                continue;

            SessionProperty sessionProperty = new SessionProperty();
            sessionProperty.key = key;

            int propertyType = property.propertyType;
            int valueType = property.valueType;

            sessionProperty.propertyType = propertyType;
            sessionProperty.valueType = valueType;

            // Only user properties carry a value
            if (1 == propertyType) {
                // Value types other than 1 to 3 are sent as strings, matching valueType 0 on the
                // receiving side.
                switch (valueType) {
                    case 1:
                        sessionProperty.intValue = property.intValue;
                        break;
                    case 2:
                        sessionProperty.longValue = property.longValue;
                        break;
                    case 3:
                        sessionProperty.boolenValue = property.booleanValue;
                        break;
                    default:
                        sessionProperty.stringValue = property.stringValue;
                }
            }
            sessionProperties.add(sessionProperty);
        }

        if (sessionProperties.size() < 1) {
            Log.w(TAG, "valid propertyList not found");
            return null;
        }

        return sessionProperties.toArray(new SessionProperty[sessionProperties.size()]);
    }

    /**
     *  @return
     *      실패 시 Result Code, 성공 시 sequence
     */
    private int sendWorldTalkMessage(Map<String, Object> options) {
        // The checks run in this order, which fixes the codes: -1 no message, -2 empty payload, -3
        // over 4000 characters, -4 before talk sign-in, -5 refused by the world spam policy. After
        // the checks a sequence is taken, the payload is filtered and the request is sent;
        // worldChatRes answers under the returned sequence.
        Talk.TalkMessage talkMessage = getTalkMessage(options);
        if (null == talkMessage) {
            Log.w(TAG, "'talkMessage' is null.");
            return -1;
        }

        String payload = talkMessage.getPayload();
        if (TextUtils.isEmpty(payload)) {
            Log.w(TAG, "'payload' is null or empty");
            return -2;
        }
        if (4000 < payload.length()) {
            Log.w(TAG, "MESSAGE_TOO_LONG");
            return -3;
        }

        if (rejectAPI()) {
            Log.w(TAG, "Not authenticated");
            return -4;
        }

        // indexOfKey returns -1 for a number that is not stored, so a default that points at a
        // removed policy is skipped without a log line.
        if (0 != worldTalkSpamPolicyNumber && -1 < spamPolicySparseArray.indexOfKey(worldTalkSpamPolicyNumber)) {
            final TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(worldTalkSpamPolicyNumber);
            if (null != spamPolicy) {
                // add() is called only after the message has passed the earlier checks; a false
                // result refuses the send before a sequence is taken.
                if (!spamPolicy.add()) {
                    Log.w(TAG, "SpamPolicy");
                    return -5;
                }
            } else
                Log.w(TAG, "SpamPolicy not found");
        }

        // May be null, in which case the request carries no target filter.
        SessionProperty[] propertyArray = getPropertyArray(options);

        long sequence = getSequence();

        // Sentence Convert
        if (0 == talkMessage.getMessageType() && 0 == talkMessage.getContentType()
                && !TextUtils.isEmpty(payload)) {
            // Only plain messages, type 0 with content type 0, are filtered. The comparison
            // ignores case, so a conversion that only changes letter case leaves the payload and
            // originPayload untouched; otherwise the original text is kept in originPayload. The
            // caller's TalkMessage object is modified in place.
            final String _payload = talkProhibitedWords.convert(payload, talkMessage.getLang());
            if (!payload.equalsIgnoreCase(_payload)) {
                talkMessage.setOriginPayload(payload);
                talkMessage.setPayload(_payload);
            }
        }

        talkSender.worldChatReq(talkMessage, propertyArray, sequence);

        return (int)sequence;
    }

    /**
     * Returns the channelTalkRoomID option, or null when it is absent, null or of another type.
     */
    private ChannelTalk.ChannelTalkRoomID getChannelTalkRoomID(Map<String, Object> options) {
        ChannelTalk.ChannelTalkRoomID channelTalkRoomID = null;
        try {
            if (null != options && options.containsKey("channelTalkRoomID")) {
                Object object = options.get("channelTalkRoomID");
                if (null != object) {
                    channelTalkRoomID = (ChannelTalk.ChannelTalkRoomID) object;
                }
            }
        } catch (ClassCastException cce) {
            Log.w(TAG, " channelTalkRoomID is not ChannelTalk.ChannelTalkRoomID");
        }
        return channelTalkRoomID;
    }

    /**
     * Shared by the three send methods, invite and respond, with the same null-on-absence rules as
     * getChannelTalkRoomID.
     */
    private Talk.TalkMessage getTalkMessage(Map<String, Object> options) {
        Talk.TalkMessage talkMessage = null;
        try {
            if (null != options && options.containsKey("talkMessage")) {
                Object object = options.get("talkMessage");
                if (null != object) {
                    talkMessage = (Talk.TalkMessage) object;
                }
            }
        } catch (ClassCastException cce) {
            Log.w(TAG, " talkMessage is not Talk.TalkMessage");
        }
        return talkMessage;
    }

    /**
     * Null when absent or mistyped; sendChannelTalkMessage passes that null to the sender
     * unchanged.
     */
    private Boolean getToChannelSet(Map<String, Object> options) {
        Boolean toChannelSet = null;
        try {
            if (null != options && options.containsKey("toChannelSet")) {
                Object object = options.get("toChannelSet");
                if (null != object) {
                    toChannelSet = (Boolean) object;
                }
            }
        } catch (ClassCastException cce) {
            Log.w(TAG, " toChannelSet is not boolean");
        }
        return toChannelSet;
    }

    /**
     *  @return
     *      실패 시 Result Code, 성공 시 sequence
     */
    private int sendChannelTalkMessage(Map<String, Object> options)
    {
        // Codes in check order: -1 no channel ID, -2 empty room tag, -3 no message, -4 empty
        // payload, -5 over 4000 characters, -6 before talk sign-in, -7 refused by the channel's
        // own policy, -8 refused by the channel default. Otherwise it returns the sequence, which
        // channelChatRes echoes with channel event 5.
        ChannelTalk.ChannelTalkRoomID channelTalkRoomID = getChannelTalkRoomID(options);
        Talk.TalkMessage talkMessage = getTalkMessage(options);
        Boolean toChannelSet = getToChannelSet(options);

        if (null == channelTalkRoomID)
        {
            Log.w(TAG, "'channelTalkRoomID' is null.");
            return -1;
        }
        if (TextUtils.isEmpty(channelTalkRoomID.getRoomTag()))
        {
            Log.w(TAG, "'channelTalkRoomID.roomTag' is null or empty");
            return -2;
        }

        if (null == talkMessage)
        {
            Log.w(TAG, "'talkMessage' is null.");
            return -3;
        }

        String payload = talkMessage.getPayload();
        if (TextUtils.isEmpty(payload))
        {
            Log.w(TAG, "'payload' is null or empty");
            return -4;
        }
        if (!TextUtils.isEmpty(payload) && 4000 < payload.length())
        {
            Log.w(TAG, "MESSAGE_TOO_LONG");
            return -5;
        }

        if (rejectAPI())
        {
            Log.w(TAG, "Not authenticated");
            return -6;
        }

        // A channel-tag mapping takes precedence. When it points at a policy that is not stored,
        // the default is not consulted and the message goes out without a spam check. Example: tag
        // c1 mapped to 3 with a default of 5 checks only policy 3.
        if (channelTalkRoomTagSpamPolicyMap.containsKey(channelTalkRoomID.getRoomTag()))
        {
            final int spamPolicy = channelTalkRoomTagSpamPolicyMap.get(channelTalkRoomID.getRoomTag());

            if (-1 < spamPolicySparseArray.indexOfKey(spamPolicy))
            {
                if (!spamPolicySparseArray.get(spamPolicy).add())
                {
                    Log.w(TAG, "SpamPolicy");
                    return -7;
                }
            }
            else
                Log.w(TAG, "SpamPolicy not found");
        }
        else if (0 != channelTalkSpamPolicyNumber && -1 < spamPolicySparseArray.indexOfKey(channelTalkSpamPolicyNumber))
        {
            final TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(channelTalkSpamPolicyNumber);
            if (null != spamPolicy)
            {
                if (!spamPolicy.add())
                {
                    Log.w(TAG, "SpamPolicy");
                    return -8;
                }
            }
            else
                Log.w(TAG, "SpamPolicy not found");
        }

        SessionProperty[] propertyArray = getPropertyArray(options);

        long sequence = getSequence();

        // Sentence Convert
        if (0 == talkMessage.getMessageType() &&
            0 == talkMessage.getContentType() &&
            !TextUtils.isEmpty(payload))
        {
            String _payload = talkProhibitedWords.convert(payload, talkMessage.getLang());
            if (!payload.equalsIgnoreCase(_payload))
            {
                talkMessage.setOriginPayload(payload);
                talkMessage.setPayload(_payload);
            }
        }

        talkSender.channelChatReq(channelTalkRoomID, talkMessage, toChannelSet, propertyArray, sequence);

        return (int) sequence;
    }

    /**
     *  @return
     *      실패 시 Result Code, 성공 시 sequence
     */
    private int sendTalkMessage(Map<String, Object> options)
    {
        // Reads roomType, isProhibitedWordsFilter (default true), pushHeader (default empty) and
        // ttl (default 0) from the options before validating. Codes in check order: -1 no room ID,
        // -2 empty room tag, -3 no message, -4 empty payload, -5 over 4000 characters, -6 before
        // talk sign-in, -7 to -9 refused by the room-tag, room-type or default policy. Otherwise
        // it returns the sequence that chatRes echoes with talk event 7.
        Talk.TalkRoomID talkRoomID = getTalkRoomID(options);
        Talk.TalkMessage talkMessage = getTalkMessage(options);

        Integer  roomType = null;
        Boolean isProhibitedWordsFilter = true;
        String pushHeader = "";
        int ttl = 0;
        if (null != options) {

            if (options.containsKey("roomType")) {
                try {
                    Object object = options.get("roomType");
                    if (null != object) {
                        roomType = (Integer) object;
                    }
                } catch (ClassCastException cce) {
                    Log.w(TAG, "roomType is not int");
                }
            }
            if (options.containsKey("isProhibitedWordsFilter")) {
                try {
                    Object object = options.get("isProhibitedWordsFilter");
                    if (null != object) {
                        isProhibitedWordsFilter =  (Boolean) object;
                    }
                } catch (ClassCastException cce) {
                    Log.w(TAG, "isProhibitedWordsFilter is not boolean");
                }
            }
            if (options.containsKey("pushHeader")) {
                try {
                    Object object = options.get("pushHeader");
                    if (null != object) {
                        pushHeader = (String) object;
                    }
                } catch (ClassCastException cce) {
                    Log.w(TAG, "pushHeader is not String");
                }
            }
            if (options.containsKey("ttl")) {
                try {
                    Object object = options.get("ttl");
                    if (null != object) {
                        ttl = (Integer) object;
                    }
                } catch (ClassCastException cce) {
                    Log.w(TAG, "ttl is not int");
                    ttl = 0;
                }
            }
        }

        if (null == talkRoomID)
        {
            Log.w(TAG, "talkRoomID' is null");
            return -1;
        }
        if (TextUtils.isEmpty(talkRoomID.getRoomTag()))
        {
            Log.w(TAG, "talkRoomID.roomTag' is null or empty");
            return -2;
        }

        if (null == talkMessage)
        {
            Log.w(TAG, "'talkMessage' is null.");
            return -3;
        }

        String payload = talkMessage.getPayload();
        if (TextUtils.isEmpty(payload))
        {
            Log.w(TAG, "'payload' is null or empty");
            return -4;
        }
        if (!TextUtils.isEmpty(payload) && 4000 < payload.length())
        {
            Log.w(TAG, "MESSAGE_TOO_LONG");
            return -5;
        }

        if (rejectAPI())
        {
            Log.w(TAG, "Not authenticated");
            return -6;
        }

        // Only one policy is checked, chosen by precedence: room tag first, then room type when
        // roomType is given, then the default. Example: with tag r1 mapped to 3, type 2 mapped to
        // 5 and a default of 7, a message to r1 counts only against policy 3.
        if (talkRoomTagSpamPolicyMap.containsKey(talkRoomID.getRoomTag()))
        {
            final int spamPolicy = talkRoomTagSpamPolicyMap.get(talkRoomID.getRoomTag());
            if (-1 < spamPolicySparseArray.indexOfKey(spamPolicy))
            {
                final TalkConfiguration.SpamPolicy spamPolicyWrapper = spamPolicySparseArray.get(spamPolicy);
                if (!spamPolicyWrapper.add())
                {
                    Log.w(TAG, "SpamPolicy(RoomTag): " + spamPolicyWrapper);
                    return -7;
                }
            }
            else
                Log.w(TAG, "SpamPolicy not found");
        }
        else if (null != roomType && talkRoomTypeSpamPolicyMap.containsKey(roomType))
        {
            // Reached only when the tag has no mapping and the caller supplied a roomType that is
            // mapped.
            final int spamPolicy = talkRoomTypeSpamPolicyMap.get(roomType);
            if (-1 < spamPolicySparseArray.indexOfKey(spamPolicy))
            {
                final TalkConfiguration.SpamPolicy spamPolicyWrapper = spamPolicySparseArray.get(spamPolicy);
                if (!spamPolicyWrapper.add())
                {
                    Log.w(TAG, "SpamPolicy(RoomType): " + spamPolicyWrapper);
                    return -8;
                }
            }
            else
                Log.w(TAG, "SpamPolicy not found");
        }
        else if (0 != talkSpamPolicyNumber && -1 < spamPolicySparseArray.indexOfKey(talkSpamPolicyNumber))
        {
            final TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(talkSpamPolicyNumber);
            if (null != spamPolicy)
            {
                if (!spamPolicy.add())
                {
                    Log.w(TAG, "SpamPolicy(Talk): " + spamPolicy);
                    return -9;
                }
            }
            else
                Log.w(TAG, "SpamPolicy not found");
        }

        long sequence = getSequence();

        // Sentence Convert
        if (isProhibitedWordsFilter && 0 == talkMessage.getMessageType() &&
            0 == talkMessage.getContentType() &&
            !TextUtils.isEmpty(payload))
        {
            // Filtering can be turned off with isProhibitedWordsFilter. When it is on, it applies
            // only to plain messages and uses the same case-insensitive change test as the other
            // send methods.
            String _payload = talkProhibitedWords.convert(payload, talkMessage.getLang());
            if (!payload.equalsIgnoreCase(_payload))
            {
                talkMessage.setOriginPayload(payload);
                talkMessage.setPayload(_payload);

                // Replace Profanity
                if (!TextUtils.isEmpty(pushHeader))
                {
                    try
                    {
                        // When the payload changed and a push header is given, the header's alert
                        // is replaced so the push shows the filtered text. A header that is not
                        // valid JSON throws here and is sent unchanged.
                        JSONObject jsonObject = new JSONObject(pushHeader);

                        // Texts over 200 characters are cut to 200 and get three dots appended, so
                        // a 250-character text gives a 203-character alert.
                        String alert = (_payload.length() > 200) ? (_payload.substring(0, 200) + "...") : _payload;
                        jsonObject.put("alert", alert);

                        pushHeader = jsonObject.toString();
                    }
                    catch (JSONException je)
                    {
                        je.printStackTrace();
                    }
                }
            }
        }

        // ttl and pushHeader travel with the request; ttl stays 0 when it is not given or is
        // mistyped.
        talkSender.chatReq(talkRoomID, talkMessage, pushHeader, ttl, sequence);

        return (int)sequence;
    }

    
    /**
     * Reads room messages from one of three places. Codes: -1 no room ID, -2 empty room tag, -3
     * before talk sign-in unless reading the cache; otherwise it returns the sequence, and the
     * messages arrive as talk event 12. bycache reads the local cache; an index of 0 or less asks
     * the server with the raw index and count; a positive index reads the local store, whose
     * listener falls back to the server when the read fails.
     */
    private int requestTalkMessages(Talk.TalkRoomID talkRoomID, long index, int count, Boolean forwardOrder, Boolean originMessage, Boolean bycache) {
        if (null == talkRoomID) {
            com.zalvovan.Log.w(TAG, "talkRoomID' is null");
            return -1;
        }

        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            com.zalvovan.Log.w(TAG, "'talkRoomID.roomTag' is null or empty.");
            return -2;
        }
        
        if(rejectAPI() == true && bycache == false) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -3;
        }

        long seq = getSequence();

        // Clamped values for local reads: an index of 0 or below becomes 1, a count of 0 or below
        // becomes 10, and counts over 50 become 50. Example: index 120 with count 80 reads locally
        // with index 120 and count 50, while index 0 with count 80 goes to the server as 0 and 80.
        long readIndex = index;
        if(index <= 0) {
            readIndex = 1;
        }

        int readCount = count;
        if(count <= 0) {
            readCount = 10;
        }

        if(count > 50) {
            readCount = 50;
        }

        // readMessage gets true as its sixth argument here; getMessagesRes passes false when it
        // re-reads after a server fallback.
        if(bycache){
            // 캐시에서 가져오면...
            talkMessageHelper.readMessageCache(talkRoomID, readIndex, readCount, forwardOrder, originMessage, seq);
        }else {
            // 인덱스가 없으면 서버에 요청 (원래 값 그대로 전달)
            if(index <= 0)
                talkSender.getMessagesReq(talkRoomID, index, count, forwardOrder, originMessage, seq);
            else
                talkMessageHelper.readMessage(talkRoomID, readIndex, readCount, forwardOrder, originMessage, true, seq);
        }


        return (int) seq;
    }

    /**
     * Keeps only IDs that are non-null and have a room tag. Codes: -1 null or empty list, -2
     * nothing valid, -3 before talk sign-in; otherwise the sequence, which getRoomInfoRes echoes
     * with talk event 11. needMyInfo and needLastMessage may be null and are passed on as they
     * are.
     */
    private int requestTalkRoomDetails(List<Talk.TalkRoomID> talkRoomIDList, Boolean needMyInfo, Boolean needLastMessage) {


        if(talkRoomIDList == null || talkRoomIDList.size() == 0){
            com.zalvovan.Log.w(TAG, "'talkRoomIDList' is null or empty.");
            return -1;
        }
        List<Talk.TalkRoomID> validTalkRoomIDList = new ArrayList<Talk.TalkRoomID>();
        for (Talk.TalkRoomID talkRoomID : talkRoomIDList) {
            if (null == talkRoomID){
                com.zalvovan.Log.w(TAG, "talkRoom is null");
                continue;
            }

            if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
                com.zalvovan.Log.w(TAG, "'roomTag' is null or empty");
                continue;
            }
            validTalkRoomIDList.add(talkRoomID);

        }

        if (validTalkRoomIDList.size() <= 0) {
            com.zalvovan.Log.w(TAG, "'validTalkRoomIDList' is null or empty.");
            return -2;
        }

        if(rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -3;
        }


        long seq = getSequence();
        talkSender.getRoomInfoReq(validTalkRoomIDList, needMyInfo, needLastMessage, seq);
        return (int) seq;
    }

    /**
     * The option readers below share one rule: a missing key, a null value or a value of the wrong
     * type gives null, the last with a log line. For generic lists only the List itself is
     * checked, so a wrong element type fails later, where the elements are used.
     */
    private Talk.TalkRoom getTalkRoom(Map<String, Object> args) {
        Talk.TalkRoom talkRoom = null;
        if (args != null) {
            if (args.containsKey("talkRoom")) {
                try {
                    Object talkRoom_obj = args.get("talkRoom");
                    if (talkRoom_obj != null) {
                        talkRoom = (Talk.TalkRoom) talkRoom_obj;
                    }
                } catch (ClassCastException ex) {
                    com.zalvovan.Log.w(TAG, "talkRoom is not Talk.TalkRoom");
                }
            }
        }
        return talkRoom;
    }

    /** @noinspection unchecked*/
    private List<Talk.TalkUser> getTalkUserList(Map<String, Object> args) {
        // Reads talkUserList for join, create, leave, invite and requestOnlineUsers.
        List<Talk.TalkUser> talkUserList = null;
        if (args != null) {
            if (args.containsKey("talkUserList")) {
                try {
                    Object talkUserList_obj = args.get("talkUserList");
                    if (talkUserList_obj != null) {
                        talkUserList = (List<Talk.TalkUser>) talkUserList_obj;
                    }
                } catch (ClassCastException ex) {
                    com.zalvovan.Log.w(TAG, "talkUserList is not List<Talk.TalkUser>");
                }
            }
        }
        return talkUserList;
    }

    /**
     * Reads talkRoomID; onReadMessage also uses it on the helper's result map.
     */
    private Talk.TalkRoomID getTalkRoomID(Map<String, Object> args) {
        Talk.TalkRoomID talkRoomID = null;
        if (args != null) {
            if (args.containsKey("talkRoomID")) {
                try {
                    Object talkRoomID_obj = args.get("talkRoomID");
                    if (talkRoomID_obj != null) {
                        talkRoomID = (Talk.TalkRoomID) talkRoomID_obj;
                    }
                } catch (ClassCastException ex) {
                    com.zalvovan.Log.w(TAG, "talkRoomID is not Talk.TalkRoomID");
                }
            }
        }
        return talkRoomID;
    }

    /** @noinspection unchecked*/
    private List<Talk.TalkRoomID> getTalkRoomIDList(Map<String, Object> args) {
        // Reads talkRoomIDList for requestTalkRoomDetails.
        List<Talk.TalkRoomID> talkRoomIDList = null;
        if (args != null) {
            if (args.containsKey("talkRoomIDList")) {
                try {
                    Object obj = args.get("talkRoomIDList");
                    if (obj != null) {
                        talkRoomIDList = (List<Talk.TalkRoomID>) obj;
                    }
                } catch (ClassCastException ex) {
                    com.zalvovan.Log.w(TAG, "talkRoomIDList is not List<Talk.TalkRoomID>");
                }
            }
        }
        return talkRoomIDList;
    }

    /**
     * Dispatches talk functions: 1 create, 3 join, 5 leave, 7 send, 10 joined rooms, 11 room
     * details, 12 read messages, 13 modify room, 15 modify my info, 16 invite, 18 respond to an
     * invitation, 20 search. Each case reads its options here and returns the callee's code;
     * unknown numbers return -999.
     */
    public int executeTalk(int functionType, Map<String, Object> args) {

        int result = -999;

        switch (functionType) {
            case 10: {
                // The roomType option is read into uid and passed on as the room type; it is 0
                // when absent.
                int uid = 0;
                Boolean byPlayerID = false;
                if (args != null) {
                    if (args.containsKey("roomType")) {
                        try {
                            Object uid_obj = args.get("roomType");
                            if (uid_obj != null)
                                uid = (int) uid_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "index is not int");
                        }
                    }

                    if (args.containsKey("byPlayerID")) {
                        try {
                            Object byPlayerID_obj = args.get("byPlayerID");
                            if (byPlayerID_obj != null)
                                byPlayerID = (Boolean) byPlayerID_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "byPlayerID is not boolean");
                        }
                    }
                }

                result = requestJoinedTalkRooms(uid, byPlayerID);

            }
            break;

            case 3: {
                Talk.TalkRoomID talkRoomID = getTalkRoomID(args);
                List<Talk.TalkUser> talkUserList = getTalkUserList(args);
                // failUnlessAllSuccess defaults to false and pushHeader to empty, for join here
                // and for create below.
                boolean failUnlessAllSuccess = false;
                String pushHeader = "";
                if (args != null) {
                    if (args.containsKey("failUnlessAllSuccess")) {
                        try {
                            Object failUnlessAllSuccess_obj = args.get("failUnlessAllSuccess");
                            if (failUnlessAllSuccess_obj != null)
                                failUnlessAllSuccess = (Boolean) failUnlessAllSuccess_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "failUnlessAllSuccess is not boolean");
                        }
                    }
                    if (args.containsKey("pushHeader")) {
                        try {
                            Object pushHeader_obj = args.get("pushHeader");
                            if (pushHeader_obj != null)
                                pushHeader = (String) pushHeader_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "pushHeader is not String");
                        }
                    }
                }
                result = join(talkRoomID, talkUserList, failUnlessAllSuccess, pushHeader);
            }
            break;

            case 1: {
                Talk.TalkRoom talkRoom = getTalkRoom(args);
                List<Talk.TalkUser> talkUserList = getTalkUserList(args);
                boolean failUnlessAllSuccess = false;
                String pushHeader = "";
                if (args != null) {
                    if (args.containsKey("failUnlessAllSuccess")) {
                        try {
                            Object failUnlessAllSuccess_obj = args.get("failUnlessAllSuccess");
                            if (failUnlessAllSuccess_obj != null)
                                failUnlessAllSuccess = (Boolean) failUnlessAllSuccess_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "failUnlessAllSuccess is not boolean");
                        }
                    }
                    if (args.containsKey("pushHeader")) {
                        try {
                            Object pushHeader_obj = args.get("pushHeader");
                            if (pushHeader_obj != null)
                                pushHeader = (String) pushHeader_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "pushHeader is not String");
                        }
                    }
                }
                result = create(talkRoom, talkUserList, failUnlessAllSuccess, pushHeader);
            }
            break;

            case 5: {
                Talk.TalkRoomID talkRoomID = getTalkRoomID(args);
                List<Talk.TalkUser> talkUserList = getTalkUserList(args);
                String pushHeader = "";
                if (args != null) {
                    if (args.containsKey("pushHeader")) {
                        try {
                            Object pushHeader_obj = args.get("pushHeader");
                            if (pushHeader_obj != null)
                                pushHeader = (String) pushHeader_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "pushHeader is not String");
                        }
                    }
                }
                result = leave(talkRoomID, talkUserList, pushHeader);
            }
            break;

            case 11: {
                List<Talk.TalkRoomID> talkRoomIDList = getTalkRoomIDList(args);
                Boolean needMyInfo = null;
                Boolean needLastMessage = null;

                if (args != null) {
                    if (args.containsKey("needMyInfo")) {
                        try {
                            Object needMyInfo_obj = args.get("needMyInfo");
                            if (needMyInfo_obj != null)
                                needMyInfo = (Boolean) needMyInfo_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "needMyInfo is not boolean");
                        }
                    }

                    if (args.containsKey("needLastMessage")) {
                        try {
                            Object needLastMessage_obj = args.get("needLastMessage");
                            if (needLastMessage_obj != null)

                                needLastMessage = (Boolean) needLastMessage_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "needLastMessage is not boolean");
                        }
                    }
                }
                result = requestTalkRoomDetails(talkRoomIDList, needMyInfo, needLastMessage);

            }
            break;
            case 13: {
                Talk.TalkRoomID talkRoomID = getTalkRoomID(args);
                // The extraData option is passed to modifyTalkRoomDetails as the status message.
                String roomName = null;
                String extraData = null;
                Integer maxUserCount = null;


                if (args != null) {
                    if (args.containsKey("roomName")) {
                        try {
                            Object roomName_obj = args.get("roomName");
                            if (roomName_obj != null) {
                                roomName = (String) roomName_obj;
                            }
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "roomName is not String");
                        }
                    }

                    if (args.containsKey("extraData")) {
                        try {
                            Object extraData_obj = args.get("extraData");
                            if (extraData_obj != null) {
                                extraData = (String) extraData_obj;
                            }
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "extraData is not String");
                        }
                    }

                    if (args.containsKey("maxUserCount")) {
                        try {
                            Object maxUserCount_obj = args.get("maxUserCount");
                            if (maxUserCount_obj != null) {
                                // (int) needs an Integer; any other boxed number is caught and
                                // leaves maxUserCount null.
                                maxUserCount = (int) maxUserCount_obj;
                                
                            }
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "maxUserCount is not int");
                        }
                    }
                }
                result = modifyTalkRoomDetails(talkRoomID, roomName, extraData, maxUserCount);
            }
            break;
            case 15: {
                Talk.TalkRoomID talkRoomID = getTalkRoomID(args);
                Boolean receivePush = null;
                Long lastReadMessageIndex = null;

                if (args != null) {

                    if (args.containsKey("receivePush")) {
                        try {
                            Object receivePush_obj = args.get("receivePush");
                            if (receivePush_obj != null)
                                receivePush = (Boolean) receivePush_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "receivePush is not boolean");
                        }
                    }

                    if (args.containsKey("lastReadMessageIndex")) {
                        try {
                            Object lastReadMessageIndex_obj = args.get("lastReadMessageIndex");
                            // (long) needs a Long, so an Integer index is caught and leaves the
                            // value null, which modifyMyInfo treats as not given.
                            if (lastReadMessageIndex_obj != null)
                                lastReadMessageIndex = (long) lastReadMessageIndex_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "lastReadMessageIndex is not long");

                        }
                    }
                }

                result = modifyMyInfo(talkRoomID, receivePush, lastReadMessageIndex);

            }
            break;

            case 12: {
                Talk.TalkRoomID talkRoomID = getTalkRoomID(args);
                // Defaults: index 0 and count 0, which send the request to the server, with
                // forward order, original message and cache all false.
                long index = 0;
                int count = 0;
                Boolean forwardOrder = false;
                Boolean originMessage = false;
                Boolean bycache = false;
                if (args != null) {
                    if (args.containsKey("index")) {
                        try {
                            Object index_obj = args.get("index");
                            if (index_obj != null)
                                index = (long) index_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "index is not long");
                        }
                    }

                    if (args.containsKey("count")) {
                        try {
                            Object count_obj = args.get("count");
                            if (count_obj != null)
                                count = (int) count_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "index is not int");
                        }
                    }

                    if (args.containsKey("forwardOrder")) {
                        try {
                            Object forwardOrder_obj = args.get("forwardOrder");
                            if (forwardOrder_obj != null)
                                forwardOrder = (Boolean) forwardOrder_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "forwardOrder is not boolean");
                        }
                    }
                    if (args.containsKey("originMessage")) {
                        try {
                            Object originMessage_obj = args.get("originMessage");
                            if (originMessage_obj != null)
                                originMessage = (Boolean) originMessage_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "originMessage is not boolean");
                        }
                    }
                    if (args.containsKey("cache")) {
                        try {
                            Object cache_obj = args.get("cache");
                            if (cache_obj != null)
                                bycache = (Boolean) cache_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "cache is not boolean");
                        }
                    }
                }

                result = requestTalkMessages(talkRoomID, index, count, forwardOrder, originMessage, bycache);
            }
            break;

            case 16: {
                Talk.TalkRoomID talkRoomID = getTalkRoomID(args);
                List<Talk.TalkUser> talkUserList = getTalkUserList(args);
                Talk.TalkMessage talkMessage = getTalkMessage(args);
                result = invite(talkRoomID, talkUserList, talkMessage);
            }
            break;

            case 20: {
                Talk.TalkRoomID talkRoomID = getTalkRoomID(args);
                String keyword = null;
                // index defaults to -1, so searchMessage refuses the call with -4 unless a
                // positive index is given; a null count becomes 20 there.
                long index = -1;
                Integer count = null;
                boolean likeSearch = false;
                boolean forwordOrder = false;
                if (args != null) {
                    if (args.containsKey("keyword")) {
                        try {
                            Object keyword_obj = args.get("keyword");
                            if (keyword_obj != null)
                                keyword = (String) keyword_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "keyword is not String");
                        }
                    }
                    if (args.containsKey("index")) {
                        try {
                            Object index_obj = args.get("index");
                            if (index_obj != null)
                                index = (long) index_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "index is not long");
                        }
                    }
                    if (args.containsKey("count")) {
                        try {
                            Object count_obj = args.get("count");
                            if (count_obj != null)
                                count = (int) count_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "count is not int");
                        }
                    }
                    if (args.containsKey("likeSearch")) {
                        try {
                            Object likeSearch_obj = args.get("likeSearch");
                            if (likeSearch_obj != null)
                                likeSearch = (Boolean) likeSearch_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "likeSearch is not boolean");
                        }
                    }
                    if (args.containsKey("forwardOrder")) {
                        try {
                            Object forordOrder_obj = args.get("forwardOrder");
                            if (forordOrder_obj != null)
                                forwordOrder = (Boolean) forordOrder_obj;
                        } catch (ClassCastException ex) {
                            com.zalvovan.Log.w(TAG, "forwardOrder is not boolean");
                        }
                    }
                }
                result = searchMessage(talkRoomID, keyword, index, count, likeSearch, forwordOrder);
            }
            break;
            case 7: {

                result = sendTalkMessage(args);
            }
            break;
            case 18: {

                // Responding to an invitation needs the inviting user and the accept flag; the
                // message is optional.
                Talk.TalkUser talkUser = getTalkUser(args);
                Boolean accept = getAccept(args);
                Talk.TalkMessage talkMessage = getTalkMessage(args);

                result = respond(talkUser, accept, talkMessage);
            }

        }

        return result;
    }

    /**
     * 대화방 그룹 모두 가져오기
     */
    private int requestJoinedTalkRooms(int roomType, Boolean byPlayerID) {

        // Codes: -1 negative room type, -2 before talk sign-in; otherwise the sequence, which
        // getJoinedRoomIdsRes echoes with talk event 10.
        if (roomType < 0) {
            com.zalvovan.Log.w(TAG, "roomType is must be > -1");
            return -1;
        }

        if(rejectAPI()) {
            return -2;
        }

        long seq = getSequence();
        talkSender.getJoinedRoomIdsReq(roomType, byPlayerID, seq);

        return (int) seq;
    }

    /**
     * 대화방 생성하기
     *
     * @param talkRoom 생성할 톡방 정보
     * @param talkUserList 참여자 목록
     * @param failUnlessAllSuccess 전원참여에 실패했을 경우 실패 처리할 것인지 여부
     */
    private int create(Talk.TalkRoom talkRoom, List<Talk.TalkUser> talkUserList,
                                 boolean failUnlessAllSuccess, String pushHeader) {

        // Codes: -1 no room, -2 before talk sign-in; otherwise 1 rather than the sequence. Users
        // are converted by makeUserInfo, so null entries are sent as null.
        if (null == talkRoom) {
            com.zalvovan.Log.w(TAG, "'talkRoomDetails' is null");
            return -1;
        }

        if (rejectAPI()) {
            return -2;
        }

        long seq = getSequence();
        List<UserInfo> list = new ArrayList<UserInfo>();

        if (talkUserList != null && talkUserList.size() > 0) {
            for (Talk.TalkUser talkUser : talkUserList) {
                list.add(makeUserInfo(talkUser));
            }
        }
        // The room's own ID is stored under the sequence before sending, so createRoomRes, parsed
        // on the executor thread, can name it on failure.
        failedTalkRoomID.put(seq, talkRoom.getTalkRoomID());

        com.zalvovan.Log.d(TAG, "talkRoom.getTalkRoomID(): " + talkRoom.getTalkRoomID());

        talkSender.createRoomReq(list, talkRoom, failUnlessAllSuccess, pushHeader, seq);

        return 1;
    }

    /**
     * 대화방 참여 요청
     *
     * @param talkRoomID           Room Tag 값 외에는 입력 안해도 됨.
     * @param talkUserList             참여할 유저 목록
     * @param failUnlessAllSuccess 전원 참여 실패 시 실패 처리 여부
     */
    private int join(Talk.TalkRoomID talkRoomID, List<Talk.TalkUser> talkUserList,
                               boolean failUnlessAllSuccess, String pushHeader) {


        // Codes: -1 no room ID, -2 empty tag, -3 before talk sign-in; otherwise 1. The room ID is
        // stored under the sequence before sending, so joinRoomRes can name it on failure.
        if (null == talkRoomID) {
            com.zalvovan.Log.w(TAG, "talkRoomID' is null");
            return -1;
        }

        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            com.zalvovan.Log.w(TAG, "talkRoomID.roomTag' is null or empty");
            return -2;
        }

        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -3;
        }

        List<UserInfo> list = new ArrayList<UserInfo>();

        if (talkUserList != null && talkUserList.size() > 0) {
            for (Talk.TalkUser talkUser : talkUserList) {
                list.add(makeUserInfo(talkUser));
            }
        }

        long seq = getSequence();
        failedTalkRoomID.put(seq, talkRoomID);

        talkSender.joinRoomReq(list, talkRoomID, failUnlessAllSuccess, pushHeader, seq);

        return 1;
    }

    /**
     * 대화방 탈퇴 요청
     *
     * @param talkRoomID         Room Tag 값 외에는 입력 안해도 됨.
     * @param talkUserList           유저 목록
     */
    private int leave(Talk.TalkRoomID talkRoomID,
                                List<Talk.TalkUser> talkUserList, String pushHeader) {
        // Codes: -1 no room ID, -2 empty tag, -3 before talk sign-in; otherwise 1, and
        // leaveRoomRes answers with talk event 5. An empty user list is sent as empty.
        if (null == talkRoomID) {
            com.zalvovan.Log.w(TAG, "talkRoomID' is null");
            return -1;
        }

        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            com.zalvovan.Log.w(TAG, "'talkRoomID.roomTag' is null or empty");
            return -2;
        }

        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -3;
        }

        List<UserInfo> list = new ArrayList<UserInfo>();

        if (talkUserList != null && talkUserList.size() > 0) {
            for (Talk.TalkUser talkUser : talkUserList) {
                list.add(makeUserInfo(talkUser));
            }
        }

        long seq = getSequence();

        talkSender.leaveRoomReq(talkRoomID, list, pushHeader, seq);
        return 1;
    }

    /**
     * Connects the local message store back to the listeners; it is called once from
     * onCreatedSession after the helper is created. Successful reads go out through talkResponse,
     * and failed local reads become server requests whose replies are matched through
     * requestTalkMessages.
     */
    private void setTalkMessageListener() {
        talkMessageHelper.setTalkMessageListener(new TalkMessageHelper.TalkMessageListener() {
            @Override
            public void onInsertMessage(long id) {
                com.zalvovan.Log.d(TAG, "onInsertMessage: " + id);
            }

            @Override
            public void onReadMessage(final Map<String, Object> data) {
                // The helper's map must hold a Result under result and a Long under sequence. The
                // same map is then extended and sent, so the listener sees every key the helper
                // put into it.
                com.zalvovan.Result result = (com.zalvovan.Result) data.get("result");
                final long sequence = (long) data.get("sequence");

                com.zalvovan.Log.d(TAG, "onReadMessage: " + result);

                // A successful read is delivered as talk event 12 after block marking, with the
                // sequence narrowed to int as in the server replies.
                if (result.isSuccess()) {
                    data.put("result", result);
                    data.put("sequence", (int) sequence);
                    final List<Talk.TalkMessage> talkMessageList = (List<Talk.TalkMessage>) data.get("talkMessageList");
                    talkDataHelper.isBlockMessageList(talkMessageList, new TalkDataHelper.TalkDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> resultData) {
                            com.zalvovan.Result result = (com.zalvovan.Result) resultData.get("result");
                            if (result.isSuccess()) {
                                List<Talk.TalkMessage> talkMessageList = (List<Talk.TalkMessage>) resultData.get("talkMessageList");
                                data.put("talkMessageList", talkMessageList);
                                talkResponse.responseTalk(12, data);
                            } else {
                                data.put("talkMessageList", talkMessageList);
                                talkResponse.responseTalk(12, data);
                            }
                        }
                    });
                } else {
                    // A failed read is retried on the server. The original index and count stay in
                    // data; the helper's changeIndex and changeCount replace them only in the
                    // request, and only when the original value was positive.
                    Talk.TalkRoomID talkRoomID = getTalkRoomID(data);
                    long index = 0;
                    int count = 0;
                    long changeIndex = 0;
                    int changeCount = 0;
                    Boolean forwardOrder = false;
                    Boolean originMessage = false;

                    if(data != null) {
                        if(data.containsKey("index")) {
                            try {
                                Object i = data.get("index");
                                index = i != null ? (long) i : 0;
                            } catch (ClassCastException ignored) {
                                com.zalvovan.Log.w(TAG, "index is not long");
                            }
                        }
                        if(data.containsKey("count")) {
                            try {
                                Object c = data.get("count");
                                count = c != null ? (int) c : 0;
                            } catch (ClassCastException ignored) {
                                com.zalvovan.Log.w(TAG, "count is not int");
                            }
                        }
                        if(data.containsKey("changeIndex")) {
                            try {
                                Object i = data.get("changeIndex");
                                changeIndex = i != null ? (long) i : 0;
                            } catch (ClassCastException ignored) {
                                com.zalvovan.Log.w(TAG, "changeIndex is not long");
                            }
                        }
                        if(data.containsKey("changeCount")) {
                            try {
                                Object c = data.get("changeCount");
                                changeCount = c != null ? (int) c : 0;
                            } catch (ClassCastException ignored) {
                                com.zalvovan.Log.w(TAG, "changeCount is not int");
                            }
                        }
                        if(data.containsKey("forwardOrder")) {
                            try {
                                Object returnValue = data.get("forwardOrder");
                                forwardOrder = returnValue != null ? (Boolean) returnValue : false;
                            } catch (ClassCastException ignored) {
                                com.zalvovan.Log.w(TAG, "forwardOrder is not boolean");
                            }
                        }
                        if(data.containsKey("originMessage")) {
                            try {
                                Object returnValue = data.get("originMessage");
                                originMessage = returnValue != null ? (Boolean) returnValue : false;
                            } catch (ClassCastException ignored) {
                                com.zalvovan.Log.w(TAG, "originMessage is not boolean");
                            }
                        }
                    }

                    // Example: index 40, count 20, changeIndex 35 and changeCount 25 send 35 and
                    // 25 to the server; getMessagesRes then finds data under the sequence and
                    // reads the store again with index 40 and count 20. An original index of 0
                    // stays 0.
                    if(index > 0) {
                        index = changeIndex;
                    }
                    if(count > 0) {
                        count = changeCount;
                    }

                    // Saved under the same sequence the request uses, and before sending, so
                    // getMessagesRes knows to re-read instead of answering directly.
                    requestTalkMessages.put(sequence, data);
                    com.zalvovan.Log.d(TAG, "changeIndex: " + index + ", changeCount: " + count);

                    talkSender.getMessagesReq(talkRoomID, index, count, forwardOrder, originMessage, sequence);
                }
            }

            // Local search results are block-marked and sent as talk event 20, falling back to the
            // unmarked list when marking fails.
            @Override
            public void onSearchMessage(final Map<String, Object> data, final List<Talk.TalkMessage> talkMessageList) {
                talkDataHelper.isBlockMessageList(talkMessageList, new TalkDataHelper.TalkDataHelperListener() {
                    @Override
                    public void onResult(Map<String, Object> resultData) {
                        com.zalvovan.Result result = (com.zalvovan.Result) resultData.get("result");
                        if (result.isSuccess()) {
                            List<Talk.TalkMessage> talkMessageList = (List<Talk.TalkMessage>) resultData.get("talkMessageList");
                            data.put("talkMessageList", talkMessageList);
                            talkResponse.responseTalk(20, data);
                        } else {
                            data.put("talkMessageList", talkMessageList);
                            talkResponse.responseTalk(20, data);
                        }
                    }
                });

            }

            // Same as onSearchMessage, for notices, sent as app-support event 11.
            @Override
            public void onSearchNoticeMessage(final Map<String, Object> data, final List<Talk.TalkMessage> talkMessageList) {
                talkDataHelper.isBlockMessageList(talkMessageList, new TalkDataHelper.TalkDataHelperListener() {
                    @Override
                    public void onResult(Map<String, Object> resultData) {
                        com.zalvovan.Result result = (com.zalvovan.Result) resultData.get("result");
                        if (result.isSuccess()) {
                            List<Talk.TalkMessage> talkMessageList = (List<Talk.TalkMessage>) resultData.get("talkMessageList");
                            data.put("talkMessageList", talkMessageList);
                            talkResponse.responseTalkAppSupport(11, data);
                        } else {
                            data.put("talkMessageList", talkMessageList);
                            talkResponse.responseTalkAppSupport(11, data);
                        }
                    }
                });
            }

            @Override
            public void onInsertNoticeMessage(long id) {
                com.zalvovan.Log.d(TAG, "onInsertNoticeMessage: " + id);
            }

            // Notice reads follow onReadMessage with two differences: a success is sent as
            // app-support event 6 without block marking, and the fallback request is
            // getNotificationsReq with the stored noticeType.
            @Override
            public void onReadNoticeMessage(Map<String, Object> data) {
                com.zalvovan.Result result = (com.zalvovan.Result) data.get("result");
                final long sequence = (long) data.get("sequence");

                com.zalvovan.Log.d(TAG, "onReadNoticeMessage: " + result);

                if (result.isSuccess()) {
                    data.put("result", result);
                    data.put("sequence", (int) sequence);
                    talkResponse.responseTalkAppSupport(6, data);
                } else {
                    int noticeType = 0;
                    long index = 0;
                    int count = 0;
                    long changeIndex = 0;
                    int changeCount = 0;
                    Boolean forwardOrder = false;

                    if(data != null) {
                        if(data.containsKey("noticeType")) {
                            try {
                                Object n = data.get("noticeType");
                                noticeType = n != null ? (int) n : 0;
                            } catch (ClassCastException ignored) {
                                com.zalvovan.Log.w(TAG, "noticeType is not int");
                            }
                        }
                        if(data.containsKey("index")) {
                            try {
                                Object i = data.get("index");
                                index = i != null ? (long) i : 0;
                            } catch (ClassCastException ignored) {
                                com.zalvovan.Log.w(TAG, "index is not long");
                            }
                        }
                        if(data.containsKey("count")) {
                            try {
                                Object c = data.get("count");
                                count = c != null ? (int) c : 0;
                            } catch (ClassCastException ignored) {
                                com.zalvovan.Log.w(TAG, "count is not int");
                            }
                        }
                        if(data.containsKey("changeIndex")) {
                            try {
                                Object i = data.get("changeIndex");
                                changeIndex = i != null ? (long) i : 0;
                            } catch (ClassCastException ignored) {
                                com.zalvovan.Log.w(TAG, "changeIndex is not long");
                            }
                        }
                        if(data.containsKey("changeCount")) {
                            try {
                                Object c = data.get("changeCount");
                                changeCount = c != null ? (int) c : 0;
                            } catch (ClassCastException ignored) {
                                com.zalvovan.Log.w(TAG, "changeCount is not int");
                            }
                        }
                        if(data.containsKey("forwardOrder")) {
                            try {
                                Object returnValue = data.get("forwardOrder");
                                forwardOrder = returnValue != null ? (Boolean) returnValue : false;
                            } catch (ClassCastException ignored) {
                                com.zalvovan.Log.w(TAG, "forwardOrder is not boolean");
                            }
                        }
                    }

                    // Same substitution as in onReadMessage; getNotificationsRes later re-reads
                    // with the original values kept in data.
                    if(index > 0) {
                        index = changeIndex;
                    }
                    if(count > 0) {
                        count = changeCount;
                    }

                    requestTalkMessages.put(sequence, data);
                    com.zalvovan.Log.d(TAG, "changeIndex: " + index + ", changeCount: " + count);

                    talkSender.getNotificationsReq(noticeType, index, count, forwardOrder, sequence);
                }
            }
        });
    }

    // any session state other than 3 is treated as not authenticated
    private boolean rejectAPI() {
        // Only getBlockHistoryRes sets state 3, so notifications that arrive between signInRes and
        // the end of the block-history step are dropped by the handlers that call this.
        return talkSessionState != 3;
    }

    /**
     * Dispatches channel commands: 1 join, 3 leave, 5 send, 7 list joined channels. Unknown
     * commands return -1 rather than -999.
     */
    public int executeChannelTalk(int command, Map<String, Object> data) {
        switch (command) {
            case 1:
                return join(getChannelTalkRoomID(data));
            case 3:
                return leaveChannel(getChannelTalkRoomID(data));
            case 5:
                return sendChannelTalkMessage(data);
            case 7:
                return requestJoinedChannelTalkRooms();
        }
        return -1;
    }

    /**
     * Only the sign-in state is checked; the channel ID, which may be null, is passed to the
     * sender as it is. joinChannelRes answers with channel event 1.
     */
    private int join(ChannelTalk.ChannelTalkRoomID channelTalkRoomID) {
        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -1;
        }
        long sequence = getSequence();
        talkSender.joinChannelReq(channelTalkRoomID, sequence);
        return 1;
    }

    /**
     * Returns the sequence; the request carries gameCode as it is currently stored.
     */
    private int requestJoinedChannelTalkRooms() {
        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -1;
        }
        long sequence = getSequence();
        talkSender.getJoinedChannelsReq(gameCode, sequence);
        return (int) sequence;
    }

    /**
     * Codes: -1 no channel ID, -2 empty room tag, -3 before talk sign-in; otherwise 1, and
     * leaveChannelRes answers with channel event 3.
     */
    private int leaveChannel(ChannelTalk.ChannelTalkRoomID channelTalkRoomID) {
        if (channelTalkRoomID == null) {
            com.zalvovan.Log.w(TAG, "'channelTalkRoomID' is null.");
            return -1;
        }
        if (TextUtils.isEmpty(channelTalkRoomID.getRoomTag())) {
            com.zalvovan.Log.w(TAG, "'channelTalkRoomID.roomTag' is null.");
            return -2;
        }
        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -3;
        }

        long sequence = getSequence();
        talkSender.leaveChannelReq(channelTalkRoomID, sequence);
        return 1;
    }

    /**
     * Reads talkUser for blockUser, unblockUser, getBlockHistories and respond.
     */
    private Talk.TalkUser getTalkUser(Map<String, Object> data) {
        if (data != null && data.containsKey("talkUser")) {
            try {
                Object returnValue = data.get("talkUser");
                return returnValue != null ? (Talk.TalkUser) returnValue : null;
            } catch (ClassCastException ignored) {
                com.zalvovan.Log.w(TAG, "talkUser is not Talk.TalkUser");
            }
        }
        return null;
    }

    /**
     * Null when absent or not a Boolean, which respond refuses with -2.
     */
    private Boolean getAccept(Map<String, Object> data) {
        if (data != null && data.containsKey("accept")) {
            try {
                Object returnValue = data.get("accept");
                return returnValue != null ? (Boolean) returnValue : null;
            } catch (ClassCastException ignored) {
                com.zalvovan.Log.w(TAG, "accept is not boolean");
            }
        }
        return null;
    }

    /**
     * Codes: -1 no room ID, -2 empty tag, -3 no invitees, -4 before talk sign-in; otherwise 1.
     * Null invitees are skipped, unlike in create and join, and the message may be null. inviteRes
     * answers with talk event 16.
     */
    private int invite(Talk.TalkRoomID talkRoomID,
                       List<Talk.TalkUser> talkInvitedUserList,
                       Talk.TalkMessage message) {
        if (talkRoomID == null) {
            com.zalvovan.Log.w(TAG, "'talkRoomID' is null");
            return -1;
        }
        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            com.zalvovan.Log.w(TAG, "'talkRoomID.roomTag' is null or empty");
            return -2;
        }
        if (talkInvitedUserList == null || talkInvitedUserList.size() < 1) {
            com.zalvovan.Log.w(TAG, "'talkUserList' is null or empty.");
            return -3;
        }
        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -4;
        }

        long sequence = getSequence();
        List<UserInfo> userInfoList = new ArrayList<>();
        for (Talk.TalkUser user : talkInvitedUserList) {
            if (user == null)
                continue;
            userInfoList.add(makeUserInfo(user));
        }
        talkSender.inviteReq(talkRoomID, userInfoList, message, sequence);
        return 1;
    }

    /**
     * A missing user and a user without a player ID both return -1; -2 means no accept flag and -3
     * means talk sign-in has not completed. respondInvitationRes answers with talk event 18.
     */
    private int respond(Talk.TalkUser talkInvitingUser,
                        Boolean accept,
                        Talk.TalkMessage message) {
        if (talkInvitingUser == null) {
            com.zalvovan.Log.w(TAG, "'talkUser' is null.");
            return -1;
        }
        if (TextUtils.isEmpty(talkInvitingUser.getPlayerID())) {
            com.zalvovan.Log.w(TAG, "talkUser.playerID is null or empty");
            return -1;
        }
        if (accept == null) {
            com.zalvovan.Log.w(TAG, "'accept' is null.");
            return -2;
        }
        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -3;
        }

        long sequence = getSequence();
        UserInfo talkUser = makeUserInfo(talkInvitingUser);
        talkSender.respondInvitationReq(talkUser, accept, message, sequence);
        return 1;
    }

    /**
     * Searches the local store only, so it works without talk sign-in and takes no sequence.
     * Codes: -1 no room ID, -2 empty tag, -3 empty keyword, -4 an index of 0 or less, -5 a count
     * outside 1 to 50 after a null count becomes 20; otherwise 1, with results arriving through
     * onSearchMessage as talk event 20.
     */
    private int searchMessage(Talk.TalkRoomID talkRoomID,
                              String keyword,
                              long index,
                              Integer count,
                              boolean forwardOrder,
                              boolean originMessage) {
        if (talkRoomID == null) {
            com.zalvovan.Log.w(TAG, "'talkRoomID' is null");
            return -1;
        }
        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            com.zalvovan.Log.w(TAG, "'talkRoomID.roomTag' is null or empty");
            return -2;
        }
        if (TextUtils.isEmpty(keyword)) {
            com.zalvovan.Log.w(TAG, "keyword is null or empty");
            return -3;
        }
        if (index <= 0) {
            com.zalvovan.Log.w(TAG, "index is invalid value");
            return -4;
        }
        if (count == null) {
            count = 20;
        }
        if (count <= 0 || count > 50) {
            com.zalvovan.Log.w(TAG, "count is invalid value");
            return -5;
        }
        talkMessageHelper.searchMessage(talkRoomID, keyword, index, count, forwardOrder, originMessage);
        return 1;
    }

    /**
     * Notice counterpart of searchMessage. Codes: -1 no type, -2 negative type, -3 empty keyword,
     * -4 an index of 0 or less, -5 a count outside 1 to 50. Results arrive as app-support event
     * 11.
     */
    private int searchNoticeMessage(Integer noticeType,
                                    String keyword,
                                    long index,
                                    Integer count,
                                    boolean forwardOrder,
                                    boolean originMessage) {
        if (noticeType == null) {
            com.zalvovan.Log.w(TAG, "noticeType is null");
            return -1;
        }
        if (noticeType < 0) {
            com.zalvovan.Log.w(TAG, "noticeType is invalid value");
            return -2;
        }
        if (TextUtils.isEmpty(keyword)) {
            com.zalvovan.Log.w(TAG, "keyword is null or empty");
            return -3;
        }
        if (index <= 0) {
            com.zalvovan.Log.w(TAG, "index is invalid value");
            return -4;
        }
        if (count == null) {
            count = 20;
        }
        if (count <= 0 || count > 50) {
            com.zalvovan.Log.w(TAG, "count is invalid value");
            return -5;
        }
        talkMessageHelper.searchNoticeMessage(noticeType, keyword, index, count, forwardOrder, originMessage);
        return 1;
    }

    /**
     * The set and remove pairs below only delegate to talkResponse, which holds the listeners and
     * returns the flag.
     */
    public boolean setWorldTalkListener(WorldTalk.WorldTalkListener worldTalkListener) {
        return talkResponse.setWorldTalkListener(worldTalkListener);
    }

    public boolean removeWorldTalkListener() {
        return talkResponse.removeWorldTalkListener();
    }

    public boolean setTalkListener(Talk.TalkListener talkListener) {
        return talkResponse.setTalkListener(talkListener);
    }

    public boolean removeTalkListener() {
        return talkResponse.removeTalkListener();
    }

    public boolean setTalkSessionListener(TalkSession.TalkSessionListener talkSessionListener) {
        return talkResponse.setTalkSessionListener(talkSessionListener);
    }

    public boolean removeTalkSessionListener() {
        return talkResponse.removeTalkSessionListener();
    }

    public boolean setChannelTalkListener(ChannelTalk.ChannelTalkListener channelTalkListener) {
        return talkResponse.setChannelTalkListener(channelTalkListener);
    }

    public boolean removeChannelTalkListener() {
        return talkResponse.removeChannelTalkListener();
    }

    public boolean setTalkConfigurationListener(TalkConfiguration.TalkConfigurationListener
                                                        talkConfigurationListener) {
        return talkResponse.setTalkConfigurationListener(talkConfigurationListener);
    }

    public boolean removeTalkConfigurationListener() {
        return talkResponse.removeTalkConfigurationListener();
    }

    public boolean setTalkContentListener(TalkContent.TalkContentListener listener) {
        return talkResponse.setTalkContentListener(listener);
    }

    public boolean removeTalkContentListener() {
        return talkResponse.removeTalkContentListener();
    }

    public boolean setTalkAppSupportListener(TalkAppSupport.TalkAppSupportListener listener) {
        return talkResponse.setTalkAppSupportListener(listener);
    }

    public boolean removeTalkAppSupportListener() {
        return talkResponse.removeTalkAppSupportListener();
    }

    /**
     * Compares the stored version with the literal and stores the literal on a mismatch, so true
     * is returned once for each change of the literal.
     */
    private boolean isNewVersion(Context context) {
        String version = TalkDataManager.getVersion(context);
        if (!version.equals("2.1.0.4400.16")) {
            TalkDataManager.setVersion(context, "2.1.0.4400.16");
            return true;
        }
        return false;
    }

    /**
     * Creates the two helpers and installs the message listener; the handlers that call
     * makeTalkMessage depend on this having run. A version change is reported once through
     * TalkLog.
     */
    @Override
    public void onCreatedSession() {
        com.zalvovan.Log.v(TAG, "onCreatedSession");
        Context context = ActivityManager.getInstance().getApplicationContext();
        talkDataHelper = new TalkDataHelper(context);
        talkMessageHelper = new TalkMessageHelper(context);
        setTalkMessageListener();

        if (isNewVersion(context)) {
            TalkLog.sendNewVersion("Talk","2.1.0.4400.16", ConfigurationImpl.getInstance().getGameCode());
        }
    }

    /**
     * Empties gameCode and playerID, loads the saved spam policies and room mappings, then prunes
     * old messages. The storage period comes from talkMsgStoragePeriod when that value is all
     * digits and above 0, and is 30 otherwise: 7 gives 7, while 0 or a negative value gives 30.
     */
    @Override
    public void onInitializedSession() {
        com.zalvovan.Log.v(TAG, "onInitializedSession");
        init();
        getSpamPolicesFromDataHelper();
        getApplySpamPolicyToRoomFromDataHelper();

        String strPeriod = SessionImpl.getInstance().getUrl("talkMsgStoragePeriod");
        int period = 30; // basic period

        if(!TextUtils.isEmpty(strPeriod)
                && TextUtils.isDigitsOnly(strPeriod)) {
            try {
                if (Integer.valueOf(strPeriod) > 0) {
                    period = Integer.valueOf(strPeriod);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        talkMessageHelper.deleteOldMessages(period);
    }

    /**
     * The holder class is initialised on the first getInstance call, and the JVM's class
     * initialisation makes the single instance visible to every thread.
     */
    private static class TalkManagerHolder {
        static final TalkManager instance = new TalkManager();
    }

    /**
     * Matches the check in onReceived.
     */
    @Override
    public String getServiceCode() {
        return "talk";
    }

    @Override
    public void onSignedSession() {
        com.zalvovan.Log.v(TAG, "onSignedSession");
    }

    /**
     * Reasons 3 and 4 empty gameCode and playerID, which are filled again only by the next
     * onSessionSignInCompleted.
     */
    @Override
    public void onUpdatedSession(int reason) {
        com.zalvovan.Log.v(TAG, "onUpdatedSession" + reason);

        // these update reasons require the talk session to be initialised again
        if (3 == reason || 4 == reason) {
            init();
        }
    }

    public static TalkManager getInstance() {
        return TalkManagerHolder.instance;
    }

    /**
     * These lookups query the local store. The channelNo overloads use the room tag, while the int
     * overloads add the current playerID and characterID.
     */
    public long getFirstSavedMessageIndex(String channelNo) {
        return talkMessageHelper.getFirstSavedMessageIndex(channelNo);
    }

    public long getLastSavedMessageIndex(String channelNo) {
        return talkMessageHelper.getLastSavedMessageIndex(channelNo);
    }

    public long getFirstSavedMessageIndex(int channelType) {
        return talkMessageHelper.getFirstSavedMessageIndex(channelType, playerID, characterID);
    }

    public long getLastSavedMessageIndex(int channelType) {
        return talkMessageHelper.getLastSavedMessageIndex(channelType, playerID, characterID);
    }

    public Talk.TalkMessage getTalkMessage(String channelNo, long index) {
        return talkMessageHelper.getTalkMessage(channelNo, index);
    }

    public Talk.TalkMessage getNoticeMessage(int channelType, long noticeIndex) {
        return talkMessageHelper.getNoticeMessage(
                playerID, characterID, channelType, noticeIndex);
    }

    /**
     * Builds a room ID with only the tag set, so the clear is keyed by room tag alone.
     */
    public void clearMessage(String channelNo) {
        Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
        talkRoomID.setRoomTag(channelNo);
        talkMessageHelper.clearMessage(talkRoomID);
    }

    // maps a talk server error code to its name
    private String getErrorMessage(int errorCode) {
        // Failure results pair category 65538 with the server's code and this name; codes not
        // listed give UNKNOWN.
        switch (errorCode) {
            case 1000: return "SERVICE_NOT_AVAILABLE";
            case 9999: return "INTERNAL_SERVER_ERROR";
            case 10000: return "MISSING_SESSION_INFO";
            case 10001: return "MISSING_USER_INFO";
            case 10002: return "MISSING_GAMECODE";
            case 10003: return "MISSING_ROOM_ID";
            case 10004: return "MISSING_MESSAGE";
            case 10005: return "MISSING_INVITEE";
            case 10006: return "MISSING_ACCEPT";
            case 10007: return "MISSING_USER_ID";
            case 10008: return "MISSING_ROOM_INFO";
            case 10009: return "MISSING_ROOMTAG";
            case 10010: return "MISSING_PID";
            case 10011: return "MISSING_CID";
            case 10012: return "MISSING_DEVICEKEY";
            case 10013: return "MISSING_OS_TYPE";
            case 10014: return "MISSING_LANG";
            case 10015: return "MISSING_GPID";
            case 10016: return "MISSING_CPID";
            case 10099: return "MISSING_PARAM";
            case 10100: return "INVALID_PARAM";
            case 10101: return "INVALID_GAMECODE";
            case 10102: return "INVALID_ROOMTAG";
            case 10103: return "INVALID_ROOM_INFO";
            case 10104: return "INVALID_CHANNEL_NAME";
            case 10105: return "INVALID_CHANNEL_NO";
            case 10106: return "INVALID_SESSION_INFO";
            case 10107: return "INVALID_USER_ID";
            case 10108: return "INVALID_PID";
            case 10109: return "INVALID_ROOM_TYPE";
            case 10110: return "INVALID_MAX_USER_COUNT";
            case 10111: return "INVALID_WORLD_ID";
            case 10112: return "INVALID_TRANSMIT_TYPE";
            case 10113: return "INVALID_GPID";
            case 10114: return "INVALID_DEVICEKEY";
            case 10115: return "INVALID_CID";
            case 10116: return "INVALID_CPID";
            case 10117: return "INVALID_OS_TYPE";
            case 10200: return "UNAUTHORIZED_GAMECODE";
            case 10201: return "UNAUTHORIZED_USER";
            case 10202: return "UNAUTHORIZED_ACCESS";
            case 10207: return "USER_NOT_FOUND";
            case 10208: return "ROOM_NOT_FOUND";
            case 10209: return "ALREADY_JOINED";
            case 10210: return "NOT_JOINED";
            case 10211: return "LIMIT_MAX_USERS";
            case 10212: return "PERMISSION_DENIED";
            case 10213: return "ROOM_ALREADY_EXISTS";
            case 10214: return "LIMIT_QOS";
            case 10215: return "NOT_SUPPORTED_ROOM";
            case 10216: return "MESSAGE_NOT_FOUND";
            case 10217: return "CHANNEL_NOT_FOUND";
            case 10218: return "NOT_MAPPED_GAME_CODE";
            case 10219: return "GPID_NOT_FOUND";
            case 10220: return "LIMIT_MAX_ROOMS";
            case 10300: return "MESSAGE_TOO_LONG";
            case 10301: return "INVALID_MESSAGE";
            case 10302: return "INVALID_SESSION";
            case 10303: return "INVITER_NOT_FOUND";
            case 10304: return "ROOM_TAG_HASHING_ERROR";
            case 10305: return "EXTRA_DATA_TOO_LONG";
            case 10306: return "MAX_USER_COUNT_TOO_SMALL";
            case 10307: return "WORLD_ID_TOO_LONG";
            case 10308: return "ROOM_NAME_TOO_LONG";
            case 10400: return "SESSION_SERVER_NOT_FOUND";
            case 10500: return "ALREADY_BLOCKED";
            case 10501: return "NOT_FOUND_BLOCK_HISTORY";
            case 10600: return "NEED_REGISTER_DEVICE";
            case 10601: return "ALREADY_REGISTERED_DEVICE";
            case 10602: return "NOT_REGISTERED_DEVICE";
            case 10603: return "NOT_FOUND_GAME_CODE_META_DATA";
            case 10604: return "GAME_CODE_DONT_USE_PUSH";
            case 10605: return "INVALID_GAME_CODE_APP_TYPE";
            case 10700: return "NO_MESSAGE";
            case 19998: return "UNSUPPORTED_TYPE";
            case 19999: return "UNSUPPORTED_FUNCTION";
            case 90000: return "DB_FAIL";
            case 90001: return "HBASE_FAIL";
            case 90002: return "REDIS_FAIL";
            default: return "UNKNOWN";
        }
    }

    /**
     * The activity lifecycle callbacks below have no talk-specific work.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    }

    /**
     * Uploads one file as a multipart POST on a background thread and reports the outcome, the
     * response body and the elapsed milliseconds to its listener. The form holds subId,
     * thumbnailInfo, thumbnailType and type parts, then the file part, then the closing boundary.
     */
    private static class UploadFileTask extends AsyncTask<Void, Integer, UploadFileTask.UploadResult> {
        private final String TAG = UploadFileTask.class.getSimpleName();

        String url;
        String fileName;
        byte[] fileBinary;
        Uri fileUri;
        String extraData;
        UploadListener listener;

        long sequence;
        Context context;
        int fileType;

        /**
         * Written in the Content-Type header and at the start of each part, and closed with two
         * extra hyphens after the file bytes.
         */
        private String boundary = "---BoundarygeZyfYwdYGqLKZ--";

        /**
         * Carries the result between threads; on every failure latency is -1 and response is null.
         */
        public class UploadResult {
            com.zalvovan.Result result;
            long latency;
            String response;

            public UploadResult(com.zalvovan.Result result, String response, long latency) {
                this.result = result;
                this.response = response;
                this.latency = latency;
            }
        }

        /**
         * fileUri already includes a path converted by uploadFile; fileBinary is written only when
         * fileUri is null.
         */
        public UploadFileTask(
                Context context,
                String url,
                int fileType,
                String fileName,
                byte[] fileBinary,
                Uri fileUri,
                String extraData,
                long sequence,
                UploadListener listener) {
            this.context = context;
            this.url = url;
            this.fileName = fileName;
            this.fileType = fileType;
            this.fileBinary = fileBinary;
            this.fileUri = fileUri;
            this.extraData = extraData;
            this.sequence = sequence;
            this.listener = listener;
        }

        /**
         * Runs off the main thread. Failures found before the body is complete return at once.
         * MalformedURLException and IOException become failures in category 65539,
         * IllegalStateException and OutOfMemoryError in 65538, and a cancel noticed during a read
         * returns 131073.
         */
        @Override
        protected UploadResult doInBackground(Void... params) {
            UploadResult uploadResult = null;

            try {
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setUseCaches(false);
                // Chunked streaming sends the body in 1024-byte chunks instead of buffering the
                // whole file to learn its length.
                httpURLConnection.setChunkedStreamingMode(1024);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                // The player ID and the game token are read from SessionImpl when the upload
                // starts.
                httpURLConnection.setRequestProperty("PID", SessionImpl.getInstance().getPlayerID());
                httpURLConnection.setRequestProperty("AuthToken", SessionImpl.getInstance().getGameToken());
                com.zalvovan.Log.d(TAG, "upload auth: " + SessionImpl.getInstance().getPlayerID());

                // A missing name becomes a timestamp in yyyyMMdd_HHmmss form, so two uploads in
                // the same second get the same name.
                String title = fileName;
                if (TextUtils.isEmpty(title)) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    title = simpleDateFormat.format(new Date());
                }

                String fileType;
                String title_with_ext;
                // fileType 1 uploads as image/png, 2 as image/jpeg and 3 as video/mp4; anything
                // else fails before any body is written.
                if (this.fileType == 1) {
                    fileType = "image/png";
                    title_with_ext = title + ".png";
                } else if (this.fileType == 2) {
                    fileType = "image/jpeg";
                    title_with_ext = title + ".jpeg";
                } else if (this.fileType == 3) {
                    fileType = "video/mp4";
                    title_with_ext = title + ".mp4";
                } else {
                    com.zalvovan.Result error = new com.zalvovan.Result(
                            65538,
                            "fileType is not available");

                    return new UploadResult(error, null, -1);
                }

                // The latency clock starts before the body is written and stops after the response
                // code is read, so it covers the whole transfer.
                long lastTime = System.nanoTime();

                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(httpURLConnection.getOutputStream()));

                // subId is the request time in milliseconds.
                long requestTime = System.currentTimeMillis();
                dos.writeBytes(getParamString("subId", String.valueOf(requestTime)));
                com.zalvovan.Log.d(TAG, "subId: " + String.valueOf(requestTime));

                try {
                    // thumbnailInfo
                    JSONArray thumbnailInfo = new JSONArray();
                    // One default thumbnail with width 480 is requested, named after the file with
                    // its extension.
                    JSONObject thumbnailInfoFilename = new JSONObject();
                    thumbnailInfoFilename.put("fileName", title_with_ext);
                    thumbnailInfoFilename.put("thumbnailName", "thumbnailName");
                    thumbnailInfoFilename.put("typeName", "default");
                    thumbnailInfo.put(thumbnailInfoFilename);
                    dos.writeBytes(getParamString("thumbnailInfo", thumbnailInfo.toString()));

                    // thumbnailType
                    JSONArray thumbnailType = new JSONArray();
                    JSONObject thumbnailTypeDefault = new JSONObject();
                    thumbnailTypeDefault.put("width", 480);
                    thumbnailTypeDefault.put("typeName", "default");
                    thumbnailType.put(thumbnailTypeDefault);
                    dos.writeBytes(getParamString("thumbnailType", thumbnailType.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();

                    com.zalvovan.Result error = new com.zalvovan.Result(
                            196613,
                            e.getMessage());

                    return new UploadResult(error, null, -1);
                }

                // The type part comes next, followed by the file part's headers; the file bytes
                // follow without a separate header.
                dos.writeBytes(getTypeString(fileType));
                dos.writeBytes(getFileString(title_with_ext, fileType));

                if (fileUri != null) {
                    FileInputStream fis;

                    ParcelFileDescriptor parcelFileDescriptor = null;
                    // A content URI is opened through the content resolver; any other URI is
                    // opened as a file path.
                    if (fileUri.getScheme() != null && fileUri.getScheme().equalsIgnoreCase("content")) {
                        parcelFileDescriptor = context.getContentResolver().openFileDescriptor(fileUri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                        fis = new FileInputStream(fileDescriptor);
                    } else {
                        File file = new File(fileUri.getPath());
                        fis = new FileInputStream(file);
                    }

                    int bufferSize = 1024;
                    // Each read asks for up to bufferSize bytes, and the loop runs until read()
                    // reports the end of the stream.
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = fis.read(buffer, 0, bufferSize);

                    while (bytesRead > 0) {
                        // Cancellation is checked between chunks. The streams are closed and the
                        // cancel result is returned, and AsyncTask then calls onCancelled instead
                        // of onPostExecute.
                        if (isCancelled()) {
                            fis.close();
                            dos.close();

                            com.zalvovan.Result error = new com.zalvovan.Result(
                                    131073,
                                    "user canceled.");

                            return new UploadResult(error, null, -1);
                        }

                        // This writes only the bytes that the last read returned.
                        dos.write(buffer, 0, bytesRead);

                        bytesRead = fis.read(buffer, 0, bufferSize);
                    }

                    fis.close();
                    if (parcelFileDescriptor != null) {
                        parcelFileDescriptor.close();
                    }
                    // end read file
                } else if (fileBinary != null) {
                    // A binary is written in one call, with no cancellation check.
                    dos.write(fileBinary, 0, fileBinary.length);
                } else {
                    com.zalvovan.Result error = new com.zalvovan.Result(
                            65538,
                            "fileUri and fileBinary is null");

                    return new UploadResult(error, null, -1);
                }

                // Closes the multipart body with CRLF, two hyphens, the boundary, two hyphens and
                // CRLF.
                dos.writeBytes("\r\n");
                dos.writeBytes("--");
                dos.writeBytes(boundary);
                dos.writeBytes("--");
                dos.writeBytes("\r\n");
                dos.flush();
                dos.close();

                com.zalvovan.Log.d(TAG, "uploadTime request: " + System.nanoTime());
                int httpResponseCode = httpURLConnection.getResponseCode();
                com.zalvovan.Log.d(TAG, "uploadTime response: " + System.nanoTime());

                // Nanoseconds to milliseconds: 1500000000 ns becomes 1500.
                long totalTime = System.nanoTime() - lastTime;
                totalTime /= 1000000;

                // Only codes below 200 count as failure here. Any code of 200 or more, including
                // 4xx and 5xx, reaches the success branch; codes of 300 or more use the error
                // stream's text as the response.
                if (httpResponseCode < HttpURLConnection.HTTP_OK) {
                    com.zalvovan.Result error = new com.zalvovan.Result(
                            65538,
                            "responseCode: " + String.valueOf(httpResponseCode) + ", " +
                                    "responseMessage; " + httpURLConnection.getResponseMessage());

                    uploadResult = new UploadResult(error, null, -1);
                } else {
                    BufferedReader in;
                    // All 2xx codes are read from the input stream; codes of 300 or more are read
                    // from the error stream.
                    if (httpResponseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                        in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    } else {
                        in = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
                    }

                    // The body is read line by line and joined without line breaks, which
                    // JSONObject parses the same way.
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = in.readLine()) != null) {
                        if (isCancelled()) {
                            in.close();
                            httpURLConnection.disconnect();

                            com.zalvovan.Result error = new com.zalvovan.Result(
                                    131073,
                                    "user canceled.");

                            return new UploadResult(error, null, -1);
                        }

                        sb.append(line);
                    }
                    in.close();

                    com.zalvovan.Result success = new com.zalvovan.Result(
                            0,
                            "Success");

                    uploadResult = new UploadResult(success, sb.toString(), totalTime);
                }

                httpURLConnection.disconnect();
            } catch (MalformedURLException e) {
                // The message names only the exception type; the stack trace is printed
                // separately.
                com.zalvovan.Result error = new com.zalvovan.Result(
                        65539,
                        "MalformedURLException");

                uploadResult = new UploadResult(error, null, -1);

                e.printStackTrace();
            } catch (IOException e) {
                com.zalvovan.Result error = new com.zalvovan.Result(
                        65539,
                        "IOException");

                uploadResult = new UploadResult(error, null, -1);

                e.printStackTrace();
            } catch (IllegalStateException e) {
                com.zalvovan.Result error = new com.zalvovan.Result(
                        65538,
                        "IllegalStateException");

                uploadResult = new UploadResult(error, null, -1);

                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();

                com.zalvovan.Result error = new com.zalvovan.Result(
                        65538,
                        "OutOfMemoryError");

                uploadResult = new UploadResult(error, null, -1);
            }

            return uploadResult;
        }

        @Override
        protected void onPostExecute(UploadResult uploadResult) {
            if (listener != null && uploadResult != null) {
                com.zalvovan.Log.d(TAG, uploadResult.toString());

                listener.onReceive(uploadResult.result, uploadResult.response, uploadResult.latency);
            }
        }

        /**
         * Delegates to the no-argument form, so the listener hears about a cancel once, whichever
         * form AsyncTask calls.
         */
        @Override
        protected void onCancelled(UploadResult uploadResult) {
            com.zalvovan.Log.d(TAG, "onCancelled");
            onCancelled();
        }

        @Override
        protected void onCancelled() {
            com.zalvovan.Log.d(TAG, "onCancelled");

            if (listener != null) {
                com.zalvovan.Result error = new com.zalvovan.Result(
                        131073,
                        "user canceled.");

                listener.onReceive(error, null, -1);
            }
        }

        /**
         * Part carrying the MIME type as plain text under the name type.
         */
        private String getTypeString(String fileType) {
            final String twoHyphens = "--";
            final String boundary2 = this.boundary;
            final String lineEnd = "\r\n";

            StringBuilder result = new StringBuilder();

            result.append(twoHyphens + boundary2 + lineEnd);
            result.append("Content-Disposition: form-data; name=\"type\"" + lineEnd);
            result.append(lineEnd);

            result.append(fileType + lineEnd);
            return result.toString();
        }

        /**
         * Part for a JSON form field such as thumbnailInfo, with Content-Type application/json.
         */
        private String getParamString(String key, String value) {
            final String twoHyphens = "--";
            final String boundary2 = this.boundary;
            final String lineEnd = "\r\n";

            StringBuilder result = new StringBuilder();

            result.append(twoHyphens + boundary2 + lineEnd);
            result.append("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
            result.append("Content-Type: application/json" + lineEnd);
            result.append(lineEnd);
            result.append(value + lineEnd);
            return result.toString();
        }

        /**
         * Only the file part's headers, ending with the blank line; the caller writes the bytes
         * and the closing boundary.
         */
        private String getFileString(String title_with_ext, String fileType) {
            final String twoHyphens = "--";
            final String lineEnd = "\r\n";

            StringBuilder result = new StringBuilder();

            String disposition_part1 = twoHyphens + boundary + lineEnd;
            String disposition_part2 = "Content-Disposition: form-data; name=\"file\"" + "; filename=\"" + title_with_ext + "\"" + lineEnd;
            String disposition_part3 = "Content-Type:" + fileType + lineEnd;
            String empty_space = lineEnd;

            result.append(disposition_part1);
            result.append(disposition_part2);
            result.append(disposition_part3);
            result.append(empty_space);

            return result.toString();
        }

        /**
         * Called on the main thread with the result, the raw response text or null, and the
         * latency in milliseconds or -1.
         */
        public interface UploadListener {
            void onReceive(com.zalvovan.Result result, String response, long latency);
        }
    }
}
