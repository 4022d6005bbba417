package net.zalvovan.crash.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * The code that a network-event log gives each kind of failed request, by exception class; any other
 * exception counts as 1.
 */
final class ErrorCategory {
    /**
     * Keys are full class names, so a subclass of a listed exception, such as
     * SSLHandshakeException, has no key of its own.
     */
    static final Map<String, Integer> codes = new HashMap<String, Integer>();
    static {
        codes.put("java.net.SocketTimeoutException", 2);
        codes.put("java.net.UnknownHostException", 3);
        codes.put("java.net.ConnectException", 4);
        codes.put("javax.net.ssl.SSLException", 5);
        codes.put("java.io.IOException", 6);
    }

    private ErrorCategory() {
    }
}
