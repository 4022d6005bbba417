package net.zalvovan.crash.uiview.webview;

import android.content.Context;

import org.json.JSONObject;

/**
 * The "do not show today" choices of the crash reporter's web view: each page's url with the day it was
 * ticked on ("yyyyMMdd").
 */
public class UrlDateCache {
    public static void saveUrlDate(Context context, JSONObject info) {
        // A missing url or date is stored as "" through optString. Saving the same url again
        // overwrites its day, and apply writes in the background.
        context.getSharedPreferences("net.zalvovan.crash.uiview.webview.UrlDateCache", Context.MODE_PRIVATE).edit()
                .putString(info.optString("url"), info.optString("date")).apply();
    }
}
