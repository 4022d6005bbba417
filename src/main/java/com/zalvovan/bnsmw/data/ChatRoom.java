/*
 * Groups a room's shared info, the user's own state in that room and the latest message into one
 * object; it only stores and returns them, and every field starts null.
 */
package com.zalvovan.bnsmw.data;

import com.zalvovan.Talk;

public class ChatRoom {
    MyRoomInfo myRoomInfo;
    RoomInfo roomInfo;
    Talk.TalkMessage lastTalkMessage;

    public RoomInfo getRoomInfo() {
        return this.roomInfo;
    }

    public void setRoomInfo(RoomInfo roomInfo) {
        this.roomInfo = roomInfo;
    }

    public MyRoomInfo getMyRoomInfo() {
        return this.myRoomInfo;
    }

    public void setMyRoomInfo(MyRoomInfo myRoomInfo) {
        this.myRoomInfo = myRoomInfo;
    }

    public Talk.TalkMessage getLastTalkMessage() {
        return this.lastTalkMessage;
    }

    public void setLastTalkMessage(Talk.TalkMessage lastTalkMessage) {
        this.lastTalkMessage = lastTalkMessage;
    }
}
