/*
 * Holds the base path for profile images, fetched as JSON from a meta info server. getInstance
 * returns one shared instance. init, or a call to getProfileImagePath while the path is empty,
 * starts an asynchronous GET, and the listener stores the imagePath field of the reply. Until that
 * reply arrives, getProfileImagePath returns a fixed default path.
 */
package com.zalvovan.bnsmw.data;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlManager {
    private static final String TAG = "com.zalvovan.bnsmw.data.UrlManager";
    private String profileImagePath = "";

    /**
     * The instance is created when this holder class is first loaded, which happens on the first
     * getInstance call.
     */
    private static class UrlManagerHolder {
        static final UrlManager instance = new UrlManager();
    }

    public static UrlManager getInstance() {
        return UrlManagerHolder.instance;
    }

    public void init() {
        requestProfileImagePath();
    }

    public void setProfileImagePath(String profileImagePath) {
        this.profileImagePath = profileImagePath;
    }

    public String getProfileImagePath() {
        // Each call made while the path is still empty starts another request and returns the
        // default at once, so the caller never waits for the network.
        if (TextUtils.isEmpty(this.profileImagePath)) {
            requestProfileImagePath();
            return "http://cdn.example/images/";
        }
        return this.profileImagePath;
    }

    public void requestProfileImagePath() {
        Log.d(TAG, "Request profileImagePath");
        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                Log.d(UrlManager.TAG, "profileImageUrl, result : " + result + ", response : " + response);
                // A failed request or a null body leaves the stored path unchanged, and so does a
                // reply without an imagePath field.
                if (!result.isSuccess() || response == null || !(response instanceof String)) {
                    return;
                }
                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.has("imagePath")) {
                        String imagePath = responseObject.getString("imagePath");
                        Log.d(UrlManager.TAG, "imagePath : " + imagePath);
                        UrlManager.this.setProfileImagePath(imagePath);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Uses the session's metaInfoUrl when it is set, otherwise a fixed host, and then appends
        // the latest image-cdn path.
        String url = TextUtils.isEmpty(SessionImpl.getInstance().getUrl("metaInfoUrl")) ? "http://api.example" : SessionImpl.getInstance().getUrl("metaInfoUrl");
        String version = "/image-cdn/latest";
        String urlStr = url + version;
        HttpAsyncTask task = new HttpAsyncTask(urlStr, "GET");
        task.addHeader("Accept", "application/json");
        task.execute(listener);
    }
}
