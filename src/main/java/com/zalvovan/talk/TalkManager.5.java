package com.zalvovan.talk;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.Talk;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.BlockHistory;
import com.zalvovan.talk.nano.BlockUserNtf;
import com.zalvovan.talk.nano.BlockUserRes;
import com.zalvovan.talk.nano.UnblockUserNtf;
import com.zalvovan.talk.nano.UnblockUserRes;
import com.zalvovan.talk.nano.UserInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class TalkManager extends TCPSession implements ITCPSession {
    private String TAG = TalkManager.class.getCanonicalName();
    private final TalkSender talkSender = new TalkSender();
    private final TalkResponse talkResponse = new TalkResponse();
    private TalkDataHelper talkDataHelper;
    private ExecutorService executorService;

    private int worldTalkSpamPolicyNumber = 0;

    private int talkSpamPolicyNumber = 0;

    private int channelTalkSpamPolicyNumber = 0;

    private Map<String, Integer> channelTalkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();

    private Map<String, Integer> talkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();

    private Map<Integer, Integer> talkRoomTypeSpamPolicyMap = new ConcurrentHashMap<>();

    /**
     * Returns -1 when no list could be read and 1 once the reset is queued, so 1 does not mean the
     * reset has already run.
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
                        // This cast only checks that the value is a List; the element types are
                        // not checked here, so a list with other element types gets past this
                        // catch.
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

        // A key that is missing, null or of the wrong type counts the same, so at least one usable
        // list is needed to go ahead.
        if(talkTypeList == null
                && channelTalkRoomTagList == null
                && talkRoomTagList == null
                && talkRoomTypeList == null) {
            return -1;
        }
        // Effectively final copies, so the Runnable can capture them.
        List<String> finalTalkTypeList = talkTypeList;
        List<String> finalChannelTalkRoomTagList = channelTalkRoomTagList;
        List<String> finalTalkRoomTagList = talkRoomTagList;
        List<Integer> finalTalkRoomTypeList = talkRoomTypeList;

        // All policy changes run on executorService, so resets and applies are done in the order
        // they were submitted.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // An empty talkTypeList leaves every talk-type number as it is. Zero is the
                // released state, which applySpamPolicyToRoom can never set, because it only takes
                // values above zero.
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
                        // Null or empty tags are skipped rather than looked up. A tag that isn't
                        // in the map is ignored.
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
                        // A null element is skipped, since a ConcurrentHashMap does not accept
                        // null keys.
                        if(roomType == null) {
                            continue;
                        }
                        if(talkRoomTypeSpamPolicyMap.containsKey(roomType)) {
                            talkRoomTypeSpamPolicyMap.remove(roomType);
                        }
                    }
                }
                // Saved after every removal, so the stored state matches the maps as of this task.
                saveApplySpamPolicyToRoom();
            }
        };
        executorService.execute(runnable);

        return 1;
    }

    /**
     * Always returns 1. The snapshot is built on executorService and delivered through callback 6,
     * after any changes queued before it.
     */
    private int getRoomsWithAppliedSpamPolicy() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, Object> values = new HashMap<>();
                // Released talk types show up here as 0, not as missing keys.
                values.put("worldTalk", worldTalkSpamPolicyNumber);
                values.put("channelTalk", channelTalkSpamPolicyNumber);
                values.put("talk", talkSpamPolicyNumber);

                Map<String, Integer> roomTagMapOfChannelTalk = new HashMap<>();
                // Each entry is copied into a plain HashMap, so the callback gets a snapshot and
                // not the live concurrent map that later tasks change.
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
     * Parses the six optional keys and returns -1 when none of them is usable; otherwise it queues
     * the apply and returns 1.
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
                        // Unboxing cast: a value that is not an Integer, for example a Long or a
                        // String, throws ClassCastException and is logged and left null.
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
                        // The map cast only checks that the value is a Map, not its key or value
                        // types.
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

        // Same rule as releaseSpamPolicyToRoom: the call is rejected only when nothing at all
        // could be read.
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
                // Only values above zero are applied; zero or negative numbers leave the current
                // setting alone and are reported back below. For example, worldTalk 3 is applied,
                // while worldTalk -1 is returned under "worldTalk".
                if(finalWorldTalkSpamPolicyNumber != null && finalWorldTalkSpamPolicyNumber > 0) {
                    TalkManager.this.worldTalkSpamPolicyNumber = finalWorldTalkSpamPolicyNumber;
                }
                if(finalTalkSpamPolicyNumber != null && finalTalkSpamPolicyNumber > 0) {
                    TalkManager.this.talkSpamPolicyNumber = finalTalkSpamPolicyNumber;
                }
                if(finalChannelTalkSpamPolicyNumber != null && finalChannelTalkSpamPolicyNumber > 0) {
                    TalkManager.this.channelTalkSpamPolicyNumber = finalChannelTalkSpamPolicyNumber;
                }

                // The maps these return are reported back below when they are not empty.
                Map<String, Integer> roomTagMapOfChannelTalkValue = setRoomTagMapOfChannelTalk(finalRoomTagMapOfChannelTalk);
                Map<String, Integer> roomTagMapOfTalkValue = setRoomTagMapOfTalk(finalRoomTagMapOfTalk);
                Map<Integer, Integer> roomTypeMapOfTalkValue = setRoomTypeMapOfTalk(finalRoomTypeMapOfTalk);

                // Values that were not applied are reported back
                Map<String, Object> values = new HashMap<>();
                if(finalWorldTalkSpamPolicyNumber != null && finalWorldTalkSpamPolicyNumber <= 0) {
                    values.put("worldTalk", finalWorldTalkSpamPolicyNumber);
                }
                if(finalChannelTalkSpamPolicyNumber != null && finalChannelTalkSpamPolicyNumber <= 0) {
                    values.put("channelTalk", finalChannelTalkSpamPolicyNumber);
                }
                if(finalTalkSpamPolicyNumber != null && finalTalkSpamPolicyNumber <= 0) {
                    values.put("talk", finalTalkSpamPolicyNumber);
                }
                // The null check on the input keeps a map that was never sent out of the reply,
                // even if the setter returned something for it.
                if(finalRoomTagMapOfChannelTalk != null && roomTagMapOfChannelTalkValue.size() > 0) {
                    values.put("roomTagMapOfChannelTalk", roomTagMapOfChannelTalkValue);
                }
                if(finalRoomTagMapOfTalk != null && roomTagMapOfTalkValue.size() > 0) {
                    values.put("roomTagMapOfTalk", roomTagMapOfTalkValue);
                }
                if(finalRoomTypeMapOfTalk != null && roomTypeMapOfTalkValue.size() > 0) {
                    values.put("roomTypeMapOfTalk", roomTypeMapOfTalkValue);
                }

                // The state is saved before callback 4 is sent, so a listener that reads the
                // stored policy sees the new values.
                saveApplySpamPolicyToRoom();
                talkResponse.responseTalkConfiguration(4, values);
            }
        };
        executorService.execute(runnable);

        return 1;
    }

    /**
     * Checks run in a fixed order, and each failure has its own code: -1 no user, -2 empty
     * playerID, -3 not authenticated. The result comes later through callback 7.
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
        // The sequence is only taken once all checks pass, so a rejected call uses no sequence
        // number.
        long s = getSequence();
        talkSender.blockUserReq(userInfo, s);

        return 1;
    }

    /**
     * Same checks and codes as blockUser. The result comes through callback 9.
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

    private int getBlockHistory(long blockHistoryId) {
        talkSender.getBlockHistoryReq(blockHistoryId);
        return 1;
    }

    /**
     * Authentication is checked first here, unlike blockUser. A null talkUser is allowed and
     * passed on as it is; only a user with an empty playerID is rejected.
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
        // The result comes back asynchronously through callback 11.
        talkDataHelper.getBlockUserHistory(talkUser, new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> values) {
                talkResponse.responseTalkConfiguration(11, values);
            }
        });

        return 1;
    }

    private int getBlockUsers(Map<String, Object> values) {
        if(rejectAPI()) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -1;
        }
        // The values argument is not read. Block users come back through callback 12.
        talkDataHelper.getBlockUsers(new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> values) {
                talkResponse.responseTalkConfiguration(12, values);
            }
        });

        return 1;
    }

    /**
     * Every outcome sends callback 7 exactly once: a server error, a missing history or success.
     */
    private void blockUserRes(byte[] data) throws InvalidProtocolBufferNanoException {
        BlockUserRes blockUserRes = BlockUserRes.parseFrom(data);
        int error = blockUserRes.error;
        com.zalvovan.Log.v(TAG, "blockUserRes : " + error);
        if(error != 0) {
            // A non-zero server error is passed on as the detail code under 65538, together with
            // its message.
            com.zalvovan.Result result = new com.zalvovan.Result(65538, error, getErrorMessage(error));
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("result", result);
            talkResponse.responseTalkConfiguration(7, values);
            return;
        }
        com.zalvovan.talk.nano.BlockHistory history = blockUserRes.history;
        if(history == null) {
            // With no history, this failure has no server code, only a message.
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
        // The listener is told before the local insert, and it is not delayed by it.
        talkResponse.responseTalkConfiguration(7, values);

        List<TalkConfiguration.BlockHistory> blockHistoryList = new ArrayList<>();
        blockHistoryList.add(bh);
        // The insert result is ignored, so a storage failure does not reach the caller.
        talkDataHelper.insertBlockHistory(blockHistoryList, new TalkDataHelper.TalkDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> values) {

            }
        });
    }

    /**
     * Notifications are dropped without parsing while rejectAPI() is true, so nothing is reported
     * or stored.
     */
    private void blockUserNtf(byte[] data) throws InvalidProtocolBufferNanoException {
        if(rejectAPI()) {
            return;
        }
        BlockUserNtf blockUserNtf = BlockUserNtf.parseFrom(data);
        com.zalvovan.Log.v(TAG, "blockUserNtf");
        com.zalvovan.talk.nano.BlockHistory history = blockUserNtf.history;
        // A notification without a history is ignored without any callback.
        if(history == null) {
            return;
        }
        Talk.TalkUser blockedUser = makeTalkUser(history.blockedUser);
        TalkConfiguration.BlockHistory bh = new TalkConfiguration.BlockHistory(blockedUser, history.blockTimestamp, history.unblockTimestamp);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("blockHistory", bh);
        // Unlike blockUserRes, callback 8 carries no "result" entry.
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
     * Mirrors blockUserRes with callback 9. The local record is updated rather than inserted,
     * because an unblock changes an existing block history.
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
     * Mirrors blockUserNtf with callback 10. It is dropped while not authenticated or when the
     * history is missing.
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
}
