package stubserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Part of the stand-in server (see StubServer): an HTTP status with a body, JSON unless said otherwise.
 */
public final class Answer {
    final int status;
    final byte[] body;
    final String contentType;

    private Answer(int status, String body) {
        this(status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private Answer(int status, byte[] body, String contentType) {
        this.status = status;
        this.body = body;
        this.contentType = contentType;
    }

    /** A file's bytes. */
    public static Answer bytes(byte[] body, String contentType) {
        return new Answer(200, body, contentType);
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
