/*
 * Persists emoji settings in a private SharedPreferences file: a version string and the name of
 * the last downloaded state file. Every accessor first calls createPreference, which caches the
 * preferences in a static field on first use, and a null context turns setters into no-ops and
 * getters into null.
 */
package com.zalvovan.bnsmw;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Emoji
 */
public class EmojiDataManager {
    public static final String SETTING_FILENAME = "revolutionjpw.Emoji";
    public static final String KEY_VERSION = "revolutionjpw.EmojiVersion";
    public static final String KEY_PROHIBITED_FILENAME = "revolutionjpw.EmojiFileName";

    private static SharedPreferences preferences;

    /**
     * The first non-null context creates the cached instance; contexts passed later are not used
     * for it.
     */
    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setVersion(Context context, String version) {
        if (null != context) {
            createPreference(context);

            SharedPreferences.Editor editor = preferences.edit();
            // A null or empty version removes the key, so getVersion falls back to "1.2.0".
            if (TextUtils.isEmpty(version)) {
                editor.remove(KEY_VERSION);
            } else {
                editor.putString(KEY_VERSION, version);
            }
            // commit writes synchronously; its boolean result is ignored.
            editor.commit();
        }
    }

    public static String getVersion(Context context) {
        String version = null;

        if (null != context) {
            createPreference(context);
            version = preferences.getString(KEY_VERSION, "1.2.0");
        }

        return version;
    }

    public static void setProhibitedFileName(Context context, String filename) {
        if (null != context) {
            createPreference(context);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_PROHIBITED_FILENAME, filename);
            editor.commit();
        }
    }

    /**
     * Returns null when nothing is stored, which refreshProhibitedWords treats as needing a
     * download.
     */
    public static String getProhibitedFileName(Context context) {
        String fileName = null;

        if (null != context) {
            createPreference(context);
            fileName = preferences.getString(KEY_PROHIBITED_FILENAME, null);
        }

        return fileName;
    }
}
