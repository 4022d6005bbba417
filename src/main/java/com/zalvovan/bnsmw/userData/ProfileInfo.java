/*
 * Mutable holder for one character's profile: identity, level, race and job, online state, guild
 * ID and grade, image address and server name. The constructor fills every field, and plain
 * getters and setters change them one at a time.
 */
package com.zalvovan.bnsmw.userData;

public class ProfileInfo {

    /**
     * 캐릭터 아이디
     */
    private String characterId;
    /**
     * 닉네임
     */
    private String nickname;
    /**
     * 레벨
     */
    private int level;

    /**
     * 종족
     */
    private String tribe;
    /**
     * 직업
     */
    private String job;
    /**
     * 게임 접속 여부
     */
    private boolean onlineGame;
    /**
     * 길드 아이디
     */
    private String guildId;
    /**
     * 길드 직위
     */
    private String guildGrade;
    /**
     * 프로필 이미지 주소
     */
    private String profileImage;
    /**
     * 서버 이름
     */
    private String serverName;

    /**
     * Takes ten values in declaration order and stores them without checks. The boolean onlineGame
     * sits between job and guildId.
     */
    public ProfileInfo(String characterId, String nickname, int level, String tribe, String job, boolean onlineGame, String guildId, String guildGrade, String profileImage, String serverName) {
        this.characterId = characterId;
        this.nickname = nickname;
        this.level = level;
        this.tribe = tribe;
        this.job = job;
        this.onlineGame = onlineGame;
        this.guildId = guildId;
        this.guildGrade = guildGrade;
        this.profileImage = profileImage;
        this.serverName = serverName;
    }

    public String getCharacterId() {
        return characterId;
    }

    /**
     * Setters replace values without checks, and null is accepted for every String field.
     */
    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Any int is accepted, including zero or negative levels.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public String getTribe() {
        return tribe;
    }

    public void setTribe(String tribe) {
        this.tribe = tribe;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public boolean getOnlineGame() {
        return onlineGame;
    }

    public void setOnlineGame(boolean onlineGame) {
        this.onlineGame = onlineGame;
    }

    public String getGuildId() {
        return guildId;
    }

    public void setGuildId(String guildId) {
        this.guildId = guildId;
    }

    public String getGuildGrade() {
        return guildGrade;
    }

    public void setGuildGrade(String guildGrade) {
        this.guildGrade = guildGrade;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
