/*
 * Holds the identifiers and tokens of one community login session, along with character, world,
 * guild and sanction details, and turns the ids and tokens into a string map. Callers build it
 * through chained constructors or setters and read it back through getters. getSessionInfoMap
 * returns the five keyed values. Any field that no constructor or setter was given keeps its
 * empty-string default.
 */
package com.zalvovan.bnsmw;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CommunitySessionInfo {

	/**
	 * Every field starts as an empty string, so a field not passed to a constructor reads as empty
	 * rather than null.
	 */
	private String cPlayerId = "";
	private String cToken = "";
	private String gPlayerId = "";
	private String gToken = "";
	private String characterId = "";
	private String worldId = "";
	private String guildId = "";
	private String guildName = "";
	private String nickname = "";
	private String statusCode = "";
	private String sanctionReason = "";

	public CommunitySessionInfo() {}

	public CommunitySessionInfo(String cPlayerId, String cToken) {
		this();
		this.cPlayerId = cPlayerId;
		this.cToken = cToken;
	}

	public CommunitySessionInfo(String cPlayerId, String cToken, String gPlayerId, String gToken, String statusCode, String sanctionReason) {
		this(cPlayerId, cToken);
		this.gPlayerId = gPlayerId;
		this.gToken = gToken;
		this.statusCode = statusCode;
		this.sanctionReason = sanctionReason;
	}

	/**
	 * Chains to the six-argument constructor, which chains to the two-argument one and then the
	 * no-argument one, so each level sets only its own fields; values are stored as given, nulls
	 * included.
	 */
	public CommunitySessionInfo(String cPlayerId, String cToken, String gPlayerId, String gToken, String statusCode, String sanctionReason,
	                            String characterId, String worldId, String guildId, String guildName, String nickname) {
		this(cPlayerId, cToken, gPlayerId, gToken, statusCode, sanctionReason);
		this.characterId = characterId;
		this.worldId = worldId;
		this.guildId = guildId;
		this.guildName = guildName;
		this.nickname = nickname;
	}

	public String getCPlayerId() {
		return cPlayerId;
	}

	public String getCToken() {
		return cToken;
	}

	public String getGPlayerId() {
		return gPlayerId;
	}

	public String getGToken() {
		return gToken;
	}

	public String getCharacterId() {
		return characterId;
	}

	public String getWorldId() {
		return worldId;
	}

	/**
	 * The long constructor can store null in the guild and nickname fields, so these getters map
	 * null to an empty string; the other getters return whatever was stored.
	 */
	public String getGuildId() {
		return guildId == null ? "" : guildId;
	}

	public String getGuildName() {
		return guildName == null ? "" : guildName;
	}

	public String getNickname() {
		return nickname == null ? "" : nickname;
	}

	public void setCPlayerId(String cPlayerId) {
		this.cPlayerId = cPlayerId;
	}

	public void setCToken(String cToken) {
		this.cToken = cToken;
	}

	public void setGPlayerId(String gPlayerId) {
		this.gPlayerId = gPlayerId;
	}

	public void setGToken(String gToken) {
		this.gToken = gToken;
	}

	public void setCharacterId(String characterId) {
		this.characterId = characterId;
	}

	public void setWorldId(String worldId) {
		this.worldId = worldId;
	}

	/**
	 * Unlike the other setters, the guild and nickname setters store an empty string in place of
	 * null.
	 */
	public void setGuildId(String guildId) {
		this.guildId = guildId == null ? "" : guildId;
	}

	public void setGuildName(String guildName) {
		this.guildName = guildName == null ? "" : guildName;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname == null ? "" : nickname;
	}

	/**
	 * Builds a fresh map of five entries: game player id, game token, community player id,
	 * community token and character id. A null field becomes an empty value, so a session with
	 * gPlayerId null yields NMPlayerID mapped to an empty string. World, guild, nickname, status
	 * and sanction fields are left out.
	 */
	public Map<String, String> getSessionInfoMap() {
		final Map<String, String> values = new HashMap<>();

		Locale.getDefault().toString();
		if(gPlayerId != null) {
			values.put("NMPlayerID", gPlayerId);
		} else {
			values.put("NMPlayerID", "");
		}

		if(gToken != null) {
			values.put("NMGameToken", gToken);
		} else {
			values.put("NMGameToken", "");
		}

		if(cPlayerId != null) {
			values.put("cPID", cPlayerId);
		} else {
			values.put("cPID", "");
		}

		if(cToken != null) {
			values.put("cToken", cToken);
		} else {
			values.put("cToken", "");
		}

		if(characterId != null) {
			values.put("NMCharacterID", characterId);
		} else {
			values.put("NMCharacterID", "");
		}

		// only the keys are logged, the map holds session tokens
		Log.d("getSessionInfoMap", "values : " + values.keySet());
		return values;
	}
	
	/**
	 * Gives the same five keys as getSessionInfoMap, all with empty values, for callers that have
	 * no session; logging the whole map therefore shows only keys and empty values.
	 */
	public static Map<String, String> getEmptySessionInfoMap() {
		final Map<String, String> values = new HashMap<>();
		
		Locale.getDefault().toString();
		values.put("NMPlayerID", "");
		values.put("NMGameToken", "");
		values.put("cPID", "");
		values.put("cToken", "");
		values.put("NMCharacterID", "");
		
		Log.d("getSessionInfoMap", "values : " + values);
		return values;
	}

	@Override
	public String toString() {
		return "CommunitySessionInfo{" +
				"cPlayerId='" + cPlayerId + '\'' +
				", cToken='" + cToken + '\'' +
				", gPlayerId='" + gPlayerId + '\'' +
				", gToken='" + gToken + '\'' +
				", characterId='" + characterId + '\'' +
				", worldId='" + worldId + '\'' +
				", guildId='" + guildId + '\'' +
				", nickname='" + nickname + '\'' +
				", statusCode='" + statusCode + '\'' +
				", sanctionReason='" + sanctionReason + '\'' +
				'}';
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getSanctionReason() {
		return sanctionReason;
	}
}
