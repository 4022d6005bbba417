package com.zalvovan.talk;
import android.text.TextUtils;
import android.util.SparseArray;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Talk;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.core.nano.SessionProperty;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.UserInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
public class TalkManager extends TCPSession implements ITCPSession
{
    private String TAG = TalkManager.class.getCanonicalName();

    private String gameCode, playerID;

    private final TalkSender talkSender = new TalkSender();
    private final TalkProhibitedWords talkProhibitedWords = new TalkProhibitedWords();

    /**
     *  Talk 와 TCPSession 의 Module 내 State Management 를 위하여 마련 함.
     */
    private volatile int talkSessionState = 1;

    private SparseArray<TalkConfiguration.SpamPolicy> spamPolicySparseArray = new SparseArray<TalkConfiguration.SpamPolicy>();

    private int worldTalkSpamPolicyNumber = 0;
    private int talkSpamPolicyNumber = 0;
    private int channelTalkSpamPolicyNumber = 0;

    private Map<String, Integer> channelTalkRoomTagSpamPolicyMap = new ConcurrentHashMap<String, Integer>();
    private Map<String, Integer> talkRoomTagSpamPolicyMap = new ConcurrentHashMap<String, Integer>();
    private Map<Integer, Integer> talkRoomTypeSpamPolicyMap = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Returns -1 with no game token, -2 unless getSessionState() is 3, -3 for extraData over 1000
     * characters, 2 if already connected, and 1 once the sign-in request is sent. The checks run
     * in that order, so only the first failing one is reported.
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

        if (extraData != null && extraData.length() > 1000)
        {
            Log.w(TAG, "extraData must be < 1000");
            return -3;
        }

        // An already connected session returns 2 before the prohibited word list is reloaded or a
        // new sign-in request is sent.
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

        if (!TextUtils.isEmpty(gameCode)) {
            userInfo.gameCode = gameCode;
            this.gameCode = gameCode;
        }
        // An empty gameCode argument leaves this.gameCode as it was, so the sender keeps the
        // previous code; userInfo.gameCode is then left unset.
        talkSender.setGameGameCode(this.gameCode);

        if (!TextUtils.isEmpty(gpid))
            userInfo.gpid = gpid;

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
        // Null extraData is rejected but an empty string is accepted and sent, unlike connect,
        // which skips empty extraData.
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

        // At least one of the name, status message or max user count must be given. A null field
        // is left out of the request.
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

        // lastReadMessageIndex starts at 1, so 0 or a negative value is rejected with -4.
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

    /**
     * Resets both values to empty strings rather than null, so TextUtils.isEmpty checks treat them
     * as unset.
     */
    private void initCoreInfo()
    {
        gameCode = "";
        playerID = "";
    }

    /**
     *  TCPSession 과 TalkClient 에서 중복으로 사용하는 gameCode 와 playerID 를 재 설정 함
     */
    private void getCoreInfo()
    {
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
        UserInfo userInfo = new UserInfo();
        SessionInfo sessionInfo = new SessionInfo();
        // A null talkUser returns null, and the objects allocated above are discarded.
        if (talkUser == null)
            return null;

        // Falls back to the manager's gameCode when the user has none. The same value goes into
        // both the session entry and userInfo.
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
        // A type of 0 is not copied, so the request's default type is kept.
        if (userType != 0) {
            userInfo.type = userType;
        }
        // The user is sent with a single session entry built from the fields above.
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
     * Only command type 1 (send world message) is handled. Any other value returns -999.
     */
    public int executeWorldTalk(int commandType, Map<String, Object> options) {
        switch (commandType) {
            case 1:
                return sendWorldTalkMessage(options);
            default:
                return -999;
        }
    }

    private SessionProperty[] getPropertyArray(Map<String, Object> options) {
        List<com.zalvovan.TCPSession.Property> propertyList = null;
        try {
            // Returns null when options or the key is missing, or when the value is not a List.
            // Entries that are null or have an empty key are skipped.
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
                // valueType 1 copies the int value, 2 the long value, 3 the boolean value, and any
                // other value copies the string.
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

        // If every entry was skipped, the result is null rather than an empty array, so the
        // request carries no properties.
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

        // The world policy applies only when its number is non-zero and registered. A false result
        // from add() rejects the send before a sequence number is taken.
        if (0 != worldTalkSpamPolicyNumber && -1 < spamPolicySparseArray.indexOfKey(worldTalkSpamPolicyNumber)) {
            final TalkConfiguration.SpamPolicy spamPolicy = spamPolicySparseArray.get(worldTalkSpamPolicyNumber);
            if (null != spamPolicy) {
                if (!spamPolicy.add()) {
                    Log.w(TAG, "SpamPolicy");
                    return -5;
                }
            } else
                Log.w(TAG, "SpamPolicy not found");
        }

        SessionProperty[] propertyArray = getPropertyArray(options);

        // The sequence is taken only after every check has passed, so rejected sends do not
        // consume one.
        long sequence = getSequence();

        // Sentence Convert
        if (0 == talkMessage.getMessageType() && 0 == talkMessage.getContentType()
                && !TextUtils.isEmpty(payload)) {
            final String _payload = talkProhibitedWords.convert(payload, talkMessage.getLang());
            // The comparison ignores case, so a conversion that differs from the payload only in
            // letter case leaves the message untouched. The original payload is kept only when the
            // text really changed.
            if (!payload.equalsIgnoreCase(_payload)) {
                talkMessage.setOriginPayload(payload);
                talkMessage.setPayload(_payload);
            }
        }

        talkSender.worldChatReq(talkMessage, propertyArray, sequence);

        // Failures return negative result codes, and a successful send returns the request's
        // sequence cast to int.
        return (int)sequence;
    }

    /**
     * Returns null when options is null, the key is missing, the value is null, or the value is
     * not a ChannelTalkRoomID.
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
     * Returns null when options is null, the key is missing, the value is null, or the value is
     * not a TalkMessage, and the caller then reports -1 or -3.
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
     * A null result leaves the channel set flag unset in the request.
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

        // A room tag entry takes priority over the channel default policy. If that tag's policy
        // number is not registered, no policy is applied at all.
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
        Talk.TalkRoomID talkRoomID = getTalkRoomID(options);
        Talk.TalkMessage talkMessage = getTalkMessage(options);

        Integer  roomType = null;
        // Defaults when the option is absent, null or of the wrong type: the filter is on, there
        // is no push header, and ttl is 0.
        Boolean isProhibitedWordsFilter = true;
        String pushHeader = "";
        int ttl = 0;
        if (null != options) {

            if (options.containsKey("roomType")) {
                try {
                    Object object = options.get("roomType");
                    if (null != object) {
                        // A roomType of the wrong type stays null, so the room type spam policy is
                        // skipped for this send.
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

        // Only one spam policy is checked per message, picked in this order: room tag, then room
        // type, then the default talk policy. A room tag entry whose policy number is not
        // registered logs a warning and skips every other policy.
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
                        JSONObject jsonObject = new JSONObject(pushHeader);

                        // The push alert is capped at 200 characters plus "...". A 250 character
                        // filtered payload gives a 203 character alert, while one of exactly 200
                        // is used as is.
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

        talkSender.chatReq(talkRoomID, talkMessage, pushHeader, ttl, sequence);

        return (int)sequence;
    }

}
