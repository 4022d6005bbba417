package net.zalvovan.crash.impl;

import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One request of the crash reporter, sent in the background by the SDK's HttpAsyncTask; the callback, if
 * any, gets the outcome, the answer's headers and its body on the main thread.
 */
class HttpRequest {
    enum RequestType {
        TYPE_CRASH_REPORT,
        TYPE_CONSOLE_LOG
    }

    interface ResponseCallback {
        void onResponse(HttpResponse response, Map<String, List<String>> headers, String body);
    }

    interface TextResponseCallback {
        void onResult(HttpResponse response, String body);
    }

    private final String url;
    private final HttpAsyncTask task;

    /**
     * @param headers request headers, or null for none
     */
    HttpRequest(String url, String method, HashMap<String, String> headers) {
        this.url = url;
        // The listener reads the response headers from this same task, so one HttpRequest stands
        // for exactly one request.
        this.task = new HttpAsyncTask(url, method);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                task.addHeader(header.getKey(), header.getValue());
            }
        }
    }

    /**
     * The request type only labels the log line. It does not change what is sent.
     */
    void sendBody(byte[] body, ResponseCallback callback, RequestType requestType) {
        // Logs the type and the url, never the body.
        Logger.debug(requestType + " to " + url);
        task.execute(body, listener(callback));
    }

    /**
     * Sends the parameters in the query of a GET, else as a form body.
     */
    void sendParams(Map<String, String> params, ResponseCallback callback) {
        task.execute(params, listener(callback));
    }

    private HttpAsyncTask.HttpAsyncTaskListener listener(final ResponseCallback callback) {
        return new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                // Without a callback the request is still sent, and its answer is dropped.
                if (callback != null) {
                    // Headers come from this request's task and are read only once it has
                    // answered.
                    callback.onResponse(new HttpResponse(result), task.getResponseHeaders(), response);
                }
            }
        };
    }
}
