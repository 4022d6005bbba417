/*
 * Describes one guild and holds its master and members as CharacterInfo objects, built through
 * Builder. toJSONObject writes capitalized keys and nests each character through
 * CharacterInfo.toJSONObject. Builder.setJSONObject reads those keys back and rebuilds each
 * character through CharacterInfo's builder. memberCount is stored and serialized on its own and
 * is never computed from the member list.
 */
package com.zalvovan.bnsmw.userData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuildInfo {
    @Override
    public String toString() {
        // Nested characters print through CharacterInfo.toString, and the list prints through its
        // own toString.
        return "GuildInfo{" +
                "serverId='" + serverId + '\'' +
                ", serverName='" + serverName + '\'' +
                ", guildId='" + guildId + '\'' +
                ", guildName='" + guildName + '\'' +
                ", guildImageURL='" + guildImageURL + '\'' +
                ", guildNotice=" + guildNotice +
                ", masterCharacterInfo='" + masterCharacterInfo + '\'' +
                ", guildMemberCharacterInfoList='" + guildMemberCharacterInfoList + '\'' +
                ", memberCount='" + memberCount + '\'' +
                ", extraData='" + extraData + '\'' +
                '}';
    }

    /**
     * 출력용 JsonObject 리턴
     */
    public JSONObject toJSONObject()
    {
        // As in CharacterInfo, JSONObject.put leaves null strings out of the output.
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("ServerId"      ,   serverId);
            obj.put("ServerName"    ,   serverName);
            obj.put("GuildId"       ,   guildId);
            obj.put("GuildName"     ,   guildName);
            obj.put("GuildImageURL" ,   guildImageURL);
            obj.put("GuildNotice"   ,   guildNotice);

            // masterCharacterInfo stays null when built without a master; the key is then
            // omitted.
            if(masterCharacterInfo != null) {
                JSONObject masterObj = masterCharacterInfo.toJSONObject();
                obj.put("MasterCharacterInfo", masterObj);
            }

            // A null list omits the key, while an empty list writes an empty array.
            if(guildMemberCharacterInfoList != null) {
                JSONArray memberArray = new JSONArray();
                for(CharacterInfo info : guildMemberCharacterInfoList){
                    // Members use the same keys as the master, so the reader can parse both with
                    // CharacterInfo's builder.
                    memberArray.put(info.toJSONObject());
                }
                obj.put("GuildMemberCharacterInfoList", memberArray);
            }

            // Written as stored: a list of 3 members with memberCount 40 writes 3 array entries
            // and MemberCount 40.
            obj.put("MemberCount"   ,   memberCount);
            obj.put("ExtraData"     ,   extraData);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return obj;
    }
    /**
     * 서버 아이디
     */
    private String serverId;
    /**
     * 서버 이름
     */
    private String serverName;
    /**
     * 길드 아이디
     */
    private String guildId;
    /**
     * 길드 이름
     */
    private String guildName;
    /**
     * 길드 이미지 URL
     */
    private String guildImageURL;
    /**
     * 길드 공지
     */
    private String guildNotice;
    /**
     * 길드 마스터 캐릭터 정보
     */
    private CharacterInfo masterCharacterInfo;
    /**
     * 길드원 목록
     */
    private List<CharacterInfo> guildMemberCharacterInfoList;
    /**
     * 길드 멤버 수
     */
    private int memberCount;
    /**
     * 기타 정보
     */
    private String  extraData;

    /**
     * guildImageURL comes before guildName here, unlike the field order, and build() follows this
     * order. The member list is kept as the same object, not copied.
     */
    public GuildInfo(String serverId, String serverName, String guildId, String guildImageURL,
                     String guildName, String guildNotice, CharacterInfo masterCharacterInfo,
                     List<CharacterInfo> guildMemberCharacterInfo, int memberCount, String extradata) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.guildId = guildId;
        this.guildName = guildName;
        this.guildImageURL = guildImageURL;
        this.guildNotice = guildNotice;
        this.masterCharacterInfo = masterCharacterInfo;
        this.guildMemberCharacterInfoList = guildMemberCharacterInfo;
        this.memberCount = memberCount;
        this.extraData = extradata;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getGuildId() {
        return guildId;
    }

    public String getGuildName() {
        return guildName;
    }

    public String getGuildImageURL() {
        return guildImageURL;
    }

    public String getGuildNotice() {
        return guildNotice;
    }

    public CharacterInfo getMasterCharacterInfo() {
        return masterCharacterInfo;
    }

    /**
     * Returns the stored list itself, so changes made through it or by the builder's caller show
     * up in this GuildInfo.
     */
    public List<CharacterInfo> getGuildMemberCharacterInfo() {
        return guildMemberCharacterInfoList;
    }

    public int getMemberCount() {
        return memberCount;
    }

    /**
     * A new builder starts with null strings and references and with memberCount 0.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Mutable and reusable. extraData has no setter and is filled only by setJSONObject.
     */
    public static class Builder {

        /**
         * 서버 아이디
         */
        private String serverId;
        /**
         * 서버 이름
         */
        private String serverName;
        /**
         * 길드 아이디
         */
        private String guildId;
        /**
         * 길드 이름
         */
        private String guildName;
        /**
         * 길드 이미지 URL
         */
        private String guildImageURL;
        /**
         * 길드 공지
         */
        private String guildNotice;
        /**
         * 길드 마스터 캐릭터 정보
         */
        private CharacterInfo masterCharacterInfo;
        /**
         * 길드원 목록
         */
        private List<CharacterInfo> guildMemberCharacterInfoList;
        /**
         * 길드 멤버 수
         */
        private int memberCount;
        /**
         * 기타 정보
         */
        private String  extraData;

        public Builder setServerId(String serverId) {
            this.serverId = serverId;
            return this;
        }

        public Builder setServerName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        public Builder setGuildId(String guildId) {
            this.guildId = guildId;
            return this;
        }

        public Builder setGuildName(String guildName) {
            this.guildName = guildName;
            return this;
        }

        public Builder setGuildImageURL(String guildImageURL) {
            this.guildImageURL = guildImageURL;
            return this;
        }

        public Builder setGuildNotice(String guildNotice) {
            this.guildNotice = guildNotice;
            return this;
        }

        public Builder setMasterCharacterInfo(CharacterInfo masterCharacterInfo) {
            this.masterCharacterInfo = masterCharacterInfo;
            return this;
        }

        /**
         * Keeps the caller's list reference, and build() hands that same list to the GuildInfo.
         */
        public Builder setGuildMemberCharacterInfoList(List<CharacterInfo> memberCharacterList) {
            this.guildMemberCharacterInfoList = memberCharacterList;
            return this;
        }

        public Builder setMemberCount(int memberCount) {
            this.memberCount = memberCount;
            return this;
        }

        public Builder setJSONObject(JSONObject jsonObject)
        {
            // With null input the builder is left unchanged.
            if (jsonObject != null) {
                // The keys are the capitalized ones that toJSONObject writes.
                this.serverId = jsonObject.optString("ServerId");
                this.serverName = jsonObject.optString("ServerName");
                this.guildId = jsonObject.optString("GuildId");
                this.guildName = jsonObject.optString("GuildName");
                this.guildImageURL = jsonObject.optString("GuildImageURL");
                this.guildNotice = jsonObject.optString("GuildNotice");
                // optJSONObject returns null when the key is missing or is not an object. The
                // master then keeps any value set earlier, unlike the string fields, which are
                // reset to empty strings.
                JSONObject masterCharacterInfo = jsonObject.optJSONObject("MasterCharacterInfo");
                if(masterCharacterInfo != null)
                {
                    this.masterCharacterInfo = CharacterInfo.newBuilder()
                            .setJSONObject(masterCharacterInfo)
                            .build();
                }
                // The member list follows the same rule: if the key is absent or is not an array,
                // the earlier list stays.
                JSONArray guildMemberCharacterInfo = jsonObject.optJSONArray("GuildMemberCharacterInfoList");
                if (guildMemberCharacterInfo != null) {
                    List<CharacterInfo> memberList = new ArrayList<>();
                    // Entries that are not objects are skipped. So [obj, "x", obj] yields two
                    // members, and the list can be shorter than the array.
                    for(int i=0; i<guildMemberCharacterInfo.length(); i++){
                        JSONObject characterObj = guildMemberCharacterInfo.optJSONObject(i);
                        if(characterObj != null) {
                            CharacterInfo info = CharacterInfo.newBuilder()
                                    .setJSONObject(characterObj)
                                    .build();
                            memberList.add(info);
                        }
                    }
                    // A new ArrayList replaces any list set earlier, even when every entry was
                    // skipped and the list is empty.
                    this.guildMemberCharacterInfoList = memberList;
                }

                // Read on its own and not checked against the list. A missing key gives 0.
                this.memberCount = jsonObject.optInt("MemberCount");
                this.extraData = jsonObject.optString("ExtraData");

            }

            return this;
        }

        /**
         * No checks are made, so master and list may be null, in which case toJSONObject leaves
         * out their keys.
         */
        public GuildInfo build() {
            return new GuildInfo(this.serverId, this.serverName, this.guildId, this.guildImageURL,
                                    this.guildName, this.guildNotice, this.masterCharacterInfo,
                                    this.guildMemberCharacterInfoList, this.memberCount, this.extraData);
        }
    }
}
