package com.zalvovan.network;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ChannelManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Community sign-in with a channel's credentials (Facebook access token, Google auth code...).
 */
public class ChannelNetwork {
    private static final String TAG = "com.zalvovan.network.ChannelNetwork";
    private static final String SIGN_IN_PATH = "/v1/channel/signin";

    /**
     * Posts the channel parameters with the community, game and channel codes to the community-auth
     * server. The listener gets its JSON answer: resultCode, communityTokenInfo.communityToken,
     * communityUser.communityUserId and, when the user has a game player, player.playerId and
     * player.gameToken. The channel user id it names is kept in ChannelManager.
     */
    public static void channelSignIn(Map<String, String> channelParams, String communityAuthUrl, String communityCode, String gameCode, final String channelCode, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        // Copied so the caller's map is left as it was; the three codes put after it replace any
        // key of the same name in channelParams.
        Map<String, String> params = new HashMap<>(channelParams);
        params.put("communityCode", communityCode);
        params.put("gameCode", gameCode);
        params.put("channelCode", channelCode);

        // No Content-Type is set here, so the map overload of execute posts the parameters as a
        // form.
        HttpAsyncTask task = new HttpAsyncTask(communityAuthUrl + SIGN_IN_PATH, "POST");
        task.addHeader("Accept", "application/json");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject communityUser = new JSONObject(response).optJSONObject("communityUser");
                        // An answer without communityUser or channelUserId leaves the stored
                        // channel id as it was; a body that isn't JSON is only logged.
                        if (communityUser != null && communityUser.has("channelUserId")) {
                            ChannelManager.getInstance().setChannelID(channelCode, communityUser.getString("channelUserId"));
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "channelSignIn " + e);
                    }
                }
                // Called on every outcome, failed or unparsable too, with the raw body, so the
                // listener parses the answer itself.
                listener.onReceive(result, response);
            }
        });
    }
}
