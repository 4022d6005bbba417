package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the game's web pages that the settings table names under {base}/web/ (home, forum, game
 * info...): each answer is a small HTML page, made from the request, that names the page's path, its query
 * and the cookies the app sent with it. The QR event page ({base}/web/qrcode/) also has the scan trigger that
 * asks the app's page object (ZalvovanS) for the scanner, and shows the code that the app hands back
 * (acceptQRCode). Also the latest version name of the app in its store.
 */
final class WebPagesArea implements StubServer.Area {
    @Override
    public void register(StubServer server) {
        server.setting("appVersionName", "1.0");
        server.handle("/web/", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) {
                Map<String, String> cookies = new TreeMap<>();
                String header = request.getHeader("Cookie");
                if (header != null) {
                    for (String cookie : header.split(";")) {
                        String[] pair = cookie.trim().split("=", 2);
                        cookies.put(pair[0], pair.length > 1 ? pair[1] : "");
                    }
                }
                StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                        .append(escape(request.getPath())).append("</title></head><body><h1>")
                        .append(escape(request.getPath())).append("</h1>");
                if (!request.getQuery().isEmpty()) {
                    html.append("<p>query: ").append(escape(request.getQuery().toString())).append("</p>");
                }
                html.append("<p>").append(cookies.isEmpty() ? "no cookies" : cookies.size() + " cookies").append("</p><ul>");
                for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                    html.append("<li>").append(escape(cookie.getKey())).append(" = ").append(escape(cookie.getValue())).append("</li>");
                }
                html.append("</ul>");
                if (request.getPath().startsWith("/web/qrcode/")) {
                    html.append("<button onclick=\"ZalvovanS.startQRCode()\">Scan a QR code</button><p id=\"code\"></p>")
                            .append("<script>function acceptQRCode(code) { document.getElementById('code').textContent = code; }</script>");
                }
                html.append("</body></html>");
                return Answer.bytes(html.toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            }
        });
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
