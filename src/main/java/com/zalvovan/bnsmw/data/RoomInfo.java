package com.zalvovan.bnsmw.data;

/**
 * A chat room as the chat screens list it: the room's own data (from the talk server's TalkRoom)
 * and, for a room the user has joined, the user's own view of it (MyRoomInfo). The list's header
 * and placeholder rows are RoomInfos with only a tag.
 */
public class RoomInfo {
    /**
     * The fields start as empty strings and 0, not null, so a header or placeholder row that has
     * only a tag can still be read and printed.
     */
    private String roomTag = "";
    private String worldID = "";
    private String roomName = "";
    private String imageUrl = "";
    private String extraData = "";
    private int roomType = 0;
    private int joinMemberCount = 0;
    /**
     * Stays null unless it is set. Only a room the user has joined carries one.
     */
    private MyRoomInfo myRoomInfo;

    public String getRoomTag() {
        return this.roomTag;
    }

    public void setRoomTag(String roomTag) {
        this.roomTag = roomTag;
    }

    public String getWorldID() {
        return this.worldID;
    }

    public void setWorldID(String worldID) {
        this.worldID = worldID;
    }

    public String getRoomName() {
        return this.roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getExtraData() {
        return this.extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public int getRoomType() {
        return this.roomType;
    }

    public void setRoomType(int roomType) {
        this.roomType = roomType;
    }

    public int getJoinMemberCount() {
        return this.joinMemberCount;
    }

    public void setJoinMemberCount(int joinMemberCount) {
        this.joinMemberCount = joinMemberCount;
    }

    public MyRoomInfo getMyRoomInfo() {
        return this.myRoomInfo;
    }

    public void setMyRoomInfo(MyRoomInfo myRoomInfo) {
        this.myRoomInfo = myRoomInfo;
    }

    @Override
    public String toString() {
        // imageUrl and extraData are left out of this text.
        return "RoomInfo{roomTag='" + this.roomTag + "', worldID='" + this.worldID + "', roomName='" + this.roomName + "', roomType=" + this.roomType + ", joinMemberCount=" + this.joinMemberCount + ", myRoomInfo=" + this.myRoomInfo + '}';
    }
}
