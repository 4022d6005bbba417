package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

/**
 * Public settings of the SDK: zone, language, game code, market and SDK version.
 * The game code and the server come from the manifest meta-data (see core.ConfigurationImpl).
 */
public class Configuration {
    /**
     * Translucent platform theme with no title bar, shared as a constant so every SDK window can
     * use the same one.
     */
    public static final int UIVIEW_DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;

    private static final String MARKET = "google";
    private static final String SDK_VERSION = "4.4.0";

    /**
     * "real" until setZone is called; createSession loads the server settings for whatever zone is
     * set then, so call setZone first.
     */
    private static String zone = "real";
    private static Language language = Language.JAPANESE;

    public enum Language {
        JAPANESE("ja");

        private final String value;

        Language(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static void setZone(String zone) {
        Log.APICalled("Configuration.setZone", zone);
        Configuration.zone = zone;
    }

    public static String getZone() {
        return zone;
    }

    public static void setLanguage(Language language) {
        // String.valueOf lets a null language be logged; the null is still stored and returned by
        // getLanguage.
        Log.APICalled("Configuration.setLanguage", String.valueOf(language));
        Configuration.language = language;
    }

    public static Language getLanguage() {
        return language;
    }

    public static String getGameCode() {
        return ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getMarket() {
        return MARKET;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * The localization level the server sets for this game ("" until the settings are loaded).
     */
    public static String getLocalizedLevel() {
        // The server setting is read by its key; a null from the session becomes "", so callers
        // never get null.
        String level = com.zalvovan.core.SessionImpl.getInstance().getUrl("localizedLevel");
        return level == null ? "" : level;
    }
}
