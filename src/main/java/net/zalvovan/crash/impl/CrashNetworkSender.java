/*
 * Sends crash data over HTTP and UDP through static helpers that wrap HttpRequest. Crash reports
 * and console logs are gzip-compressed and posted with matching Content-Type and Content-Encoding
 * headers. GET calls with parameters pass the response text to a callback, and the UDP helpers
 * send either a compressed JSON array or a prepared packet. Results arrive through the supplied
 * callbacks, and the console-log upload deletes its file once a response arrives.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * All crash report network interface call implementation class
 */
class CrashNetworkSender {
    /**
     * Only "POST" and "GET" build a request; any other method sends nothing and never calls the
     * callback. A GET request is built without headers.
     */
    private static void sendRequest(String url, String method, byte[] body, HashMap<String, String> headers, HttpRequest.RequestType requestType, HttpRequest.ResponseCallback callback) {
        HttpRequest request = null;

        if (method.equals("POST")) {
            request = new HttpRequest(url, "POST", headers);
        } else if (method.equals("GET")) {
            request = new HttpRequest(url, "GET", null);
        }

        if (null != request) {
            request.sendBody(body, callback, requestType);
        }
    }

    /**
     * Handles the method the same way as sendRequest but sends the map as parameters instead of a
     * raw body.
     */
    private static void sendRequestWithParams(String url, String method, Map<String, String> params, HashMap<String, String> headers, HttpRequest.ResponseCallback callback) {
        HttpRequest request = null;

        if (method.equals("POST")) {
            request = new HttpRequest(url, "POST", headers);
        } else if (method.equals("GET")) {
            request = new HttpRequest(url, "GET", null);
        }

        if (null != request) {
            request.sendParams(params, callback);
        }
    }
    /**
     * @param params query params
     * @param callback callback for responses
     */
    static void getRequest(String url, Map<String, String> params, final HttpRequest.TextResponseCallback callback) {
        // Logs with params.toString(), so params must not be null.
        Logger.debug("params : " + params.toString()+ "\n" + "Method : " + "GET" + "\n" + "url : " + url);
        sendRequestWithParams(url, "GET", params, null, new HttpRequest.ResponseCallback() {
            @Override
            public void onResponse(HttpResponse response, Map<String, List<String>> responseHeaders, String responseBody) {
                // A failed response still reaches the callback, with a null body, so callers must
                // check the response before using the text.
                if (response.isSuccessful()) {
                    if (null != callback) {
                        callback.onResult(response, responseBody);
                    }
                } else {
                    if (null != callback) {
                        callback.onResult(response, null);
                    }
                }
            }
        });
    }
    /**
     * @param url    request url
     * @param method http method
     * @param body   body
     * @param headers request headers
     * @param callback callback for responses
     */
    static void sendRawRequest(String url, String method, byte[] body, HashMap<String, String> headers, HttpRequest.ResponseCallback callback) {
        // Unlike sendRequest, any method string is accepted; a null or empty body sends nothing,
        // and the callback is then never called.
        HttpRequest request = new HttpRequest(url, method, headers);
        if (null != body && body.length > 0) {
            request.sendBody(body, callback, HttpRequest.RequestType.TYPE_CRASH_REPORT);
        }
    }
    /**
     *
     * @param url       report api url
     * @param isAppcr   whether the body is sent as flatbuffers instead of json
     * @param body      body
     * @param callback  callback after request complete
     */
    static void reportCrash(String url, boolean isAppcr, byte[] body, HttpRequest.ResponseCallback callback) {
        Logger.debug("report to url = " + url);

        byte[] compressed = null;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Encoding", "gzip");

        // Both formats are gzip-compressed the same way; only the Content-Type differs.
        if (isAppcr) {
            headers.put("Content-Type", "application/flatbuffers; charset=utf-8");
            compressed = CrashCompressionUtil.compress(body);
        } else {
            headers.put("Content-Type", "application/json; charset=utf-8");
            compressed = CrashCompressionUtil.compress(body);
        }
        sendRequest(url, "POST", compressed, headers, HttpRequest.RequestType.TYPE_CRASH_REPORT, callback);
    }

    /**
     * Reads the file line by line into one string, ending every line with "\n", then posts it
     * gzip-compressed.
     */
    static void uploadConsoleLog(String url, final File file) {
        if (null == file) {
            return;
        }

        byte[] compressedBody;
        try {
            StringBuilder builder = new StringBuilder();
            String line;
            BufferedReader br = new BufferedReader(new FileReader(file));
            while ((line = br.readLine()) != null) {
                builder.append(line).append('\n');
            }
            compressedBody = CrashCompressionUtil.compressString(builder.toString());
            br.close();
        } catch (IOException ignore) {
            // A read error returns before any request is made, so the file is kept.
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Content-Encoding", "gzip");

        sendRequest(url, "POST", compressedBody, headers, HttpRequest.RequestType.TYPE_CONSOLE_LOG, new HttpRequest.ResponseCallback() {
            @Override
            public void onResponse(HttpResponse response, Map<String, List<String>> responseHeaders, String responseBody) {
                // The file is deleted on any response, successful or not.
                CrashFileStore.deleteFile(file);
            }
        });
    }

    /**
     * Sends one compressed JSON array [gameCode, "android", logVersion, authToken] to ip:port, and
     * sends nothing when authToken is empty. I/O errors are only logged.
     */
    static void sendUdpDatagram2(String ip, int port, String authToken, String gameCode, String logVersion) {
        if (TextUtils.isEmpty(authToken)) {
            return;
        }

        try {
            DatagramSocket socket = new DatagramSocket();

            JSONArray array = new JSONArray();
            array.put(gameCode);
            array.put("android");
            array.put(logVersion);

            if (false == TextUtils.isEmpty(authToken)) {
                array.put(authToken);
            }

            byte[] compressed = CrashCompressionUtil.compressString(array.toString());

            InetAddress address = InetAddress.getByName(ip);
            DatagramPacket packet = new DatagramPacket(compressed, compressed.length, address, port);

            socket.send(packet);
            socket.close();

        } catch (IOException e) {
            Logger.error("Exception occurrend during sendUdpDatagram(..). Error message : " + e.getMessage());
        }
    }
    /**
     * Sends the packet unless the socket is already closed. Passing endLogging as true closes the
     * socket afterwards, so later calls with the same socket send nothing.
     */
    static void sendDatagram(DatagramSocket socket, DatagramPacket packet, boolean endLogging) {
        try {
            if (!socket.isClosed()) {
                socket.send(packet);
            }
            if (endLogging) {
                socket.close();
            }
        } catch (IOException e) {
            Logger.error("Exception occurrend during sendUdpDatagram(..). Error message : " + e.getMessage());
        }
    }
}
