package net.zalvovan.crash.impl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The agreement server: whether a user of a game agreed that full crash reports are sent, and the user's
 * choice. It answers {"errorCode":0} for a user who agreed, 30001 for one who did not.
 */
final class AgreementApi {
    private static final String PATH = "/v1/agreement";

    private AgreementApi() {
    }

    static void requestAgreement(String url, String userKey, String gameCode, HttpRequest.ResponseCallback callback) {
        // GET and POST share the one path; only the method and the agreement parameter differ.
        new HttpRequest(url + PATH, "GET", null).sendParams(params(userKey, gameCode), callback);
    }

    static void sendAgreement(String url, String userKey, String gameCode, boolean agreed, HttpRequest.ResponseCallback callback) {
        Map<String, String> params = params(userKey, gameCode);
        // The server takes "Y" or "N", not a boolean.
        params.put("agreement", agreed ? "Y" : "N");
        new HttpRequest(url + PATH, "POST", null).sendParams(params, callback);
    }

    private static Map<String, String> params(String userKey, String gameCode) {
        // A LinkedHashMap keeps userKey before gameCd when sendParams reads them.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("userKey", userKey);
        params.put("gameCd", gameCode);
        return params;
    }
}
