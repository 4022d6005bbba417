/*
 * Keeps the user's own state in one chat room: a tag, message indexes for the first message, the
 * last one read and the last one saved, an unread count, a push flag, a visibility flag, extra
 * data and the latest message. It only stores values and does nothing to keep the indexes and the
 * unread count consistent with each other, so callers set each one themselves.
 */
package com.zalvovan.bnsmw.data;

import com.zalvovan.Talk;

public class MyRoomInfo {
    private Talk.TalkMessage lastTalkMessage;
    /**
     * Starts as an empty string rather than null, as extraData does.
     */
    private String roomTag = "";
    /**
     * The indexes and the unread count stay at 0 until a caller sets them.
     */
    private long lastReadMessageIndex = 0;
    private long firstMessageIndex = 0;
    private long lastSavedMessageIndex = 0;
    private long unreadMessageCount = 0;
    private boolean isPush = false;
    /**
     * Stays at the default false until setVisibleRoom is called.
     */
    private boolean isVisibleRoom;
    private String extraData = "";

    public String getRoomTag() {
        return this.roomTag;
    }

    public void setRoomTag(String roomTag) {
        this.roomTag = roomTag;
    }

    public long getLastReadMessageIndex() {
        return this.lastReadMessageIndex;
    }

    public void setLastReadMessageIndex(long lastReadMessageIndex) {
        this.lastReadMessageIndex = lastReadMessageIndex;
    }

    public long getFirstMessageIndex() {
        return this.firstMessageIndex;
    }

    public void setFirstMessageIndex(long firstMessageIndex) {
        this.firstMessageIndex = firstMessageIndex;
    }

    public long getLastSavedMessageIndex() {
        return this.lastSavedMessageIndex;
    }

    public void setLastSavedMessageIndex(long lastSavedMessageIndex) {
        this.lastSavedMessageIndex = lastSavedMessageIndex;
    }

    public long getUnreadMessageCount() {
        return this.unreadMessageCount;
    }

    public void setUnreadMessageCount(long unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public boolean isPush() {
        return this.isPush;
    }

    public void setPush(boolean push) {
        this.isPush = push;
    }

    public String getExtraData() {
        return this.extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public Talk.TalkMessage getLastTalkMessage() {
        return this.lastTalkMessage;
    }

    public void setLastTalkMessage(Talk.TalkMessage lastTalkMessage) {
        this.lastTalkMessage = lastTalkMessage;
    }

    public boolean isVisibleRoom() {
        return this.isVisibleRoom;
    }

    public void setVisibleRoom(boolean visibleRoom) {
        this.isVisibleRoom = visibleRoom;
    }

    @Override
    public String toString() {
        // Lists only the tag, the indexes, the unread count and the push flag; the last message,
        // the visibility flag and the extra data are left out.
        return "MyRoomInfo{roomTag='" + this.roomTag + "', lastReadMessageIndex=" + this.lastReadMessageIndex + ", firstMessageIndex=" + this.firstMessageIndex + ", lastSavedMessageIndex=" + this.lastSavedMessageIndex + ", unreadMessageCount=" + this.unreadMessageCount + ", isPush=" + this.isPush + '}';
    }
}
