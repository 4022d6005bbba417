/*
 * Builds a single HTTP request through the constructor, addHeader and one of the execute
 * overloads, then runs it on AsyncTask's thread pool. Each overload only sets the body (or, for
 * the map form, the URL query or a form body) before the one-argument execute stores the listener
 * and starts the task. doInBackground opens the connection, applies the headers in insertion
 * order, writes the body, reads the status, headers and body, and maps exceptions to Result codes.
 * onPostExecute then hands the Result and the stored response to the listener. An AsyncTask runs
 * only once, so each instance serves one request.
 */
package com.zalvovan.network;

import android.net.Uri;
import android.os.AsyncTask;

import com.zalvovan.Log;
import com.zalvovan.Result;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request of the SDK, sent in the background. The listener is called on the main thread with
 * the response body; the Result keeps the HTTP status. Success is a 2xx answer; any other status is
 * SERVER_ERROR, a connection that can't be made is NETWORK_UNAVAILABLE, a timeout is TIMEOUT.
 */
public class HttpAsyncTask extends AsyncTask<Void, Void, Result> {
    private static final String TAG = "com.zalvovan.network.HttpAsyncTask";
    /**
     * Used for both the connect timeout and the read timeout; running out of either ends as
     * TIMEOUT.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Not final, because the map form of execute appends the query to it for a GET.
     */
    private String url;
    private final String method;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] body;
    /**
     * Written on the background thread and read in onPostExecute. It stays null when there is no
     * body stream or the request fails before reading.
     */
    private String response;
    private Map<String, List<String>> responseHeaders = Collections.emptyMap();
    private HttpAsyncTaskListener listener;

    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String response);
    }

    public HttpAsyncTask(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void execute(HttpAsyncTaskListener listener) {
        this.listener = listener;
        // Runs in parallel with other tasks instead of on AsyncTask's serial default executor.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the JSON object as the request body.
     */
    public void execute(JSONObject body, HttpAsyncTaskListener listener) {
        this.body = toBytes(body.toString());
        execute(listener);
    }

    /**
     * Sends the bytes as the request body (none when null).
     */
    public void execute(byte[] body, HttpAsyncTaskListener listener) {
        this.body = body;
        execute(listener);
    }

    /**
     * The headers of the answer; none before it came or when there was none.
     */
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * Sends the parameters in the query of a GET, else as a form body.
     */
    public void execute(Map<String, String> params, HttpAsyncTaskListener listener) {
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        String encoded = builder.build().getEncodedQuery();
        if ("GET".equals(method)) {
            url = url + (url.contains("?") ? "&" : "?") + encoded;
        } else {
            // A Content-Type the caller has already set is kept.
            if (!headers.containsKey("Content-Type")) {
                addHeader("Content-Type", "application/x-www-form-urlencoded");
            }
            // An empty map leaves the builder with no query, so encoded is null; here that becomes
            // an empty body.
            body = toBytes(encoded == null ? "" : encoded);
        }
        execute(listener);
    }

    @Override
    protected Result doInBackground(Void... params) {
        Log.d(TAG, method + " " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // With no body, no output stream is opened and the request is sent without one.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            responseHeaders = connection.getHeaderFields();
            // Example: 204 / 100 is 2, so it is a success; 404 / 100 is 4, so it becomes
            // SERVER_ERROR.
            boolean success = status / 100 == 2;
            // A failed status is read from the error stream, which can be null; read then returns
            // null.
            response = read(success ? connection.getInputStream() : connection.getErrorStream());
            Result result = success ? new Result(Result.SUCCESS, "success")
                    : new Result(Result.SERVER_ERROR, "HTTP " + status + " " + connection.getResponseMessage());
            result.setHttpStatusCode(status);
            return result;
        } catch (SocketTimeoutException e) {
            return new Result(Result.TIMEOUT, e.toString());
        } catch (UnknownHostException | ConnectException e) {
            return new Result(Result.NETWORK_UNAVAILABLE, e.toString());
        } catch (IOException | RuntimeException e) {
            return new Result(Result.SERVER_ERROR, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        Log.d(TAG, "onReceive " + url + " " + result);
        // With a null listener the result is only logged.
        if (listener != null) {
            listener.onReceive(result, response);
        }
    }

    private static byte[] toBytes(String text) {
        return text.getBytes(Charset.forName("UTF-8"));
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
