/*
 * Drives chat history sync for private rooms, a guild room and a notice board. It sends requests
 * through InteractionListener and accepts a reply only when its sequence matches the one stored
 * for that room in roomTagInfoMap. The init and response methods only queue work on a
 * single-thread executor, so the bookkeeping runs in call order on that thread, while listener
 * callbacks are posted to the main looper. Private rooms are fetched in a sliding window: a first
 * batch of up to five, then one more each time a room finishes. Each room goes from a room-info
 * request to repeated 50-message pages until its saved index reaches the latest one, and overall
 * state turns DONE once the private, guild and notice flags are all set.
 */
package com.zalvovan.bnsmw;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Talk;
import com.zalvovan.TalkAppSupport;
import com.zalvovan.core.SessionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Inside this class, the fields below are changed from runnables on executorService or from
 * methods those runnables call; addRoomTagRestoreSet and removeRoomTagRestoreSet are the
 * exceptions.
 */
public class ChatDataSyncManager {
    private String TAG = ChatDataSyncManager.class.getCanonicalName();

    /**
     * Overall progress reported through the listener and getChatDataSyncState: NONE after init(),
     * SYNC once a batch or the notice request starts, and DONE when all three kinds have finished.
     */
    public interface State {
        int NONE = 0;
        int SYNC = 1;
        int DONE = 2;
    }

    /**
     * Chooses which completion flag updateNextSync sets; only PRIVATE moves the room cursor and
     * can trigger a request for another room.
     */
    private interface SyncRoomType {
        int PRIVATE = 0;
        int GUILD = 1;
        int NOTICE = 2;
    }

    private ExecutorService executorService;

    /**
     * Keys of each room's info map inside roomTagInfoMap.
     */
    private final String KEY_SEQUENCE = "sequence";
    private final String KEY_ROOM_STATE = "roomState";
    private final String KEY_LATEST_MESSAGE_INDEX = "latestMessageIndex";
    private final String KEY_CURRENT_REQUEST_MESSAGE_INDEX = "currentRequestMessageIndex";
    private final String KEY_IS_FIRST_REQUEST_MESSAGE = "isFirstRequestMessage";
    /**
     * Page size for follow-up message requests, and also the step assumed when a reply reports
     * lastMessageIndex as -1.
     */
    private final int REQUEST_MESSAGE_COUNT = 50;

    /**
     * Caps on how far back a restoring room fetches, measured in message indexes from the latest
     * one; the constructor may replace these defaults.
     */
    private int messageSyncMaxCountGuild = 1000;
    private int messageSyncMaxCountPrivate = 1000;

    private InteractionListener interactionListener;

    /**
     * Written on the executor thread by changeChatDataSyncState and read through
     * getChatDataSyncState.
     */
    private int chatDataSyncState = State.NONE;

    /**
     * Private room tags in the order init(list) received them; the sliding window walks this list.
     */
    private List<String> roomTagList = new ArrayList<>();

    private int nextSyncIndex; // 대화방 순차적으로 동기화할 때 index

    /**
     * Size of the first batch, between 1 and 5; updateNextSync uses it as the window width.
     */
    private int requestRoomCount; // 1차 요청 size

    /**
     * Maps a room tag, or the fixed notice key, to a HashMap of per-room progress; the stored
     * sequence lets responses drop replies to superseded requests.
     */
    private Map<String, Object> roomTagInfoMap = new HashMap<>();
    /**
     *  sequence(Integer)
     *  roomState(Integer)
     *  latestMessageIndex(Long)
     *  currentRequestMessageIndex(Long)
     *  isFirstRequestMessage(Boolean)
     */

    private String guildRoomTag = "";
    /**
     * All three must be true before changeChatDataSyncState(State.DONE) runs; an empty guild or
     * chat list, or a negative notice page, sets its flag directly.
     */
    private boolean isGuildSync = false; // 길드메세지 동기화여부
    private boolean isChatSync = false; // 일반채팅 동기화여부
    private boolean isNoticeSync = false; // 공지사항 동기화여부

    private ChatDataSyncListener listener; // 동기화 상태변화 리스너

    /**
     * Used only for the SharedPreferences that store per-room first-launch marks.
     */
    private Context context;
    /**
     * Name of the SharedPreferences file that holds one boolean per room tag.
     */
    private String KEY_FIRST_LAUNCH_REQUEST = "FirstLaunchRequest";
    /**
     * Tags registered by callers; membership turns on the message cap in responseTalkMessages and
     * is reported once in onCompleteChatDataSync.
     */
    private Set<String> roomTagRestoreSet = new HashSet<>();

    /**
     * Per-room step stored under roomState: NONE, then REQUEST_TALK_ROOMS_STATE after the
     * room-info request, then REQUEST_TALK_MESSAGES_STATE while pages are fetched, then DONE.
     */
    public interface RoomState {
        int NONE = 0;
        int REQUEST_TALK_ROOMS_STATE = 1;
        int REQUEST_TALK_MESSAGES_STATE = 2;
        int DONE = 3;
    }

