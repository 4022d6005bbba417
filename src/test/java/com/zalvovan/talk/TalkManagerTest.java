/*
 * Exercises TalkManager without any socket. signIn wires the application context and signs the
 * core in with player-a's session. It then feeds, through onReceived, a talk sign-in answer with
 * the guild-1 room and a block history listing player-c. Tests deliver chat notifications, and the
 * Talk listener records each event's type and map in parallel lists. awaitEvents idles the main
 * looper until enough events of a type have come. requestStoredMessages reads the room's messages
 * back, which with no TCP session only the local store can supply.
 */
package com.zalvovan.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.protobuf.nano.MessageNano;
import com.zalvovan.Talk;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.talk.nano.BlockHistory;
import com.zalvovan.talk.nano.ChatNtf;
import com.zalvovan.talk.nano.GetBlockHistoryRes;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.SignInRes;
import com.zalvovan.talk.nano.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives TalkManager as the transport does: the core signs in, then the talk packets arrive through
 * onReceived, and the app's answers come through the Talk listener.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkManagerTest {
    /**
     * The block time lies before SENT_AT, the timestamp of every test message, so all of
     * player-c's messages come after the block.
     */
    private static final long BLOCKED_SINCE = 1000L;
    private static final long SENT_AT = 2000L;

    /**
     * types and maps grow together, so index i in both belongs to the i-th listener call; event
     * relies on this.
     */
    private final List<Integer> types = new ArrayList<>();
    private final List<Map<String, Object>> maps = new ArrayList<>();
    /**
     * player-b is an ordinary sender; player-c is the user listed in the block history that signIn
     * feeds.
     */
    private final UserInfo friend = user("player-b", "sid-b");
    private final UserInfo blocked = user("player-c", "sid-c");
    private final Talk.TalkRoomID room = new Talk.TalkRoomID();

    @Before
    public void signIn() {
        ActivityManager.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // onCreatedSession runs before the listener is set and before any packet, followed by core
        // sign-in and then onSessionSignInCompleted.
        TalkManager.getInstance().onCreatedSession();
        Talk.setTalkListener((type, map) -> {
            types.add(type);
            maps.add(map);
        });
        UserInfo me = user("player-a", "sid-a");
        // The core signs in with the only SessionInfo that user built for player-a.
        TCPSessionManager.getInstance().onSignedIn(me.session[0]);
        TalkManager.getInstance().onSessionSignInCompleted();

        room.setRoomTag("guild-1");
        room.setGameCode("bnsmw");
        SignInRes signInRes = new SignInRes();
        signInRes.userInfo = me;
        signInRes.roomIds = new RoomID[]{roomID()};
        // The sign-in answer is type 1001 with sequence 1, as a reply; chat notifications later
        // use sequence 0.
        receive("talk", 1001, 1, signInRes);
        GetBlockHistoryRes blockHistoryRes = new GetBlockHistoryRes();
        BlockHistory history = new BlockHistory();
        history.blockedUser = blocked;
        history.blockTimestamp = BLOCKED_SINCE;
        blockHistoryRes.history = new BlockHistory[]{history};
        // Type 9007 carries the block history: player-c, blocked since BLOCKED_SINCE.
        receive("talk", 9007, 1, blockHistoryRes);
    }

    @Test
    public void chatNotificationReachesTheListenerAndIsReadBackFromTheStore() {
        receive("talk", 4002, 0, chatNtf(friend, "hello", 1));
        receive("talk", 4002, 0, chatNtf(friend, "again", 2));
        // Both notifications must raise an event before the first is inspected; event returns the
        // earliest map of a type, here hello's.
        awaitEvents(Talk.TalkListener.RECEIVED_TALK_MESSAGE, 2);
        Map<String, Object> received = event(Talk.TalkListener.RECEIVED_TALK_MESSAGE);
        assertEquals("hello", ((Talk.TalkMessage) received.get("talkMessage")).getPayload());
        assertEquals("guild-1", ((Talk.TalkRoomID) received.get("talkRoomID")).getRoomTag());

        assertEquals(List.of("hello", "again"), requestStoredMessages());
    }

    @Test
    public void packetOfAnotherServiceIsIgnored() {
        // The same message type under the profile service code must raise no event; types holding
        // a single entry shows that nothing else was reported.
        receive("profile", 4002, 0, chatNtf(friend, "elsewhere", 1));
        receive("talk", 4002, 0, chatNtf(friend, "here", 2));
        awaitEvents(Talk.TalkListener.RECEIVED_TALK_MESSAGE, 1);
        assertEquals("here", ((Talk.TalkMessage) event(Talk.TalkListener.RECEIVED_TALK_MESSAGE).get("talkMessage")).getPayload());
        assertEquals(1, types.size());
    }

    @Test
    public void messageOfABlockedUserIsDropped() {
        receive("talk", 4002, 0, chatNtf(blocked, "blocked", 1));
        receive("talk", 4002, 0, chatNtf(friend, "visible", 2));
        awaitEvents(Talk.TalkListener.RECEIVED_TALK_MESSAGE, 2);
        // The blocked user's message still reaches the listener, flagged as blocked, yet
        // requestStoredMessages returns only visible, so the store leaves it out.
        assertTrue(((Talk.TalkMessage) maps.get(0).get("talkMessage")).isBlocked());
        assertFalse(((Talk.TalkMessage) maps.get(1).get("talkMessage")).isBlocked());

        assertEquals(List.of("visible"), requestStoredMessages());
    }

    /**
     * Asks for messages 1 and 2 of the room; there is no TCP session, so only the store can answer.
     */
    @SuppressWarnings("unchecked")
    private List<String> requestStoredMessages() {
        Map<String, Object> args = new HashMap<>();
        args.put("talkRoomID", room);
        // Index 1 forward with count 2 covers messages 1 and 2; in the first test those are hello
        // and again.
        args.put("index", 1L);
        args.put("count", 2);
        args.put("forwardOrder", true);
        assertTrue(Talk.execute(Talk.Action.REQUEST_TALK_MESSAGES, args) > 0);
        awaitEvents(Talk.TalkListener.RESPONSE_TALK_MESSAGES, 1);
        // A later message's block check waits behind the store's queue: a second answer would be in by then.
        receive("talk", 4002, 0, chatNtf(friend, "later", 3));
        awaitEvents(Talk.TalkListener.RECEIVED_TALK_MESSAGE, 3);
        // The count covers every event since signIn, so event below reads that single response's
        // list.
        assertEquals(1, types.stream().filter(t -> t == Talk.TalkListener.RESPONSE_TALK_MESSAGES).count());
        List<String> payloads = new ArrayList<>();
        for (Talk.TalkMessage talkMessage : (List<Talk.TalkMessage>) event(Talk.TalkListener.RESPONSE_TALK_MESSAGES).get("talkMessageList")) {
            payloads.add(talkMessage.getPayload());
        }
        return payloads;
    }

    private void receive(String serviceCode, int msgType, long sequence, MessageNano payload) {
        BasePacket basePacket = new BasePacket();
        basePacket.serviceCode = serviceCode;
        basePacket.msgType = msgType;
        basePacket.sequence = sequence;
        basePacket.payload = MessageNano.toByteArray(payload);
        // TalkManager is called directly, with no socket; the service code decides whether talk
        // handles the packet at all, as packetOfAnotherServiceIsIgnored checks.
        TalkManager.getInstance().onReceived(basePacket);
    }

    private void awaitEvents(int type, int count) {
        // Up to ten seconds, idling the main looper and sleeping 10 ms each round so that work
        // done on other threads can post its callbacks; the final assert lists every type seen
        // when the count is not reached.
        long end = System.currentTimeMillis() + 10000;
        BooleanSupplier done = () -> types.stream().filter(t -> t == type).count() >= count;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no " + count + " events " + type + " in " + types, done.getAsBoolean());
    }

    private Map<String, Object> event(int type) {
        // indexOf finds the first event of the type; with none it returns -1 and get throws
        // IndexOutOfBoundsException, so callers wait first.
        return maps.get(types.indexOf(type));
    }

    private RoomID roomID() {
        RoomID roomID = new RoomID();
        roomID.roomTag = room.getRoomTag();
        roomID.gameCode = room.getGameCode();
        return roomID;
    }

    /**
     * Every message gets the same timestamp, SENT_AT; callers pass indexes 1, 2 and 3, matching
     * the range that requestStoredMessages asks for.
     */
    private ChatNtf chatNtf(UserInfo sender, String text, long index) {
        ChatNtf chatNtf = new ChatNtf();
        chatNtf.roomId = roomID();
        chatNtf.message = new Message();
        chatNtf.message.user = sender;
        chatNtf.message.payload = text;
        chatNtf.message.index = index;
        chatNtf.message.timestamp = SENT_AT;
        return chatNtf;
    }

    /**
     * Builds a user with one session whose sid is given; pid, cid and game code follow from the
     * player ID, for example player-a-character.
     */
    private static UserInfo user(String playerID, String sessionID) {
        UserInfo userInfo = new UserInfo();
        userInfo.gpid = playerID;
        userInfo.gameCode = "bnsmw";
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.sid = sessionID;
        sessionInfo.pid = playerID;
        sessionInfo.cid = playerID + "-character";
        sessionInfo.gameCode = "bnsmw";
        userInfo.session = new SessionInfo[]{sessionInfo};
        return userInfo;
    }
}
