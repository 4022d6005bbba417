/*
 * Mutable holder for one chat message. The constructor sets every field, and setters change them
 * one at a time. The two int type fields take codes from the nested ContentType and MessageType
 * constants.
 */
package com.zalvovan.bnsmw.userData;

/**
 * The codes are plain ints with gaps (ContentType 0, 1, 2, 5, 6; MessageType 0 to 3 and 6 to 8),
 * so compare them with == and do not use them as array indexes.
 */
public class MessageInfo {

    /**
     * 메시지 컨텐츠 타입
     */
    public static class ContentType {
        /**
         * 텍스트
         */
        public static final int TEXT = 0;

        /**
         * 사진
         */
        public static final int PHOTO = 1;

        /**
         * 동영상
         */
        public static final int VIDEO = 2;

        /**
         * 딥링크
         */
        public static final int DEEP_LINK = 5;

        /**
         * 이모지
         */
        public static final int EMOJI = 6;
    }

    /**
     * 메시지 타입
     */
    public static class MessageType {
        /**
         * 채팅
         */
        public static final int CHATTING = 0;
        /**
         * 가입
         */
        public static final int JOIN = 1;
        /**
         * 탈퇴
         */
        public static final int LEAVE = 2;
        /**
         * 초대
         */
        public static final int INVITATION = 3;
        /**
         * 공지
         */
        public static final int NOTICE = 6;

        /**
         * 시스템
         */
        public static final int SYSTEM = 7;

        /**
         * 운영자
         */
        public static final int ADMIN = 8;
    }

    /**
     * 메시지 인덱스
     */
    private int index;

    /**
     * 길드 인덱스
     */
    private String roomTag;

    /**
     * 메시지 타입
     */
    private int messageType;

    /**
     * 내용 컨텐츠 타입
     */
    private int contentType;

    /**
     * 메시지 내용
     * JSON 형식
     */
    private String payload;

    /**
     * 전송 시간
     */
    int timestamp;

    /**
     * 보낸 사람 캐릭터 아이디
     */
    private String characterId;

    /**
     * Stores the arguments as given, with no validation. messageType comes before contentType in
     * the parameter list.
     */
    public MessageInfo(int index, String roomTag, int messageType, int contentType, String payload, int timestamp, String characterId) {
        this.index = index;
        this.roomTag = roomTag;
        this.messageType = messageType;
        this.contentType = contentType;
        this.payload = payload;
        this.timestamp = timestamp;
        this.characterId = characterId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getRoomTag() {
        return roomTag;
    }

    public void setRoomTag(String roomTag) {
        this.roomTag = roomTag;
    }

    public int getMessageType() {
        return messageType;
    }

    /**
     * Any int is accepted, including values that match no MessageType constant.
     */
    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getContentType() {
        return contentType;
    }

    /**
     * Any int is accepted, including values that match no ContentType constant.
     */
    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * The text is stored as it is and is not parsed or checked here.
     */
    public void setPayload(String payload) {
        this.payload = payload;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * timestamp is package-private, so code in this package can also set it without going through
     * this setter.
     */
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public String getCharacterId() {
        return characterId;
    }

    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }
}
