package com.zalvovan.core;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.util.Utils;

/**
 * Settings of the SDK read from the application's manifest meta-data, behind the Configuration facade.
 */
public class ConfigurationImpl {
    /** Meta-data key of the game code. */
    public static final String META_GAME_CODE = "com.zalvovan.gameCode";
    /** Meta-data key of the base URL of the servers the SDK talks to. */
    public static final String META_SERVER_URL = "com.zalvovan.serverUrl";
    /** Meta-data key of the switch that turns on the native libraries' logs. */
    public static final String META_USE_LOG = "com.zalvovan.useLog";

    private static final ConfigurationImpl instance = new ConfigurationImpl();

    public static ConfigurationImpl getInstance() {
        return instance;
    }

    public String getGameCode() {
        return getMetaDataString(META_GAME_CODE);
    }

    /**
     * Base URL of the servers (settings, sign-in, logs), e.g. http://127.0.0.1:18080.
     */
    public String getServerUrl() {
        return getMetaDataString(META_SERVER_URL);
    }

    public boolean getUseLog() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // This is false until ActivityManager has a context, whatever the manifest says.
        return context != null && Utils.getMetaDataBoolean(context, META_USE_LOG);
    }

    public String getLanguage() {
        return Configuration.getLanguage().getValue();
    }

    private String getMetaDataString(String key) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // This returns null until ActivityManager has a context, so the settings can only be read
        // after a context or activity has been set.
        return context == null ? null : Utils.getMetaDataString(context, key);
    }
}
