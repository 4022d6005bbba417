package com.zalvovan.talk;

import android.content.Context;
import android.text.TextUtils;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Talk;
import com.zalvovan.TalkAppSupport;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.TalkContent;
import com.zalvovan.TalkSession;
import com.zalvovan.WorldTalk;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.UserInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalkManager extends TCPSession implements ITCPSession {

    private String gameCode;

    private TalkDataHelper talkDataHelper;

    private TalkMessageHelper talkMessageHelper;

    private String TAG = TalkManager.class.getCanonicalName();

    private final TalkSender talkSender = new TalkSender();

    private final TalkResponse talkResponse = new TalkResponse();

    /**
     * Written from session callbacks and read by API calls on other threads, hence volatile.
     */
    private volatile int talkSessionState = 1;

    /**
     * Keyed by request sequence; holds the original request data until the server replies.
     */
    private Map<Long, Map<String, Object>> requestTalkMessages = new HashMap<>();

    private void setTalkMessageListener() {
        talkMessageHelper.setTalkMessageListener(new TalkMessageHelper.TalkMessageListener() {
            @Override
            public void onInsertMessage(long id) {
                com.zalvovan.Log.d(TAG, "onInsertMessage: " + id);
            }

            @Override
            public void onReadMessage(final Map<String, Object> data) {
                com.zalvovan.Result result = (com.zalvovan.Result) data.get("result");
                // The sequence arrives as a long and is written back as an int before the success
                // response, so listeners read it as an int; values above Integer.MAX_VALUE wrap.
                final long sequence = (long) data.get("sequence");

                com.zalvovan.Log.d(TAG, "onReadMessage: " + result);

                // On local success the cached messages go to the talk listener; on failure the
                // same query is sent to the server instead.
                if (result.isSuccess()) {
                    data.put("result", result);
                    // The map passed to listeners is the same object the helper handed in, so
                    // these puts change its contents in place.
                    data.put("sequence", (int) sequence);
                    final List<Talk.TalkMessage> talkMessageList = (List<Talk.TalkMessage>) data.get("talkMessageList");
                    // Blocked-message filtering runs asynchronously; when it fails, the unfiltered
                    // list is still delivered so the caller always gets a response.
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
                    talkResponse.responseTalk(12, data);
                } else {
                    // Each optional field below falls back to 0 or false when it is absent, null
                    // or of the wrong type; a wrong type is only logged, never thrown.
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

                    // A positive index is replaced by changeIndex, so a caller who asked from a
                    // given position is resent from the adjusted position; an index of zero or
                    // below is passed on unchanged. Missing or wrongly typed changeIndex leaves it
                    // at 0.
                    if(index > 0) {
                        index = changeIndex;
                    }
                    // Same rule for count: a positive count becomes changeCount, so with count 20
                    // and changeCount 5 the server request asks for 5 messages; a count of zero
                    // stays zero.
                    if(count > 0) {
                        count = changeCount;
                    }

                    // The original request map is kept under its sequence so the server reply for
                    // this sequence can be matched back to it; a second request with the same
                    // sequence replaces the earlier entry.
                    requestTalkMessages.put(sequence, data);
                    com.zalvovan.Log.d(TAG, "changeIndex: " + index + ", changeCount: " + count);

                    talkSender.getMessagesReq(talkRoomID, index, count, forwardOrder, originMessage, sequence);
                }
            }

            @Override
            public void onSearchMessage(final Map<String, Object> data, final List<Talk.TalkMessage> talkMessageList) {
                // Search results are filtered for blocked messages before delivery; on filter
                // failure the original search list is returned instead.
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

            @Override
            public void onSearchNoticeMessage(final Map<String, Object> data, final List<Talk.TalkMessage> talkMessageList) {
                // Notice search follows the same filtering rule as message search but reports
                // through the app-support listener.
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

            @Override
            public void onReadNoticeMessage(Map<String, Object> data) {
                com.zalvovan.Result result = (com.zalvovan.Result) data.get("result");
                final long sequence = (long) data.get("sequence");

                com.zalvovan.Log.d(TAG, "onReadNoticeMessage: " + result);

                if (result.isSuccess()) {
                    data.put("result", result);
                    // Same int conversion of the sequence as for talk messages; notice results go
                    // to the app-support listener rather than the talk listener.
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

                    // As for talk messages, only a positive index or count is replaced by its
                    // change value before the server request.
                    if(index > 0) {
                        index = changeIndex;
                    }
                    if(count > 0) {
                        count = changeCount;
                    }

                    // Stored by sequence so the later server reply can be matched to this notice
                    // request.
                    requestTalkMessages.put(sequence, data);
                    com.zalvovan.Log.d(TAG, "changeIndex: " + index + ", changeCount: " + count);

                    // noticeType defaults to 0 when absent or of the wrong type, so a request
                    // without it asks for type 0.
                    talkSender.getNotificationsReq(noticeType, index, count, forwardOrder, sequence);
                }
            }
        });
    }

    // any session state other than 3 is treated as not authenticated
    private boolean rejectAPI() {
        return talkSessionState != 3;
    }

    /**
     * Returns -1 for any command not listed, the same value join and the joined-room query use
     * when the session is not authenticated.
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

    private int join(ChannelTalk.ChannelTalkRoomID channelTalkRoomID) {
        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -1;
        }
        // Each request takes a fresh sequence from the session; join reports 1 on success rather
        // than the sequence.
        long sequence = getSequence();
        talkSender.joinChannelReq(channelTalkRoomID, sequence);
        return 1;
    }

    private int requestJoinedChannelTalkRooms() {
        if (rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -1;
        }
        long sequence = getSequence();
        talkSender.getJoinedChannelsReq(gameCode, sequence);
        // Unlike the other requests, this returns the sequence itself, so callers can match the
        // reply; it is cast to int and wraps past Integer.MAX_VALUE.
        return (int) sequence;
    }

    /**
     * Checks run in order: null room (-1), empty room tag (-2), then authentication (-3), so
     * argument errors are reported even when unauthenticated.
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
     * Returns null when the key is absent, the value is null, or it is not a Talk.TalkUser.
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
     * Null means missing or wrongly typed; respond turns that into error -2.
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
     * Errors in order: null room -1, empty tag -2, null or empty invite list -3, not authenticated
     * -4. Null entries in the list are skipped, so a list of only nulls sends an invite with no
     * users.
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
     * A null user and an empty player ID both return -1; null accept returns -2, not authenticated
     * -3.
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
     * Search runs against locally stored messages through the helper, not the server, so it needs
     * no authentication check. index must be above 0; count defaults to 20 and must be 1 to 50, so
     * 51 returns -5.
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
     * noticeType must be present and at least 0; keyword, index and count follow the same rules as
     * message search, with count defaulting to 20.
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
     * Stores the current version on every change, so this returns true only on the first start
     * after the stored version differs.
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
     * The helpers must exist before setTalkMessageListener, which registers on talkMessageHelper.
     */
    @Override
    public void onCreatedSession() {
        com.zalvovan.Log.v(TAG, "onCreatedSession");
        Context context = ActivityManager.getInstance().getApplicationContext();
        talkDataHelper = new TalkDataHelper(context);
        talkMessageHelper = new TalkMessageHelper(context);
        setTalkMessageListener();

        // The new-version log is sent once per version change because isNewVersion records the
        // version first.
        if (isNewVersion(context)) {
            TalkLog.sendNewVersion("Talk","2.1.0.4400.16", ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onInitializedSession() {
        com.zalvovan.Log.v(TAG, "onInitializedSession");
        init();
        getSpamPolicesFromDataHelper();
        getApplySpamPolicyToRoomFromDataHelper();

        // The storage period in days defaults to 30; a non-numeric, zero or too large value keeps
        // the default, since isDigitsOnly rejects signs and valueOf throws on overflow.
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

        // Old messages are removed on every session initialization using the chosen period.
        talkMessageHelper.deleteOldMessages(period);
    }


}
