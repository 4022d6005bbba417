package net.zalvovan.crash.impl;

import com.zalvovan.Result;

/**
 * The outcome of a crash reporter request, in the SDK's Result codes: 0 when the server answered 2xx.
 */
class HttpResponse extends Result {
    HttpResponse(Result result) {
        // The super constructor does not take the HTTP status, so it is copied separately.
        super(result.getCode(), result.getDetailCode(), result.getMessage());
        setHttpStatusCode(result.getHttpStatusCode());
    }

    boolean isSuccessful() {
        return isSuccess();
    }

    int getStatusCode() {
        return getCode();
    }
}
