package stubserver;

import org.json.JSONObject;

import java.util.Map;

/**
 * Part of the stand-in server (see StubServer): an HTTP status with a JSON body.
 */
public final class Answer {
    final int status;
    final String body;

    private Answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public static Answer ok(JSONObject body) {
        return new Answer(200, body.toString());
    }

    /** {"errorCode":0,"resultData":...}, the answer shape of the SDK's own servers. */
    public static Answer result(Map<String, ?> resultData) {
        return ok(new JSONObject(Map.of("errorCode", 0, "resultData", resultData)));
    }

    /** {"errorCode":status,"errorMessage":message} with that HTTP status. */
    public static Answer error(int status, String message) {
        return new Answer(status, new JSONObject(Map.of("errorCode", status, "errorMessage", message)).toString());
    }
}
