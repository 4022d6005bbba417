/*
 * Reads and writes a player's three push switches on the push server through PushNetwork, always
 * at the /allow path. The setter posts the three switch names with the player's params. The getter
 * fetches the switches and parses the JSON reply back into enum values. Each call logs itself,
 * builds its params with PushNetwork.playerParams and reports once through its listener from the
 * request callback. The short setter overload fills in the player id and token from SessionImpl at
 * call time.
 */
package com.zalvovan;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.push.impl.PushNetwork;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The player's push switches (notice, chat, night), kept on the push server. Listeners are called on
 * the main thread.
 */
public class Push {
    private static final String ALLOW_PATH = "/allow";

    /** A push switch; NONE, when set, leaves the switch as it is. */
    public enum AllowPushNotification {
        ON, OFF, NONE
    }

    public interface SetAllowPushNotificationListener {
        void onSet(Result result);
    }

    public interface GetAllowPushNotificationListener {
        void onGet(Result result, AllowPushNotification notice, AllowPushNotification chat, AllowPushNotification night);
    }

    /**
     * Sets the switches of the signed-in player (SessionImpl's player id and game token).
     */
    public static void setAllowPushNotification(AllowPushNotification notice, AllowPushNotification chat, AllowPushNotification night, SetAllowPushNotificationListener listener) {
        SessionImpl session = SessionImpl.getInstance();
        setAllowPushNotification(notice, chat, night, session.getPlayerID(), session.getGameToken(), listener);
    }

    public static void setAllowPushNotification(AllowPushNotification notice, AllowPushNotification chat, AllowPushNotification night, String playerId, String token, final SetAllowPushNotificationListener listener) {
        Log.APICalled("Push.setAllowPushNotification", notice + ", " + chat + ", " + night + ", " + playerId);
        Map<String, String> params = PushNetwork.playerParams(playerId, token);
        // Enum names go out as text, so ON becomes "ON". NONE is sent as well, so every request
        // carries all three keys.
        params.put("notice", notice.name());
        params.put("chat", chat.name());
        params.put("night", night.name());
        PushNetwork.request("POST", ALLOW_PATH, params, new PushNetwork.RequestListener() {
            @Override
            public void onReceive(Result result, JSONObject resultData) {
                Log.APICallback("Push.setAllowPushNotification", result.toString());
                listener.onSet(result);
            }
        });
    }

    public static void getAllowPushNotification(String playerId, final GetAllowPushNotificationListener listener) {
        Log.APICalled("Push.getAllowPushNotification", playerId);
        // The read passes null for the token to playerParams, unlike the setter, which passes the
        // session's game token.
        PushNetwork.request("GET", ALLOW_PATH, PushNetwork.playerParams(playerId, null), new PushNetwork.RequestListener() {
            @Override
            public void onReceive(Result result, JSONObject resultData) {
                // Starts all three switches at NONE, so a failed request or a parse error still
                // hands the listener three non-null values.
                AllowPushNotification[] flags = {AllowPushNotification.NONE, AllowPushNotification.NONE, AllowPushNotification.NONE};
                if (result.isSuccess()) {
                    try {
                        // valueOf needs the exact enum names. A reply of "on", or a missing key,
                        // throws. The catch then turns the whole reply into PARSE_ERROR, but any
                        // switch already parsed keeps its value; if chat fails, notice stays
                        // parsed.
                        flags[0] = AllowPushNotification.valueOf(resultData.getString("notice"));
                        flags[1] = AllowPushNotification.valueOf(resultData.getString("chat"));
                        flags[2] = AllowPushNotification.valueOf(resultData.getString("night"));
                    } catch (JSONException | IllegalArgumentException e) {
                        // The replacement Result becomes the listener's only error signal, and the
                        // success result from the server is dropped.
                        result = new Result(Result.PARSE_ERROR, e.toString());
                    }
                }
                Log.APICallback("Push.getAllowPushNotification", result.toString());
                listener.onGet(result, flags[0], flags[1], flags[2]);
            }
        });
    }
}
