/*
 * Builds a character profile from a loosely typed map. Top-level keys are copied as strings or
 * parsed as numbers, an "extraInfo" JSON string supplies server, race, gender, class and stat
 * fields, and a "guildSummary" map supplies guild fields. Any key that is absent keeps its
 * default: an empty string, zero, authority -1 or representative "N". The getters return these
 * values, except the profile image URL, which is built from race, gender and job.
 */
package com.zalvovan.bnsmw;

import com.zalvovan.bnsmw.data.UrlManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CharacterProfileInfo {
    private String playerId = "", characterId = "", worldId = "";

    private String guildId = "", guildName = "";

    private int guildAuth = 0;

    private String profileImgURL = "";

    private int gender = 0;
    private String nickname = "";

    private String serverName = "";
    private int race = 0, job = 0;

    private int level = 0, levelEx = 0, faction = 0, factiongrade = 0;
    private String munpa = "";

    /**
     * -1 marks "no authority given"; getMunpagrade then falls back to guildAuth.
     */
    private int authority = -1;

    private int power = 0, hp_max = 0, total_attack = 0, total_defence = 0;

    private long accessTime = 0, syncTime = 0;

    private String extraData = "";

    private boolean isOnline = false;

    private String representative = "N";

    public CharacterProfileInfo() {

    }

    /**
     * The map must be non-null, and each key is skipped when its value is null. Numeric keys are
     * parsed from toString(), so a value such as "abc" for accessTime, syncTime, authority or lv
     * throws NumberFormatException out of the constructor.
     */
    public CharacterProfileInfo(Map<String, Object> map) {
        if (map.get("playerId") != null)
            playerId = map.get("playerId").toString();
        if (map.get("characterId") != null)
            characterId = map.get("characterId").toString();
        if (map.get("worldId") != null)
            worldId = map.get("worldId").toString();

        //프로필이미지
        if (map.get("profileImgURL") != null)
            profileImgURL = map.get("profileImgURL").toString();

        //닉네임
        if (map.get("profileName") != null)
            nickname = map.get("profileName").toString();

        if (map.get("representative") != null)
            representative = map.get("representative").toString();

        if (map.get("accessTime") != null)
            accessTime = Long.parseLong(map.get("accessTime").toString());

        if (map.get("syncTime") != null)
            syncTime = Long.parseLong(map.get("syncTime").toString());

        if (map.get("authority") != null)
            authority = Integer.parseInt(map.get("authority").toString());

        // extraInfo must be a JSON object string. A JSONException at any read ends the rest of
        // this block, but fields already assigned keep their new values, and the guild and level
        // steps below still run.
        if (map.get("extraInfo") != null) {
            String extraInfo = map.get("extraInfo").toString();
            try {
                JSONObject jObj = new JSONObject(extraInfo);
                if (jObj.has("server"))
                    serverName = jObj.getString("server");
                if (jObj.has("munpa"))
                    munpa = jObj.getString("munpa");
                if (jObj.has("race"))
                    race = jObj.getInt("race");
                if (jObj.has("gender"))
                    gender = jObj.getInt("gender");
                if (jObj.has("class"))
                    job = jObj.getInt("class");
                if (jObj.has("faction"))
                    faction = jObj.getInt("faction");
                if (jObj.has("factiongrade"))
                    factiongrade = jObj.getInt("factiongrade");
                if (jObj.has("levelEx"))
                    levelEx = jObj.getInt("levelEx");

                // character_stat is a second JSON string nested inside extraInfo. It is parsed
                // only when present and non-empty, so the four stat fields stay 0 otherwise.
                String stat = "";
                if (jObj.has("character_stat"))
                    stat = jObj.getString("character_stat");

                if (!stat.isEmpty()) {
                    JSONObject statObj = new JSONObject(stat);
                    if (statObj.has("power"))
                        power = statObj.getInt("power");
                    if (statObj.has("hp_max"))
                        hp_max = statObj.getInt("hp_max");
                    if (statObj.has("total_attack"))
                        total_attack = statObj.getInt("total_attack");
                    if (statObj.has("total_defence"))
                        total_defence = statObj.getInt("total_defence");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 길드 정보
        if (map.get("guildSummary") != null) {
            try {
                // guildSummary is cast to Map and wrapped as JSON. A value of another type throws
                // ClassCastException, which this catch does not handle.
                JSONObject jObj = new JSONObject((Map) map.get("guildSummary"));
                if (jObj.has("guildId"))
                    guildId = jObj.getString("guildId");
                if (jObj.has("guildName"))
                    guildName = jObj.getString("guildName");
                if (jObj.has("guildAuth"))
                    guildAuth = jObj.getInt("guildAuth");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (map.get("lv") != null)
            level = Integer.parseInt(map.get("lv").toString());
    }

    @Override
    public String toString() {
        // Only the two ids are printed.
        return "CharacterProfileInfo{" +
                "playerId='" + playerId + '\'' +
                ", characterId='" + characterId + '\'' +
                '}';
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getCharacterId() {
        return characterId;
    }

    public String getWorldId() {
        return worldId;
    }

    public String getGuildId() {
        return guildId;
    }

    public String getGuildName() {
        return guildName;
    }

    public void setGuildName(String guildName) {
        this.guildName = guildName;
    }

    public int getGuildAuth() {
        return guildAuth;
    }

    /**
     * The stored profileImgURL is not used here. The path is the UrlManager base plus
     * "profile/race_gender_job.png", e.g. race 2, gender 1, job 5 gives base +
     * "profile/2_1_5.png"; with no extraInfo the result is base + "profile/0_0_0.png".
     */
    public String getProfileImgURL() {
        String path = UrlManager.getInstance().getProfileImagePath();
        StringBuilder image = new StringBuilder();
        image.append("profile/");
        image.append(getRace());
        image.append('_');
        image.append(getGender());
        image.append('_');
        image.append(getJob());
        image.append(".png");
        return path + image;
    }

    public int getGender() {
        return gender;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String value) {
        nickname = value;
    }

    public String getServerName() {
        return serverName;
    }

    public int getRace() {
        return race;
    }

    public int getJob() {
        return job;
    }

    public int getLevel() {
        return level;
    }

    public int getLevelEx() {
        return levelEx;
    }

    public int getFaction() {
        return faction;
    }

    public int getFactiongrade() {
        return factiongrade;
    }

    public String getMunpa() {
        return munpa;
    }

    /**
     * Prefers an explicit authority over the guild's. For example, authority 3 returns 3, while
     * authority -1 with guildAuth 2 returns 2.
     */
    public int getMunpagrade() {
        if(getAuthority() != -1)
            return getAuthority();

        return getGuildAuth();
    }

    public void setAuthority(int authority) {
        this.authority = authority;
    }

    public int getAuthority() {
        return authority;
    }

    public int getPower() {
        return power;
    }

    public int getHpMax() {
        return hp_max;
    }

    public int getTotalAttack() {
        return total_attack;
    }

    public int getTotalDefence() {
        return total_defence;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public long getSyncTime() {
        return syncTime;
    }
    public void setRepresentative(String representative){
        this.representative = representative;
    }
    public String getRepresentative(){ return this.representative;}
}
