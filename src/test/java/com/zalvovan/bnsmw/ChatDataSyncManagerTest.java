/*
 * Runs ChatDataSyncManager with a host built as a dynamic proxy of InteractionListener. Its
 * talkRequestTalkRooms delivers responseTalkRooms from inside the call and only then returns the
 * same sequence. The listener records every sync state, and the test expects the last one recorded
 * to be DONE.
 */
package com.zalvovan.bnsmw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvovan.Talk;
import com.zalvovan.TalkAppSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The chat's history sync, with a host whose room answer comes back before its request call has
 * returned, as an answer from the local store can.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatDataSyncManagerTest {
    private static final int SEQUENCE = 7;

    private ChatDataSyncManager manager;
    private final List<Integer> states = new ArrayList<>();

    @Test
    public void aRoomAnsweredAtOnceStillEndsTheSync() throws Exception {
        // A method the test does not handle returns 0 for int and false for boolean; returning
        // null from a proxy for a primitive return type would throw a NullPointerException.
        InteractionListener host = (InteractionListener) Proxy.newProxyInstance(InteractionListener.class.getClassLoader(),
                new Class<?>[]{InteractionListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("talkRequestTalkRooms")) {
                        Talk.TalkRoomID room = ((List<Talk.TalkRoomID>) args[0]).get(0);
                        // The answer carries SEQUENCE before the call has returned SEQUENCE, so
                        // the manager receives an answer whose sequence it has not been given yet.
                        manager.responseTalkRooms(room, SEQUENCE, 5, 5);
                        return SEQUENCE;
                    }
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                });
        manager = new ChatDataSyncManager(host, RuntimeEnvironment.getApplication());
        manager.setChatDataSyncListener(new ChatDataSyncManager.ChatDataSyncListener() {
            public void onChangedChatDataSyncState(Set<String> roomTagSet, int state) {
                states.add(state);
            }

            public void onCompleteChatDataSync(String roomTag, boolean roomTagRestore) {
            }
        });

        Talk.TalkRoomID roomID = new Talk.TalkRoomID();
        roomID.setRoomTag("private_ca_cb");
        TalkAppSupport.SimpleTalkRoom room = new TalkAppSupport.SimpleTalkRoom();
        room.setTalkRoomID(roomID);
        manager.initGuild(Collections.emptyList());
        manager.initNotice(-1);
        // One 1:1 room is synced, with an empty guild list and a notice value of -1 set first.
        manager.init(List.of(room));

        // Same polling as StubServerRule.await, but on the recorded states, for 10 s at most; the
        // assertion then fails if DONE never came or if another state followed it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!states.contains(ChatDataSyncManager.State.DONE) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(ChatDataSyncManager.State.DONE, (int) states.get(states.size() - 1));
    }
}
