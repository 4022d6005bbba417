package com.zalvovan.push.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the push keeps on the device: the player that this device's push registration belongs to, and
 * the push switches that could not be sent for a player.
 */
public class PushDataManager {
    private static final String PREFERENCES = "com.zalvovan.push";
    private static final String PUSH_INFO = "pushInfo";
    /**
     * The player id is appended, so each player has a key of its own, e.g. "pushAllowFlag_42".
     */
    private static final String PUSH_ALLOW_FLAG = "pushAllowFlag_";

    private final SharedPreferences preferences;

    public PushDataManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The registration's player as JSON (playerId, authToken); "" forgets it, so a new token is
     * registered only once the app names a player again.
     */
    public void savePushInfo(String pushInfo) {
        preferences.edit().putString(PUSH_INFO, pushInfo).apply();
    }

    public String loadPushInfo() {
        // Empty when no player was ever saved or the saved one was forgotten.
        return preferences.getString(PUSH_INFO, "");
    }

    public void savePushAllowFlag(String playerId, int flag) {
        // The flag is kept per player and overwritten by the next one saved for the same id.
        preferences.edit().putInt(PUSH_ALLOW_FLAG + playerId, flag).apply();
    }
}
