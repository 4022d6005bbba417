package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in server (see StubServer): one HTTP request, with what the areas read from it.
 */
public final class Request {
    private final HttpExchange exchange;
    private final byte[] bytes;
    private final String body;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        try (InputStream in = exchange.getRequestBody()) {
            this.bytes = in.readAllBytes();
        }
        this.body = new String(bytes, StandardCharsets.UTF_8);
    }

    /** The base URL that the client reached this server by. */
    public String getBaseUrl() {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    public String getMethod() {
        return exchange.getRequestMethod();
    }

    public String getPath() {
        return exchange.getRequestURI().getPath();
    }

    public String getHeader(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The body as it came. */
    public byte[] getBytes() {
        return bytes;
    }

    public Map<String, String> getQuery() {
        return decode(exchange.getRequestURI().getRawQuery());
    }

    /** The body as form parameters. */
    public Map<String, String> getForm() {
        return decode(body);
    }

    public JSONObject getJson() throws JSONException {
        return new JSONObject(body);
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
