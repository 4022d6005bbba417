/*
 * Static helpers that send non-empty messages to android.util.Log at five levels under one fixed
 * tag. Each message gets a prefix with the file, method and line number of the caller, read from
 * the current thread's stack trace. Null or empty messages are dropped.
 */
package net.zalvovan.crash.uiview.webview;

import android.text.TextUtils;

public class Logger {
    private static boolean enabled = true;
    private static final String TAG = "net.zalvovan.crash.uiview.webview.WebViewLayout";

    public static void debug(String msg) {
        if (enabled  && !TextUtils.isEmpty(msg)) android.util.Log.d(TAG, buildLogMessage(msg));
    }

    public static void info(String msg) {
        if (enabled  && !TextUtils.isEmpty(msg)) android.util.Log.i(TAG, buildLogMessage(msg));
    }

    public static void warning(String msg) {
        if (enabled  && !TextUtils.isEmpty(msg)) android.util.Log.w(TAG, buildLogMessage(msg));
    }

    public static void error(String msg) {
        if (enabled  && !TextUtils.isEmpty(msg)) android.util.Log.e(TAG, buildLogMessage(msg));
    }

    public static void verbose(String msg) {
        if (enabled  && !TextUtils.isEmpty(msg)) android.util.Log.v(TAG, buildLogMessage(msg));
    }

    private static String buildLogMessage(String msg) {
        // Frame index 4 is counted from a fixed call depth, so the prefix names the right caller
        // only when this is called directly from one of the five public methods; adding a wrapper
        // or another caller shifts the reported frame.
        StackTraceElement st = Thread.currentThread().getStackTrace()[4];
        return "[" + st.getFileName() + " > " +st.getMethodName()+" > #"+ st.getLineNumber()+"] " + msg;
    }
}
