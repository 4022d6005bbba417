/*
 * Runs the SDK's chat flow against the stub server, with the app as one user and ChatClient as the
 * other. signIn creates and signs in a Session, then installs listeners that record the TCP
 * session ID, reconnect causes, and each Talk and TalkSession event as a code and map pair. event
 * polls those lists for the first event of a code. connectAndJoin has B create the guild-1 room,
 * then connects A's TCP session, signs A in to talk and joins. disconnect tears the connection and
 * B's socket down after each test.
 */
package com.zalvovan.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.StubServerRule;
import com.zalvovan.TCPSession;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;
import com.zalvovan.talk.nano.ChatNtf;
import com.zalvovan.talk.nano.ChatReq;
import com.zalvovan.talk.nano.ChatRes;
import com.zalvovan.talk.nano.CreateRoomReq;
import com.zalvovan.talk.nano.LeaveRoomReq;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app is user A, through the SDK's public calls and listeners; user B is a plain socket client of
 * the same chat server (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Rule
    public final StubServerRule server = new StubServerRule();

    /** Events of each listener, as code and map. */
    private final List<Object[]> talkEvents = new ArrayList<>();
    private final List<Object[]> sessionEvents = new ArrayList<>();
    /**
     * Causes passed to onReconnect, in the order reported.
     */
    private final List<Integer> reconnectCauses = new ArrayList<>();
    /**
     * Set by onConnected; connectAndJoin waits for it to become non-null.
     */
    private String sessionID;
    private final TCPSession.TCPSessionListener tcpListener = new TCPSession.TCPSessionListener() {
        @Override
        public void onConnected(String id) {
            sessionID = id;
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onReconnect(int cause) {
            reconnectCauses.add(cause);
        }
    };
    /**
     * The SDK's room ID for guild-1; roomID() copies its tag into the nano RoomID that B sends.
     */
    private final Talk.TalkRoomID room = new Talk.TalkRoomID();
    private ChatClient userB;

    @Before
    public void signIn() throws Exception {
        Configuration.setZone("real");
        Session.createSession(Robolectric.buildActivity(Activity.class).setup().get());
        // A one-element array, because the lambda can only write through an effectively final
        // variable.
        Result[] signedIn = new Result[1];
        Session.getInstance().signIn(result -> signedIn[0] = result);
        StubServerRule.await(() -> signedIn[0] != null);
        assertTrue(signedIn[0].isSuccess());
        // Listeners are installed after sign-in and before any connect, so no TCP or talk event of
        // the test is missed.
        TCPSession.setTCPSessionListener(tcpListener);
        Talk.setTalkListener((code, map) -> talkEvents.add(new Object[]{code, map}));
        TalkSession.setTalkSessionListener((code, map) -> sessionEvents.add(new Object[]{code, map}));
        room.setRoomTag("guild-1");
    }

    @After
    public void disconnect() throws Exception {
        // Disconnect comes before idling the main looper, so callbacks it posts run while this
        // test's TCP listener is still installed; that listener is then removed and B's socket
        // closed.
        TCPSession.disconnect();
        TCPSession.removeTCPSessionListener(tcpListener);
        shadowOf(Looper.getMainLooper()).idle();
        if (userB != null) {
            userB.close();
        }
    }

    @Test
    public void twoUsersChatInARoom() throws Exception {
        connectAndJoin();
        // B's 4000 request is answered by 4001, a ChatRes whose message index must match the one A
        // receives.
        ChatRes sentByB = ChatRes.parseFrom(userB.request(4000, chat("hello")));
        Talk.TalkMessage received = (Talk.TalkMessage) event(talkEvents, Talk.TalkListener.RECEIVED_TALK_MESSAGE).get("talkMessage");
        assertEquals("hello", received.getPayload());
        assertEquals(sentByB.message.index, received.getIndex());

        Talk.TalkMessage hi = new Talk.TalkMessage();
        hi.setPayload("hi");
        // SEND_MESSAGE must return a positive value; B then reads the 4002 notification of A's
        // message, from unread if it came earlier.
        assertTrue(Talk.execute(Talk.Action.SEND_MESSAGE, Map.of("talkRoomID", room, "talkMessage", hi)) > 0);
        Message heardByB = ChatNtf.parseFrom(userB.take("talk", 4002).payload).message;
        assertEquals("hi", heardByB.payload);
        assertEquals(Session.getInstance().getPlayerID(), heardByB.user.gpid);

        Map<String, Object> page = new HashMap<>();
        page.put("talkRoomID", room);
        // Asks for up to ten messages from index 0; only CHATTING messages are compared, so other
        // entries in the history do not disturb the order hello, then hi.
        page.put("index", 0L);
        page.put("count", 10);
        assertTrue(Talk.execute(Talk.Action.REQUEST_TALK_MESSAGES, page) > 0);
        List<String> chats = new ArrayList<>();
        for (Object talkMessage : (List<?>) event(talkEvents, Talk.TalkListener.RESPONSE_TALK_MESSAGES).get("talkMessageList")) {
            if (((Talk.TalkMessage) talkMessage).getMessageType() == Talk.TalkMessage.MessageType.CHATTING) {
                chats.add(((Talk.TalkMessage) talkMessage).getPayload());
            }
        }
        assertEquals(List.of("hello", "hi"), chats);
    }

    @Test
    public void secondSessionOfAIsToldToTheFirst() throws Exception {
        connectAndJoin();
        // A second ChatClient with A's player ID opens another session for A; try-with-resources
        // closes its socket afterwards.
        try (ChatClient secondOfA = new ChatClient(server.getBaseUrl(), Session.getInstance().getPlayerID())) {
            Map<String, Object> told = event(sessionEvents, TalkSession.TalkSessionListener.CONNECTED_FROM_ANOTHER_SESSION);
            // The session ID A is told must be the sid the server gave the second session.
            assertEquals(secondOfA.session.sid, told.get("sessionID"));
        }
    }

    @Test
    public void prohibitedWordIsMaskedOnItsWay() throws Exception {
        connectAndJoin();
        Talk.TalkMessage message = new Talk.TalkMessage();
        // The test expects rmt replaced by three asterisks in A's SENT event and in B's payload,
        // while B's originPayload keeps the text as typed.
        message.setPayload("sell rmt gold");
        Talk.execute(Talk.Action.SEND_MESSAGE, Map.of("talkRoomID", room, "talkMessage", message));
        Talk.TalkMessage sent = (Talk.TalkMessage) event(talkEvents, Talk.TalkListener.SENT).get("talkMessage");
        assertEquals("sell *** gold", sent.getPayload());
        Message heardByB = ChatNtf.parseFrom(userB.take("talk", 4002).payload).message;
        assertEquals("sell *** gold", heardByB.payload);
        assertEquals("sell rmt gold", heardByB.originPayload);
    }

    @Test
    public void leaveOfBIsToldToA() throws Exception {
        connectAndJoin();
        LeaveRoomReq leave = new LeaveRoomReq();
        leave.roomId = roomID();
        // 2020 removes B from guild-1; A must be told with B's player ID and the room tag.
        userB.request(2020, leave);
        Map<String, Object> left = event(talkEvents, Talk.TalkListener.RECEIVED_LEAVED);
        assertEquals("player-b", ((Talk.TalkUser) left.get("talkUser")).getPlayerID());
        assertEquals("guild-1", ((Talk.TalkRoomID) left.get("talkRoomID")).getRoomTag());
    }

    @Test
    public void serverDownIsToldAsAReconnectCause() throws Exception {
        // With the server stopped before connecting, connectWithUserData still returns 1, and the
        // failure comes later as exactly one reconnect cause, 5.
        server.stop();
        assertEquals(1, TCPSession.connectWithUserData(new HashMap<>(), "community-token"));
        StubServerRule.await(() -> !reconnectCauses.isEmpty());
        assertEquals(List.of(5), reconnectCauses);
    }

    /**
     * B makes the room; A connects, signs in to talk and joins it.
     */
    private void connectAndJoin() throws Exception {
        userB = new ChatClient(server.getBaseUrl(), "player-b");
        CreateRoomReq create = new CreateRoomReq();
        create.roomInfo = new RoomInfo();
        create.roomInfo.roomId = roomID();
        userB.request(2000, create);

        // A's user data carries character and world IDs; the return value 1 is checked before
        // waiting for onConnected.
        assertEquals(1, TCPSession.connectWithUserData(Map.of("characterID", "character-a", "worldID", "1"), "community-token"));
        StubServerRule.await(() -> sessionID != null);
        assertTrue(TCPSession.isConnected());
        Map<String, Object> connect = new HashMap<>();
        connect.put("gamePlayerID", Session.getInstance().getPlayerID());
        connect.put("gameGameCode", "bnsmw");
        // Talk sign-in uses A's player ID and the game code bnsmw, the one B used too; CONNECTED
        // must carry a successful result before A joins.
        assertEquals(1, TalkSession.execute(TalkSession.Action.CONNECT, connect));
        assertTrue(((Result) event(sessionEvents, TalkSession.TalkSessionListener.CONNECTED).get("result")).isSuccess());

        assertEquals(1, Talk.execute(Talk.Action.JOIN, Map.of("talkRoomID", room)));
        assertTrue(((Result) event(talkEvents, Talk.TalkListener.JOINED).get("result")).isSuccess());
    }

    /** The map of the first event of that code, once it has come. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> event(List<Object[]> events, int code) throws InterruptedException {
        // Polls through StubServerRule.await, then returns the earliest matching entry, so a code
        // seen twice yields its first map.
        StubServerRule.await(() -> events.stream().anyMatch(event -> (int) event[0] == code));
        return (Map<String, Object>) events.stream().filter(event -> (int) event[0] == code).findFirst()
                .orElseThrow(() -> new AssertionError("no event " + code))[1];
    }

    private RoomID roomID() {
        RoomID roomID = new RoomID();
        roomID.gameCode = "bnsmw";
        roomID.roomTag = room.getRoomTag();
        return roomID;
    }

    private ChatReq chat(String text) {
        ChatReq chat = new ChatReq();
        chat.roomId = roomID();
        chat.message = new Message();
        chat.message.payload = text;
        return chat;
    }
}
