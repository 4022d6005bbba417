package com.zalvovan.talk;

import android.text.TextUtils;
import android.util.SparseArray;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talk service session: dispatches incoming "talk" packets by message type and keeps the spam
 * policy tables, which are persisted as JSON through talkDataHelper.
 */
public class TalkManager extends TCPSession implements ITCPSession {
    private String TAG = TalkManager.class.getCanonicalName();
    private final TalkSender talkSender = new TalkSender();
    private final TalkResponse talkResponse = new TalkResponse();
    private TalkDataHelper talkDataHelper;
    private ExecutorService executorService;
    /**
     * Spam policies keyed by their policy number, so each number holds at most one policy and
     * SparseArray iterates in ascending number order.
     */
    private SparseArray<TalkConfiguration.SpamPolicy> spamPolicySparseArray = new SparseArray<>();
    /**
     * These three numbers start at 0 and are overwritten from the stored "spamPolicyToRoom" JSON,
     * where optInt also yields 0 for a missing key.
     */
    private int worldTalkSpamPolicyNumber = 0;
    private int talkSpamPolicyNumber = 0;
    private int channelTalkSpamPolicyNumber = 0;
    /**
     * Concurrent maps, because the load and save callbacks and the executor tasks can touch them
     * from other threads.
     */
    private Map<String, Integer> channelTalkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();
    private Map<String, Integer> talkRoomTagSpamPolicyMap = new ConcurrentHashMap<>();
    private Map<Integer, Integer> talkRoomTypeSpamPolicyMap = new ConcurrentHashMap<>();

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
        // Parsing runs on executorService and not on the receiving thread. A payload that fails to
        // decode is only printed, with no response sent.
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
     * Loads the stored policy array into spamPolicySparseArray. Entries that are not JSON objects
     * are skipped, and a later entry with the same policy number replaces an earlier one. Existing
     * entries are not cleared first.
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
     * Restores the room-to-policy assignments saved by saveApplySpamPolicyToRoom. Each map is
     * stored as an array of one-key objects, such as [{"guild":3}], and the entries are merged
     * into the existing maps without clearing them.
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

                    // getJSONArray throws if this key is missing. That aborts the rest of the
                    // load, while the three numbers above are already assigned.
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
                            // Room types are stored as string keys because JSON object keys are
                            // strings. A key that is not an integer is logged and skipped, and the
                            // other keys are still read.
                            String type = keys.next();
                            int value = talkRoomTypeSpamPolicyMapJSONObject.getInt(type);
                            try {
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

    /**
     * Writes the three default numbers and the three maps in the layout that
     * getApplySpamPolicyToRoomFromDataHelper reads back. Each map entry becomes its own one-key
     * object inside an array.
     */
    private void saveApplySpamPolicyToRoom() {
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
                // Integer room types are written as strings and parsed back with Integer.valueOf
                // when loaded.
                talkRoomTypeSpamPolicyMapJSONObject.put(String.valueOf(entry.getKey()), entry.getValue());
                talkRoomTypeSpamPolicyMapJSONArray.put(talkRoomTypeSpamPolicyMapJSONObject);
            }
            jsonObject.put("talkRoomTypeSpamPolicyMap", talkRoomTypeSpamPolicyMapJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reads the key first so that the first save inserts the row and later saves update it.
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

    /**
     * Serializes every policy, in ascending policy number order, and stores the result under
     * "spamPolicies", inserting or updating as in saveApplySpamPolicyToRoom.
     */
    private void saveSpamPolices() {
        final JSONArray jsonArray = new JSONArray();

        int size = spamPolicySparseArray.size();
        for (int i = 0; i < size; i++) {
            int key = spamPolicySparseArray.keyAt(i);
            JSONObject jsonObject = spamPolicySparseArray.get(key).toJSONObject();
            jsonArray.put(jsonObject);
        }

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

                // A policy is accepted only when it is non-null and its policy number, sec and
                // count are each at least 1. Anything else goes to failedList, including null
                // entries.
                for (TalkConfiguration.SpamPolicy spamPolicy : spamPolicyList) {
                    if (spamPolicy == null) {
                        failedList.add(spamPolicy);
                        continue;
                    }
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
                    // append takes a fast path only when the key is larger than every key already
                    // stored. For any other key it behaves like put, so a policy number that
                    // already exists is replaced.
                    spamPolicySparseArray.append(spamPolicy.getPolicyNumber(), spamPolicy);
                }
                // Saves the whole table even when every entry was rejected.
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
                    // A null is checked first so that the comparison below does not unbox null.
                    if (policyNumber == null) {
                        failedList.add(policyNumber);
                        continue;
                    }
                    if (policyNumber < 1) {
                        failedList.add(policyNumber);
                        continue;
                    }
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
                    // A HashMap accepts a null key, so a null tag can be reported back as it was
                    // given.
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
                // This check comes after the null check, so unboxing cannot throw here.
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

}
