package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Build;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One batch of network-event logs for the latency server: the app, the device and the logs, each log as
 * the log handler wrote it (a JSON array, or a flatbuffer when that library is loaded).
 */
class BatchBuilder {
    private static final String SDK_VERSION = "v1.3.0";

    private String gameCd = "";
    private String packageName = "";
    private String appVersion = "";
    private String deviceModel = "";
    private String userKey = "";
    /**
     * These defaults describe this session; the no-argument builder leaves the app fields empty.
     */
    private String osVersion = Build.VERSION.RELEASE;
    private String sdkVersion = SDK_VERSION;
    private ArrayList<byte[]> logs = new ArrayList<byte[]>();

    BatchBuilder() {
    }

    BatchBuilder(Context context, CrashCoreComponent config) {
        gameCd = config.getAppId();
        packageName = context.getPackageName();
        appVersion = config.getAppVersionName();
        deviceModel = config.getDeviceModel();
        userKey = config.getUserName();
    }

    /**
     * Logs of this session, sent with the OS and SDK versions that run now.
     */
    void setLogs(ArrayList<byte[]> logs) {
        setLogsWithVersions(logs, Build.VERSION.RELEASE, SDK_VERSION);
    }

    /**
     * Logs of an earlier session, sent with the OS and SDK versions it ran on.
     */
    void setLogsWithVersions(ArrayList<byte[]> logs, String osVersion, String sdkVersion) {
        // The list itself is kept, so later changes to it show in the batch.
        this.logs = logs;
        this.osVersion = osVersion;
        this.sdkVersion = sdkVersion;
    }

    void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * The fields in the order of the flatbuffers schema, the logs last.
     */
    Object[] getBatch() {
        // The fourth field is always "android"; the logs go in as the list itself.
        return new Object[]{gameCd, packageName, appVersion, "android", deviceModel, osVersion, sdkVersion, userKey, logs};
    }

    String getJson() {
        JSONObject batch = new JSONObject();
        try {
            batch.put("gameCd", gameCd);
            batch.put("packageName", packageName);
            batch.put("appVersion", appVersion);
            batch.put("deviceOs", "android");
            batch.put("deviceModel", deviceModel);
            batch.put("deviceOsVer", osVersion);
            batch.put("sdkVersion", sdkVersion);
            batch.put("userKey", userKey);
            JSONArray array = new JSONArray();
            for (byte[] log : logs) {
                // Each log must be UTF-8 text of a JSON array. A flatbuffer log makes JSONArray
                // throw, and the batch then has no "logs" key, only the fields put before it.
                array.put(new JSONArray(new String(log, Charset.forName("UTF-8"))));
            }
            batch.put("logs", array);
        } catch (JSONException e) {
            Logger.warn("Cannot build the network log batch : " + e.getMessage());
        }
        return batch.toString();
    }
}
