package com.zalvovan.talk;
import android.text.TextUtils;
import com.zalvovan.Talk;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.UserInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 톡 매니저
 */

public class TalkManager extends TCPSession implements ITCPSession {

    private final TalkSender talkSender = new TalkSender();
    private TalkMessageHelper talkMessageHelper;

    private String TAG = TalkManager.class.getCanonicalName();

    /**
     * 전송한 채팅 정보를 저장
     */
    private Map<Long, Map<String, Object>> requestTalkMessages = new HashMap<Long, Map<String, Object>>();


    /**
     * 대화방 정보 수신 실패 정보를 저장
     */
    private Map<Long, Talk.TalkRoomID> failedTalkRoomID = new HashMap<Long, Talk.TalkRoomID>();

    
    /**
     * Reads messages of one room from cache, from local storage or from the server. Returns -1 for
     * a null room, -2 for an empty room tag, -3 when not authenticated on a non-cache read,
     * otherwise the request sequence.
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
        
        // A cache read is allowed while rejectAPI() is true; every other path needs it false.
        // bycache is unboxed here, so a null Boolean would throw, and executeTalk always passes
        // false or a mapped value.
        if(rejectAPI() == true && bycache == false) {
            com.zalvovan.Log.w(TAG, "Not authenticated");
            return -3;
        }

        // The sequence is taken only after all checks pass, so a rejected call never consumes one;
        // the returned value is this sequence cast to int, which wraps once it exceeds
        // Integer.MAX_VALUE and can then look like an error code.
        long seq = getSequence();

        long readIndex = index;
        // index 0 or below is read as 1 for local reads, e.g. index -3 becomes 1.
        if(index <= 0) {
            readIndex = 1;
        }

        int readCount = count;
        if(count <= 0) {
            readCount = 10;
        }

        // The cap tests the raw count, so 60 becomes 50 while 0 or a negative became 10 above;
        // readCount always ends in 1..50.
        if(count > 50) {
            readCount = 50;
        }

        // Only the cache path and the local read use the normalized readIndex and readCount; the
        // server request below gets the caller's raw index and count, so index 0 or -5 and count 0
        // or 200 reach the sender unchanged.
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
     * Asks the server for details of the given rooms. Null entries and rooms without a tag are
     * dropped and logged, not rejected; only an all-invalid list returns -2, a null or empty list
     * returns -1, and -3 means not authenticated.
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

        // Checked before authentication, so an input of only invalid rooms reports -2 even when
        // not authenticated.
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
     * Returns the "talkRoom" entry, or null when args is null, the key is missing, the value is
     * null or it has the wrong type; callers must handle null.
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
     * Dispatches a talk function by numeric type and reads its arguments from args. A missing,
     * null or wrongly typed argument keeps its default and only logs a warning. Unknown types
     * return -999.
     */
    public int executeTalk(int functionType, Map<String, Object> args) {

        int result = -999;

        switch (functionType) {
            case 10: {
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

                // roomType 0 is the default when the key is absent, which passes the roomType
                // check in requestJoinedTalkRooms.
                result = requestJoinedTalkRooms(uid, byPlayerID);

            }
            break;

            case 3: {
                Talk.TalkRoomID talkRoomID = getTalkRoomID(args);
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
                // These stay null unless supplied, so requestTalkRoomDetails and the sender
                // receive null rather than false.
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
                // -1 is the default when no index is given; unlike count it is not null, so
                // absence and -1 are the same to searchMessage.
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

                // The whole args map is passed on, so this type reads its own keys.
                result = sendTalkMessage(args);
            }
            break;
            case 18: {

                Talk.TalkUser talkUser = getTalkUser(args);
                Boolean accept = getAccept(args);
                Talk.TalkMessage talkMessage = getTalkMessage(args);

                // The last case has no break; nothing follows it, so it falls out of the switch.
                result = respond(talkUser, accept, talkMessage);
            }

        }

        return result;
    }

    /**
     * 대화방 그룹 모두 가져오기
     */
    private int requestJoinedTalkRooms(int roomType, Boolean byPlayerID) {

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

        if (null == talkRoom) {
            com.zalvovan.Log.w(TAG, "'talkRoomDetails' is null");
            return -1;
        }

        if (rejectAPI()) {
            return -2;
        }

        long seq = getSequence();
        // A null or empty user list is allowed and sends an empty list.
        List<UserInfo> list = new ArrayList<UserInfo>();

        if (talkUserList != null && talkUserList.size() > 0) {
            for (Talk.TalkUser talkUser : talkUserList) {
                list.add(makeUserInfo(talkUser));
            }
        }
        // The room ID is stored under the sequence before sending, so the response handler can
        // find it by sequence; it is stored even though the room may not yet have a tag.
        failedTalkRoomID.put(seq, talkRoom.getTalkRoomID());

        com.zalvovan.Log.d(TAG, "talkRoom.getTalkRoomID(): " + talkRoom.getTalkRoomID());

        talkSender.createRoomReq(list, talkRoom, failUnlessAllSuccess, pushHeader, seq);

        // Returns 1 on success, not the sequence, unlike the read requests; callers cannot match
        // this call to its response by the return value.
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
        // Stored by sequence before sending, so a failure response can be mapped back to this
        // room.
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
}
