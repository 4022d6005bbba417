/*
 * Reads and writes one string under the key "version" in a private shared-preferences file. apply
 * writes to disk in the background, but a read right after it already sees the new value in
 * memory.
 */
package com.zalvovan.profile;

import android.content.Context;

/**
 * The profile plug-in's preferences: the version last started ("" before any).
 */
public class ProfileDataManager {
    private static final String PREFERENCES_NAME = "com.zalvovan.profile";
    private static final String KEY_VERSION = "version";

    public static String getVersion(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_VERSION, "");
    }

    public static void setVersion(Context context, String version) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(KEY_VERSION, version).apply();
    }
}
