/*
 * Routes the SDK's logging to Android's logcat. Five level methods pass the caller's tag and
 * message straight through. Three tracing methods record each public API call, return and callback
 * at info level under one shared tag. sendGameLog hands game events to the core LogImpl singleton.
 */
package com.zalvovan;

import java.util.Map;

/**
 * Logcat wrapper of the SDK, with API tracing and the game-event log.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class Log {
    private static final String API_TAG = "com.zalvovan.API";

    // The private constructor means the class is used only through its static methods.
    private Log() {
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches
        // android.util.Log. The other level methods do the same.
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void APICalled(String api, String params) {
        // The "called", "return" and "callback" prefixes let one logcat filter on API_TAG show
        // each API's full round trip in order.
        android.util.Log.i(API_TAG, "called " + api + " " + params);
    }

    public static void APIReturn(String api, String result) {
        android.util.Log.i(API_TAG, "return " + api + " " + result);
    }

    public static void APICallback(String api, String detail) {
        android.util.Log.i(API_TAG, "callback " + api + " " + detail);
    }

    public static void sendGameLog(int category, int id, String value, Map<String, Object> params) {
        com.zalvovan.core.LogImpl.getInstance().sendGameLog(category, id, value, params);
    }
}
