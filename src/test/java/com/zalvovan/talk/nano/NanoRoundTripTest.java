/*
 * Checks that a JoinRoomRes with nested messages, repeated messages and a repeated int field reads
 * back the same after a trip through MessageNano.toByteArray and JoinRoomRes.parseFrom. The test
 * builds the message by hand, with user building each UserInfo.
 */
package com.zalvovan.talk.nano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.protobuf.nano.MessageNano;
import com.zalvovan.core.nano.SessionInfo;

import org.junit.Test;

public class NanoRoundTripTest {

    @Test
    public void nestedAndRepeatedFieldsSurviveEncoding() throws Exception {
        JoinRoomRes res = new JoinRoomRes();
        res.error = 10209;
        res.roomInfo = new RoomInfo();
        res.roomInfo.roomId = new RoomID();
        res.roomInfo.roomId.roomTag = "guild-1";
        res.roomInfo.members = new UserInfo[]{user("a", "sid-a1", "sid-a2"), user("b", "sid-b")};
        res.roomInfo.lastMessage = new Message();
        res.roomInfo.lastMessage.user = user("b", "sid-b");
        res.roomInfo.lastMessage.payload = "hello";
        // 1L << 40 is 1099511627776, above the 32-bit range; its low 32 bits are all zero, so a
        // field cut to 32 bits would read back as 0.
        res.roomInfo.lastMessage.index = 1L << 40;
        // -1 checks a negative element, and 0, the scalar default, must still come back as an
        // element, so the array keeps all three values in order.
        res.failedReason = new int[]{10207, -1, 0};
        res.failedUser = new UserInfo[]{user("c"), user("d")};

        JoinRoomRes read = JoinRoomRes.parseFrom(MessageNano.toByteArray(res));

        assertEquals(10209, read.error);
        assertEquals("guild-1", read.roomInfo.roomId.roomTag);
        assertEquals(2, read.roomInfo.members.length);
        // Reading session[1] of members[0] checks that both the order of repeated nested messages
        // and the order within each of them survive.
        assertEquals("sid-a2", read.roomInfo.members[0].session[1].sid);
        assertEquals("b", read.roomInfo.members[1].gpid);
        assertEquals("hello", read.roomInfo.lastMessage.payload);
        assertEquals(1L << 40, read.roomInfo.lastMessage.index);
        assertEquals("sid-b", read.roomInfo.lastMessage.user.session[0].sid);
        assertArrayEquals(new int[]{10207, -1, 0}, read.failedReason);
        assertEquals("d", read.failedUser[1].gpid);
    }

    /**
     * Gives a UserInfo whose session array has one SessionInfo per given id, in order; with no ids
     * the array is empty, not null.
     */
    private static UserInfo user(String playerID, String... sessionIDs) {
        UserInfo userInfo = new UserInfo();
        userInfo.gpid = playerID;
        userInfo.session = new SessionInfo[sessionIDs.length];
        for (int i = 0; i < sessionIDs.length; i++) {
            userInfo.session[i] = new SessionInfo();
            userInfo.session[i].sid = sessionIDs[i];
        }
        return userInfo;
    }
}
