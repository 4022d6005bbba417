package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app talks to over HTTP (settings, sign-in, community auth, log collector,
 * and what later areas add): one small program on 127.0.0.1 that keeps its state in memory and computes
 * every answer from the requests. Each area of endpoints is a class of its own, registered in start() by
 * one line. Tests start it on a free port (port 0); main takes the port.
 */
public final class StubServer {
    private final HttpServer http;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final List<Runnable> stops = new ArrayList<>();

    /** One area's answers: reads the request, returns the answer. */
    public interface Handler {
        Answer answer(Request request) throws Exception;
    }

    /** A group of endpoints: adds its paths and its settings-table entries to the server. */
    public interface Area {
        void register(StubServer server);
    }

    private StubServer(HttpServer http) {
        this.http = http;
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        new SettingsArea().register(server);
        new DeviceSignInArea().register(server);
        new CommunityAuthArea().register(server);
        new LogCollectorArea().register(server);
        new PushArea().register(server);
        new ProfileArea().register(server);
        new CrashReportArea().register(server);
        new ChatArea().register(server);
        new WebPagesArea().register(server);
        new MetaArea().register(server);
        server.http.setExecutor(Executors.newCachedThreadPool());
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(Integer.parseInt(args[0]));
        System.out.println("stub server listening on " + server.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        for (Runnable stop : stops) {
            stop.run();
        }
        http.stop(0);
    }

    /** Runs when the server stops, for an area with servers of its own. */
    public void onStop(Runnable stop) {
        stops.add(stop);
    }

    /** Answers the requests to the path and below it. */
    public void handle(String path, final Handler handler) {
        http.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Answer answer;
                try {
                    answer = handler.answer(new Request(exchange));
                } catch (Exception e) {
                    answer = Answer.error(400, e.toString());
                }
                exchange.getResponseHeaders().set("Content-Type", answer.contentType);
                exchange.sendResponseHeaders(answer.status, answer.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer.body);
                }
            }
        });
    }

    /**
     * Puts an entry in the settings table that the app loads (SessionImpl.getUrl). In the value,
     * {base} stands for the base URL that the request reached this server by. A null value takes the
     * entry out of the table.
     */
    public synchronized void setting(String key, String value) {
        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
    }

    synchronized Map<String, String> settings() {
        return new LinkedHashMap<>(settings);
    }
}
