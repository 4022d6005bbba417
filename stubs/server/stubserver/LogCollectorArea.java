package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the log collector (game logs, platform logs, ad attribution): keeps every log it receives,
 * with the path it came to, and answers how many it holds; a GET lists them.
 */
final class LogCollectorArea implements StubServer.Area {
    private final List<JSONObject> logs = new ArrayList<>();

    @Override
    public void register(StubServer server) {
        server.handle("/log/", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) throws Exception {
                if (request.getMethod().equals("GET")) {
                    synchronized (logs) {
                        return Answer.result(Map.of("logs", new JSONArray(logs)));
                    }
                }
                JSONObject log = request.getJson().put("path", request.getPath());
                synchronized (logs) {
                    logs.add(log);
                    return Answer.result(Map.of("count", logs.size()));
                }
            }
        });
    }
}