    // 동기화 상태변화 리스너
    public interface ChatDataSyncListener {
        /**
         * Runs on the main thread; roomTagSet is a copy of the info-map keys, or null when sent
         * from the sequence -1 path of responseTalkRooms.
         */
        void onChangedChatDataSyncState(Set<String> roomTagSet, int state);
        /**
         * Runs on the main thread after each room or the notice finishes; roomTagRestore is true
         * only for the first completion after the tag was added to the restore set.
         */
        void onCompleteChatDataSync(String roomTag, boolean roomTagRestore);
    }

    public void setChatDataSyncListener(ChatDataSyncListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the guild and private caps from session config strings; a value replaces the default
     * 1000 only when it parses to a positive int.
     */
    public ChatDataSyncManager(InteractionListener interactionListener, Context context) {
        this.interactionListener = interactionListener;
        // Runnables run one at a time, in the order they are queued.
        executorService = Executors.newSingleThreadExecutor();
        this.context = context;

        String messageSyncMaxCountGuildString = SessionImpl.getInstance().getUrl("messageSyncMaxCount_guild");
        // isDigitsOnly rejects signs, so negatives never reach the parse; "0" parses but fails the
        // > 0 check, and a digit string above Integer.MAX_VALUE throws and keeps the default.
        if(!TextUtils.isEmpty(messageSyncMaxCountGuildString) && TextUtils.isDigitsOnly(messageSyncMaxCountGuildString)) {
            try {
                int messageSyncMaxCount = Integer.valueOf(messageSyncMaxCountGuildString);
                if(messageSyncMaxCount > 0)
                    messageSyncMaxCountGuild = messageSyncMaxCount;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        String messageSyncMaxCountPrivateString = SessionImpl.getInstance().getUrl("messageSyncMaxCount_private");
        if(!TextUtils.isEmpty(messageSyncMaxCountPrivateString) && TextUtils.isDigitsOnly(messageSyncMaxCountPrivateString)) {
            try {
                int messageSyncMaxCount = Integer.valueOf(messageSyncMaxCountPrivateString);
                if(messageSyncMaxCount > 0)
                    messageSyncMaxCountPrivate = messageSyncMaxCount;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        executorService.shutdown();
    }

    /**
     * Resets the flags, room list and cursor and reports NONE; roomTagInfoMap and
     * roomTagRestoreSet are left as they are.
     */
    public void init() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                isChatSync = isGuildSync = isNoticeSync = false;
                roomTagList.clear();
                nextSyncIndex = 0;
                changeChatDataSyncState(State.NONE);
            }
        };
        executorService.execute(runnable);
    }

    /**
     * Every non-null room with a non-empty tag gets a fresh info map, but only the last one
     * becomes guildRoomTag; any other room in this list completes through the PRIVATE path of
     * updateNextSync.
     */
    public void initGuild(final List<Talk.TalkRoomID> joinedRoomIDList) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A null list is logged as size 0 and handled by the check that follows.
                Log.d(TAG, "initGuild" + (joinedRoomIDList == null ? 0 : joinedRoomIDList.size()));

                // An empty list only sets the guild flag; DONE still needs a later updateNextSync
                // to see all three flags.
                if (joinedRoomIDList == null || joinedRoomIDList.size() == 0) {
                    isGuildSync = true;
                    return;
                }

                guildRoomTag = "";

                for (Talk.TalkRoomID talkRoomID : joinedRoomIDList) {
                    if (talkRoomID == null)
                        continue;

                    String roomTag = talkRoomID.getRoomTag();

                    if (TextUtils.isEmpty(roomTag))
                        continue;

                    // roomTagInfoMap 생성
                    Map<String, Object> subInfoMap = new HashMap<>();
                    subInfoMap.put(KEY_SEQUENCE, 0);
                    subInfoMap.put(KEY_ROOM_STATE, RoomState.NONE);
                    subInfoMap.put(KEY_LATEST_MESSAGE_INDEX, 0L);
                    subInfoMap.put(KEY_CURRENT_REQUEST_MESSAGE_INDEX, 0L);
                    subInfoMap.put(KEY_IS_FIRST_REQUEST_MESSAGE, false);
                    roomTagInfoMap.put(roomTag, subInfoMap);

                    guildRoomTag = roomTag; // 마지막 길드채팅방태그를 guildRoomTag 에 셋팅
                }

                // startChatDataSync queues another runnable, so the room request runs after any
                // work already waiting on the executor.
                startChatDataSync(joinedRoomIDList);
            }
        };
        executorService.execute(runnable);
    }

    /**
     * A negative page number means there is no notice to sync; otherwise the notice entry starts
     * with only three keys, and updateRoomTagInfoMap adds the other two.
     */
    public void initNotice(final int noticePageNo) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(noticePageNo < 0) {
                    isNoticeSync = true;
                    return;
                }

                Log.d(TAG, "initNotice" + noticePageNo);
                Map<String, Object> subInfoMap = new HashMap<>();
                subInfoMap.put(KEY_SEQUENCE, 0);
                subInfoMap.put(KEY_ROOM_STATE, RoomState.NONE);
                subInfoMap.put(KEY_LATEST_MESSAGE_INDEX, 0L);
                roomTagInfoMap.put("zalvovan_bnsmw_notice", subInfoMap);

                changeChatDataSyncState(State.SYNC);

                // A non-positive sequence leaves the notice entry at sequence 0 and state NONE.
                int sequence = interactionListener.talkAppSupportRequestNoticeRoomInfo(noticePageNo);
                if (sequence > 0) {
                    updateRoomTagInfoMap("zalvovan_bnsmw_notice", sequence, RoomState.REQUEST_TALK_ROOMS_STATE, 0L, 0L, false);
                }
            }
        };
        executorService.execute(runnable);
    }

    /**
     *  일반채팅 초기 초기화, roomTag 리스트, 초기값 설정해주고 requestTalkRoom 한다.
     * @param simpleTalkRoomList
     */
    public void init(final List<TalkAppSupport.SimpleTalkRoom> simpleTalkRoomList) {
        // A null list is logged as size 0 and handled by the check inside the runnable.
        Log.d(TAG, "init" + (simpleTalkRoomList == null ? 0 : simpleTalkRoomList.size()));

        // Rebuilds roomTagList and the info maps, then starts the first batch; a duplicate tag is
        // listed twice but shares one map entry.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // An empty list marks chat as synced without calling updateNextSync, so no
                // completion callback is sent here.
                if (simpleTalkRoomList == null || simpleTalkRoomList.size() == 0) {
                    isChatSync = true;
                    return;
                }
                roomTagList.clear();
                List<Talk.TalkRoomID> talkRoomIDList = new ArrayList<>();

                for (TalkAppSupport.SimpleTalkRoom simpleTalkRoom : simpleTalkRoomList) {
                    Log.d(TAG, "init: " + simpleTalkRoom);
                    if (simpleTalkRoom == null || simpleTalkRoom.getTalkRoomID() == null)
                        continue;

                    String roomTag = simpleTalkRoom.getTalkRoomID().getRoomTag();
                    if (TextUtils.isEmpty(roomTag))
                        continue;

                    roomTagList.add(roomTag);

                    // roomTagInfoMap 생성
                    Map<String, Object> subInfoMap = new HashMap<>();
                    subInfoMap.put(KEY_SEQUENCE, 0);
                    subInfoMap.put(KEY_ROOM_STATE, RoomState.NONE);
                    subInfoMap.put(KEY_LATEST_MESSAGE_INDEX, 0L);
                    subInfoMap.put(KEY_CURRENT_REQUEST_MESSAGE_INDEX, 0L);
                    subInfoMap.put(KEY_IS_FIRST_REQUEST_MESSAGE, false);
                    roomTagInfoMap.put(roomTag, subInfoMap);

                    // Only the first five valid rooms form the opening batch; updateNextSync
                    // requests the rest one at a time.
                    if (talkRoomIDList.size() < 5) {
                        talkRoomIDList.add(simpleTalkRoom.getTalkRoomID());
                    }
                }

                nextSyncIndex = 0;
                // Records the window width used by updateNextSync to pick the next room index.
                requestRoomCount = talkRoomIDList.size();

                startChatDataSync(talkRoomIDList);
            }
        };
        executorService.execute(runnable);
    }

    /***
     * 시작 RequrestTalkRoom
     * @param talkRoomIDList
     */
    private void startChatDataSync(final List<Talk.TalkRoomID> talkRoomIDList) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // SYNC is reported before the empty check, so an empty batch still moves the
                // overall state to SYNC.
                changeChatDataSyncState(State.SYNC); // SYNC state 전송해줌
                if (talkRoomIDList == null || talkRoomIDList.size() == 0) {
                    return;
                }
                // One request covers the whole batch, so every room in it is stamped with the same
                // returned sequence; a non-positive sequence leaves their stored sequence
                // unchanged.
                int sequence = interactionListener.talkRequestTalkRooms(talkRoomIDList);
                if (sequence > 0) {
                    for (Talk.TalkRoomID talkRoomID : talkRoomIDList) {
                        if (talkRoomID == null)
                            continue;

                        updateRoomTagInfoMap(talkRoomID.getRoomTag(), sequence, RoomState.REQUEST_TALK_ROOMS_STATE, 0L, 0L, false);
                    }
                }
            }
        };
        executorService.execute(runnable);
    }

    /***
     *  일반채팅 롬정보응답 후 requestTalkMessage 처리
     * @param talkRoomID
     * @param sequence
     * @param latestMessageIndex
     * @param lastSavedMessageIndex
     */
    public void responseTalkRooms(final Talk.TalkRoomID talkRoomID, final int sequence, final long latestMessageIndex, final long lastSavedMessageIndex) {
        Log.d(TAG, "responseTalkRooms: " + talkRoomID.getRoomTag() + "latestMessageIndex: " + latestMessageIndex + ", " + lastSavedMessageIndex);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, Object> subInfoMap = getRoomTagInfoMap(talkRoomID.getRoomTag());

                if (subInfoMap != null) {
                    try {
                        Object obj = subInfoMap.get(KEY_SEQUENCE);
                        // A reply is acted on only when its sequence equals the one stored for the
                        // room; anything else goes to the else branch.
                        if (obj != null && (int) obj == sequence) {
                            // Fetching starts when the server reports no latest index or the saved
                            // index lags behind, for example latest 120 and saved 100. The first
                            // message request uses start 0 and count 0 with the first-request flag
                            // set, and stores lastSaved as the current request index. Latest 100
                            // with saved 100 goes to the up-to-date branch instead.
                            if (latestMessageIndex == 0 || lastSavedMessageIndex < latestMessageIndex) {
                                Log.d(TAG, "roomTag: " + talkRoomID.getRoomTag() + ", " + lastSavedMessageIndex + "1로 요청 시작");
                                int newSequence = interactionListener.talkRequestTalkMessages(talkRoomID, 0L,
                                        0, true, false);
                                if (newSequence > 0) {
                                    updateRoomTagInfoMap(talkRoomID.getRoomTag(), newSequence, RoomState.REQUEST_TALK_MESSAGES_STATE, latestMessageIndex, lastSavedMessageIndex, true);
                                }
                            } else {
                                Log.d(TAG, "roomTag: " + talkRoomID.getRoomTag() + ", " + "최신임");
                                // The room is already current, so both stored indexes are set to
                                // lastSavedMessageIndex and the room is counted as finished
                                // without a message request.
                                updateRoomTagInfoMap(talkRoomID.getRoomTag(), sequence, RoomState.DONE, lastSavedMessageIndex, lastSavedMessageIndex, false);

                                // Only the tag held in guildRoomTag counts as the guild room;
                                // every other tag advances the private window.
                                if (guildRoomTag.equals(talkRoomID.getRoomTag())) {
                                    updateNextSync(SyncRoomType.GUILD, talkRoomID.getRoomTag()); // 다음 대화방 SYNC 처리
                                } else {
                                    updateNextSync(SyncRoomType.PRIVATE, talkRoomID.getRoomTag()); // 다음 대화방 SYNC 처리
                                }
                            }
                        } else {
                            // Continues only when the room has a stored sequence and the reply
                            // carries -1.
                            if (obj == null || sequence != -1 ) {
                                return;
                            }

                            // For a -1 reply the room is marked as holding just its latest
                            // message, with one unread. For example, latest 42 sets first and last
                            // saved to 42, last read to 41 and the unread count to 1.
                            interactionListener.dataUpdateMyRoomInfoFirstSavedMessageIndex(talkRoomID.getRoomTag(), latestMessageIndex);
                            interactionListener.dataUpdateMyRoomInfoLastSavedMessageIndex(talkRoomID.getRoomTag(), latestMessageIndex);
                            interactionListener.dataUpdateMyRoomInfoLastReadMessageIndex(talkRoomID.getRoomTag(), latestMessageIndex-1);
                            interactionListener.dataUpdateMyRoomInfoUnreadMessageCount(talkRoomID.getRoomTag(),  1);

                            // Posted directly instead of through changeChatDataSyncState, so
                            // chatDataSyncState, the flags and roomTagInfoMap stay as they were.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if(listener != null)
                                        listener.onChangedChatDataSyncState(null, State.DONE);
                                }
                            });
                        }
                    } catch (ClassCastException e) {
                        Log.w(TAG, "infoMap is not Map");
                    }
                }
            }
        };
        executorService.execute(runnable);
    }

    /***
     *  공지사항 룸정보 응답 후 requestNoticeMessages 처리
     * @param noticePageNo
     * @param sequence
     * @param latestMessageIndex
     * @param lastSavedMessageIndex
     */
    public void responseNoticeRoomInfo(final int noticePageNo, final int sequence, final long latestMessageIndex, final long lastSavedMessageIndex) {
        Log.d(TAG, "responseNoticeRoomInfo: " + noticePageNo + "latestMessageIndex: " + latestMessageIndex + ", " + lastSavedMessageIndex);

        // Works like responseTalkRooms for the single notice entry, except that a latest index of
        // 0 counts as up to date and a mismatched sequence is ignored.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, Object> subInfoMap = getRoomTagInfoMap("zalvovan_bnsmw_notice");

                if (subInfoMap != null) {
                    try {
                        Object obj = subInfoMap.get(KEY_SEQUENCE);
                        if (obj != null && (int) obj == sequence) {
                            // For example, saved 10 and latest 15 starts a message fetch; saved 15
                            // and latest 15 marks the notice DONE and sets its flag.
                            if (lastSavedMessageIndex < latestMessageIndex) {
                                Log.d(TAG, "roomTag: " + "zalvovan_bnsmw_notice" + ", " + lastSavedMessageIndex + "1로 요청 시작");
                                int newSequence = interactionListener.talkAppSupportRequestNoticeMessages(noticePageNo, 0L,
                                        0, true, false);
                                if (newSequence > 0) {
                                    updateRoomTagInfoMap("zalvovan_bnsmw_notice", newSequence, RoomState.REQUEST_TALK_MESSAGES_STATE, latestMessageIndex, lastSavedMessageIndex, true);
                                }
                            } else {
                                Log.d(TAG, "roomTag: " + "zalvovan_bnsmw_notice" + ", " + "최신임");
                                updateRoomTagInfoMap("zalvovan_bnsmw_notice", sequence, RoomState.DONE, lastSavedMessageIndex, lastSavedMessageIndex, false);
                                updateNextSync(SyncRoomType.NOTICE, "zalvovan_bnsmw_notice"); // 다음 대화방 SYNC 처리

                            }
                        }
                    } catch (ClassCastException e) {
                        Log.w(TAG, "infoMap is not Map");
                    }
                }
            }
        };
        executorService.execute(runnable);
    }

    /**
     *  일반채팅 메세지응답 후 다음 requestMessages
     * @param talkRoomID
     * @param sequence
     * @param firstMessageIndex
     * @param lastMessageIndex
     */
    public void responseTalkMessages(final Talk.TalkRoomID talkRoomID, final int sequence, final long firstMessageIndex, final long lastMessageIndex) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Handles one page of messages for a room: it works out how far the saved range
                // now reaches, stores that, and either requests the next page or finishes the
                // room.
                Map<String, Object> subInfoMap = getRoomTagInfoMap(talkRoomID.getRoomTag());

                if (subInfoMap != null) {
                    // beforeSequence stays 0 when the entry has no readable sequence, so only a
                    // reply carrying sequence 0 would match it then.
                    int beforeSequence = 0;
                    try {
                        Object objSeq = subInfoMap.get(KEY_SEQUENCE);
                        if (objSeq != null)
                            beforeSequence = (int) objSeq;
                    } catch (ClassCastException e) {
                        Log.w(TAG, "infoMap is not Map");
                        beforeSequence = 0;
                    }
                    Log.d(TAG, "응답받음: " + beforeSequence + ", " + sequence);
                    if (beforeSequence == sequence) {
                        try {
                            Object obj = subInfoMap.get(KEY_LATEST_MESSAGE_INDEX);
                            if (obj != null) {
                                long latestMessageIndex = (long) obj;
                                long calCurrentRequestMessageIndex;

                                // -1 means the reply gave no last index, so a full page from the
                                // current request index is assumed; for example, current 4001
                                // gives 4001 + 50 - 1 = 4050.
                                if(lastMessageIndex == -1L) {
                                    calCurrentRequestMessageIndex = getCurrentRequestMessageIndex(talkRoomID.getRoomTag()) + REQUEST_MESSAGE_COUNT - 1;
                                } else {
                                    calCurrentRequestMessageIndex = lastMessageIndex;
                                }

                                // A tag never written to the preferences file returns true, so
                                // every room counts as a first launch until setFirstLaunchRequest
                                // runs for it.
                                boolean firstLaunchRequest = getFirstLaunchRequest(talkRoomID.getRoomTag());
                                boolean restoreRequest = firstLaunchRequest || roomTagRestoreSet.contains(talkRoomID.getRoomTag());

                                // The first-request flag is true only on the reply to the start-0
                                // request sent by responseTalkRooms, so firstSaved is set from
                                // that reply alone.
                                Object objIsFirst = subInfoMap.get(KEY_IS_FIRST_REQUEST_MESSAGE);
                                if (objIsFirst != null) {
                                    if((boolean) objIsFirst) {
                                        Log.d(TAG, "첫 요청이라 firstSavedMessageIndex set: " + talkRoomID.getRoomTag() + ", " + firstMessageIndex);
                                        interactionListener.dataUpdateMyRoomInfoFirstSavedMessageIndex(talkRoomID.getRoomTag(), firstMessageIndex);

                                        if(restoreRequest) {
                                            int messageSyncMaxCount;
                                            if(guildRoomTag.equals(talkRoomID.getRoomTag())){
                                                messageSyncMaxCount = messageSyncMaxCountGuild;
                                            } else {
                                                messageSyncMaxCount = messageSyncMaxCountPrivate;
                                            }

                                            // Caps how far back a restoring room fetches. For
                                            // example, latest 5000, first 1 and cap 1000 give 4999
                                            // > 1000, so the current index becomes 4000,
                                            // firstSaved becomes 4001 and the next page starts at
                                            // 4001. Without restoreRequest the whole range is
                                            // fetched.
                                            if((latestMessageIndex - firstMessageIndex) > messageSyncMaxCount) { // 받은 메세지 갯수가 messageSyncMaxCount 보다 크다면
                                                Log.d(TAG, "첫 요청이라 responseTalkMessage: " + talkRoomID.getRoomTag() + " 메시지 갯수가 " + messageSyncMaxCount + " 보다 많음");
                                                calCurrentRequestMessageIndex = latestMessageIndex - messageSyncMaxCount; // 최대 messageSyncMaxCount 개만 요청하기 위해 계산
                                                interactionListener.dataUpdateMyRoomInfoFirstSavedMessageIndex(talkRoomID.getRoomTag(), calCurrentRequestMessageIndex + 1);
                                            }
                                        }
                                    }
                                }
                                // lastSaved is written on every matching reply, before the
                                // decision to continue, so it records progress even when another
                                // page follows.
                                interactionListener.dataUpdateMyRoomInfoLastSavedMessageIndex(talkRoomID.getRoomTag(), calCurrentRequestMessageIndex);


                                // More pages are needed while the computed index is still below
                                // the latest index stored when the message fetch began.
                                if (calCurrentRequestMessageIndex < latestMessageIndex) {
                                    Log.d(TAG, "responseTalkMessage: " + talkRoomID.getRoomTag() + "latestMessageIndex: " + latestMessageIndex + ", " + calCurrentRequestMessageIndex + " 더 요청함!!");
                                    int newSequence = interactionListener.talkRequestTalkMessages(talkRoomID, calCurrentRequestMessageIndex + 1,
                                            REQUEST_MESSAGE_COUNT, true, false);
                                    if (newSequence > 0) {
                                        // The new sequence replaces the old one and the
                                        // first-request flag is cleared, so firstSaved and the cap
                                        // are applied only once per fetch.
                                        updateRoomTagInfoMap(talkRoomID.getRoomTag(), newSequence, RoomState.REQUEST_TALK_MESSAGES_STATE, latestMessageIndex, calCurrentRequestMessageIndex + 1, false);
                                    }
                                } else { // 다 받아옴
                                    Log.d(TAG, "responseTalkMessage: " + talkRoomID.getRoomTag() + "latestMessageIndex: " + latestMessageIndex + ", " + calCurrentRequestMessageIndex + " 그만 요청함!!");
                                    // The room keeps the sequence it finished with and is marked
                                    // DONE before the window advances.
                                    updateRoomTagInfoMap(talkRoomID.getRoomTag(), beforeSequence, RoomState.DONE, latestMessageIndex, calCurrentRequestMessageIndex + 1, false);

                                    if (guildRoomTag.equals(talkRoomID.getRoomTag())) {
                                        updateNextSync(SyncRoomType.GUILD, talkRoomID.getRoomTag()); // 다음 대화방 SYNC 처리
                                    } else {
                                        updateNextSync(SyncRoomType.PRIVATE, talkRoomID.getRoomTag()); // 다음 대화방 SYNC 처리
                                    }
                                }

                                // The first-launch mark is cleared after the first matching reply,
                                // even if more pages follow, and is kept across launches; later
                                // syncs apply the cap only to tags in roomTagRestoreSet.
                                if(firstLaunchRequest) {
                                    setFirstLaunchRequest(talkRoomID.getRoomTag());
                                }
                            }
                        } catch (ClassCastException e) {
                            Log.w(TAG, "infoMap is not Map");
                        }
                    }
                }
            }
        };
        executorService.execute(runnable);
    }

    /**
     *  공지사항 메세지응답 후 다음 requestNoticeMessages
     * @param noticePageNo
     * @param sequence
     * @param lastMessageIndex
     */
    public void responseNoticeMessages(final int noticePageNo, final int sequence, final long lastMessageIndex) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Same paging as responseTalkMessages for the notice entry, without the firstSaved
                // update and without the message cap.
                Map<String, Object> subInfoMap = getRoomTagInfoMap("zalvovan_bnsmw_notice");

                if (subInfoMap != null) {
                    int beforeSequence = 0;
                    try {
                        Object objSeq = subInfoMap.get(KEY_SEQUENCE);
                        if (objSeq != null)
                            beforeSequence = (int) objSeq;
                    } catch (ClassCastException e) {
                        Log.w(TAG, "infoMap is not Map");
                        beforeSequence = 0;
                    }

                    if (beforeSequence == sequence) {
                        try {
                            Object obj = subInfoMap.get(KEY_LATEST_MESSAGE_INDEX);
                            if (obj != null) {
                                long latestMessageIndex = (long) obj;
                                long calCurrentRequestMessageIndex;

                                // -1 again assumes a full page of REQUEST_MESSAGE_COUNT messages
                                // from the stored current request index.
                                if(lastMessageIndex == -1L) {
                                    calCurrentRequestMessageIndex = getCurrentRequestMessageIndex("zalvovan_bnsmw_notice") + REQUEST_MESSAGE_COUNT - 1;
                                } else {
                                    calCurrentRequestMessageIndex = lastMessageIndex;
                                }

                                interactionListener.dataUpdateMyRoomInfoLastSavedMessageIndex("zalvovan_bnsmw_notice", calCurrentRequestMessageIndex);
                                if (calCurrentRequestMessageIndex < latestMessageIndex) {
                                    Log.d(TAG, "responseNoticeMessage: " + "zalvovan_bnsmw_notice" + "latestMessageIndex: " + latestMessageIndex + ", " + calCurrentRequestMessageIndex + " 더 요청함!!");
                                    int newSequence = interactionListener.talkAppSupportRequestNoticeMessages(noticePageNo, calCurrentRequestMessageIndex + 1,
                                            REQUEST_MESSAGE_COUNT, true, false);
                                    if (newSequence > 0) {
                                        updateRoomTagInfoMap("zalvovan_bnsmw_notice", newSequence, RoomState.REQUEST_TALK_MESSAGES_STATE, latestMessageIndex, calCurrentRequestMessageIndex + 1, false);
                                    }
                                } else { // 다 받아옴
                                    Log.d(TAG, "responseNoticeMessage: " + "zalvovan_bnsmw_notice" + "latestMessageIndex: " + latestMessageIndex + ", " + calCurrentRequestMessageIndex + " 그만 요청함!!");
                                    // Finishing the notice sets only the notice flag; it never
                                    // moves the private-room cursor.
                                    updateRoomTagInfoMap("zalvovan_bnsmw_notice", beforeSequence, RoomState.DONE, latestMessageIndex, calCurrentRequestMessageIndex + 1, false);
                                    updateNextSync(SyncRoomType.NOTICE, "zalvovan_bnsmw_notice");
                                }
                            }
                        } catch (ClassCastException e) {
                            Log.w(TAG, "infoMap is not Map");
                        }
                    }
                }
            }
        };
        executorService.execute(runnable);
    }


    /**
     * Runs at once on the caller's thread, which is the executor's own, so a reply handled next
     * on the executor already sees the new sequence.
     */
    public void updateRoomTagInfoMap(final String roomTag,
                               final int sequence,
                               final int state,
                               final long latestMessageIndex,
                               final long currentRequestMessageIndex,
                               final boolean isFirstRequestMessage) {
        // Only tags already in roomTagInfoMap are updated, so an unknown tag is silently ignored.
        // All five keys are always written, which gives the notice entry the two keys it started
        // without.
        if(roomTagInfoMap.containsKey(roomTag)) {
            try {
                Map subInfoMap = (Map) roomTagInfoMap.get(roomTag);
                if (subInfoMap != null) {
                    subInfoMap.put(KEY_SEQUENCE, sequence);
                    subInfoMap.put(KEY_ROOM_STATE, state);
                    subInfoMap.put(KEY_LATEST_MESSAGE_INDEX, latestMessageIndex);
                    subInfoMap.put(KEY_CURRENT_REQUEST_MESSAGE_INDEX, currentRequestMessageIndex);
                    subInfoMap.put(KEY_IS_FIRST_REQUEST_MESSAGE, isFirstRequestMessage);
                    roomTagInfoMap.put(roomTag, subInfoMap);
                }
            }  catch (ClassCastException e) {
                Log.w(TAG, "infoMap is not Map");
            }
        }
    }

    /**
     * Returns null when the tag is absent or maps to null; callers treat null as "nothing to do".
     */
    private Map<String, Object> getRoomTagInfoMap(String roomTag) {
        Map<String, Object> subInfoMap = null;
        if(roomTagInfoMap.containsKey(roomTag)) {
            try {
                Object objInfo = roomTagInfoMap.get(roomTag);
                if (objInfo != null)
                    subInfoMap = (Map) objInfo;
            } catch (ClassCastException e) {
                Log.w(TAG, "infoMap is not Map");
            }
        }
        return subInfoMap;
    }

    /**
     * Falls back to 0 when the entry or its current-request key is missing, which is the case for
     * the notice entry before its first update.
     */
    private long getCurrentRequestMessageIndex(String roomTag) {
        Map<String, Object> subInfoMap = getRoomTagInfoMap(roomTag);

        if(subInfoMap != null) {
            try {
                Object objReq = subInfoMap.get(KEY_CURRENT_REQUEST_MESSAGE_INDEX);
                if (objReq != null)
                    return (long) objReq;
            } catch (ClassCastException e) {
                Log.w(TAG, "infoMap is not Map");
            }
        }
        return 0;
    }

    private void changeChatDataSyncState(final int state) {
        chatDataSyncState = state;
        // Flags, list and cursor are reset at once, and the info map is cleared once its key set
        // has been copied for the listener.
        if (chatDataSyncState == State.DONE) { // 동기화 완료되면 초기화
            isChatSync = isGuildSync = isNoticeSync = false;
            roomTagList.clear();
            nextSyncIndex = 0;
        }

        // The key set is copied before the map may be cleared, so the listener still receives the
        // synced tags; the map is cleared only when a listener is set.
        final Set<String> roomTagSet = new HashSet<>(roomTagInfoMap.keySet());
        if (listener != null && state == State.DONE) { // 동기화 완료되면 초기화
            roomTagInfoMap.clear();
        }

        // listener is read again when the posted runnable runs on the main thread, so one removed
        // in between gets no call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onChangedChatDataSyncState(roomTagSet, state);
                }
            }
        });
    }

    /**
     * Records one finished room. For private rooms it also slides the window forward and requests
     * the next room, then reports the completion and checks whether every kind is finished.
     */
    private void updateNextSync(int type, final String roomTag) {
        if (type == SyncRoomType.GUILD) { // 길드방 동기화한경우
            isGuildSync = true;
        } else if (type == SyncRoomType.NOTICE) { // 공지사항 동기화한경우
            isNoticeSync = true;
        } else { // private 타입인경우
            // nextSyncIndex counts finished private rooms; the next room to request sits
            // requestRoomCount - 1 places ahead. With 8 rooms and a batch of 5, the first four
            // completions request indexes 5, 6, 7 and 8. Index 8 is out of range and is skipped,
            // and the eighth completion sets isChatSync.
            nextSyncIndex++;
            Log.d(TAG, "updateNextSync: " + nextSyncIndex + "," + roomTagList.size());
            if (nextSyncIndex >= roomTagList.size()) {
                isChatSync = true;
            } else {
                List<Talk.TalkRoomID> talkRoomList = new ArrayList<>();

                Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
                // Skips the request once the window's leading index is past the end of the list,
                // while still counting the completion.
                if (roomTagList.size() > (nextSyncIndex + requestRoomCount-1)) { // 요청response 받았는데 인덱스 outOfBound 방지
                    talkRoomID.setRoomTag(roomTagList.get(nextSyncIndex + requestRoomCount-1));
                    talkRoomList.add(talkRoomID);
                    Log.d(TAG, "다음룸태그 요청: " + talkRoomID);

                    int sequence = interactionListener.talkRequestTalkRooms(talkRoomList);
                    if (sequence > 0) {
                        // The newly requested room is stamped with its own sequence, separate from
                        // the first batch.
                        updateRoomTagInfoMap(talkRoomID.getRoomTag(), sequence, RoomState.REQUEST_TALK_ROOMS_STATE, 0L, 0L, false);
                    }
                }
            }
        }

        // removeRoomTagRestoreSet runs inside the posted runnable on the main thread, so the
        // restore flag sent to the listener is true only once per added tag.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(listener != null)
                    listener.onCompleteChatDataSync(roomTag, removeRoomTagRestoreSet(roomTag));
            }
        });

        Log.d(TAG, "updateNextSync: " + isChatSync + ", " + isGuildSync + ", " + isNoticeSync);

        // A guild or notice completion can also finish the whole sync, as long as the other two
        // flags are already set.
        if (isChatSync && isGuildSync && isNoticeSync) {
            changeChatDataSyncState(State.DONE); // 전체완료이므로 chatDataSyncState DONE 으로 변경
        }
    }

    public int getChatDataSyncState() {
        return chatDataSyncState;
    }

    /**
     * commit() writes the preferences file synchronously on the executor thread; with a null
     * context nothing is recorded.
     */
    private void setFirstLaunchRequest(String roomTag) {
        if(context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_FIRST_LAUNCH_REQUEST, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(roomTag, false);
            editor.commit();
        }
    }

    /**
     * Default true: a room with no stored entry is treated as syncing for the first time.
     */
    private boolean getFirstLaunchRequest(String roomTag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_FIRST_LAUNCH_REQUEST, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(roomTag, true);
    }

    /**
     * Tags added here make responseTalkMessages cap the first fetch for that room.
     */
    public void addRoomTagRestoreSet(String roomTag) {
        roomTagRestoreSet.add(roomTag);
    }

    /**
     * Returns true only when the tag was present and removed; otherwise returns false.
     */
    public boolean removeRoomTagRestoreSet(String roomTag) {
        if(roomTagRestoreSet.contains(roomTag)) {
            return roomTagRestoreSet.remove(roomTag);
        }
        return false;
    }
}
