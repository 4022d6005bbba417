/*
 * Reads forum web-view settings by key through getSetting and turns them into strings or booleans,
 * with a built-in default for each key.
 */
package com.zalvovan.forum.Impl;

import com.zalvovan.core.SessionImpl;

/**
 * Settings of the forum web view, from the server's settings table.
 */
public class ConfigurationImpl {
    private static final ConfigurationImpl instance = new ConfigurationImpl();

    public static ConfigurationImpl getInstance() {
        return instance;
    }

    public String getForumWebViewURL() {
        return getSetting("guildForumUrl", "");
    }

    public boolean getForumUseDim() {
        return Boolean.parseBoolean(getSetting("forumUseDim", "false"));
    }

    public String getForumStrokeColor() {
        return getSetting("strokeColor", "#FFCC00");
    }

    public boolean getForumUseRotation() {
        return Boolean.parseBoolean(getSetting("forumUseRotation", "false"));
    }

    public boolean getForumUseFloatingBackButton() {
        return Boolean.parseBoolean(getSetting("forumUseFloatingBackButton", "true"));
    }

    /**
     * Each call looks the key up again. A null result gives the fallback. The boolean getters
     * parse with Boolean.parseBoolean, so any text other than a case-insensitive "true" reads as
     * false.
     */
    private static String getSetting(String key, String fallback) {
        String value = SessionImpl.getInstance().getUrl(key);
        return value == null ? fallback : value;
    }
}
