/*
 * Holds one game character's profile and guild fields as a value with no setters, built through
 * Builder. Builder.setJSONObject reads the same capitalized keys that toJSONObject writes, so a
 * character can go to JSON and back. Strings that were null come back empty, because null values
 * are left out on write and optString returns an empty string for absent keys. GuildInfo uses
 * these methods for its master and its members.
 */
package com.zalvovan.bnsmw.userData;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable with only String, int and boolean fields, so default serialization covers every
 * field.
 */
public class CharacterInfo implements Serializable {
    @Override
    public String toString() {
        return "CharacterInfo{" +
                "profileImageURL='" + profileImageURL + '\'' +
                ", serverName='" + serverName + '\'' +
                ", nickname='" + nickname + '\'' +
                ", guildImageURL='" + guildImageURL + '\'' +
                ", guildName='" + guildName + '\'' +
                ", race='" + race + '\'' +
                ", job=" + job +
                ", level='" + level + '\'' +
                ", role='" + role + '\'' +
                ", isConnected='" + isConnected + '\'' +
                ", extraData='" + extraData + '\'' +
                '}';
    }

    public JSONObject toJSONObject()
    {
        // Android's JSONObject.put removes the key when the value is null, so null strings are
        // absent from the result. Level and IsConnected are always written.
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("ProfileImageURL"   ,   profileImageURL);
            obj.put("ServerName"        ,   serverName);
            obj.put("Nickname"          ,   nickname);
            obj.put("GuildImageURL"     ,   guildImageURL);
            obj.put("GuildName"         ,   guildName);
            obj.put("Race"              ,   race);
            obj.put("Job"               ,   job);
            obj.put("Level"             ,   level);
            obj.put("Role"              ,   role);
            obj.put("IsConnected"       ,   isConnected);
            obj.put("ExtraData"         ,   extraData);
        }
        catch (JSONException e)
        {
            // On an exception the object filled so far is returned, never null.
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * 캐릭터 프로필 경로
     */
    private String profileImageURL;
    /**
     * 서버 이름
     */
    private String serverName;

    /**
     * 닉네임
     */
    private String nickname;

    /**
     * 길드 이미지 URL
     */
    private String guildImageURL;
    /**
     * 길드명
     */
    private String guildName;

    /**
     * 종족
     */
    private String race;

    /**
     * 직업
     */
    private String job;
    /**
     * 직위
     */
    private String role;

    /**
     * 레벨
     */
    private int level;

    /**
     * 게임 접속 여부
     */
    private boolean isConnected;

    /**
     * 기타 확장용
     */
    private String extraData;

    /**
     * Parameter order differs from field order, with level before role. build() passes values in
     * this order, so keep the two in step.
     */
    public CharacterInfo(String profileImageURL, String serverName, String nickname, String guildImageURL,
                          String guildName, String race, String job, int level, String role, boolean isConnected,
                          String extraData) {
        this.profileImageURL = profileImageURL;
        this.serverName = serverName;
        this.nickname = nickname;
        this.guildImageURL = guildImageURL;
        this.guildName = guildName;
        this.race = race;
        this.job = job;
        this.level = level;
        this.role = role;
        this.isConnected = isConnected;
        this.extraData = extraData;
    }

    /**
     * isConnected and extraData have no getters. They leave the object only through toJSONObject
     * and toString.
     */
    public String getProfileImageURL() {
        return profileImageURL;
    }

    public String getServerName() {
        return serverName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getGuildImageURL() {
        return guildImageURL;
    }

    public String getGuildName() {
        return guildName;
    }

    public String getRace() {
        return race;
    }

    public String getRole() {
        return role;
    }

    public int getLevel() {
        return level;
    }

    public String getJob() {
        return job;
    }

    /**
     * A new builder starts with null strings, level 0 and isConnected false.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Mutable and reusable: each build() makes a new CharacterInfo from the current values.
     * extraData can be set only through setJSONObject.
     */
    public static class Builder {

        /**
         * 캐릭터 프로필 경로
         */
        private String profileImageURL;
        /**
         * 서버 이름
         */
        private String serverName;

        /**
         * 닉네임
         */
        private String nickname;

        /**
         * 길드 이미지 URL
         */
        private String guildImageURL;
        /**
         * 길드명
         */
        private String guildName;

        /**
         * 종족
         */
        private String race;

        /**
         * 직업
         */
        private String job;

        /**
         * 레벨
         */
        private int level;

        /**
         * 직위
         */
        private String role;

        /**
         * 게임 접속 여부
         */
        private boolean isConnected;

        /**
         * 기타 확장용
         */
        private String extraData;

        /**
         * Stores into profileImageURL, although the parameter name is shorter.
         */
        public Builder setProfileImage(String profileImage) {
            this.profileImageURL = profileImage;
            return this;
        }

        public Builder setServerName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        public Builder setNickname(String nickname) {
            this.nickname = nickname;
            return this;
        }

        public Builder setGuildImageUrl(String guildImageUrl) {
            this.guildImageURL = guildImageUrl;
            return this;
        }

        public Builder setGuildName(String guildName) {
            this.guildName = guildName;
            return this;
        }

        public Builder setRace(String race) {
            this.race = race;
            return this;
        }

        public Builder setJob(String job) {
            this.job = job;
            return this;
        }

        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        public Builder setRole(String role) {
            this.role = role;
            return this;
        }

        public Builder setIsConnected(boolean isConnected) {
            this.isConnected = isConnected;
            return this;
        }

        /**
         * With null input nothing changes. Otherwise all eleven fields are overwritten, so setters
         * called earlier are lost and setters called afterwards win. For example,
         * {"Nickname":"A","Level":"12"} gives nickname "A", level 12, isConnected false and empty
         * strings for the other fields.
         */
        public Builder setJSONObject(JSONObject jsonObject)
        {
            if (jsonObject != null) {
                // optString returns an empty string, not null, when the key is missing.
                this.profileImageURL = jsonObject.optString("ProfileImageURL");
                this.serverName = jsonObject.optString("ServerName");
                this.nickname = jsonObject.optString("Nickname");
                this.guildImageURL = jsonObject.optString("GuildImageURL");
                this.guildName = jsonObject.optString("GuildName");
                this.race = jsonObject.optString("Race");
                this.job = jsonObject.optString("Job");
                // optInt yields 0 when Level is missing or not numeric, and it parses numeric
                // strings such as "12".
                this.level = jsonObject.optInt("Level");
                this.role = jsonObject.optString("Role");
                // optBoolean yields false when IsConnected is missing. The strings "true" and
                // "false" are also accepted.
                this.isConnected = jsonObject.optBoolean("IsConnected");
                this.extraData = jsonObject.optString("ExtraData");
            }
            return this;
        }

        /**
         * Copies the values without checks, so any string field may still be null.
         */
        public CharacterInfo build() {
            return new CharacterInfo(this.profileImageURL, this.serverName, this.nickname, this.guildImageURL,
                                         this.guildName, this.race, this.job, this.level, this.role, this.isConnected, this.extraData);
        }
    }
}
