/*
 * Each log is written to the debug log first. Then, when the settings table holds a collector
 * address, the log is posted as one JSON object that carries the game code and the current player
 * id along with the caller's fields. The POST runs through HttpAsyncTask, and its answer is only
 * logged.
 */
package com.zalvovan.core;

import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the game's and the SDK's event logs to the log collector named by the settings table
 * (logCollectorUrl). Before the settings are loaded a log goes to logcat only.
 */
public class LogImpl {
    private static final String TAG = "com.zalvovan.core.LogImpl";

    private static final LogImpl instance = new LogImpl();

    public static LogImpl getInstance() {
        return instance;
    }

    public void sendGameLog(int category, int id, String value, Map<String, Object> params) {
        send("game", category, id, value, params);
    }

    public void sendPlatformLog(int category, int id, Map<String, Object> params) {
        send("platform", category, id, null, params);
    }

    private void send(String type, int category, int id, String value, Map<String, Object> params) {
        Log.d(TAG, type + " log " + category + "/" + id + " " + value + " " + params);
        // Null while the settings table lacks this key, for example before initialize has loaded
        // it; nothing is posted then.
        String url = SessionImpl.getInstance().getUrl("logCollectorUrl");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("type", type);
        body.put("category", category);
        body.put("id", id);
        body.put("value", value);
        body.put("gameCode", Configuration.getGameCode());
        // Null before sign-in has given a player id.
        body.put("playerId", SessionImpl.getInstance().getPlayerID());
        body.put("params", params);
        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Content-Type", "application/json");
        task.execute(new JSONObject(body), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                // No retry follows: a failed post shows only in the debug log.
                Log.d(TAG, "log sent " + result);
            }
        });
    }
}
