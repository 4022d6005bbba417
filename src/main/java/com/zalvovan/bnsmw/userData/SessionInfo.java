/*
 * Holds the player IDs, tokens, character ID and world ID for a session. It turns them into a
 * key-value map together with the game code and language from Configuration. Only non-null values
 * get a key, so the map's contents depend on which constructor and setters were used.
 */
package com.zalvovan.bnsmw.userData;

import android.util.Log;

import com.zalvovan.Configuration;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SessionInfo {
    /**
     * cPlayerId/cToken and gPlayerId/gToken are set in pairs by the constructors, and each value
     * maps to its own key in getSessionInfoMap.
     */
    private String cPlayerId;
    private String cToken;
    private String gPlayerId;
    private String gToken;
    private String characterId;
    private String worldId;

    public SessionInfo() {
    }

    /**
     * Leaves the g pair, characterId and worldId null, so getSessionInfoMap has no NMPlayerID,
     * NMGameToken or NMCharacterID keys until they are set.
     */
    public SessionInfo(String cPlayerId, String cToken) {
        this.cPlayerId = cPlayerId;
        this.cToken = cToken;
    }

    public SessionInfo(String cPlayerId, String cToken, String gPlayerId, String gToken) {
        this.cPlayerId = cPlayerId;
        this.cToken = cToken;
        this.gPlayerId = gPlayerId;
        this.gToken = gToken;
    }

    public String getCPlayerId() {
        return this.cPlayerId;
    }

    public String getCToken() {
        return this.cToken;
    }

    public String getGPlayerId() {
        return this.gPlayerId;
    }

    public String getGToken() {
        return this.gToken;
    }

    public String getCharacterId() {
        return this.characterId;
    }

    public String getWorldId() {
        return this.worldId;
    }

    public void setCPlayerId(String cPlayerId) {
        this.cPlayerId = cPlayerId;
    }

    public void setCToken(String cToken) {
        this.cToken = cToken;
    }

    /**
     * This setter's name has a lowercase g, unlike the getter getGPlayerId.
     */
    public void setgPlayerId(String gPlayerId) {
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
     * Builds a fresh HashMap on each call. For example, a session made with the two-argument
     * constructor, with a game code and language configured, gives NMGameCode, NMLanguage, cPID
     * and cToken. worldId never becomes a key.
     */
    public Map<String, String> getSessionInfoMap() {
        HashMap<String, String> values = new HashMap<>();
        Locale locale = Locale.getDefault();
        String localeStr = locale.toString();
        if (Configuration.getGameCode() != null) {
            values.put("NMGameCode", Configuration.getGameCode());
        }

        if (Configuration.getLanguage().getValue() != null) {
            values.put("NMLanguage", Configuration.getLanguage().getValue());
        }

        if (this.gPlayerId != null) {
            values.put("NMPlayerID", this.gPlayerId);
        }

        if (this.gToken != null) {
            values.put("NMGameToken", this.gToken);
        }

        if (this.characterId != null) {
            values.put("NMCharacterID", this.characterId);
        }

        if (this.cPlayerId != null) {
            values.put("cPID", this.cPlayerId);
        }

        if (this.cToken != null) {
            values.put("cToken", this.cToken);
        }

        // Only the keys are logged so that tokens stay out of the log
        Log.d("getSessionInfoMap", "values : " + values.keySet());
        // The caller gets a new map that it may change without affecting this object.
        return values;
    }
}
