package com.zalvovan.storage;

import android.content.Context;

/**
 * The session values the SDK keeps on the device.
 */
public class SessionDataManager {
    private static final String PREFERENCES = "com.zalvovan.storage.session";
    private static final String PLAYER_ID = "NMPlayerID";

    /**
     * Written with apply(), so the disk write happens in the background while reads in this
     * process see the new value at once.
     */
    public static void setPlayerID(Context context, String playerID) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PLAYER_ID, playerID).apply();
    }
}
