/*
 * Describes an SDK call's outcome as a fixed code, detail code and message, plus an HTTP status
 * that can be set after construction. isSuccess compares only the code with SUCCESS, so a nonzero
 * detail code never makes a result fail.
 */
package com.zalvovan;

import java.util.Locale;

/**
 * Outcome of an SDK call, handed to every callback.
 * Code 0 is success; a server's own error code is kept as the detail code.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Result {
    public static final int SUCCESS = 0;
    public static final int INVALID_PARAMETER = -1;
    // The constants share a high part: SERVER_ERROR, NETWORK_UNAVAILABLE and TIMEOUT use 0x1xxxx,
    // USER_CANCELLED uses 0x2xxxx, and the sign-in, argument and parse checks use 0x3xxxx.
    // INVALID_PARAMETER is -1.
    public static final int SERVER_ERROR = 0x10002;
    public static final int NETWORK_UNAVAILABLE = 0x10003;
    public static final int TIMEOUT = 0x10004;
    public static final int USER_CANCELLED = 0x20001;
    public static final int NOT_SIGNED_IN = 0x30001;
    public static final int INVALID_ARGUMENT = 0x30002;
    public static final int PARSE_ERROR = 0x30005;

    private final int code;
    private final int detailCode;
    private final String message;
    // This field is not final and stays 0 until setHttpStatusCode is called.
    private int httpStatusCode;

    public Result(int code, String message) {
        // The detail code defaults to 0.
        this(code, 0, message);
    }

    public Result(int code, int detailCode, String message) {
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII whatever the device locale. For example, PARSE_ERROR
        // (0x30005) prints as code=196613.
        return String.format(Locale.US, "Result{code=%d, detailCode=%d, message=%s, httpStatusCode=%d}",
                code, detailCode, message, httpStatusCode);
    }
}
