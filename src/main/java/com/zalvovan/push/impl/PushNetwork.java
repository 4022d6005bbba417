package com.zalvovan.push.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests of the push: the push server (settings key pushUrl) and the pictures of push messages.
 * Listeners are called on the main thread.
 */
public class PushNetwork {
    private static final String TAG = "com.zalvovan.push.impl.PushNetwork";
    private static final String PUSH_URL_KEY = "pushUrl";

    public interface GetBitmapListener {
        void onGet(int resultCode, Bitmap bitmap);
    }

    /** The answer of the push server: resultData, or null when the Result is a failure. */
    public interface RequestListener {
        void onReceive(Result result, JSONObject resultData);
    }

    /**
     * Downloads the picture; the listener gets 0 and the bitmap, else an error code and null.
     */
    public static void getBitmap(Context context, final String url, final GetBitmapListener listener) {
        // Runs on the shared thread pool; onPostExecute, and so the listener, runs on the main
        // thread.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = new URL(url).openStream()) {
                    // decodeStream gives null for data that isn't an image, which the listener
                    // gets as SERVER_ERROR.
                    return BitmapFactory.decodeStream(in);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "getBitmap " + url + " " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Result.SUCCESS comes only with a bitmap, Result.SERVER_ERROR always with null.
                listener.onGet(bitmap == null ? Result.SERVER_ERROR : Result.SUCCESS, bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The game code and the player's id, with its auth token when given. */
    public static Map<String, String> playerParams(String playerId, String token) {
        Map<String, String> params = new HashMap<>();
        params.put("gameCode", Configuration.getGameCode());
        // A null player id is sent as an empty string, so the key is always there.
        params.put("playerId", playerId == null ? "" : playerId);
        // A null token leaves authToken out; an empty one is sent empty.
        if (token != null) {
            params.put("authToken", token);
        }
        // A new mutable map, so register can add its own keys to it.
        return params;
    }

    /**
     * Sends the parameters to the path of the push server, which answers
     * {"errorCode":0,"resultData":{...}}; another errorCode is a SERVER_ERROR with it as detail code.
     */
    public static void request(String method, String path, Map<String, String> params, final RequestListener listener) {
        // The push URL is read from the session's settings on each request, and the path is
        // appended as it is.
        HttpAsyncTask task = new HttpAsyncTask(SessionImpl.getInstance().getUrl(PUSH_URL_KEY) + path, method);
        // No Content-Type is set, so the map overload of execute posts a form, or puts the
        // parameters in a GET's query.
        task.addHeader("Accept", "application/json");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                JSONObject resultData = null;
                // Only a 2xx answer is parsed; a network or HTTP failure reaches the listener as
                // it came, with null resultData.
                if (result.isSuccess()) {
                    try {
                        JSONObject root = new JSONObject(response);
                        // A missing errorCode or resultData, or a body that isn't JSON, ends in
                        // the PARSE_ERROR below.
                        int errorCode = root.getInt("errorCode");
                        if (errorCode == 0) {
                            resultData = root.getJSONObject("resultData");
                        } else {
                            // The new Result carries no HTTP status, unlike the one it replaces.
                            result = new Result(Result.SERVER_ERROR, errorCode, root.optString("errorMessage"));
                        }
                    } catch (JSONException e) {
                        // Like the server error above, this replacement has no HTTP status.
                        result = new Result(Result.PARSE_ERROR, e.toString());
                    }
                }
                listener.onReceive(result, resultData);
            }
        });
    }
}
