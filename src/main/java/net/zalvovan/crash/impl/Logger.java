package net.zalvovan.crash.impl;

/**
 * The crash reporter's log: the SDK's logger (uiview.webview.Logger) under the short names that the
 * components also use.
 */
class Logger extends net.zalvovan.crash.uiview.webview.Logger {
    /**
     * These are aliases only: d writes exactly what debug writes.
     */
    static void d(String msg) {
        debug(msg);
    }

    static void warn(String msg) {
        warning(msg);
    }
}
