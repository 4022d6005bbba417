package com.zalvovan.talk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The talk plug-in's preferences: the version last started and the name of the prohibited words
 * list last downloaded.
 */
public class TalkDataManager {
    /**
     * A file separate from the session preferences.
     */
    private static final String PREFERENCES_NAME = "com.zalvovan.talk";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "" before any version was stored.
     */
    public static String getVersion(Context context) {
        return getPreferences(context).getString("version", "");
    }

    public static void setVersion(Context context, String version) {
        getPreferences(context).edit().putString("version", version).apply();
    }

    public static String getProhibitedFileName(Context context) {
        // "" until a file name has been stored.
        return getPreferences(context).getString("prohibitedFileName", "");
    }

    public static void setProhibitedFileName(Context context, String fileName) {
        // apply() writes in the background. Reads in this process see the new name at once.
        getPreferences(context).edit().putString("prohibitedFileName", fileName).apply();
    }
}
