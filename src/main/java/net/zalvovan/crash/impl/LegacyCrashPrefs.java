/*
 * Reads the user name stored in the same "ZalvovanS.CrashReport" preference file that the core
 * component uses, through a lazily created single instance. initPrefs must run with a non-null
 * context before getUserName can return a stored value.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * legacy shared prefs manager class
 * read legacy prefs values
 */

@Deprecated
public class LegacyCrashPrefs {
    private SharedPreferences prefs;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static LegacyCrashPrefs getInstance() {
        if (null == InstanceHolder.instance) {
            InstanceHolder.instance = new LegacyCrashPrefs();
        }
        return InstanceHolder.instance;
    }

    @Deprecated
    public void initPrefs(Context context) {
        if (null == context) {
            return;
        }
        // Opens the file only once and removes three keys on that first open, as the core
        // component also does.
        if (null == prefs) {
            prefs =
                    context.getSharedPreferences("ZalvovanS.CrashReport", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("CrashReport.LastCrashPopup");
            editor.remove("CrashReport.Logging");
            editor.remove("CrashReport.Immediately");
            editor.commit();
        }
    }

    @Deprecated
    public String getUserName() {
        // Returns an empty string until initPrefs has opened the file, or when no name is stored.
        if (null != prefs) {
            return prefs.getString("CrashReport.UserName", "");
        }
        return "";
    }
    private static class InstanceHolder {
        private static LegacyCrashPrefs instance = null;
    }
}
