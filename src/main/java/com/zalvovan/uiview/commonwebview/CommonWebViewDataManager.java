/*
 * Keeps a version string and per-key "not shown today" dates in one private SharedPreferences
 * file, which is opened lazily into a static field on first use. Saving a date first deletes every
 * other string entry whose value is not today's date, except the version key, so stored dates only
 * cover the current day. A saved date is read back with loadTransactions.
 */
package com.zalvovan.uiview.commonwebview;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class CommonWebViewDataManager {
    static final String TAG = "CommonWebViewDataManager";

    public static final String SETTING_FILENAME = "ZalvovanS.CommonWebView";
    public static final String KEY_VERSION = "ZalvovanS.CommonWebViewVersion";

    /**
     * Shared by all methods. createPreference must run first, and later contexts reuse the file
     * opened from the first one.
     */
    private static SharedPreferences preferences = null;

    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, context.MODE_PRIVATE);
        }
    }

    public static void setVersion(Context context, String version) {
        if (context == null) {
            return ;
        }
        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // An empty or null version removes the key, so getVersion falls back to 1.0.0.
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }

        editor.commit();
    }

    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        String version = preferences.getString(KEY_VERSION, "1.0.0");

        return version;
    }

    public static void saveNotShowToday(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }

        // Dates are stored as eight-digit yyyyMMdd strings using the default locale.
        SimpleDateFormat todayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date systemDate = new Date();
        String today = todayFormat.format(systemDate);

        createPreference(context);
        // Stale entries are removed before writing, so a key saved on an earlier day is deleted
        // here and only today's remain.
        removeNotUse(today);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, today);
        editor.commit();
    }

    /**
     * Saves a "not show today" record {date, url}: the url is not shown again on that day.
     */
    public static void saveTransaction(Context context, JSONObject transaction) {
        // The record's url is the key. optString gives an empty string when it is absent, and
        // saveNotShowToday then ignores it; a null transaction throws a NullPointerException here.
        saveNotShowToday(context, transaction.optString("url"));
    }

    public static String loadTransactions(Context context, String key) {
        // An empty key returns an empty string before preferences are touched, and an unknown key
        // also gives an empty string.
        if (TextUtils.isEmpty(key)) {
            return "";
        }

        createPreference(context);
        String value = preferences.getString(key, "");

        return value;
    }

    private static void removeNotUse(String systemTime) {
        // Non-string values and the version key are kept; each removal commits through its own
        // editor.
        Map<String, ?> items = preferences.getAll();
        Iterator<String> iterator = items.keySet().iterator();


        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = items.get(key);

            if (value != null && value instanceof String && !KEY_VERSION.equals(key)) {
                String saveDate = (String) value;
                if (!(saveDate.equals(systemTime))) {
                    System.out.println("Delete not use data");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove(key);
                    editor.commit();
                }
            }
        }
    }
}
