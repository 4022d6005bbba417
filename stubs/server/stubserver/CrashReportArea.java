package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the crash reporter's servers (net.zalvovan.crash): its settings (the URLs below on this
 * server, found through the settings-table entry crashReportConfigUrl), the collectors of crash reports
 * and app-load logs, which keep what they receive, gzip-decoded, and list the reports on a GET, and the
 * agreement server, which answers from the choice it stored for each user of a game.
 */
final class CrashReportArea implements StubServer.Area {
    /** The agreement server's answer for a user who has not agreed. */
    private static final int NOT_AGREED = 30001;

    private final List<JSONObject> reports = new ArrayList<>();
    private final List<JSONObject> appLoads = new ArrayList<>();
    private final Map<String, Boolean> agreements = new HashMap<>();

    @Override
    public void register(StubServer server) {
        server.setting("crashReportConfigUrl", "{base}/crash/config");
        server.handle("/crash/config", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) {
                if (request.getQuery().getOrDefault("gameCd", "").isEmpty()) {
                    return Answer.error(400, "gameCd is missing");
                }
                String base = request.getBaseUrl();
                JSONArray result = new JSONArray();
                result.put(SettingsArea.entry("domain", base));
                result.put(SettingsArea.entry("report_url", "/crash/report"));
                result.put(SettingsArea.entry("appload_url", "/crash/appload"));
                result.put(SettingsArea.entry("agreement_url", base + "/crash"));
                result.put(SettingsArea.entry("send_info_url", base + "/web/crash-terms/"));
                result.put(SettingsArea.entry("agreement_popup", "1"));
                result.put(SettingsArea.entry("agreement_more_info", "1"));
                result.put(SettingsArea.entry("minimal_info_send_use", "1"));
                result.put(SettingsArea.entry("logcat_line", "100"));
                return Answer.ok(new JSONObject(Map.of("result", result)));
            }
        });
        server.handle("/crash/report", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) throws Exception {
                if ("GET".equals(request.getMethod())) {
                    synchronized (reports) {
                        return Answer.ok(new JSONObject(Map.of("reports", new JSONArray(reports))));
                    }
                }
                return keep(reports, request);
            }
        });
        server.handle("/crash/appload", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) throws Exception {
                return keep(appLoads, request);
            }
        });
        server.handle("/crash/v1/agreement", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) {
                boolean post = "POST".equals(request.getMethod());
                Map<String, String> params = post ? request.getForm() : request.getQuery();
                String user = params.getOrDefault("gameCd", "") + "/" + params.getOrDefault("userKey", "");
                synchronized (agreements) {
                    if (post) {
                        agreements.put(user, "Y".equals(params.get("agreement")));
                    } else if (!agreements.getOrDefault(user, false)) {
                        return Answer.ok(new JSONObject(Map.of("errorCode", NOT_AGREED, "errorMessage", "the user has not agreed")));
                    }
                    return Answer.ok(new JSONObject(Map.of("errorCode", 0)));
                }
            }
        });
    }

    /** Keeps the gzipped JSON body, decoded, and answers how many the list holds. */
    private static Answer keep(List<JSONObject> list, Request request) throws IOException, JSONException {
        if (!"gzip".equals(request.getHeader("Content-Encoding"))) {
            return Answer.error(415, "a gzip body is expected");
        }
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(request.getBytes()));
        JSONObject log = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        synchronized (list) {
            list.add(log);
            return Answer.ok(new JSONObject(Map.of("errorCode", 0, "count", list.size())));
        }
    }
}
