/*
 * Copies the five fields of an AttributionData into a map and posts it as a JSON body to the given
 * URL through HttpAsyncTask, whose listener receives the answer.
 */
package com.zalvovan.network;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the attribution server that a cross-promotion ad was clicked.
 */
public class AttributionNetwork {

    /**
     * The caller fills this holder, and appClick reads every field, so data must not be null.
     */
    public static class AttributionData {
        public int adKey;
        public String deviceKey;
        public String gameCode;
        public String platformAdId;
        public String channelUserId;
    }

    public static void appClick(Context context, String url, AttributionData data, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, Object> body = new HashMap<>();
        body.put("adKey", data.adKey);
        body.put("deviceKey", data.deviceKey);
        body.put("gameCode", data.gameCode);
        body.put("platformAdId", data.platformAdId);
        body.put("channelUserId", data.channelUserId);
        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        // Set before execute, because the headers are applied only when the request runs in the
        // background.
        task.addHeader("Content-Type", "application/json");
        task.execute(new JSONObject(body), listener);
    }
}
